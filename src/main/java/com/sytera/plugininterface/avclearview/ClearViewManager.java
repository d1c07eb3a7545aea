/*
 * Records the host's `unitySurfaceView` to an MP4 file. Each frame is copied with `PixelCopy` into
 * a bitmap, drawn with touch trails and a pause or focus overlay onto a `MediaCodec` input
 * surface, and the encoded output is muxed into a file in the cache directory. `PrepareRecording`
 * must succeed and set `hasPrepared` before `TryStartRecording` begins the capture loop. That loop
 * requests a copy on a background `HandlerThread`, encodes it, then posts the next capture to the
 * main looper after 1000/fps ms until the maximum length passes. Lifecycle and window-focus
 * listeners set the `pauseRecording`, `isSurfaceFocused` and `isSurfaceValid` flags, and may stop
 * recording depending on `stopRecordingMode`. `StopRecording` releases the encoder and muxer,
 * queues a `WorkManager` upload job, reports the finished id and prepares the next recording with
 * the same settings.
 */
package com.sytera.plugininterface.avclearview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor overwrites the static `instance` with each new object, and both
 * `TouchEvent.UpdateTouch` and `UploadRecording` read that field.
 */
public class ClearViewManager
{
    private final Activity unityActivity;
    private final ClearViewCallbacks callbacks;
    /**
     * Set to 1 in the constructor to count the host activity; each `onActivityStarted` adds one
     * and each `onActivityStopped` subtracts one.
     */
    private int activitiesOpen;
    /**
     * Class name of the last activity other than the host that was started; it is drawn under the
     * pause text and cleared when the host activity resumes.
     */
    private String overlaidActivityName = "";

    private String sessionId;
    private UUID videoUuid;
    /**
     * Seconds; compared with elapsed nanoseconds converted to seconds in
     * `CheckForMaxLengthOrKeepGoing`.
     */
    private int maxRecordingLength;
    /**
     * Compared with `>=` against the ordered constants below, so each higher mode also includes
     * the stops of lower ones. Mode 2 stops on pause and also when the last activity stops, while
     * mode 0 stops only at the maximum length.
     */
    private int stopRecordingMode;
    private int bitRate, framesPerSecond;

    /**
     * Set by each successful folder check in `PrepareRecording`; `StopRecording` passes it to the
     * upload job.
     */
    private String currentRecordingFilePath;
    private boolean isSurfaceFocused;
    private boolean isSurfaceValid;
    /**
     * True only after encoder, input surface and muxer were all created; `TryStartRecording`
     * refuses to start without it.
     */
    private boolean hasPrepared;

    private SurfaceView unitySurfaceView;
    private MediaCodec videoEncoder;
    private Surface inputSurface;
    private MediaMuxer mediaMuxer;
    /**
     * `System.nanoTime` value taken when recording starts; the length check measures from it.
     */
    private long recordingStartTime;
    /**
     * Trail colours with alpha 180, green while the finger is down and red after it lifts.
     */
    private final int touchColourGreen = Color.argb(180, 0, 255, 0);
    private final int touchColourRed = Color.argb(180, 255, 0, 0);
    /**
     * Latest captured frame; when paused or the surface is invalid it is encoded again, so the
     * video keeps running on the last image.
     */
    private Bitmap cachedBitmap;
    private HandlerThread pixelCopyThread;
    private Handler pixelCopyHandler;
    /**
     * -1 means no track has been added and the muxer has not been started yet.
     */
    private int videoTrackIndex = -1;
    private boolean isRecording, pauseRecording;
    /**
     * -1 means not yet computed; the first frame that has touches turns 12.5 dp into pixels and
     * keeps the result.
     */
    private int touchRadius = -1;
    /**
     * Number of drawn frames a lifted touch stays visible, set from the frame rate in
     * `PrepareRecording`.
     */
    private int touchFrameCooldown = -1;
    // Touches are added on the main thread while frames draw and remove them on their own thread.
    private final CopyOnWriteArrayList<TouchEvent> touchEventsList = new CopyOnWriteArrayList<>();
    /**
     * Reflective handle to `UnityPlayerActivity.onTouchEvent`; it stays null if lookup fails, and
     * touches are then not forwarded.
     */
    private Method unityPlayerActivityTouch = null;
    private Paint touchPaint = null;

