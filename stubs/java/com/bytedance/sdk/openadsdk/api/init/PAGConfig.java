package com.bytedance.sdk.openadsdk.api.init;

import android.util.Log;

/**
 * Stand-in for Pangle's SDK (an ad service, not rebuilt): keeps the child-directed flag it is
 * given, where a run can read it back; null where none was given.
 */
public class PAGConfig
{
    public static Integer childDirected;

    public static void setChildDirected(int value)
    {
        childDirected = value;
        Log.i("Pangle", "setChildDirected " + value);
    }
}
