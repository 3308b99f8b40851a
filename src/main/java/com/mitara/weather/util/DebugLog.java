/*
 * Sends a message with its tag to Android's debug-level log.
 */
package com.mitara.weather.util;

import android.util.Log;

public class DebugLog {
    public static void log(String TAG, String msg) {
        Log.d(TAG, msg);
    }
}
