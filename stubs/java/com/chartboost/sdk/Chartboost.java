package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt): keeps the last consent given for
 * each privacy standard, where a run can read it back.
 */
public class Chartboost
{
    public static final Map<String, DataUseConsent> consents = new HashMap<>();

    public static void addDataUseConsent(Context context, DataUseConsent consent)
    {
        consents.put(consent.privacyStandard, consent);
        Log.i("Chartboost", "addDataUseConsent " + consent.privacyStandard + " = " + consent.consent);
    }
}
