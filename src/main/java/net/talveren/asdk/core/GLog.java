/*
 * Thin static wrappers over android.util.Log; printStackTrace logs a throwable's full stack trace
 * as one error entry under the given tag.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * SDK logging onto android.util.Log.
 */
public class GLog {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
