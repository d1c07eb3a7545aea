package com.sytera.admob.mediation;

import android.app.Activity;

/**
 * One AdMob mediation adapter: it is initialised with the activity, then hands its network the
 * consent state.
 */
public interface IMediationOptions
{
    void Initialise(Activity activity);

    int VendorId();

    void SetConsent();
}
