/*
 * Defines a static log hook taking a type and message; its body does nothing.
 */
package com.melsalin.zala.helpers;

public class LogData {

    public static void insertLog(final String type, String message) {
    }
}
