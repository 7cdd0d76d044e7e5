package com.lanneno.app.car;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;

/**
 * The car app's start example: LanneNoCarAppService under Robolectric, with app-testing playing
 * the host. -Dcar.positions ("lat,lng;lat,lng") feeds fixes and -Dcar.intent (a geo: URI) opens
 * the app as the host's navigate intent; each template the host receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CarStartTest {
    @Test
    public void start() throws Exception {
        ReplacementServer.ensureStarted();
        String uri = System.getProperty("car.intent");
        Intent intent = uri == null ? new Intent()
                : new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(uri));
        CarHost host = new CarHost(intent, true);
        System.out.println("host validator " + host.validator);
        host.giveSurface(800, 480);
        print(host);
        String positions = System.getProperty("car.positions", "-33.7500,150.6950");
        for (String fix : positions.split(";")) {
            String[] ll = fix.split(",");
            host.drive(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 0f, 0f);
            print(host);
        }
    }

    private static void print(CarHost host) {
        Template t = host.template();
        assertNotNull(t);
        System.out.println("host <- " + host.top().getClass().getSimpleName() + ": " + t);
    }
}
