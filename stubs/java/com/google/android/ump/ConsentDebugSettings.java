package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform (not served here): the geography a test device
 * pretends to be in.
 */
public class ConsentDebugSettings
{
    final int debugGeography;

    private ConsentDebugSettings(int debugGeography)
    {
        this.debugGeography = debugGeography;
    }

    public static final class DebugGeography
    {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    public static final class Builder
    {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context)
        {
        }

        public Builder setDebugGeography(int geography)
        {
            debugGeography = geography;
            return this;
        }

        // The stand-in treats this device as a test device whatever its id.
        public Builder addTestDeviceHashedId(String hashedDeviceId)
        {
            return this;
        }

        public Builder setForceTesting(boolean forceTesting)
        {
            return this;
        }

        public ConsentDebugSettings build()
        {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
