package com.lanneno.app;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The phone app's start example: MainActivity under Robolectric, with this class playing
 * Capacitor's JS. The call comes from -Dcall.plugin, -Dcall.method and -Dcall.options (JSON);
 * -Dcall.events (comma-separated) first listens for those events of the plugin. Every message the
 * bridge sends back is printed, events and the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
    @Test
    public void start() throws Exception {
        String plugin = System.getProperty("call.plugin", "BackgroundLocation");
        String method = System.getProperty("call.method", "checkAlways");
        JSONObject options = new JSONObject(System.getProperty("call.options", "{}"));
        PhoneBridge phone = new PhoneBridge();
        for (String event : System.getProperty("call.events", "").split(",")) {
            if (!event.trim().isEmpty()) {
                phone.call(plugin, "addListener", new JSONObject().put("eventName", event.trim()));
            }
        }
        System.out.println("call " + plugin + "." + method + " " + options);
        List<JSONObject> sent = phone.call(plugin, method, options);
        for (JSONObject message : sent) {
            System.out.println("bridge -> " + message);
        }
        phone.close();
        assertFalse("the bridge sent nothing back", sent.isEmpty());
    }
}
