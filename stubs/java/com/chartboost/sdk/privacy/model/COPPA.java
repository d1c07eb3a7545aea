package com.chartboost.sdk.privacy.model;

/**
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt): whether COPPA applies.
 */
public class COPPA extends DataUseConsent
{
    public COPPA(boolean isChildDirected)
    {
        super("coppa", isChildDirected);
    }
}
