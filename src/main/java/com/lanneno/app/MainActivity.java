package com.lanneno.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.lanneno.app.car.CarNavPlugin;
import com.lanneno.app.location.BackgroundLocationPlugin;
import com.lanneno.app.widget.CheapestWidgetPlugin;
import com.lanneno.app.widget.LogbookWidgetPlugin;

/**
 * The phone app's start: Capacitor's bridge with the project's own native plugins registered.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate starts the bridge.
        registerPlugin(BackgroundLocationPlugin.class);
        registerPlugin(CheapestWidgetPlugin.class);
        registerPlugin(LogbookWidgetPlugin.class);
        registerPlugin(CarNavPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
