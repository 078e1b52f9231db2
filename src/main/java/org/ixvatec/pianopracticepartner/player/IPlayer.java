package org.ixvatec.pianopracticepartner.player;

import java.util.List;

import org.ixvatec.pianopracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.pianopracticepartner.model.TrackProperties;

/**
 * Plays the part files of one track together. Positions on the seek bar and the loop points are
 * in percent of the total time; times are in milliseconds.
 */
public interface IPlayer {

    /**
     * SuperpoweredPlayer calls onClear then onStart when a track is handed over, and onLoaded once
     * the engine has loaded the parts.
     */
    interface OnPlayStateChangeListener {
        void onClear();

        void onStop();

        void onStart(TrackProperties properties);

        void onPlay();

        void onPause();

        void onLoaded();
    }

    void setOnPlayStateChangeListener(OnPlayStateChangeListener listener);

    /**
     * Loads the parts, one volume each, and begins at the position, playing if asked.
     */
    void start(TrackProperties properties, List<String> paths, int[] volumes, int positionMs, boolean play)
            throws AudioFormatNotSupportedException;

    void play();

    void pause();

    /**
     * Ends playback and goes back to the loop start.
     */
    void stop();

    /**
     * In SuperpoweredPlayer exactly one of these three is true at a time.
     */
    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    /**
     * percent runs from 0 to 100.
     */
    void seek(int percent);

    /**
     * A from of 0 together with a to of 100 means no loop.
     */
    void setLoopFromPercent(int percent);

    void setLoopToPercent(int percent);

    /**
     * Applies the loop points again, as a newly loaded track has not got them yet.
     */
    void refreshLoopPoints();

    int getProgressPercent();

    double getCurrentTime();

    double getTotalTime();

    /**
     * 1 is the recorded speed.
     */
    void setPlaybackSpeed(float speed);

    void showNotification();

    void hideNotification();

    void cleanUp();
}
