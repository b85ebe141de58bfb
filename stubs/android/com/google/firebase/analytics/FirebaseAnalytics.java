/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which no
 * package registry serves. Written from the app's calls for running under Robolectric.
 *
 * This is a plain stand-in of an analytics service that is not rebuilt here: nothing is sent
 * anywhere. Each logged event is kept in memory instead, one instance per application context,
 * so a test can read them back:
 *   FirebaseAnalytics.getInstance(context).getLoggedEvents()   // list of (name, params copy)
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {

    private static final Map<Context, FirebaseAnalytics> INSTANCES =
            new WeakHashMap<Context, FirebaseAnalytics>();

    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<Pair<String, Bundle>>();

    private FirebaseAnalytics() {
    }

    /** The instance bound to the context's application. */
    public static FirebaseAnalytics getInstance(Context context) {
        Context key = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            FirebaseAnalytics instance = INSTANCES.get(key);
            if (instance == null) {
                instance = new FirebaseAnalytics();
                INSTANCES.put(key, instance);
            }
            return instance;
        }
    }

    /** Records the event; the params bundle is copied (null is kept as null). */
    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Events logged so far, oldest first, as (name, params) pairs. Read-only snapshot. */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<Pair<String, Bundle>>(loggedEvents));
        }
    }
}
