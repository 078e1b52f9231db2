package org.ixvatec.pianopracticepartner.pipeline;

import java.util.List;

import org.ixvatec.pianopracticepartner.model.TrackProperties;

/**
 * Reads what a track's part files tell about it.
 */
public interface ITrackPipeline {

    /**
     * @return the properties, or null when a file is missing or unreadable
     */
    TrackProperties getTrackPropertiesFromFileSystemPaths(List<String> paths);
}
