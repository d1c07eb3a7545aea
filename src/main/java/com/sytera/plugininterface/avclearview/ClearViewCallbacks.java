package com.sytera.plugininterface.avclearview;

/**
 * Receives recording lifecycle events, each with the recording's UUID; OnInitialised reports the
 * network country, SIM operator, manufacturer, model and SDK level of the device.
 */
public interface ClearViewCallbacks {
    void OnRecordingStarted(String videoUuid);
    void OnRecordingFailed(String videoUuid);
    void OnRecordingFinished(String videoUuid);
    void OnRecordingUploaded(String videoUuid);
    void OnInitialised(String countryIso, String operatorName, String manufacturer, String model, int sdkInt);
}
