/*
 * Writes info-level messages to Android's log under one shared tag.
 */
package com.sytera.admob.sdk;

public class AVUtils
{
    public static final String LogTag = "AVAdMob.Native";

    public static void Log(String message)
    {
        android.util.Log.i(LogTag, message);
    }
}
