/*
 * Keeps the activity and underage flag the game passes in, starts the six mediation adapters one
 * after another, and answers region and age queries from those saved values and the stored TCF
 * flag. Initialise must run before IsInEEA, because IsInEEA reads preferences through the saved
 * activity.
 */
package com.sytera.admob.sdk;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.mediation.chartboost.AVChartboostOptions;
import com.sytera.admob.mediation.fyber.AVFyberOptions;
import com.sytera.admob.mediation.ironsource.AVIronSourceOptions;
import com.sytera.admob.mediation.mintegral.AVMintegralOptions;
import com.sytera.admob.mediation.pangle.AVPangleOptions;
import com.sytera.admob.mediation.unityads.AVUnityAdsOptions;

/**
 * Starts the mediation adapters and answers them the user's region and age.
 */
public class AVAdMobManager
{
    /**
     * Both fields are shared by every static method, and each Initialise call overwrites them.
     */
    private static Activity currentActivity;
    private static boolean userUnderage;

    public static void Initialise(Activity activity, boolean isUserUnderage)
    {
        currentActivity = activity;
        userUnderage = isUserUnderage;

        // Each call builds a new set of adapters. Each adapter is initialised and then handed the
        // consent before the next one starts.
        IMediationOptions[] adapters = { new AVChartboostOptions(), new AVFyberOptions(), new AVIronSourceOptions(),
                new AVMintegralOptions(), new AVPangleOptions(), new AVUnityAdsOptions() };

        for (IMediationOptions adapter : adapters)
        {
            adapter.Initialise(activity);
            adapter.SetConsent();
        }
    }

    public static boolean IsInEEA()
    {
        // The TCF flag is 1 where GDPR applies.
        return PreferenceManager.getDefaultSharedPreferences(currentActivity).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public static boolean IsUserUnderage()
    {
        return userUnderage;
    }
}
