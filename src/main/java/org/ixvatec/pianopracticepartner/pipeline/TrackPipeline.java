/*
 * Reads the first four bytes of each part file, sorts each file as mp3, wav, ogg or unknown, and
 * combines the results into one format for the track.
 */
package org.ixvatec.pianopracticepartner.pipeline;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ixvatec.pianopracticepartner.model.TrackProperties;

/**
 * Tells the format of the part files from their first bytes.
 */
public class TrackPipeline implements ITrackPipeline {

    private static final String TAG = "TrackPipeline";

    @Override
    public TrackProperties getTrackPropertiesFromFileSystemPaths(List<String> paths) {
        String format = null;
        for (String path : paths) {
            byte[] head = new byte[4];
            try (InputStream in = new FileInputStream(path)) {
                // A file shorter than four bytes, or a read that returns fewer bytes, gives no
                // properties at all.
                if (in.read(head) < head.length) {
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot read part file " + path, e);
                return null;
            }
            String fileFormat = formatOf(head);
            // The first file sets the format, and a later file in another format turns it to
            // "mixed", which then stays. For example, mp3, mp3, wav gives mixed.
            format = format == null || format.equals(fileFormat) ? fileFormat : "mixed";
        }
        // An empty path list leaves format null, so null is returned.
        return format == null ? null : new TrackProperties(format);
    }

    private String formatOf(byte[] head) {
        // ISO-8859-1 maps each byte to exactly one char, so the tag checks compare byte for byte.
        String magic = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
        // An MP3 file starts with an ID3 tag or straight with a frame, whose first 11 bits are set
        if (magic.startsWith("ID3") || ((head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0)) {
            return "mp3";
        }
        if (magic.equals("RIFF")) {
            return "wav";
        }
        if (magic.equals("OggS")) {
            return "ogg";
        }
        return "unknown";
    }
}
