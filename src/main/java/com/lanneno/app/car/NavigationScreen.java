/*
 * Shows the main navigation template and rebuilds it whenever CarNavState reports a change. The
 * constructor registers this screen as a listener, and onDestroy removes it. A change calls
 * invalidate, and the host then calls onGetTemplate, which hands the current state, the host API
 * level, the current time and a fresh MapActions callback object to CarScreenRender.forState. The
 * map-control callbacks act on mMap. The menu callbacks push new screens that share the same map
 * surface, and the icon getters build tinted icons from drawables.
 */
package com.lanneno.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lanneno.app.R;

/**
 * The main navigation screen. The template comes from {@link CarScreenRender}; this class binds it
 * to live {@link CarNavState}, renders the control icons and acts on their clicks.
 */
public class NavigationScreen extends Screen
        implements CarNavState.Listener {

    /**
     * The map surface that every map callback calls directly and that every pushed screen
     * receives.
     */
    private final CarMapSurface mMap;

    public NavigationScreen(CarContext ctx, CarMapSurface map) {
        super(ctx);
        mMap = map;
        // Registration in the constructor is paired with removal in onDestroy. Without the
        // removal, CarNavState would keep a reference to this screen and keep invalidating it
        // after it is gone.
        CarNavState.addListener(this);
        getLifecycle()
                .addObserver(
                        new DefaultLifecycleObserver() {
                            @Override
                            public void onDestroy(LifecycleOwner owner) {
                                CarNavState.removeListener(NavigationScreen.this);
                            }
                        });
    }

    @Override
    public void onNavStateChanged() {
        // invalidate only asks the host for a new template; the content comes from
        // CarNavState.get() inside onGetTemplate, not from this notification.
        invalidate();
    }

    @Override
    public Template onGetTemplate() {
        CarLifecycleLog.template("NavigationScreen");
        return CarScreenRender.forState(
                CarNavState.get(),
                getCarContext().getCarAppApiLevel(),
                System.currentTimeMillis(),
                new CarScreenRender.MapActions() {
                    @Override
                    public void onRecentre() {
                        mMap.recentre();
                    }

                    @Override
                    public void onZoomIn() {
                        // zoomBy takes a signed step: +1.0 here, -1.0 for zooming out.
                        mMap.zoomBy(1.0);
                    }

                    @Override
                    public void onZoomOut() {
                        mMap.zoomBy(-1.0);
                    }

                    @Override
                    public void onPanMode(boolean enabled) {
                        // The renderer passes whether pan mode is turning on or off, and the map
                        // follows it.
                        mMap.setPanMode(enabled);
                    }

                    @Override
                    public CarIcon zoomInIcon() {
                        // These getters are called by the renderer and may return null, as icon()
                        // shows.
                        return icon(R.drawable.car_zoom_in);
                    }

                    @Override
                    public CarIcon zoomOutIcon() {
                        return icon(R.drawable.car_zoom_out);
                    }

                    @Override
                    public CarIcon recentreIcon() {
                        return icon(R.drawable.car_recentre);
                    }

                    @Override
                    public CarIcon whereToIcon() {
                        return icon(R.drawable.car_where_to);
                    }

                    @Override
                    public CarIcon nearbyIcon() {
                        return icon(R.drawable.car_nearby);
                    }

                    @Override
                    public CarIcon fuelIcon() {
                        return icon(R.drawable.car_fuel);
                    }

                    @Override
                    public void onWhereTo() {
                        // Each click builds a new screen instance bound to the same map surface.
                        getScreenManager()
                                .push(new CarDestinationsScreen(getCarContext(), mMap));
                    }

                    @Override
                    public void onNearby() {
                        getScreenManager()
                                .push(new CarNearbyScreen(getCarContext(), mMap));
                    }

                    @Override
                    public void onFuelType() {
                        getScreenManager()
                                .push(new CarFuelScreen(getCarContext(), mMap));
                    }

                    @Override
                    public void onOnRoute() {
                        getScreenManager()
                                .push(new CarOnRouteScreen(getCarContext(), mMap));
                    }
                });
    }

    private CarIcon icon(int res) {
        // A RuntimeException while building the icon yields null instead of failing the whole
        // template.
        try {
            return new CarIcon.Builder(
                            IconCompat.createWithResource(
                                    getCarContext(), res))
                    .setTint(CarColor.DEFAULT)
                    .build();
        } catch (RuntimeException e) {
            // The icon could not be built: degrade to no icon.
            return null;
        }
    }
}
