/*
 * Wraps Android's Log with a level filter: a call reaches Log only when its level is at or above
 * logLevel. logLevel starts at 0 (verbose), so every level prints. The single-argument overloads
 * use the fixed "kuaiyou" tag and delegate to the two-argument form.
 */
package com.jalvonex.kuaiyou.utils;

import android.util.Log;

public class LogUtil {
    private static final String LOG_TAG = "kuaiyou";
    /**
     * Minimum level that prints. Setting it to 2, for example, drops v and d calls, while i, w and
     * e still print. No method here changes it.
     */
    private static int logLevel = 0;
    private static final int Log_Level_verbose = 0;
    private static final int Log_Level_debug=1;
    private static final int Log_Level_info=2;
    private static final int Log_Level_warn=3;
    private static final int Log_Level_error=4;

    static public void v(String message){
        v(LOG_TAG, message);
    }

    static public void v(String tag, String message){
        if(logLevel <= Log_Level_verbose){
            Log.v(tag, message);
        }
    }

    static public void v(String tag, String message, Throwable tr){
        if(logLevel <= Log_Level_verbose){
            Log.v(tag, message, tr);
        }
    }

    static public void d(String message){
        d(LOG_TAG, message);
    }

    static public void d(String tag, String info){
        // Same test as in v, written level-first: debug (1) passes while logLevel is 0 or 1.
        if (Log_Level_debug >= logLevel) {
            Log.d(tag, info);
        }
    }

    static public void d(String tag, String info, Throwable tr){
        if (Log_Level_debug >= logLevel) {
            Log.d(tag, info, tr);
        }
    }

    static public void i(String info){
        i(LOG_TAG, info);
    }

    static public void i(String tag, String info){
        if (Log_Level_info >= logLevel) {
            Log.i(tag, info);
        }
    }

    static public void i(String tag, String info, Throwable tr){
        if (Log_Level_info >= logLevel) {
            Log.i(tag, info, tr);
        }
    }

    static public void w(String info){
        w(LOG_TAG, info);
    }

    static public void w(String tag, String info){
        if (Log_Level_warn >= logLevel) {
            Log.w(tag, info);
        }
    }

    static public void w(String tag, String info, Throwable tr){
        if (Log_Level_warn >= logLevel) {
            Log.w(tag, info, tr);
        }
    }

    static public void e(String info){
        e(LOG_TAG, info);
    }

    static public void e(String tag, String info){
        if (Log_Level_error >= logLevel) {
            Log.e(tag, info);
        }
    }

    static public void e(String tag, String info, Throwable tr){
        // Error (4) is the highest level, so this passes for any logLevel up to 4.
        if (Log_Level_error >= logLevel) {
            Log.e(tag, info, tr);
        }
    }
}
