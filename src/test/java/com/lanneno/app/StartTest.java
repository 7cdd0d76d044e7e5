package com.lanneno.app;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        PhoneBridge phone = new PhoneBridge();
        JSONObject data = phone.resolve("BackgroundLocation", "checkAlways", new JSONObject());
        System.out.println(data);
        assertFalse(data.getBoolean("granted"));
    }
}