    public static ClearViewManager instance;

    /**
     * Ordered modes used with `>=`: 0 stops only at max length, 1 also when the host stops as the
     * last open activity, 2 also when the host pauses.
     */
    private static final int StopRecordingModeAtMaxLength = 0;
    private static final int StopRecordingModeOnSurfaceDestroyed = 1;
    private static final int StopRecordingModeOnFocusLost = 2;

    public static final String LogTag = "AVClearView/Native";

    public ClearViewManager(Activity activity, ClearViewCallbacks cc)
    {
        instance = this;
        unityActivity = activity;
        callbacks = cc;

        // Window focus is tracked separately from pause, so a dialog or system panel over the
        // window shows "Lost Focus" in the recording.
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener()
                {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus)
                    {
                        isSurfaceFocused = hasFocus;
                        Log.i(LogTag, "============================\nOnWindowFocus " + hasFocus);
                    }
                });

        // The host activity is counted as already open.
        activitiesOpen = 1;
        unityActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                Log.i(LogTag, "----------\n" + "onActivityCreated: " + activity.getLocalClassName() + "\n----------");
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                Log.i(LogTag, "----------\n" + "onActivityStarted: " + activity.getLocalClassName() + "\n----------");
                // Only other activities are remembered, so the overlay can name the activity that
                // covered the host.
                if (activity != unityActivity)
                    overlaidActivityName = activity.getLocalClassName();
                activitiesOpen++;
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                Log.i(LogTag, "----------\n" + "onActivityResumed: " + activity.getLocalClassName() + "\n----------");
                // Resuming the host clears the pause and overlay state, so captures switch back
                // from the cached frame to live copies.
                if(activity == unityActivity)
                {
                    isSurfaceFocused = true;
                    pauseRecording = false;
                    overlaidActivityName = "";
                }
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                Log.i(LogTag, "----------\n" + "onActivityPaused: " + activity.getLocalClassName() + "\n----------");
                if(activity == unityActivity)
                {
                    isSurfaceFocused = false;
                    // Only mode 2 stops here; other modes keep recording and the frames show "Lost
                    // Focus".
                    if(isRecording && stopRecordingMode >= StopRecordingModeOnFocusLost)
                    {
                        Log.i(LogTag, "Stopping recording! StopRecordMode >= OnFocusLost");
                        StopRecording();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                Log.i(LogTag, "----------\n" + "onActivityStopped: " + activity.getLocalClassName() + "\n----------");

                // Example: with only the host open, stopping it takes the count from 1 to 0, so
                // recording pauses and mode 1 or 2 stops it. If another activity had started on
                // top, the count goes from 2 to 1 and nothing changes.
                activitiesOpen--;
                if(isRecording && activitiesOpen <= 0)
                {
                    if(activity == unityActivity)
                    {
                        pauseRecording = true;
                        if(stopRecordingMode >= StopRecordingModeOnSurfaceDestroyed)
                        {
                            Log.i(LogTag, "Stopping recording! StopRecordMode >= OnSurfaceDestroyed");
                            StopRecording();
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
                Log.i(LogTag, "----------\n" + "onActivitySaveInstanceState: " + activity.getLocalClassName() + "\n----------");
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                Log.i(LogTag, "----------\n" + "onActivityDestroyed: " + activity.getLocalClassName() + "\n----------");
            }
        });

        try
        {
            // Looked up once by name so touches consumed by the surface listener can still be
            // passed on to the player activity.
            unityPlayerActivityTouch = Class.forName("com.unity3d.player.UnityPlayerActivity").getMethod("onTouchEvent", MotionEvent.class);
        }
        catch (ClassNotFoundException e)
        {
            Log.e(LogTag, "Cannot find UnityPlayerActivity class!");
        }
        catch (NoSuchMethodException e)
        {
            Log.e(LogTag, "Cannot find UnityPlayerActivity.onTouchEvent Method!");
        }

        // Both values stay empty strings on devices without telephony or when a lookup throws.
        String countryISO = "", operatorName = "";
        if (unityActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            TelephonyManager telephonyManager = (TelephonyManager) unityActivity.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                countryISO = telephonyManager.getNetworkCountryIso();
            }
            catch (Exception e)
            {
                Log.i(LogTag, "Can't get Country ISO");
            }

            try
            {
                operatorName = telephonyManager.getSimOperatorName();
            }
            catch (Exception e)
            {
                Log.i(LogTag, "Can't get Sim Operator Name");
            }
        }

        // Reports device details once, at the end of construction.
        callbacks.OnInitialised(countryISO, operatorName, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
    }

    /**
     * Each call makes a new UUID before any check, so even a failure callback carries a fresh id.
     * `hasPrepared` is cleared first and set again only when the encoder and muxer are ready.
     */
    public void PrepareRecording(String sessionId, int maxSeconds, int stopRecordingMode, int bitRate, int framesPerSecond)
    {
        videoUuid = UUID.randomUUID();
        hasPrepared = false;

        //OS check because PixelCopy requires ApiLevel 24 (Android 7.0) or higher
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            Log.e(LogTag, "Recording unavailable on this OS Version. Requires Android 7.0 or higher!");
            callbacks.OnRecordingFailed(videoUuid.toString());
            return;
        }

        this.sessionId = sessionId;
        this.maxRecordingLength = maxSeconds;
        this.stopRecordingMode = stopRecordingMode;
        this.bitRate = bitRate;
        this.framesPerSecond = framesPerSecond;

        // Example: at 30 fps, 30 / 2 + 1 = 16 frames, a little over half a second; at 1 fps it is
        // 1 frame.
        touchFrameCooldown = (framesPerSecond / 2) + 1;

        Log.i(LogTag, "Preparing recording with settings: Length = " + maxRecordingLength + ", BitRate = " + bitRate + ", FPS = " + framesPerSecond + ", TouchCooldown = " + touchFrameCooldown);

        // Recordings go in an "AVClearView" folder inside the app cache directory, created with
        // `mkdir` when absent.
        String folderPath = unityActivity.getCacheDir() + File.separator + "AVClearView";
        File recordingDir = new File(folderPath);
        boolean folderExists = recordingDir.exists();
        if(!folderExists)
            folderExists = recordingDir.mkdir();

        if(folderExists)
        {
            // Name takes the form `<sessionId>_yyyy-MM-dd_HH-mm-ss.mp4`, so two prepares in the
            // same second with the same session produce the same path.
            String fileName = this.sessionId + "_" + GetCurSysDate() + ".mp4";

            currentRecordingFilePath = folderPath + File.separator + fileName;

            //Search the view hierarchy for the Unity Surface View
            //Basically find the unity view and add a SurfaceHolder Callback to check to see if Unity lost it's view
            if (unitySurfaceView == null)
            {
                // The view is looked up by resource name only on the first prepare; later prepares
                // reuse it and the listeners added below.
                unitySurfaceView = unityActivity.findViewById(unityActivity.getResources().getIdentifier("unitySurfaceView", "id", unityActivity.getPackageName()));
                isSurfaceValid = true;
                unitySurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
                {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        isSurfaceValid = false;
                        Log.i(LogTag, "Unity Surface onSurfaceDestroyed");
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        isSurfaceValid = true;
                        Log.i(LogTag, "Unity Surface onSurfaceCreated");
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {
                    }
                });

                // The listener returns true, consuming the event, so it forwards each event to the
                // player activity itself.
                unitySurfaceView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (isRecording)
                        {
                            int actionIndex = event.getActionIndex();
                            int actionMasked = event.getActionMasked();
                            int actionId = event.getPointerId(actionIndex);

                            TouchEvent touch = null;
                            // Matches only an active touch with the same pointer id, because
                            // pointer ids are reused after a finger lifts; a new finger then gets
                            // a fresh trail while the old one fades.
                            for (TouchEvent te : touchEventsList)
                            {
                                if ((te.pointerId == actionId) && te.isActive)
                                {
                                    touch = te;
                                    break;
                                }
                            }

                            if (touch == null)
                            {
                                touch = new TouchEvent(actionId);
                                touchEventsList.add(touch);
                            }

                            touch.UpdateTouch(event.getX(actionIndex), event.getY(actionIndex));

                            // A lifted touch keeps its last position but starts counting down its
                            // cooldown in `DrawBitmapOnCanvas`.
                            if ((actionMasked == MotionEvent.ACTION_UP) || (actionMasked == MotionEvent.ACTION_POINTER_UP))
                                touch.isActive = false;
                        }

                        if (unityPlayerActivityTouch != null)
                        {
                            try
                            {
                                unityPlayerActivityTouch.invoke(unityActivity, event);
                            }
                            catch (Exception e)
                            {
                                Log.e(LogTag, "Cannot send touch event to UnityPlayerActivity");
                            }
                        }

                        return true;
                    }
                });
            }

            // Encoder size is rounded up to a multiple of 16, while captured bitmaps keep the
            // exact view size and are drawn at the top-left.
            int videoWidth = AlignTo16(unitySurfaceView.getWidth());
            int videoHeight = AlignTo16(unitySurfaceView.getHeight());

            final String MIMETYPE = "video/hevc";
            final String MIMETYPE_BACKUP = "video/avc";
            String selectedMime = "";

            // HEVC is preferred; AVC is used only when no HEVC encoder is listed.
            if(IsEncoderAvailable(MIMETYPE))
            {
                Log.i(LogTag, "MIMETYPE HEVC available!");
                selectedMime = MIMETYPE;
            }
            else if(IsEncoderAvailable(MIMETYPE_BACKUP))
            {
                Log.i(LogTag, "MIMETYPE AVC available!");
                selectedMime = MIMETYPE_BACKUP;
            }
            else
            {
                Log.e(LogTag, "Both HEVC and AVC encoders are unavailable. Cannot record video!");
                callbacks.OnRecordingFailed(videoUuid.toString());
                return;
            }

            final MediaFormat mediaFormat = MediaFormat.createVideoFormat(selectedMime, videoWidth, videoHeight);

            //Get a surface from the recorder
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            //Set the bit rate
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

            //Set the frame rate
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framesPerSecond);
            mediaFormat.setFloat(MediaFormat.KEY_CAPTURE_RATE, framesPerSecond);

            // From API 25 the key accepts a float, giving a key frame every half second; older
            // versions take an integer, here one second.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                mediaFormat.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f);
            else
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            try
            {
                // `MediaCodec` needs this order: `configure`, then `createInputSurface`, then
                // `start`.
                videoEncoder = MediaCodec.createEncoderByType(selectedMime);
                videoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                inputSurface = videoEncoder.createInputSurface();
                videoEncoder.start();

                //Create a muxer
                mediaMuxer = new MediaMuxer(currentRecordingFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                //The new muxer has no track yet
                videoTrackIndex = -1;
                hasPrepared = true;
            }
            catch (Exception e)
            {
                Log.e(LogTag, "Something went horribly wrong when setting up the video settings. Message = " + e.getMessage());
                callbacks.OnRecordingFailed(videoUuid.toString());
                hasPrepared = false;
            }
        }
        else
        {
            Log.e(LogTag, "Failed to create recording directory");
            callbacks.OnRecordingFailed(videoUuid.toString());
        }
    }

    /**
     * Scans every codec listed by `MediaCodecList.ALL_CODECS`, skips decoders and compares MIME
     * types without regard to case.
     */
    private boolean IsEncoderAvailable(String forMime)
    {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();

        for(MediaCodecInfo mediaCodecInfo : mediaCodecInfos)
        {
            if(!mediaCodecInfo.isEncoder())
                continue;

            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types)
            {
                if (type.equalsIgnoreCase(forMime))
                    return true;
            }
        }

        return false;
    }

    /**
     * Rounds up to the next multiple of 16; for example, 1080 gives (1095 / 16) * 16 = 68 * 16 =
     * 1088, and 1088 stays 1088.
     */
    private int AlignTo16(int val)
    {
        return ((val + 15) / 16) * 16;
    }

    public void TryStartRecording()
    {
        if(isRecording)
        {
            Log.e(LogTag, "Tried to start recording, but a recording session is already in progress!");
            return;
        }

        if(!hasPrepared)
        {
            Log.e(LogTag, "Tried to start recording, but a session has not been successfully prepared!");
            return;
        }

        recordingStartTime = System.nanoTime();

        // A new copy thread is made on each start, and `StopRecording` quits it.
        pixelCopyThread = new HandlerThread("PixelCopyThread");
        pixelCopyThread.start();
        pixelCopyHandler = new Handler(pixelCopyThread.getLooper());

        // Focus is assumed at start, so the first frames are drawn without the overlay.
        isSurfaceFocused = true;

        isRecording = true;

        // Starts the frame loop; every later frame is scheduled by `CheckForMaxLengthOrKeepGoing`.
        CaptureNextFrame();

        callbacks.OnRecordingStarted(videoUuid.toString());
    }

    /**
     * Runs on the main thread. With a live surface it requests an asynchronous copy; otherwise it
     * re-encodes the cached frame, if one exists, and schedules the next call directly.
     */
    private void CaptureNextFrame()
    {
        if(!isRecording)
            return;

        if((!pauseRecording && isSurfaceValid) && (unitySurfaceView != null))
        {
            // A new bitmap the size of the view is made for every live frame.
            cachedBitmap = Bitmap.createBitmap(unitySurfaceView.getWidth(), unitySurfaceView.getHeight(), Bitmap.Config.ARGB_8888);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                PixelCopy.request(unitySurfaceView, cachedBitmap, new PixelCopy.OnPixelCopyFinishedListener()
                {
                    @Override
                    public void onPixelCopyFinished(int copyResult)
                    {
                        // A failed copy encodes nothing for this tick, but the loop continues.
                        if(copyResult == PixelCopy.SUCCESS)
                            EncodeBitmapToVideo();
                        CheckForMaxLengthOrKeepGoing();
                    }
                }, pixelCopyHandler);
            }
            else
            {
                Log.e(LogTag, "Recording failed because the device is running an incompatible software version");
                callbacks.OnRecordingFailed(videoUuid.toString());
            }

            return;
        }

        if(cachedBitmap != null)
            EncodeBitmapToVideo();
        CheckForMaxLengthOrKeepGoing();
    }

    /**
     * Example: at 30 fps the delay is 1000 / 30 = 33 ms in integer division, and the real interval
     * also includes copy and encode time. With a 60-second maximum, the first check at or past
     * 60.0 s calls `StopRecording` instead.
     */
    private void CheckForMaxLengthOrKeepGoing()
    {
        long timeElapsed = System.nanoTime() - recordingStartTime;
        if((timeElapsed / 1000000000.0) < maxRecordingLength)
        {
            // Posting to the main looper keeps `CaptureNextFrame` and `PixelCopy.request` on the
            // main thread, while the copy callback runs on the copy thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    CaptureNextFrame();
                }
            }, (1000 / framesPerSecond));
        }
        else
        {
            StopRecording();
        }
    }

    /**
     * After drawing, encoded output is drained with a 10,000 µs (10 ms) timeout per dequeue. The
     * loop ends on any negative id, such as try-again-later or format-changed. A frame holds the
     * manager's lock, as StopRecording does, so the encoder and muxer are not released or replaced
     * while it is encoded.
     */
    private synchronized void EncodeBitmapToVideo()
    {
        if(inputSurface == null)
        {
            Log.e(LogTag, "Encoder input surface is null");
            return;
        }

        // If drawing fails, nothing new was posted to the encoder, so the drain is skipped for
        // this frame.
        if(!DrawBitmapOnCanvas())
            return;

        if (videoEncoder == null)
        {
            Log.e(LogTag, "MediaCodec is null, skipping frame encoding.");
            return;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferId = -1;
        try
        {
            outputBufferId = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
        }
        catch (Exception e)
        {
            Log.i(LogTag, "Couldn't dequeue output buffer before while loop. Message: " + e.getMessage());
            return;
        }

        // Encodes and attempts to release the buffer in a while loop until the buffer ID is less
        // than 0.
        while (outputBufferId >= 0)
        {
            ByteBuffer encodedDataBuffer = videoEncoder.getOutputBuffer(outputBufferId);
            if (encodedDataBuffer == null)
            {
                Log.e(LogTag, "Encoded data buffer is null");
                break;
            }

            // A buffer flagged only as codec config is not written, since the muxer gets that data
            // through the track format added below.
            if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            {
                // The first data buffer adds the track from `getOutputFormat` and starts the
                // muxer. The index then stays set until the next `PrepareRecording` resets it to
                // -1.
                if (videoTrackIndex == -1)
                {
                    MediaFormat format = videoEncoder.getOutputFormat();
                    videoTrackIndex = mediaMuxer.addTrack(format);
                    mediaMuxer.start();
                }

                // Timestamps come from the system clock at write time, not from the capture time.
                bufferInfo.presentationTimeUs = System.nanoTime() / 1000; //nanoseconds to microseconds
                mediaMuxer.writeSampleData(videoTrackIndex, encodedDataBuffer, bufferInfo);
            }

            // Every dequeued buffer is handed back to the codec, whether or not it was written.
            videoEncoder.releaseOutputBuffer(outputBufferId, false);

            try
            {
                outputBufferId = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000);
            }
            catch (Exception e)
            {
                Log.i(LogTag, "Couldn't dequeue output buffer in while loop. Message: " + e.getMessage());
                return;
            }
        }
    }

    /**
     * Draws the cached frame, then any overlay, then touch trails onto the encoder surface and
     * posts it. It returns false if any step throws.
     */
    private boolean DrawBitmapOnCanvas()
    {
        try
        {
            Canvas canvas = inputSurface.lockCanvas(null);
            canvas.drawBitmap(cachedBitmap, 0, 0, null);

            boolean overlaySurfaceIssue = false;
            String errorMessageText = null;

            // Pause takes precedence, so a paused recording shows "Paused" even when focus is also
            // lost.
            if(pauseRecording)
            {
                overlaySurfaceIssue = true;
                errorMessageText = "Paused";
            }
            else if(!isSurfaceFocused || !isSurfaceValid)
            {
                overlaySurfaceIssue = true;
                errorMessageText = "Lost Focus";
            }

            if(overlaySurfaceIssue)
            {
                Paint paint = new Paint();
                // Covers the whole frame with a tint at alpha 220, so the last frame shows only
                // faintly beneath the text.
                paint.setColor(Color.argb(220, 13, 178, 236));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPaint(paint);

                paint.setColor(Color.WHITE);
                // Example: at a display density of 3.0, 45 dp becomes 135 px for the status text,
                // and the activity name uses a third of that, 45 px, at two-thirds of the height.
                int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, unityActivity.getResources().getDisplayMetrics());
                paint.setTextSize(textSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                canvas.drawText(errorMessageText, cachedBitmap.getWidth() / 2, cachedBitmap.getHeight() / 2, paint);

                if(!overlaidActivityName.isEmpty())
                {
                    paint.setTextSize(textSize / 3.0f);
                    canvas.drawText(overlaidActivityName, cachedBitmap.getWidth() / 2, (cachedBitmap.getHeight() / 3) * 2, paint);
                }
            }

            if(!touchEventsList.isEmpty())
            {
                // Example: at a density of 2.0 the radius is 25 px; the trail stroke is that wide
                // and the dot's radius is twice that, 50 px.
                if(touchRadius < 0)
                    touchRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.5f, unityActivity.getResources().getDisplayMetrics());

                if(touchPaint == null)
                {
                    touchPaint = new Paint();
                    touchPaint.setStrokeWidth(touchRadius);
                    touchPaint.setAntiAlias(true);
                }

                // Walking backwards lets `remove(i)` drop an entry without shifting the entries
                // not yet visited.
                for (int i = touchEventsList.size() - 1; i >= 0; i--)
                {
                    TouchEvent touchEvent = touchEventsList.get(i);

                    if(touchEvent == null)
                        continue;

                    touchPaint.setColor(touchEvent.isActive ? touchColourGreen : touchColourRed);
                    touchPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(touchEvent.path, touchPaint);

                    touchPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(touchEvent.xPos, touchEvent.yPos, touchRadius * 2, touchPaint);

                    // Only lifted touches count down, because active touches get their cooldown
                    // reset on every update. At 30 fps a lifted trail stays for 16 drawn frames.
                    if(!touchEvent.isActive)
                        touchEvent.frameCooldown--;

                    if(touchEvent.frameCooldown <= 0)
                        touchEventsList.remove(i);
                }
            }

            // Posting the canvas hands this frame to the encoder, whose output is then drained by
            // `EncodeBitmapToVideo`.
            inputSurface.unlockCanvasAndPost(canvas);
        }
        catch (Exception e)
        {
            Log.e(LogTag, "Failed to draw frame: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * isRecording is cleared first, so a frame already queued returns early and a second call does
     * nothing. The encoder and the muxer each have their own try block so one failure does not
     * skip the other. MediaMuxer.stop throws if no sample was ever written, and that is caught
     * here, where the muxer is still released.
     */
    public synchronized void StopRecording()
    {
        if(!isRecording)
            return;

        isRecording = false;

        try
        {
            videoEncoder.stop();
            videoEncoder.release();
        }
        catch (Exception e)
        {
            Log.i(LogTag, "Failed to stop encoder. Message = " + e.getMessage());
        }

        try
        {
            mediaMuxer.stop();
            mediaMuxer.release();
        }
        catch (Exception e)
        {
            Log.i(LogTag, "Failed to stop muxer. Message = " + e.getMessage());
            mediaMuxer.release();
        }

        // `quitSafely` lets messages already queued on the copy thread run before it ends.
        if (pixelCopyThread != null)
            pixelCopyThread.quitSafely();

        // The upload job runs only while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString(UploadWorker.FilePathKey, currentRecordingFilePath)
                .putString(UploadWorker.UuidKey, videoUuid.toString())
                .putLong(UploadWorker.TimestampKey, System.currentTimeMillis())
                .build();

        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(unityActivity).enqueue(uploadWorkRequest);

        callbacks.OnRecordingFinished(videoUuid.toString());

        // Re-preparing makes a new UUID, file and encoder, so `TryStartRecording` can be called
        // again without another explicit prepare.
        PrepareRecording(sessionId, maxRecordingLength, stopRecordingMode, bitRate, framesPerSecond);
    }

    /**
     * One finger's on-screen trail: its latest position, its path, whether it is still down, and
     * how many drawn frames remain before it is removed.
     */
    private static class TouchEvent
    {
        public int pointerId = 0;
        public int frameCooldown = 0;
        public float xPos, yPos;
        public Path path;
        public boolean isActive;

        public TouchEvent(int id)
        {
            path = new Path();
            pointerId = id;
            isActive = true;
        }

        /**
         * A new touch starts with cooldown 0, so its first update begins a fresh path; later
         * updates add line segments. Each update resets the cooldown from the manager's
         * `touchFrameCooldown`.
         */
        public void UpdateTouch(float newX, float newY)
        {
            xPos = newX;
            yPos = newY;

            if (frameCooldown <= 0)
            {
                path.reset();
                path.moveTo(xPos, yPos);
            }
            else
            {
                path.lineTo(xPos, yPos);
            }

            frameCooldown = ClearViewManager.instance.touchFrameCooldown;
        }
    }

    /**
     * Uses the default locale and time zone.
     */
    public String GetCurSysDate()
    {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }

    /**
     * Blocking HTTP upload; Android rejects network calls on the main thread, so it must be called
     * from a background thread. It returns without doing anything for a null or empty path or a
     * missing file.
     */
    public static void UploadRecording(String videoFilePath, String videoUuid)
    {
        if(videoFilePath == null || videoFilePath.isEmpty())
            return;

        Log.i(LogTag, "Beginning upload of file: " + videoFilePath);

        HttpURLConnection connection = null;
        DataOutputStream outputStream;
        InputStream response;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Multipart boundary written between parts and at the end of the body.
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024;
        URL url;

        try
        {
            File file = new File(videoFilePath);
            if(!file.exists())
            {
                Log.i(LogTag, "File not found: " + videoFilePath);
                return;
            }

            FileInputStream fileInputStream = new FileInputStream(file);

            url = new URL("https://videotest.example/upload");

            Log.i(LogTag, "Connecting to server: " + "https://videotest.example/upload");

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("X-API-KEY", "YOUR_API_KEY");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            outputStream = new DataOutputStream(connection.getOutputStream());
            // Writes one form part named "video" with the file name and `video/mp4` type, followed
            // by the blank line that separates headers from the content.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"video\"; filename=\"" + file.getName() + "\"" + lineEnd); //adds the key, in this case it's video
            outputStream.writeBytes("Content-Type: video/mp4" + lineEnd); //the mime type
            outputStream.writeBytes(lineEnd); //an empty line

            // The file is copied in chunks of at most 1024 bytes, each sized by `available()`.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0)
            {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);
            // The closing boundary, with trailing hyphens, ends the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            fileInputStream.close();

            outputStream.flush();
            outputStream.close();

            // Reading the response code completes the request after the body is sent.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            Log.i(LogTag, "Server Response Code: " + responseCode);
            Log.i(LogTag, "Server Response Message: " + responseMessage);

            // `HttpURLConnection.getInputStream` throws for error statuses such as 4xx and 5xx,
            // which jumps to the outer catch and keeps the file.
            response = connection.getInputStream();
            StringBuilder stringBuilder = new StringBuilder();
            int ch;
            while ((ch = response.read()) != -1)
                stringBuilder.append((char) ch);

            Log.i(LogTag, "Server Response Body: " + stringBuilder);

            // Only status 200 fires the uploaded callback, but any status that reaches this point
            // still deletes the file below.
            if (responseCode == 200)
            {
                if(instance != null)
                    instance.callbacks.OnRecordingUploaded(videoUuid);
            }

            try
            {
                if(file.exists() && file.isFile() )
                {
                    Log.i(LogTag, "Uploaded file deleted = " + file.delete());
                }
                else
                {
                    Log.i(LogTag, "Could not delete cached file! File does not exist or is not a file!");
                }
            }
            catch (Exception e)
            {
                Log.e(LogTag, "Could not delete cached file! Message: " + e.getMessage());
            }
        }
        catch (Exception e)
        {
            Log.i(LogTag, "Upload failed: " + e.getMessage());
            Log.i(LogTag, Arrays.toString(e.getStackTrace()));
        }
        finally
        {
            // Disconnect runs on every path after the connection was opened, including failures.
            if (connection != null)
                connection.disconnect();
        }
    }
}
