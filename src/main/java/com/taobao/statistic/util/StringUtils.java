/*
 * Small string helpers: an emptiness test that treats null like an empty string, and a conversion
 * of any object to its text form.
 */
package com.taobao.statistic.util;

public class StringUtils {
    public static boolean isEmpty(String str) {
        if (str == null || str.length() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Boxed numbers, booleans and characters get their standard text, e.g. Long 42 gives "42".
     * Other objects use their own toString, and null returns null rather than a string.
     */
    public static String toStringValue(Object o) {
        if (o != null) {
            if (o instanceof String) {
                return ((String) o).toString();
            }
            if (o instanceof Integer) {
                return Integer.valueOf((Integer) o) + "";
            }
            if (o instanceof Long) {
                return Long.valueOf((Long) o) + "";
            }
            if (o instanceof Double) {
                return Double.valueOf((Double) o) + "";
            }
            if (o instanceof Float) {
                return Float.valueOf((Float) o) + "";
            }
            if (o instanceof Short) {
                return Short.valueOf((Short) o) + "";
            }
            if (o instanceof Byte) {
                return Byte.valueOf((Byte) o) + "";
            }
            if (o instanceof Boolean) {
                return ((Boolean) o).toString();
            }
            if (o instanceof Character) {
                return ((Character) o).toString();
            }
            return o.toString();
        }
        return null;
    }
}
