package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

/**
 * Stand-in for Google's User Messaging Platform (not served here): the app's consent state. An
 * update without an AdMob app id fails; else the debug geography decides (outside the EEA where
 * none is set): in the EEA consent and privacy options become REQUIRED (OBTAINED stays OBTAINED),
 * outside it both become NOT_REQUIRED, and IABTCF_gdprApplies is stored as the real service does.
 * Listeners are called later on the main thread.
 */
public class ConsentInformation
{
    public static final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus
    {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Context context;
    int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation(Context context)
    {
        this.context = context;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (params.adMobAppId == null)
            {
                failureListener.onConsentInfoUpdateFailure(new FormError("No AdMob app id was given"));
                return;
            }

            boolean inEEA = params.debugSettings != null
                    && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            if (inEEA)
            {
                if (consentStatus != ConsentStatus.OBTAINED)
                    consentStatus = ConsentStatus.REQUIRED;
                privacyOptionsStatus = PrivacyOptionsRequirementStatus.REQUIRED;
            }
            else
            {
                consentStatus = ConsentStatus.NOT_REQUIRED;
                privacyOptionsStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("IABTCF_gdprApplies", inEEA ? 1 : 0).apply();
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus()
    {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return privacyOptionsStatus;
    }

    public boolean isConsentFormAvailable()
    {
        return consentStatus == ConsentStatus.REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    public boolean canRequestAds()
    {
        return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
    }

    public void reset()
    {
        consentStatus = ConsentStatus.UNKNOWN;
        privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
