/*
 * Writes each event only as an info log line tagged Telemetry, holding the event name and the
 * context's simple class name.
 */
package com.eltatro.one.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, an outside service that is not rebuilt here: events are only
 * written to the Android log.
 */
public class TelemetryUtils {
    private static final String TAG = "Telemetry";

    public static void logUrlLoadedEvent(Context context) {
        Log.i(TAG, "url_loaded " + context.getClass().getSimpleName());
    }
}
