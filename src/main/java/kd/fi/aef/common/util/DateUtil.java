/*
 * Formats with a new SimpleDateFormat on each call, so no formatter is shared between threads; a
 * null date gives null.
 */
package kd.fi.aef.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
