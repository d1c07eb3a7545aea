/*
 * Checks ClearViewManager's recording cycle against EncoderDevice, whose frames are stepped by
 * RunFrames and drawn on a Robolectric canvas, and UploadServer, which stores what is posted to
 * it. Every callback appends a "Kind uuid" string to one list. Finish and upload events can arrive
 * from other threads, so the list is copy-on-write and Await polls it. The canvas history is read
 * back to count frames, overlay texts and touch paths. The activity's lifecycle is driven to
 * exercise the stop modes and overlays.
 */
package com.sytera.plugininterface.avclearview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.sytera.stubs.EncoderDevice;
import com.sytera.stubs.UploadServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ClearViewManagerTest
{
    /**
     * At 10 frames per second each frame step is 100 ms, and Fps / 2 is 5.
     */
    private static final int Fps = 10;
    private static final int Period = 1000 / Fps;
    /**
     * These must equal the paint colours drawn for touches, alpha included, because Paths compares
     * colours exactly.
     */
    private static final int Green = Color.argb(180, 0, 255, 0);
    private static final int Red = Color.argb(180, 255, 0, 0);

    /**
     * Root folder for each test's UploadServer, removed after the test.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    /**
     * Copy-on-write so Events can stream the list while another thread appends to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ClearViewCallbacks callbacks = new ClearViewCallbacks()
    {
        public void OnRecordingStarted(String uuid) { events.add("Started " + uuid); }
        public void OnRecordingFailed(String uuid) { events.add("Failed " + uuid); }
        public void OnRecordingFinished(String uuid) { events.add("Finished " + uuid); }
        public void OnRecordingUploaded(String uuid) { events.add("Uploaded " + uuid); }
        public void OnInitialised(String countryIso, String operatorName, String manufacturer, String model, int sdkInt)
        {
            events.add("Initialised " + countryIso + "|" + operatorName + "|" + manufacturer + "|" + model + "|" + sdkInt);
        }
    };
    private ActivityController<UnityPlayerActivity> unity;
    private SurfaceView surfaceView;

    /**
     * Each test gets a running Unity activity and its surface view, found by the resource name
     * unitySurfaceView.
     */
    @Before
    public void StartUnity()
    {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        surfaceView = unity.get().findViewById(unity.get().getResources().getIdentifier("unitySurfaceView", "id", unity.get().getPackageName()));
    }

    private ClearViewManager Prepare(int maxSeconds, int stopMode)
    {
        // An AVC encoder is registered before preparing, since without one the recording fails.
        EncoderDevice.AddEncoder("video/avc");
        ClearViewManager manager = new ClearViewManager(unity.get(), callbacks);
        manager.PrepareRecording("session", maxSeconds, stopMode, 1000000, Fps);
        return manager;
    }

    // Starts the recording and lets its first frame be drawn.
    private static void Start(ClearViewManager manager)
    {
        manager.TryStartRecording();
        EncoderDevice.RunFrames(0, Period);
    }

    private List<String> Events(String kind)
    {
        // Keeps the events of one kind and strips the prefix. For kind Started, the entry "Started
        // abc" becomes "abc".
        return events.stream().filter(e -> e.startsWith(kind + " ")).map(e -> e.substring(kind.length() + 1)).collect(Collectors.toList());
    }

    // Waits up to ten seconds for the n-th event of a kind, then gives it.
    private String Await(String kind, int n) throws InterruptedException
    {
        // 1000 polls of 10 ms bound the wait at ten seconds. If the event still has not come, get
        // throws IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 1000 && Events(kind).size() < n; i++)
            Thread.sleep(10);
        return Events(kind).get(n - 1);
    }

    private void Touch(int action, float x, float y)
    {
        // Down time and event time are the same instant, so only the action and position vary.
        long now = SystemClock.uptimeMillis();
        surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private ShadowLegacyCanvas Canvas()
    {
        // EncoderDevice draws on a Robolectric legacy canvas, whose shadow keeps a history of what
        // was drawn.
        return Shadow.extract(EncoderDevice.canvas);
    }

    // Each frame starts with the copied bitmap drawn at the origin.
    private int Frames()
    {
        // Counts markers by splitting: a description with two " at (0,0)" markers splits into
        // three pieces, giving 2. Limit -1 keeps trailing empty pieces, so a marker at the very
        // end still counts.
        return Canvas().getDescription().split(" at \\(0,0\\)", -1).length - 1;
    }

    private List<String> Texts()
    {
        ShadowLegacyCanvas canvas = Canvas();
        List<String> texts = new ArrayList<>();
        // Texts come back in drawing order, so tests index into them by position.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++)
            texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    private long Paths(int colour)
    {
        ShadowLegacyCanvas canvas = Canvas();
        long count = 0;
        // Counting by exact colour tells paths drawn for held touches from those drawn after
        // release.
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++)
            if (canvas.getDrawnPathPaint(i).getColor() == colour)
                count++;
        return count;
    }

    @Test
    public void InitialiseReportsTheDeviceWithTelephonyValuesOnlyWhereThereIsTelephony()
    {
        // Without the telephony feature the country and operator are reported empty, which gives
        // two leading separators.
        new ClearViewManager(unity.get(), callbacks);
        String device = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT;
        assertEquals(List.of("||" + device), Events("Initialised"));

        // With telephony enabled and its values set, the second manager reports them. The index is
        // 1 because the first manager's event is still in the list.
        shadowOf(unity.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = unity.get().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("de");
        shadowOf(telephony).setSimOperatorName("Operator");
        new ClearViewManager(unity.get(), callbacks);
        assertEquals("de|Operator|" + device, Events("Initialised").get(1));
    }

    @Test
    public void PrepareFailsWithoutAnEncoder()
    {
        ClearViewManager manager = new ClearViewManager(unity.get(), callbacks);
        // No encoder was registered, so one Failed event and no Started event are expected.
        manager.PrepareRecording("session", 60, 0, 1000000, Fps);
        manager.TryStartRecording();
        assertEquals(1, Events("Failed").size());
        assertEquals(List.of(), Events("Started"));
    }

    @Test
    public void PrepareOpensHevcOverAvcAndAMuxerOnTheSessionFile()
    {
        EncoderDevice.AddEncoder("video/avc");
        EncoderDevice.AddEncoder("video/hevc");
        // With both encoders registered, the manager is expected to log that HEVC is available and
        // to write a session file in the cache's AVClearView folder, named with a timestamp down
        // to the second.
        new ClearViewManager(unity.get(), callbacks).PrepareRecording("session", 60, 0, 1000000, Fps);

        assertTrue(ShadowLog.getLogsForTag(ClearViewManager.LogTag).stream().anyMatch(log -> log.msg.equals("MIMETYPE HEVC available!")));
        String[] files = new File(unity.get().getCacheDir(), "AVClearView").list();
        assertTrue(files[0].matches("session_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertEquals(List.of(), Events("Failed"));
    }

    @Test
    public void StartDrawsAFrameEachPeriodAndIsRefusedUnpreparedOrWhileRecording()
    {
        ClearViewManager manager = new ClearViewManager(unity.get(), callbacks);
        // A start before any preparation is ignored, so there is no Started event.
        manager.TryStartRecording();
        assertEquals(List.of(), Events("Started"));

        EncoderDevice.AddEncoder("video/avc");
        manager.PrepareRecording("session", 60, 0, 1000000, Fps);
        manager.TryStartRecording();
        // The second start while recording is refused, so there is one Started event. The first
        // frame plus five steps gives six frames.
        manager.TryStartRecording();
        EncoderDevice.RunFrames(5, Period);
        assertEquals(1, Events("Started").size());
        assertEquals(6, Frames());
    }

    @Test
    public void TouchesDrawGreenWhileHeldAndRedForHalfTheFramesAfterAndAllReachUnity()
    {
        ClearViewManager manager = Prepare(60, 0);
        // Sent before the recording starts, yet it still reaches Unity: the activity is expected
        // to receive all three touches.
        Touch(MotionEvent.ACTION_DOWN, 10, 10);
        Start(manager);
        Touch(MotionEvent.ACTION_DOWN, 50, 60);
        EncoderDevice.RunFrames(2, Period);
        Touch(MotionEvent.ACTION_UP, 70, 80);
        // The test expects two green paths while the touch is held, and Fps / 2 + 1 = 6 red paths
        // after release.
        EncoderDevice.RunFrames(Fps, Period);

        assertEquals(2, Paths(Green));
        assertEquals(Fps / 2 + 1, Paths(Red));
        assertEquals(3, unity.get().touches.size());
    }

    @Test
    public void PausedStoppedOrSurfacelessUnityIsDrawnUnderAnOverlayNamingTheActivityInFront()
    {
        Start(Prepare(60, 0));
        // With Unity paused and another activity built in front, the next frame carries the
        // overlay "Lost Focus" and the front activity's class name.
        unity.pause();
        ActivityController<Activity> front = Robolectric.buildActivity(Activity.class).setup();
        EncoderDevice.RunFrames(1, Period);
        assertEquals(List.of("Lost Focus", "android.app.Activity"), Texts());

        front.pause().stop();
        // Once both activities are stopped, the overlay reads "Paused" and still names the
        // activity that was in front.
        unity.stop();
        EncoderDevice.RunFrames(1, Period);
        assertEquals(List.of("Paused", "android.app.Activity"), Texts().subList(2, 4));

        // After Unity restarts and resumes, two more frames add no overlay text, so the count
        // stays at four.
        unity.restart().resume();
        EncoderDevice.RunFrames(2, Period);
        assertEquals(4, Texts().size());

        // Destroying the surface through each registered holder callback makes the next overlay
        // text "Lost Focus", even though Unity is resumed.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceDestroyed(surfaceView.getHolder());
        EncoderDevice.RunFrames(1, Period);
        assertEquals(List.of("Lost Focus"), Texts().subList(4, 5));
    }

    @Test
    public void StopFinishesUploadsTheRecordingAndPreparesTheNext() throws Exception
    {
        try (UploadServer server = new UploadServer(uploads.getRoot()))
        {
            ClearViewManager manager = Prepare(60, 0);
            Start(manager);
            Touch(MotionEvent.ACTION_DOWN, 50, 60);
            EncoderDevice.RunFrames(2, Period);
            unity.pause();
            EncoderDevice.RunFrames(2, Period);
            // File names have one-second resolution: the next recording, prepared at once, takes a
            // name of its own only a second on.
            Thread.sleep(1000);
            // Finished and Uploaded arrive asynchronously and carry the uuid from Started, so they
            // are awaited. The uploaded file is expected to contain the text "Bitmap".
            manager.StopRecording();

            String uuid = Events("Started").get(0);
            assertEquals(uuid, Await("Finished", 1));
            assertEquals(uuid, Await("Uploaded", 1));
            assertTrue(new String(Files.readAllBytes(server.folder.listFiles()[0].toPath())).contains("Bitmap"));

            // No PrepareRecording call comes before this start, yet it raises a new Started uuid,
            // because stopping prepared the next recording.
            manager.TryStartRecording();
            assertNotEquals(uuid, Events("Started").get(1));
        }
    }

    @Test
    public void StopDuringAFrameWaitsForTheFrameToBeEncoded()
    {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions thrown on any thread, including the encoder's, are collected here. The
        // default handler is reset afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ClearViewManager manager = Prepare(60, 0);
        for (int i = 0; i < 200; i++)
        {
            manager.TryStartRecording();
            // The stop comes at a different moment of the first frame each time.
            LockSupport.parkNanos(i % 50 * 100000L);
            manager.StopRecording();
        }
        // One last frame step lets any frame still pending run before the crash list is checked.
        EncoderDevice.RunFrames(0, Period);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void StopModesAndTheMaximumLengthEndTheRecording()
    {
        ClearViewManager manager = Prepare(60, 0);
        Start(manager);
        // In stop mode 0 neither pause nor stop finishes the recording, so StopRecording ends it.
        unity.pause().stop();
        assertEquals(0, Events("Finished").size());
        unity.restart().resume();
        manager.StopRecording();

        // Stop mode 1 finishes on pause, raising the count to 1, and the stop that follows raises
        // it to 2.
        manager.PrepareRecording("session", 60, 1, 1000000, Fps);
        Start(manager);
        unity.pause();
        assertEquals(1, Events("Finished").size());
        unity.stop();
        assertEquals(2, Events("Finished").size());
        unity.restart().resume();

        // Stop mode 2 finishes on pause, which gives the third Finished event.
        manager.PrepareRecording("session", 60, 2, 1000000, Fps);
        Start(manager);
        unity.pause();
        assertEquals(3, Events("Finished").size());
        unity.resume();

        // With a one-second limit, frames are stepped 100 ms at a time, up to 1000 steps, until a
        // fourth Finished arrives. It must match the fourth Started uuid.
        manager.PrepareRecording("session", 1, 0, 1000000, Fps);
        Start(manager);
        for (int i = 0; i < 1000 && Events("Finished").size() < 4; i++)
            EncoderDevice.RunFrames(1, Period);
        assertEquals(Events("Started").get(3), Events("Finished").get(3));
    }

    @Test
    public void UploadWorkerRetriesWithoutNetworkAndSkipsARecordingOverADayOld() throws Exception
    {
        try (UploadServer server = new UploadServer(uploads.getRoot()))
        {
            ConnectivityManager connectivity = unity.get().getSystemService(ConnectivityManager.class);
            // With no active default network the upload worker retries, so nothing is stored after
            // two retry delays.
            shadowOf(connectivity).setDefaultNetworkActive(false);
            ClearViewManager manager = Prepare(60, 0);
            Start(manager);
            manager.StopRecording();
            Thread.sleep(WorkManager.RetryDelayMillis * 2);
            assertEquals(0, uploads.getRoot().list().length);

            // Once the network is active a retry uploads the recording, reporting the uuid that
            // Finished gave.
            shadowOf(connectivity).setDefaultNetworkActive(true);
            assertEquals(Events("Finished").get(0), Await("Uploaded", 1));

            File old = uploads.newFile("old.mp4");
            // A timestamp 25 hours back, 90,000,000 ms, is past one day. The worker returns
            // success without posting, so the file stays and no second Uploaded event is raised.
            Data input = new Data.Builder()
                    .putString(UploadWorker.FilePathKey, old.getPath())
                    .putString(UploadWorker.UuidKey, "old")
                    .putLong(UploadWorker.TimestampKey, System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
                    .build();
            assertEquals(Worker.Result.success(), new UploadWorker(unity.get(), new WorkerParameters(input)).doWork());
            assertTrue(old.exists());
            assertEquals(1, Events("Uploaded").size());
        }
    }

    @Test
    public void UploadPostsTheFileDeletesItAfterAnAnswerAndSendsNoMissingFile() throws Exception
    {
        // Built only so its callbacks receive the Uploaded event from the static upload, as the
        // last assertion expects.
        new ClearViewManager(unity.get(), callbacks);
        // The bytes include zero, a line break, two dashes and 0xff, all of which must arrive
        // unchanged.
        byte[] video = { 0, 1, '\r', '\n', '-', '-', (byte) 0xff, 42 };
        File file = new File(unity.get().getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), video);

        // With no server to answer, the upload keeps the file.
        ClearViewManager.UploadRecording(file.getPath(), "unanswered");
        assertTrue(file.exists());

        try (UploadServer server = new UploadServer(uploads.getRoot()))
        {
            // With the server up, the stored copy matches byte for byte and the local file is
            // deleted.
            ClearViewManager.UploadRecording(file.getPath(), "uuid");
            assertArrayEquals(video, Files.readAllBytes(new File(server.folder, "clip.mp4").toPath()));
            assertFalse(file.exists());

            // The file is now gone, so nothing new reaches the server and no Uploaded event is
            // raised for "missing".
            ClearViewManager.UploadRecording(file.getPath(), "missing");
            assertEquals(1, server.folder.list().length);
            assertEquals(List.of("uuid"), Events("Uploaded"));
        }
    }
}
