package com.lanneno.app.car;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Template;
import androidx.car.app.model.TemplateWrapper;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.testing.navigation.TestNavigationManager;
import androidx.car.app.validation.HostValidator;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.lifecycle.Lifecycle;
import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * Plays the car host for tests and the car start example: starts LanneNoCarAppService with
 * androidx.car.app's app-testing, hands the session a surface, feeds positions and pulls the
 * template the host would show.
 */
final class CarHost {
    final Application app;
    final LanneNoCarAppService service;
    final HostValidator validator;
    final LanneNoSession session;
    final TestCarContext car;
    final SessionController controller;
    Surface surface;

    CarHost(Intent intent, boolean locationGranted) {
        app = ApplicationProvider.getApplicationContext();
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        service = Robolectric.setupService(LanneNoCarAppService.class);
        validator = service.createHostValidator();
        Session created = service.onCreateSession();
        session = (LanneNoSession) created;
        car = TestCarContext.createCarContext(app);
        car.updateHandshakeInfo(new HandshakeInfo("com.google.android.projection.gearhead",
                CarAppApiLevels.getLatest()));
        controller = new SessionController(session, car, intent);
        controller.moveToState(Lifecycle.State.RESUMED);
        car.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
        // Robolectric's TextToSpeech stands for the engine; it answers the session's voice.
        android.speech.tts.TextToSpeech tts =
                org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        }
        idle();
    }

    /** Hands the session's surface callback a real surface of the given size. */
    void giveSurface(int width, int height) {
        surface = new Surface(new SurfaceTexture(0));
        appManager().getSurfaceCallback().onSurfaceAvailable(
                new SurfaceContainer(surface, width, height, 160));
        idle();
    }

    CarMapSurface map() {
        return session.mapSurface();
    }

    CarMapViewport viewport() {
        return org.robolectric.util.ReflectionHelpers.getField(map(), "mViewport");
    }

    private static final androidx.car.app.OnDoneCallback CLICK = new androidx.car.app.OnDoneCallback() {
        @Override
        public void onFailure(androidx.car.app.serialization.Bundleable response) {
            throw new AssertionError("click failed");
        }
    };

    /** Clicks an action as the host does. */
    static void click(androidx.car.app.model.Action action) {
        action.getOnClickDelegate().sendClick(CLICK);
        idle();
    }

    /** Clicks a row as the host does. */
    static void click(androidx.car.app.model.Row row) {
        row.getOnClickDelegate().sendClick(CLICK);
        idle();
    }

    /** The action with this title in a strip. */
    static androidx.car.app.model.Action action(androidx.car.app.model.ActionStrip strip, String title) {
        for (androidx.car.app.model.Action a : strip.getActions()) {
            if (a.getTitle() != null && title.equals(a.getTitle().toString())) {
                return a;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** The titles of a list template's rows. */
    static java.util.List<String> rowTitles(Template template) {
        java.util.List<String> out = new java.util.ArrayList<>();
        androidx.car.app.model.ItemList list = template instanceof androidx.car.app.model.ListTemplate
                ? ((androidx.car.app.model.ListTemplate) template).getSingleList()
                : ((androidx.car.app.navigation.model.RoutePreviewNavigationTemplate) template).getItemList();
        for (androidx.car.app.model.Item item : list.getItems()) {
            out.add(((androidx.car.app.model.Row) item).getTitle().toString());
        }
        return out;
    }

    /** The row with this title in a list template. */
    static androidx.car.app.model.Row row(Template template, String title) {
        for (androidx.car.app.model.Item item : ((androidx.car.app.model.ListTemplate) template)
                .getSingleList().getItems()) {
            androidx.car.app.model.Row row = (androidx.car.app.model.Row) item;
            if (title.equals(row.getTitle().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + rowTitles(template));
    }

    TestAppManager appManager() {
        return car.getCarService(TestAppManager.class);
    }

    TestScreenManager screens() {
        return car.getCarService(TestScreenManager.class);
    }

    TestNavigationManager navigation() {
        return car.getCarService(TestNavigationManager.class);
    }

    Screen top() {
        return screens().getTop();
    }

    /** The template the host would show now: the top screen's, as the host pulls it. */
    Template template() {
        try {
            Method pull = ScreenManager.class.getDeclaredMethod("getTopTemplate");
            pull.setAccessible(true);
            return ((TemplateWrapper) pull.invoke(screens())).getTemplate();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Feeds one GPS fix a second after the last, as the device's location service would. */
    void drive(double lat, double lng, float speedMps, float bearing) {
        advance(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setSpeed(speedMps);
        fix.setBearing(bearing);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, running what falls due. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for background work (network reads) to post back, running the main thread meanwhile. */
    static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for background work");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
