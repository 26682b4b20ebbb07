/*
 * Wraps android.util.Log under the single tag "ZHU" and writes only while DEBUG is true; DEBUG is
 * a constant set to true, so every call logs.
 */
package com.norvotor.util;

import android.util.Log;

public class LogUtil {

    public static final boolean DEBUG = true;

    private static final String TAG = "ZHU";

    public static void d(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }

    public static void v(String log) {
        if (DEBUG) {
            Log.v(TAG, log);
        }
    }

    public static void i(String log) {
        if (DEBUG) {
            Log.i(TAG, log);
        }
    }

    public static void e(String log) {
        if (DEBUG) {
            Log.e(TAG, log);
        }
    }

    /**
     * Logs the exception's message together with its stack trace.
     */
    public static void e(Exception e) {
        if (DEBUG) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
