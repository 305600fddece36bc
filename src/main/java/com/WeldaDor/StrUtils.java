package com.WeldaDor;

import com.CyreDor.MD5Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StrUtils {

    /**
     * A time in epoch milliseconds as "yyyy-MM-dd HH:mm:ss", in the device's time zone.
     */
    public static String getYearMonthDayHourMinuteSecond(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    /**
     * The lower-case hex MD5 of the text.
     */
    public static String stringToMD5(String text) {
        return MD5Utils.MD5EncryptStr(text);
    }
}
