/*
 * Passes the user's privacy state to the Inneractive SDK. Initialise only logs, so SetConsent
 * needs no prior setup and reads all its input from AVAdMobManager and the consent manager.
 */
package com.sytera.admob.mediation.fyber;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;

public class AVFyberOptions implements IMediationOptions
{
    public void Initialise(Activity activity)
    {
        AVUtils.Log("Initialising AVFyber adapter v8.2.4.0");
    }

    public int VendorId()
    {
        return 262;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVFyber adapter setting TCF consent.");

        if (AVAdMobManager.IsInEEA())//EEA rules
        {
            // Underage EEA users have GDPR consent set to false, while EEA adults get the consent
            // manager's full consent string instead of a boolean.
            if (AVAdMobManager.IsUserUnderage())
            {
                InneractiveAdManager.setGdprConsent(false);
            }
            else
            {
                InneractiveAdManager.setGdprConsentString(AVConsentManager.currentInstance.GetConsentString());
            }
        }
        else //Non EEA rules
        {
            // Outside the EEA only underage users trigger a call, and adults leave the SDK's COPPA
            // setting untouched.
            if(AVAdMobManager.IsUserUnderage())
            {
                InneractiveAdManager.currentAudienceAppliesToCoppa();
            }
        }
    }
}
