/*
 * Pulls one dash-delimited segment out of a name string; both methods return an empty string for
 * null or empty input, and return the name unchanged when the delimiter they look for is absent or
 * only at index 0.
 */
package com.taobao.statistic.library;

import com.taobao.statistic.util.StringUtils;

public class NameUtils {

    /**
     * Returns the text after the first underscore up to the next dash, e.g. "a_b-c" gives "b" and
     * "a_bc" gives "bc"; an underscore at index 0 leaves the name unchanged.
     */
    public static String extractFirstSegment(String name) {
        String result = "";
        if (!StringUtils.isEmpty(name)) {
            result = name;
            int start = result.indexOf("_");
            if (start > 0) {
                int end = result.indexOf("-", start);
                result = end > 0 ? result.substring(start + 1, end) : result.substring(start + 1);

            }
        }
        return result;
    }

    /**
     * Takes the text after the last dash, e.g. "a-b-c" gives "c"; because the second search starts
     * after the last dash, the substring always runs to the end of the name.
     */
    public static String extractLastSegment(String name) {
        String result = "";
        if (!StringUtils.isEmpty(name)) {
            result = name;
            int start = result.lastIndexOf("-");
            if (start > 0) {
                int end = result.indexOf("-", start + 1);
                result = end > 0 ? result.substring(start + 1, end) : result.substring(start + 1);

            }
        }
        return result;
    }
}
