/*
 * Wraps the Superpowered audio engine obtained through getCurrent, stays registered as its
 * listener until cleanUp, and keeps its own play state and loop points in percent. start checks
 * the format, sets the state the engine will reach and hands over the parts. The engine then calls
 * onLoaded, which applies the loop points and reports to the listener. play, pause and stop do
 * nothing until the engine has loaded the parts, and the end of a track stops playback and rewinds
 * to the loop start.
 */
package org.ixvatec.pianopracticepartner.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.activity.PlayerActivity;
import org.ixvatec.pianopracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.pianopracticepartner.model.TrackProperties;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;

/**
 * Plays the parts of a track through the Superpowered audio engine.
 */
public class SuperpoweredPlayer implements IPlayer, SuperpoweredAudioPlayer.SuperpoweredAudioPlayerListener {

    /**
     * The part files are downloaded as MP3, the one format this player takes.
     */
    private static final String SUPPORTED_FORMAT = "mp3";
    private static final String NOTIFICATION_CHANNEL_ID = "player";
    private static final int NOTIFICATION_ID = 459;

    private enum State { STOPPED, PLAYING, PAUSED }

    private Context mContext;
    private SuperpoweredAudioPlayer mAudioPlayer;
    private OnPlayStateChangeListener mListener;
    private State mState = State.STOPPED;
    /**
     * Together, 0 and 100 mean no loop.
     */
    private int mLoopFromPercent = 0;
    private int mLoopToPercent = 100;

    public SuperpoweredPlayer(Context context) {
        mContext = context;
        mAudioPlayer = SuperpoweredAudioPlayer.getCurrent(context);
        mAudioPlayer.addListener(this);
    }

    @Override
    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void start(TrackProperties properties, List<String> paths, int[] volumes, int positionMs, boolean play)
            throws AudioFormatNotSupportedException {
        // Checked first, so an unsupported track throws before the listener is cleared or the
        // engine is called.
        if (!SUPPORTED_FORMAT.equals(properties.getFormat())) {
            throw new AudioFormatNotSupportedException(properties.getFormat());
        }
        if (mListener != null) {
            mListener.onClear();
        }
        // The engine plays or holds from the position once it has loaded the parts
        mState = play ? State.PLAYING : positionMs > 0 ? State.PAUSED : State.STOPPED;
        // The state set just above follows from play and position. For example, play false at
        // 12000 ms gives PAUSED, and at 0 ms gives STOPPED. The paths are passed both joined with
        // "|" and as an array, with one volume each and an all-zero int array of the same length.
        mAudioPlayer.playPlayable(TextUtils.join("|", paths), paths.toArray(new String[0]), volumes,
                new int[paths.size()], positionMs, play);
        // onStart comes right after the hand-over, and readiness is reported only later, through
        // onLoaded.
        if (mListener != null) {
            mListener.onStart(properties);
        }
    }

    @Override
    public void play() {
        // Until the engine has loaded the parts, this does nothing: neither the state nor the
        // listener changes.
        if (!mAudioPlayer.isLoaded()) {
            return;
        }
        mAudioPlayer.setPlayPause(true);
        mState = State.PLAYING;
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        if (!mAudioPlayer.isLoaded()) {
            return;
        }
        mAudioPlayer.setPlayPause(false);
        mState = State.PAUSED;
        if (mListener != null) {
            mListener.onPause();
        }
    }

    @Override
    public void stop() {
        if (!mAudioPlayer.isLoaded()) {
            return;
        }
        mAudioPlayer.setPlayPause(false);
        // Rewinds to the loop start, which is the track start when no loop is set.
        mAudioPlayer.seekToPercent(mLoopFromPercent);
        mState = State.STOPPED;
        if (mListener != null) {
            mListener.onStop();
        }
    }

    @Override
    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    @Override
    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    @Override
    public boolean isStopped() {
        return mState == State.STOPPED;
    }

    @Override
    public void seek(int percent) {
        mAudioPlayer.seekToPercent(percent);
    }

    @Override
    public void setLoopFromPercent(int percent) {
        mLoopFromPercent = percent;
        refreshLoopPoints();
    }

    @Override
    public void setLoopToPercent(int percent) {
        mLoopToPercent = percent;
        refreshLoopPoints();
    }

    /**
     * Loop points spanning the whole track mean no loop, so playback ends at the end of the track.
     */
    @Override
    public void refreshLoopPoints() {
        if (mLoopFromPercent <= 0 && mLoopToPercent >= 100) {
            mAudioPlayer.clearLoop();
            return;
        }
        double totalTime = mAudioPlayer.getTotalTime();
        // For example, from 25 to 75 on a 200000 ms track sets the loop from 50000 to 150000.
        mAudioPlayer.setLoopPoints(totalTime * mLoopFromPercent / 100, totalTime * mLoopToPercent / 100);
    }

    @Override
    public int getProgressPercent() {
        double totalTime = getTotalTime();
        // A zero total gives 0 instead of dividing by zero. For example, 45000 of 180000 ms gives
        // 25.
        return totalTime > 0 ? (int) (getCurrentTime() * 100 / totalTime) : 0;
    }

    @Override
    public double getCurrentTime() {
        return mAudioPlayer.getCurrentTime();
    }

    @Override
    public double getTotalTime() {
        return mAudioPlayer.getTotalTime();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        mAudioPlayer.setTimeStrech(speed);
    }

    /**
     * An ongoing notification that brings the player back.
     */
    @Override
    public void showNotification() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on. Creating a channel again with the same
        // id leaves the existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    mContext.getString(R.string.player_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(mContext, PlayerActivity.class);
        // SINGLE_TOP lets a player already on top take the intent in onNewIntent instead of
        // opening a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_practicepartner)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.playing))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The fixed id lets hideNotification cancel this same notification.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void hideNotification() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    @Override
    public void cleanUp() {
        hideNotification();
        // Removed before the engine's cleanUp, so the engine no longer holds this player as a
        // listener.
        mAudioPlayer.removeListener(this);
        mAudioPlayer.cleanUp();
    }

    @Override
    public void onLoaded() {
        // A newly loaded track has no loop points yet, so they are set again here.
        refreshLoopPoints();
        if (mListener != null) {
            mListener.onLoaded();
            // start sets PLAYING without calling onPlay, so the listener learns of playback here,
            // once the parts are loaded.
            if (mState == State.PLAYING) {
                mListener.onPlay();
            }
        }
    }

    @Override
    public void onEndOfTrack() {
        // The end of the track runs stop, so playback rewinds to the loop start and the listener
        // gets onStop.
        stop();
    }

    @Override
    public void onSeekMilliseconds(int ms) {
        // The position is polled through getCurrentTime
    }

    @Override
    public void onSeekPercent(int percent) {
        // The position is polled through getProgressPercent
    }
}
