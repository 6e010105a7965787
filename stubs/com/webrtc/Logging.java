// Stand-in for the RTC SDK's logger, which no registry serves: hands on to android.util.Log.
package com.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
