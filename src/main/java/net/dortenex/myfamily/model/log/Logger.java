package net.dortenex.myfamily.model.log;

import android.util.Log;

/**
 * Debug log of the app. Callers often pass an exception's message, which may be null.
 */
public class Logger {

    public static void msg(String tag, String message) {
        Log.d(tag == null ? "MyFamily" : tag, message == null ? "null" : message);
    }
}
