/*
 * Minimal console logging: info and debug go to standard output, while errors and warnings go to
 * standard error with a prefix and the exception's toString.
 */
package com.elnovio.osgi.bridge;

public class LoggingUtils {

    /**
     * Read once when the class loads; only "true", in any case, enables debug output, and later
     * changes to the property are ignored.
     */
    private static final boolean _showDebug = Boolean.valueOf(System.getProperty("com.elnovio.osgi.starter.showDebug", "false"));

    static void debug(String message)
    {
        if (_showDebug)
        {
            System.out.println(message);
        }
    }

    static void info(String message)
    {
        System.out.println(message);
    }

    static void error(String message, Throwable ex)
    {
        System.err.printf("ERROR: %s Reason: %s%n", message, ex);
    }

    static void error(String message)
    {
        System.err.printf("ERROR: %s%n", message);
    }

    static void warning(String message, Throwable ex)
    {
        System.err.printf("WARNING: %s Reason: %s%n", message, ex);
    }

    static void warning(String message)
    {
        System.err.printf("WARNING: %s%n", message);
    }
}
