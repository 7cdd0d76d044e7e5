package com.lanneno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Capacitor's JS for tests and the start example: starts MainActivity, posts plugin calls
 * to the bridge as the web side does, and collects what the bridge sends back.
 */
public final class PhoneBridge {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView mWebView;
    private final MessageHandler mHandler;
    private int mNextId = 1;

    public PhoneBridge() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mWebView = activity.getBridge().getWebView();
        mHandler = (MessageHandler) shadowOf(mWebView).getJavascriptInterface("androidBridge");
        drain();
    }

    /** Ends the activity, so its plugins let go of the app-wide listeners they registered. */
    public void close() {
        controller.pause().stop().destroy();
        drain();
    }

    /** Posts one call and returns every message the bridge sent back, the answer last. */
    public List<JSONObject> call(String plugin, String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(mNextId++))
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options);
        mHandler.postMessage(message.toString());
        awaitBridge();
        return drain();
    }

    /** The answer's data; fails on a rejected call. */
    public JSONObject resolve(String plugin, String method, JSONObject options) throws Exception {
        List<JSONObject> sent = call(plugin, method, options);
        JSONObject answer = sent.get(sent.size() - 1);
        if (!answer.optBoolean("success")) {
            throw new AssertionError("rejected: " + answer);
        }
        return answer.optJSONObject("data");
    }

    /** Waits until the bridge's own thread has run what was handed to it. */
    public void awaitBridge() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the bridge thread did not finish");
        }
    }

    /** Runs the main looper task by task, collecting each message handed to Capacitor.fromNative. */
    public List<JSONObject> drain() {
        List<JSONObject> sent = new ArrayList<>();
        String last = shadowOf(mWebView).getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadowOf(mWebView).getLastEvaluatedJavascript();
            if (now != null && !now.equals(last) && now.startsWith("window.Capacitor.fromNative(")) {
                try {
                    sent.add(new JSONObject(now.substring(28, now.length() - 1)));
                } catch (org.json.JSONException error) {
                    throw new AssertionError(now, error);
                }
            }
            last = now;
        }
        return sent;
    }
}
