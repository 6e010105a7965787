// Stand-in for the RTC SDK's event handler, which no registry serves: the room's events, doing nothing
// until a subclass overrides them.
package com.baidu.rtc;

import android.os.Bundle;

public class IRtcEventHandler {
    public void onError(int err, String message, Bundle info) {
    }

    public void onWarning(int code, String message, Bundle info) {
    }

    public void onMediaStateChanged(boolean isUplink, int state) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onRoomDisbanded(long roomId) {
    }

    public void onUserKickOff(long uid) {
    }
}
