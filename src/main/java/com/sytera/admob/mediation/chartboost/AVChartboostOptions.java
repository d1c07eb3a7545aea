/*
 * Passes a data-use consent object to the Chartboost SDK. Initialise stores the activity that
 * SetConsent later hands to Chartboost, so Initialise must run first. SetConsent picks the consent
 * kind by region: a GDPR object inside the EEA, or a COPPA object built from the underage flag
 * outside it.
 */
package com.sytera.admob.mediation.chartboost;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.COPPA;
import com.chartboost.sdk.privacy.model.GDPR;

public class AVChartboostOptions implements IMediationOptions
{
    private Activity currentActivity;

    public void Initialise(Activity activity)
    {
        currentActivity = activity;
        AVUtils.Log("Initialising AVChartboost adapter v9.5.0.0");
    }

    public int VendorId()
    {
        return 2898;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVChartboost adapter setting TCF consent");

        // Each call sends exactly one consent object, so users outside the EEA get no GDPR object
        // at all.
        if(AVAdMobManager.IsInEEA())
        {
            GDPR.GDPR_CONSENT consentStatus;
            // Underage EEA users get non-behavioral consent without the consent manager being
            // asked.
            if(AVAdMobManager.IsUserUnderage())
            {
                consentStatus = GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
            }
            else
            {
                // EEA adults are behavioral only if the consent manager approves this adapter's
                // VendorId.
                if(AVConsentManager.currentInstance.GetConsentForNetworkWithoutIABReg(VendorId()))
                {
                    consentStatus = GDPR.GDPR_CONSENT.BEHAVIORAL;
                }
                else
                {
                    consentStatus = GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
                }
            }
            GDPR gdpr = new GDPR(consentStatus);
            Chartboost.addDataUseConsent(currentActivity, gdpr);
        }
        else
        {
            COPPA coppa = new COPPA(AVAdMobManager.IsUserUnderage());
            Chartboost.addDataUseConsent(currentActivity, coppa);
        }
    }
}
