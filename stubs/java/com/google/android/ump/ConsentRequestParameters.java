package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform (not served here): what a consent info update asks.
 */
public class ConsentRequestParameters
{
    final String adMobAppId;
    final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(String adMobAppId, ConsentDebugSettings debugSettings)
    {
        this.adMobAppId = adMobAppId;
        this.debugSettings = debugSettings;
    }

    public static final class Builder
    {
        private String adMobAppId;
        private ConsentDebugSettings debugSettings;

        // Age is kept by the game itself (AVAdMobManager); the stand-in asks nothing of it.
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
        {
            return this;
        }

        public Builder setAdMobAppId(String appId)
        {
            adMobAppId = appId;
            return this;
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings)
        {
            debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters(adMobAppId, debugSettings);
        }
    }
}
