/*
 * Thin static wrappers that pass a tag and a message to android.util.Log at debug, info, warning
 * and error level, with no filtering or formatting of their own.
 */
package ru.obvevex.mydiary.tools;

import android.util.Log;

/**
 * Writes to Android's log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
