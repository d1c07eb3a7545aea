package com.fyber.inneractive.sdk.external;

import android.util.Log;

/**
 * Stand-in for Fyber's SDK (an ad service, not rebuilt): keeps each value it is given, where a run
 * can read it back; null where none was given.
 */
public class InneractiveAdManager
{
    public static Boolean gdprConsent;
    public static String gdprConsentString;
    public static Boolean audienceAppliesToCoppa;

    public static void setGdprConsent(boolean consent)
    {
        gdprConsent = consent;
        Log.i("Fyber", "setGdprConsent " + consent);
    }

    public static void setGdprConsentString(String consentString)
    {
        gdprConsentString = consentString;
        Log.i("Fyber", "setGdprConsentString " + consentString);
    }

    public static void currentAudienceAppliesToCoppa()
    {
        audienceAppliesToCoppa = true;
        Log.i("Fyber", "currentAudienceAppliesToCoppa");
    }
}
