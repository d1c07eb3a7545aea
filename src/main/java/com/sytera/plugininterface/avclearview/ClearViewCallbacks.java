package com.sytera.plugininterface.avclearview;

/**
 * Receives recording lifecycle events; OnInitialised reports its outcome as an int success value.
 */
public interface ClearViewCallbacks {
    void OnRecordingStarted(String fileName);
    void OnRecordingFailed(String message);
    void OnRecordingFinished(String fileName);
    void OnRecordingUploaded(String fileName);
    void OnInitialised(String appId, String orgId, String gameName, String appToken, int success);
}
