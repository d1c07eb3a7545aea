package com.sytera.admob.mediation.unityads;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;

/**
 * Writes Unity Ads privacy metadata from the user's age, region and per-vendor consent.
 */
public class AVUnityAdsOptions implements IMediationOptions
{
    private Activity currentActivity;

    public void Initialise(Activity activity)
    {
        AVUtils.Log("Initialising AVUnityAds adapter v4.9.1.0 UnityAds SDK v4.9.1");
        currentActivity = activity;
    }

    public int VendorId()
    {
        return 3234;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVUnityAds adapter setting TCF consent.");

        MetaData metaData = new MetaData(currentActivity);

        boolean usercanBeAgeProfiled = false;
        boolean userIsAdult = false;
        boolean userConsent = false;

        // Underage users get all three flags false; adults can be profiled, and only EEA adults
        // depend on their stored consent.
        if(AVAdMobManager.IsUserUnderage())
        {
            userIsAdult = false;
            usercanBeAgeProfiled = false;
            userConsent = false;
        }
        else
        {
            if(AVAdMobManager.IsInEEA())
            {
                userIsAdult = true;
                userConsent = AVConsentManager.currentInstance.GetConsentForNetworkWithoutIABReg(VendorId());
            }
            else
            {
                userIsAdult = true;
                userConsent = true;
            }

            usercanBeAgeProfiled = true;
        }

        //Underage users are marked as non-behavioral
        if(!userIsAdult)
        {
            // The non-behavioral flag is only ever set to true, so it is never cleared here for a
            // user who is no longer underage.
            metaData.set("user.nonbehavioral", true);
            metaData.commit();
        }

        //false = this user is under the legal age limit
        metaData.set("privacy.useroveragelimit", usercanBeAgeProfiled);
        // Each commit sends the values set so far, so every key is committed right after being
        // set.
        metaData.commit();

        //If your ad network requires the European consent flag for ad serving (common for ad networks if serving ads in the EEA), set gdpr.consent to true if consent is given for targeted advertising or to false if no consent is given.
        metaData.set("gdpr.consent", userConsent);
        metaData.commit();
    }
}
