/*
 * Gives the web layer a check and a request for background location under the alias "always".
 * Every path resolves the call with a single boolean "granted" read from the current permission
 * state.
 */
package com.lanneno.app.location;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Requests "allow all the time" location as its own runtime permission,
 * under the alias "always", and reports whether it is granted.
 */
@CapacitorPlugin(
    name = "BackgroundLocation",
    permissions = {
        @Permission(
            alias = "always",
            strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION}
        ),
    }
)
public class BackgroundLocationPlugin extends Plugin {
    @PluginMethod
    public void checkAlways(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void requestAlways(PluginCall call) {
        // When the permission is already granted, resolve at once instead of showing the system
        // prompt again.
        if (getPermissionState("always") == PermissionState.GRANTED) {
            call.resolve(state());
            return;
        }
        // Capacitor keeps the call and invokes alwaysResult, named here by string, after the user
        // answers the prompt. The string must match that callback's method name.
        requestPermissionForAlias("always", call, "alwaysResult");
    }

    @PermissionCallback
    private void alwaysResult(PluginCall call) {
        call.resolve(state());
    }

    private JSObject state() {
        JSObject result = new JSObject();
        // Only GRANTED counts, so denied and not-yet-asked states both give false.
        result.put("granted", getPermissionState("always") == PermissionState.GRANTED);
        return result;
    }
}
