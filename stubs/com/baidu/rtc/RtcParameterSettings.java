// Stand-in for the RTC SDK's room settings, which no registry serves: the fields that the room is set up with.
package com.baidu.rtc;

public class RtcParameterSettings {
    public enum RtcParamSettingType {
        RTC_PARAM_SETTINGS_ALL
    }

    public boolean HasVideo = true;
    public boolean HasData = false;
    public boolean HasRemoteVideo = true;
    public boolean AutoSubScribe = true;
    public boolean disableBluetooth = false;
    public int AudioFrequency = 48000;
    public String AudioCodec = "opus";
    public int AudioMaxkbps = 64;
    public int maxplaybackrate = 48000;
    public int MaxNeteqDelay = 0;
    public int AudioSource = 0;
    public int PreviewWidth = 480;
    public int PreviewHeight = 640;
    public int VideoFps = 15;

    public static RtcParameterSettings getDefaultSettings() {
        return new RtcParameterSettings();
    }
}
