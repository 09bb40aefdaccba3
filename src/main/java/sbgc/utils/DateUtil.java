package sbgc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /** Formats a date with a SimpleDateFormat pattern, e.g. "yyyy.MM.dd". */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
