package org.ixvatec.pianopracticepartner.model;

/**
 * What the part files of a track tell about it before it is loaded.
 */
public class TrackProperties {

    /**
     * SuperpoweredPlayer compares this with its one supported format before it starts a track.
     */
    private final String mFormat;

    public TrackProperties(String format) {
        mFormat = format;
    }

    /**
     * The audio format all the part files share, such as "mp3", or "mixed" when they differ.
     */
    public String getFormat() {
        return mFormat;
    }
}
