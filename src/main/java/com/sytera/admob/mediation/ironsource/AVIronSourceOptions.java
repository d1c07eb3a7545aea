/*
 * Forwards consent and child-directed flags to the ironSource SDK and tells it when the host
 * activity pauses or resumes. Initialise stores the activity and registers lifecycle callbacks on
 * its application. Those callbacks fire for every activity, so each one compares against the
 * stored activity before calling IronSource. SetConsent works out one boolean consent value, then
 * sets three metadata keys that all take the underage flag's value.
 */
package com.sytera.admob.mediation.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.ironsource.mediationsdk.IronSource;

public class AVIronSourceOptions implements IMediationOptions
{
    private Activity currentActivity;

    public void Initialise(Activity activity)
    {
        AVUtils.Log("Initialising AVIronSource adapter v7.5.2.0");
        currentActivity = activity;

        currentActivity.getApplication().registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity)
            {
                // This reference comparison keeps other activities in the same application from
                // pausing or resuming IronSource.
                if (activity == currentActivity)
                    IronSource.onResume(currentActivity);
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity)
            {
                if (activity == currentActivity)
                    IronSource.onPause(currentActivity);
            }
        });
    }

    public int VendorId()
    {
        return 2878;
    }

    public void SetConsent()
    {
        AVUtils.Log("AVIronSource adapter setting TCF consent.");

        // Consent ends up false for any underage user in any region. For EEA adults it comes from
        // the consent manager using VendorId, and adults elsewhere get true.
        boolean consent = false;

        if(AVAdMobManager.IsUserUnderage())
        {
            consent = false;
        }
        else
        {
            if(AVAdMobManager.IsInEEA())
            {
                consent = AVConsentManager.currentInstance.GetConsentForNetworkWithoutIABReg(VendorId());
            }
            else
            {
                consent = true;
            }
        }

        IronSource.setConsent(consent);

        // The metadata values are strings, not booleans, and all three follow the underage flag
        // together; for example, an underage user gets "true" for each.
        if(AVAdMobManager.IsUserUnderage())
        {
            IronSource.setMetaData("is_deviceid_optout", "true");
            IronSource.setMetaData("is_child_directed", "true");
            IronSource.setMetaData("Google_Family_Self_Certified_SDKS", "true");
        }
        else
        {
            IronSource.setMetaData("is_deviceid_optout", "false");
            IronSource.setMetaData("is_child_directed", "false");
            IronSource.setMetaData("Google_Family_Self_Certified_SDKS", "false");
        }
    }
}
