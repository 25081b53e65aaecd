/*
 * Both session methods have empty bodies and record nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent: the served SDK has no onStartSession(Context, String).
 * Analytics sessions are accepted and nothing is sent anywhere.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
