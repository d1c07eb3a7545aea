/*
 * Sets Pangle's GDPR consent and child-directed flags through two static calls and keeps no stored
 * state. Initialise only logs, VendorId returns 0, and SetConsent never consults the consent
 * manager.
 */
package com.sytera.admob.mediation.pangle;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.google.ads.mediation.pangle.PangleMediationAdapter;

public class AVPangleOptions implements IMediationOptions
{
    public void Initialise(Activity activity)
    {
        AVUtils.Log("Initialising AVPangle adapter v5.5.0.8.0");

    }

    public int VendorId()
    {
        return 0;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVPangle adapter setting TCF consent.");

        // The GDPR value depends only on region (0 in the EEA, 1 elsewhere). The child-directed
        // value depends only on age, so the two checks run independently.
        if(AVAdMobManager.IsInEEA())
        {
            PangleMediationAdapter.setGDPRConsent(0);
        }
        else
        {
            PangleMediationAdapter.setGDPRConsent(1);
        }

        if(AVAdMobManager.IsUserUnderage())
        {
            PAGConfig.setChildDirected(1);
        }
        else
        {
            PAGConfig.setChildDirected(0);
        }
    }
}
