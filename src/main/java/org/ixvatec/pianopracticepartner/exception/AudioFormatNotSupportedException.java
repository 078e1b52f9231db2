package org.ixvatec.pianopracticepartner.exception;

/**
 * Thrown when the part files of a track are in a format the player cannot play.
 */
public class AudioFormatNotSupportedException extends Exception {

    /**
     * format is the TrackProperties format, which can also be "mixed" or "unknown".
     */
    public AudioFormatNotSupportedException(String format) {
        super("Audio format not supported: " + format);
    }
}
