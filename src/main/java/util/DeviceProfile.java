/*
 * Caches whether the system reports a low-RAM device; init must run with a Context first, and
 * until then isLowEndDevice returns false.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 设备档位：低内存设备视为低端设备
 */
public class DeviceProfile {
    public static boolean lowEnd;

    public static void init(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        lowEnd = manager.isLowRamDevice();
    }

    public static boolean isLowEndDevice() {
        return lowEnd;
    }
}
