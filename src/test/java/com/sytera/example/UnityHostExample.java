/*
 * Drives the three plugin pieces in the order a game would. AVConsentManager runs first, then
 * AVAdMobManager only once ads may be requested, then ClearViewManager records the Unity surface
 * while EncoderDevice steps frames by hand. Every callback prints a line tagged [game], and
 * Android log output also goes to standard output, so a run reads as one trace. The test passes
 * only if the upload callback fires before the deadline.
 */
package com.sytera.example;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings.DebugGeography;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.plugininterface.avclearview.ClearViewCallbacks;
import com.sytera.plugininterface.avclearview.ClearViewManager;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.sytera.stubs.EncoderDevice;
import com.sytera.stubs.UploadServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Unity's player and the game's scripts, under Robolectric: asks for consent in
 * the EEA, starts the ads once they may be requested, then records three seconds of the game with
 * a touch and a pause, and waits until the upload stand-in has the video. The default test run
 * leaves it out; run it alone with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Passed to PrepareRecording and used as the frame step: 1000 / 30 gives 33 ms by integer
     * division.
     */
    private static final int Fps = 30;

    private static void Print(String line)
    {
        System.out.println("[game] " + line);
    }

    @Test
    public void Play() throws Exception
    {
        // Sends the Android log lines Robolectric captures, including the plugins' own, to
        // standard output beside the [game] lines.
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = unity.get();

        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback()
        {
            public void OnConsentInfoUpdated(boolean privacyOptionsRequired) { Print("OnConsentInfoUpdated(" + privacyOptionsRequired + ")"); }
            public void OnConsentFormLoaded(int consentStatus) { Print("OnConsentFormLoaded(" + consentStatus + ")"); }
            public void OnConsentFormClosed() { Print("OnConsentFormClosed()"); }
        }, true);
        consent.SetDebugSettings(DebugGeography.DEBUG_GEOGRAPHY_EEA, "hashed-device-id");
        consent.Create(false, "ca-app-pub-3940256099942544~3347511713");
        // Running the main looper delivers the consent callbacks, so ShouldShowConsentForm answers
        // from the updated info.
        shadowOf(getMainLooper()).idle();
        if (consent.ShouldShowConsentForm())
        {
            // The player answers the form, which stores the TCF strings.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("IABTCF_VendorConsents", "0101")
                    .putString("IABTCF_AddtlConsent", "2~2898.3234")
                    .commit();
            // Showing the form and idling the looper closes it, after which CanRequestAds turns
            // true, as AVConsentManagerTest expects.
            consent.ShowConsentForm();
            shadowOf(getMainLooper()).idle();
        }
        Print("CanRequestAds() = " + consent.CanRequestAds());
        // The adapters start only after consent allows ads to be requested.
        if (consent.CanRequestAds())
            AVAdMobManager.Initialise(activity, false);

        // Counted down by OnRecordingUploaded, which can run on another thread, so the loop below
        // polls it.
        CountDownLatch uploaded = new CountDownLatch(1);
        // The server closes when the block ends, after its folder has been listed.
        try (UploadServer server = new UploadServer(Files.createTempDirectory("uploads").toFile()))
        {
            // Without a registered encoder PrepareRecording fails, so one is added before the
            // manager is built.
            EncoderDevice.AddEncoder("video/avc");
            ClearViewManager clearView = new ClearViewManager(activity, new ClearViewCallbacks()
            {
                public void OnRecordingStarted(String uuid) { Print("OnRecordingStarted(" + uuid + ")"); }
                public void OnRecordingFailed(String uuid) { Print("OnRecordingFailed(" + uuid + ")"); }
                public void OnRecordingFinished(String uuid) { Print("OnRecordingFinished(" + uuid + ")"); }
                public void OnRecordingUploaded(String uuid)
                {
                    Print("OnRecordingUploaded(" + uuid + ")");
                    uploaded.countDown();
                }
                public void OnInitialised(String countryIso, String operatorName, String manufacturer, String model, int sdkInt)
                {
                    Print("OnInitialised(" + countryIso + ", " + operatorName + ", " + manufacturer + ", " + model + ", " + sdkInt + ")");
                }
            });
            // The session name goes into the file name, and 3 is the limit in seconds that ends
            // the recording. Stop mode 0 does not end the recording when Unity pauses or stops.
            clearView.PrepareRecording("example", 3, 0, 2000000, Fps);
            clearView.TryStartRecording();

            // The Unity surface is found by its resource name, because touches have to pass
            // through it.
            SurfaceView surfaceView = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName()));
            long now = SystemClock.uptimeMillis();
            // A count of 0 lets the recording's first frame be drawn.
            EncoderDevice.RunFrames(0, 1000 / Fps);
            // A touch is pressed at (100, 200) and lifted 200 ms later at (160, 260), with five
            // frame steps between.
            surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
            EncoderDevice.RunFrames(5, 1000 / Fps);
            surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 160, 260, 0));
            EncoderDevice.RunFrames(20, 1000 / Fps);
            // With stop mode 0 the pause does not finish the recording, so ten more frames are
            // encoded while Unity is paused.
            unity.pause();
            EncoderDevice.RunFrames(10, 1000 / Fps);
            unity.resume();

            // The recording stops at three seconds; its upload then runs on WorkManager's thread.
            long deadline = System.currentTimeMillis() + 60000;
            // Each pass waits 1 ms for the upload and otherwise steps one more frame, so frames
            // keep coming until the three-second limit ends the recording. After 60 s the loop
            // gives up and the assertion below fails.
            while (!uploaded.await(1, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline)
                EncoderDevice.RunFrames(1, 1000 / Fps);
            // Lists what the upload server stored, with each file's size in bytes.
            for (File file : server.folder.listFiles())
                Print("The upload server has " + file.getName() + " (" + file.length() + " bytes)");
        }
        // A count of zero means OnRecordingUploaded ran.
        assertEquals(0, uploaded.getCount());
    }
}
