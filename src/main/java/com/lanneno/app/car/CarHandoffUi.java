package com.lanneno.app.car;

import androidx.car.app.CarToast;
import androidx.car.app.Screen;

/**
 * Car-side handoff mechanics shared by every selection point: a geographic
 * intent previews on the car; anything else heads for the phone immediately.
 */
final class CarHandoffUi {

    private CarHandoffUi() {}

    /**
     * Geographic intents open a route preview on the car; queries and
     * unparseable intents start the trip via the phone.
     */
    static void handOff(Screen from, String uri) {
        CarNavIntent.Request req = CarNavIntent.parse(uri);
        // A null parse and a query intent both go to the phone instead of opening a car preview.
        if (req == null || req.isQuery()) {
            startTrip(from, uri);
            return;
        }
        // The preview title falls back to "Dropped pin" when the intent carries no label.
        String name = req.label != null ? req.label : "Dropped pin";
        from.getScreenManager().push(new CarRoutePreviewScreen(
                from.getCarContext(), null, req.lat, req.lng, name));
    }

    /**
     * Send the navigation request to the phone, warn when the phone is not
     * listening, and return to the root screen.
     */
    static void startTrip(Screen from, String uri) {
        // The request is always sent first. The listening check only decides whether to warn,
        // never whether to send.
        CarNavCommands.requestNavigateTo(uri);
        String note = CarHandoff.tapNote(CarNavCommands.isPhoneListening());
        // The toast uses from's car context and is shown before popToRoot removes that screen.
        if (note != null) CarToast.makeText(from.getCarContext(), note, CarToast.LENGTH_LONG).show();
        from.getScreenManager().popToRoot();
    }
}
