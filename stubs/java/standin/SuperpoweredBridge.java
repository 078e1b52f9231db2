/*
 * Stand-in for the native audio engine (libSuperpoweredBridge, the native methods of
 * org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer), which cannot be had here. It is a
 * Robolectric shadow, registered in robolectric.properties. It makes no sound: it is a plain audio
 * device that keeps the loaded parts, reads each part's duration from its MP3 frame headers, and
 * plays by the looper clock, faster or slower by the time stretch, looping between the loop points.
 * It takes the licence key as given.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@Implements(value = SuperpoweredAudioPlayer.class, isInAndroidSdk = false)
public class SuperpoweredBridge {

    private static final String TAG = "SuperpoweredBridge";
    private static final long TICK_MS = 20;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private final Map<Integer, Integer> mVolumes = new HashMap<>();
    private final Map<Integer, Integer> mOffsets = new HashMap<>();
    private int[] mDurations = new int[0];
    private boolean mLoaded, mPlaying, mLooping;
    private double mTimeStretch = 1, mLoopStart, mLoopEnd;
    /** The position in ms at mClockStart. */
    private double mPosition;
    private long mClockStart;

    @Implementation
    protected void loadParts(String[] parts) {
        onCleanUp();
        mDurations = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            mDurations[i] = durationMs(new File(parts[i]));
        }
        mHandler.post(() -> {
            mLoaded = true;
            SuperpoweredAudioPlayer.onLoadedCallback();
        });
    }

    @Implementation
    protected void onCleanUp() {
        mHandler.removeCallbacks(mTick);
        mLoaded = mPlaying = mLooping = false;
        mDurations = new int[0];
        mVolumes.clear();
        mOffsets.clear();
        mPosition = 0;
    }

    @Implementation
    protected boolean isAudioLoaded() {
        return mLoaded;
    }

    @Implementation
    protected int numberOfParts() {
        return mDurations.length;
    }

    /** The longest part, offsets included. */
    @Implementation
    protected int totalTime() {
        int total = 0;
        for (int i = 0; i < mDurations.length; i++) {
            total = Math.max(total, mDurations[i] + offsetForPart(i));
        }
        return total;
    }

    @Implementation
    protected void onSetVolumeForPart(int part, int volume) {
        mVolumes.put(part, volume);
    }

    @Implementation
    protected int volumeForPart(int part) {
        return mVolumes.getOrDefault(part, 0);
    }

    @Implementation
    protected void onSetOffsetForPart(int part, int ms) {
        mOffsets.put(part, ms);
    }

    @Implementation
    protected int offsetForPart(int part) {
        return mOffsets.getOrDefault(part, 0);
    }

    @Implementation
    protected void onPlayPause(boolean play) {
        restartClockAt(currentTime());
        mPlaying = play;
        mHandler.removeCallbacks(mTick);
        if (play) {
            mHandler.postDelayed(mTick, TICK_MS);
        }
    }

    /** Stops playback where it is, as a pause does. */
    @Implementation
    protected void onStopPlayBack() {
        onPlayPause(false);
    }

    @Implementation
    protected boolean isPlaying() {
        return mPlaying;
    }

    @Implementation
    protected double currentTime() {
        double position = mPosition;
        if (mPlaying) {
            position += (SystemClock.uptimeMillis() - mClockStart) * mTimeStretch;
        }
        if (mLooping && mLoopEnd > mLoopStart && position >= mLoopEnd) {
            position = mLoopStart + (position - mLoopStart) % (mLoopEnd - mLoopStart);
        }
        return Math.min(position, totalTime());
    }

    @Implementation
    protected void onSetTimeStrech(double timeStretch) {
        restartClockAt(currentTime());
        mTimeStretch = timeStretch;
    }

    @Implementation
    protected void onSeekTo(double percent) {
        onSeekToMs((int) (totalTime() * percent / 100));
    }

    @Implementation
    protected void onSeekToMs(int ms) {
        restartClockAt(Math.max(0, Math.min(ms, totalTime())));
    }

    /** Playback outside the new loop jumps to its start. */
    @Implementation
    protected void onLoopBetween(double startMs, double endMs) {
        double position = currentTime();
        mLoopStart = startMs;
        mLoopEnd = endMs;
        mLooping = true;
        restartClockAt(position < startMs || position >= endMs ? startMs : position);
    }

    @Implementation
    protected void onExitLoop() {
        restartClockAt(currentTime());
        mLooping = false;
    }

    @Implementation
    protected boolean isLooping() {
        return mLooping;
    }

    private void restartClockAt(double position) {
        mPosition = position;
        mClockStart = SystemClock.uptimeMillis();
    }

    /** Ends playback at the end of the track, outside a loop, and tells the player. */
    private void tick() {
        if (!mPlaying) {
            return;
        }
        if (!mLooping && currentTime() >= totalTime()) {
            restartClockAt(totalTime());
            mPlaying = false;
            SuperpoweredAudioPlayer.onEndOfTrackCallback();
            return;
        }
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /**
     * Adds up the MPEG audio layer III frames after any ID3v2 tag; 0 for a file it cannot read.
     */
    static int durationMs(File file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e(TAG, "Cannot read part " + file, e);
            return 0;
        }
        int i = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        double seconds = 0;
        while (i + 4 <= data.length && (data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0) {
            int version = (data[i + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = (data[i + 1] >> 1) & 3; // 1 layer III
            int bitrateIndex = (data[i + 2] >> 4) & 0xF;
            int rateIndex = (data[i + 2] >> 2) & 3;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                break;
            }
            boolean mpeg1 = version == 3;
            int bitrate = (mpeg1 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[bitrateIndex] * 1000;
            int sampleRate = MPEG1_SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samples = mpeg1 ? 1152 : 576;
            seconds += (double) samples / sampleRate;
            i += samples / 8 * bitrate / sampleRate + ((data[i + 2] >> 1) & 1);
        }
        return (int) Math.round(seconds * 1000);
    }
}
