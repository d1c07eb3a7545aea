package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

/**
 * Stand-in for Mintegral's SDK (an ad service, not rebuilt): the one SDK instance.
 */
public class MBridgeSDKFactory
{
    private static MBridgeSDK sdk = new MBridgeSDK();

    public static synchronized MBridgeSDK getMBridgeSDK()
    {
        return sdk;
    }
}
