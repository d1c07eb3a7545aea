/*
 * Sets the MBridge SDK's consent status and, for underage users outside the EEA, its COPPA status.
 * Initialise stores the activity that SetConsent passes to the SDK, so it must be called first.
 */
package com.sytera.admob.mediation.mintegral;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;

public class AVMintegralOptions implements IMediationOptions
{
    private Activity currentActivity;

    public void Initialise(Activity activity)
    {
        AVUtils.Log("Initialising AVMintegral adapter v16.5.41.0");
        currentActivity = activity;
    }

    public int VendorId()
    {
        return 0;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVMintegral adapter setting TCF consent.");

        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();

        // Every EEA user gets status 0 whatever their age. Outside the EEA only adults get 1, and
        // setCoppaStatus is only ever called with true.
        if (AVAdMobManager.IsInEEA())
        {
            sdk.setConsentStatus(currentActivity, 0);
        }
        else
        {
            if (AVAdMobManager.IsUserUnderage())
            {
                sdk.setCoppaStatus(currentActivity, true);
                sdk.setConsentStatus(currentActivity, 0);
            }
            else
            {
                sdk.setConsentStatus(currentActivity, 1);
            }
        }
    }
}
