// Stand-in for the RTC SDK's logger, which no registry serves: hands on to android.util.Log.
package com.baidu.rtc.base.log;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
