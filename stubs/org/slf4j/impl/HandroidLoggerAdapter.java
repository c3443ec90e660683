package org.slf4j.impl;

/**
 * Working replacement for slf4j-handroid's HandroidLoggerAdapter, written from this app's callers:
 * only its DEBUG switch, which Application sets. slf4j-android (AndroidLoggerAdapter) does the logging.
 */
public class HandroidLoggerAdapter {
    public static boolean DEBUG;
}
