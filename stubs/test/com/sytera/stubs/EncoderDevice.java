package com.sytera.stubs;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurface;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's video encoder, on Robolectric's codec shadows, whose MediaCodec has no
 * input surface. AddEncoder lists an encoder for a video type; createInputSurface hands it a
 * Surface, and each frame drawn and posted on that Surface goes to the encoder as one input buffer
 * holding what the frame drew, so the encoder puts out one sample a frame. Its two shadows are
 * named in robolectric.properties. RunFrames stands for the device's frame clock.
 */
public class EncoderDevice
{
    private static final int FrameBytes = 64 * 1024;

    /** The canvas that the last frame handed to an encoder was drawn on. */
    public static volatile Canvas canvas;
    private static final Map<Surface, MediaCodec> encoders = new ConcurrentHashMap<>();

    public static void AddEncoder(String mimeType)
    {
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mimeType, 1920, 1088))
                .setIsEncoder(true)
                .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface })
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("encoder." + mimeType)
                .setIsEncoder(true)
                .setCapabilities(capabilities)
                .build());
        ShadowMediaCodec.addEncoder(mimeType, new ShadowMediaCodec.CodecConfig(FrameBytes, FrameBytes, (in, out) -> out.put(in)));
    }

    /**
     * Runs count frame periods of the main looper's clock. Before and after each, every other
     * looper finishes what it was handed, so RunFrames(0) lets a frame under way be drawn.
     */
    public static void RunFrames(int count, long periodMillis)
    {
        for (int i = 0; i <= count; i++)
        {
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive())
                    continue;
                try
                {
                    Shadows.shadowOf(looper).idle();
                }
                catch (IllegalStateException quitting)
                {
                    // A looper that quits while it is asked has nothing more to run.
                }
            }
            if (i < count)
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(periodMillis));
        }
    }

    @Implements(MediaCodec.class)
    public static class ShadowEncoder extends ShadowMediaCodec
    {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface()
        {
            Surface surface = new Surface(new SurfaceTexture(false));
            encoders.put(surface, codec);
            return surface;
        }
    }

    @Implements(Surface.class)
    public static class ShadowInputSurface extends ShadowSurface
    {
        @RealObject
        private Surface surface;
        private int drawnLength;

        @Override
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas)
        {
            super.unlockCanvasAndPost(canvas);
            MediaCodec codec = encoders.get(surface);
            if (codec == null)
                return;

            EncoderDevice.canvas = canvas;
            // The canvas keeps all it has drawn; this frame is what came since the last one.
            String drawn = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
            byte[] frame = drawn.substring(drawnLength).getBytes(StandardCharsets.UTF_8);
            drawnLength = drawn.length();

            int index = codec.dequeueInputBuffer(0);
            if (index < 0)
                return;
            int length = Math.min(frame.length, FrameBytes);
            codec.getInputBuffer(index).put(frame, 0, length);
            codec.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
        }
    }
}
