// Stand-in for the vivo ad SDK's logger.
package com.vivo.mobilead.util;

import android.util.Log;

public final class VADLog {
    private VADLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void print(Throwable t) {
        Log.e("VADLog", String.valueOf(t), t);
    }
}
