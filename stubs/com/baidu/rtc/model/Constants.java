// Stand-in for the RTC SDK's constants, which no registry serves: only the login options are used.
package com.baidu.rtc.model;

public class Constants {
    public static class LoginOptions {
        public String tokenStr;
    }
}
