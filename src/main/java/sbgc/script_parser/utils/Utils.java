package sbgc.script_parser.utils;

/**
 * Number helpers for the script parser.
 */
public class Utils {

    /** @return true if s is a decimal int, such as "12" or "-3" */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int toInteger(String s) {
        return Integer.parseInt(s);
    }
}
