package com.google.ads.mediation.pangle;

import android.util.Log;

/**
 * Stand-in for AdMob's Pangle adapter (an ad service, not rebuilt): keeps the GDPR consent it is
 * given, where a run can read it back; null where none was given.
 */
public class PangleMediationAdapter
{
    public static Integer gdprConsent;

    public static void setGDPRConsent(int consent)
    {
        gdprConsent = consent;
        Log.i("Pangle", "setGDPRConsent " + consent);
    }
}
