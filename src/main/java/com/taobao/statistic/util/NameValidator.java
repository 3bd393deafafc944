package com.taobao.statistic.util;

public class NameValidator {

    /**
     * Letters, digits, ".", "_" and "-" only, and not "." or "..": a name in one folder.
     */
    public static boolean isValidFileName(String name) {
        return name != null && name.matches("[A-Za-z0-9._-]+") && !name.equals(".") && !name.equals("..");
    }
}
