// Stand-in for the RTC SDK's video view, which no registry serves: a plain view that renders nothing.
package com.baidu.rtc;

import android.content.Context;
import android.view.View;

public class RTCVideoView extends View {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }

    public RTCVideoView(Context context) {
        super(context);
    }
}
