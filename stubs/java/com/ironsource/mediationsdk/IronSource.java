package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IronSource SDK (an ad service, not rebuilt): keeps the consent, the metadata
 * and each activity it hears resume or pause, where a run can read them back.
 */
public class IronSource
{
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();
    public static final List<Activity> resumed = new ArrayList<>();
    public static final List<Activity> paused = new ArrayList<>();

    public static void setConsent(boolean consentGiven)
    {
        consent = consentGiven;
        Log.i("IronSource", "setConsent " + consentGiven);
    }

    public static void setMetaData(String key, String value)
    {
        metaData.put(key, value);
        Log.i("IronSource", "setMetaData " + key + " = " + value);
    }

    public static void onResume(Activity activity)
    {
        resumed.add(activity);
        Log.i("IronSource", "onResume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity)
    {
        paused.add(activity);
        Log.i("IronSource", "onPause " + activity.getLocalClassName());
    }
}
