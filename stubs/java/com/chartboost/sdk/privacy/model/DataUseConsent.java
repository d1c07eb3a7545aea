package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt): one consent under one privacy
 * standard.
 */
public abstract class DataUseConsent
{
    public final String privacyStandard;
    public final Object consent;

    protected DataUseConsent(String privacyStandard, Object consent)
    {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }
}
