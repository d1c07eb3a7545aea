package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt): the GDPR consent.
 */
public class GDPR extends DataUseConsent
{
    public enum GDPR_CONSENT
    {
        NON_BEHAVIORAL, BEHAVIORAL
    }

    public GDPR(GDPR_CONSENT consent)
    {
        super("gdpr", consent);
    }
}
