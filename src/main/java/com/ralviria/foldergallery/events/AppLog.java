/*
 * Sends messages to Android's log at debug level through Log.d.
 */
package com.ralviria.foldergallery.events;

import android.util.Log;

public class AppLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
