package com.taobao.statistic.util;

public class ReflectionUtils {

    /**
     * Calls a public static method by name; null on any failure.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args, Class<?>... types) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }
}
