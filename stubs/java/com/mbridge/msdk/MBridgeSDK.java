package com.mbridge.msdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Mintegral's SDK (an ad service, not rebuilt): keeps the consent and COPPA status it
 * is given, where a run can read them back; null where none was given.
 */
public class MBridgeSDK
{
    public Integer consentStatus;
    public Boolean coppaStatus;

    public void setConsentStatus(Context context, int status)
    {
        consentStatus = status;
        Log.i("Mintegral", "setConsentStatus " + status);
    }

    public void setCoppaStatus(Context context, boolean status)
    {
        coppaStatus = status;
        Log.i("Mintegral", "setCoppaStatus " + status);
    }
}
