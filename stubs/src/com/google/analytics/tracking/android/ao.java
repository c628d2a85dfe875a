package com.google.analytics.tracking.android;

/**
 * Stand-in for the analytics log levels.
 */
public enum ao {
    VERBOSE
}
