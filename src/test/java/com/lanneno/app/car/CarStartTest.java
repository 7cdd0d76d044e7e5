/*
 * Runs the car app from start to destruction without a head unit. The replacement servers come up
 * first, then the host gets the optional navigate intent and an 800x480 surface. After the start
 * and after each fix, a one-line description of the host's template and top screen is printed.
 * describe picks its text by the template's concrete type and passes action strips and item lists
 * on to actions and rows.
 */
package com.lanneno.app.car;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate;
import androidx.car.app.navigation.model.RoutingInfo;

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
        // Started before the host exists so that any request the session makes finds a server;
        // when another test class already holds the port, this does nothing.
        ReplacementServer.ensureStarted();
        String uri = System.getProperty("car.intent");
        // With no car.intent the host gets an empty Intent, so the session starts without a
        // navigate action or geo URI.
        Intent intent = uri == null ? new Intent()
                : new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(uri));
        CarHost host = new CarHost(intent, true);
        // HostInfo takes a package name and a uid; this line only prints the validator's verdict
        // and never fails the test.
        System.out.println("host validator accepts an unknown host: "
                + host.validator.isValidHost(new androidx.car.app.HostInfo("com.example.unknown", 4321)));
        host.giveSurface(800, 480);
        print(host);
        // Fixes are split on ';' and then ',', so the default gives one drive and
        // "-33.75,150.69;-33.76,150.70" gives two, each followed by a print; a fix without a
        // comma, or with a non-number, throws and ends the test.
        String positions = System.getProperty("car.positions", "-33.7500,150.6950");
        for (String fix : positions.split(";")) {
            String[] ll = fix.split(",");
            host.drive(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 0f, 0f);
            print(host);
        }
        host.controller.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED);
        CarNavState.clear();
    }

    /**
     * Each call takes about two seconds: a first pull, then roughly forty rounds of a 50 ms sleep
     * and CarHost.idle, then a second pull whose template must not be null.
     */
    private static void print(CarHost host) throws InterruptedException {
        // The host pulls, then background answers (routing, search, station reads) get a moment.
        host.template();
        // The wait is fixed rather than tied to a condition, so an answer slower than two seconds
        // shows up only in a later print.
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            Thread.sleep(50);
            CarHost.idle();
        }
        Template t = host.template();
        assertNotNull(t);
        System.out.println("host <- " + host.top().getClass().getSimpleName() + ": " + describe(t));
    }

    /** The template's kind with its title, actions, guidance and rows. */
    static String describe(Template t) {
        // Only the first matching type adds detail; any other template kind prints as its class
        // name alone.
        StringBuilder out = new StringBuilder(t.getClass().getSimpleName());
        if (t instanceof NavigationTemplate) {
            NavigationTemplate nav = (NavigationTemplate) t;
            // Navigation info of another kind, or none, adds nothing; while loading the bracket
            // reads re-routing, otherwise it holds the current step's cue and distance.
            if (nav.getNavigationInfo() instanceof RoutingInfo) {
                RoutingInfo routing = (RoutingInfo) nav.getNavigationInfo();
                out.append(routing.isLoading() ? " [re-routing]"
                        : " [" + routing.getCurrentStep().getCue() + " in " + routing.getCurrentDistance() + "]");
            }
            actions(out, nav.getActionStrip());
        } else if (t instanceof MessageTemplate) {
            out.append(" \"").append(((MessageTemplate) t).getMessage()).append('"');
        } else if (t instanceof ListTemplate) {
            ListTemplate list = (ListTemplate) t;
            out.append(" \"").append(list.getTitle()).append('"').append(list.isLoading() ? " loading" : "");
            // A list template carries either one single list or sectioned lists, so this may be
            // null and the loop below may run zero times.
            if (list.getSingleList() != null) {
                rows(out, list.getSingleList());
            }
            for (SectionedItemList section : list.getSectionedLists()) {
                out.append(" | ").append(section.getHeader());
                rows(out, section.getItemList());
            }
        } else if (t instanceof SearchTemplate) {
            SearchTemplate search = (SearchTemplate) t;
            out.append(search.isLoading() ? " loading" : "");
            if (search.getItemList() != null) {
                rows(out, search.getItemList());
            }
        } else if (t instanceof RoutePreviewNavigationTemplate) {
            RoutePreviewNavigationTemplate preview = (RoutePreviewNavigationTemplate) t;
            out.append(" \"").append(preview.getTitle()).append('"').append(preview.isLoading() ? " loading" : "");
            if (preview.getItemList() != null) {
                rows(out, preview.getItemList());
            }
        }
        return out.toString();
    }

    private static void actions(StringBuilder out, ActionStrip strip) {
        if (strip != null) {
            // A missing strip adds nothing; an action with no title appends "(null)".
            for (Action a : strip.getActions()) {
                out.append(" (").append(a.getTitle()).append(')');
            }
        }
    }

    private static void rows(StringBuilder out, ItemList list) {
        for (Item item : list.getItems()) {
            // Every item is cast to Row, so an item of any other kind throws ClassCastException.
            Row row = (Row) item;
            out.append(" [").append(row.getTitle());
            for (CarText text : row.getTexts()) {
                out.append(" / ").append(text);
            }
            out.append(']');
        }
    }
}
