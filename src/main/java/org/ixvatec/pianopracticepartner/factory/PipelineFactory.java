/*
 * Creates one instance on first use and keeps it. Every caller shares the same file paths
 * pipeline, while getTrackPipeline builds a new TrackPipeline on each call and does not use the
 * context it is given.
 */
package org.ixvatec.pianopracticepartner.factory;

import android.content.Context;

import org.ixvatec.pianopracticepartner.pipeline.FilePathsPipeline;
import org.ixvatec.pianopracticepartner.pipeline.IFilePathsPipeline;
import org.ixvatec.pianopracticepartner.pipeline.ITrackPipeline;
import org.ixvatec.pianopracticepartner.pipeline.TrackPipeline;

public class PipelineFactory {

    private static PipelineFactory sCurrent;

    private IFilePathsPipeline mFilePathsPipeline = new FilePathsPipeline();

    public static PipelineFactory getCurrent() {
        if (sCurrent == null) {
            sCurrent = new PipelineFactory();
        }
        return sCurrent;
    }

    public IFilePathsPipeline getFilePathsPipeline() {
        return mFilePathsPipeline;
    }

    public ITrackPipeline getTrackPipeline(Context context) {
        return new TrackPipeline();
    }
}
