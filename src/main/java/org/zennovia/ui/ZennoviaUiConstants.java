/*
 * Holds the fixed base address of the tracker for UI code.
 */
package org.zennovia.ui;

public class ZennoviaUiConstants {

    public static final String ZENNOVIA_TRACKER_URL = "https://www.tracker.example/";
}
