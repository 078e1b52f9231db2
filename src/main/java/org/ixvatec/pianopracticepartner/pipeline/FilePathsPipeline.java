/*
 * Builds part file paths from the track name and the configured pieces folder. A piece counts as
 * on the device when every part file of both its tracks exists. A product is handled by checking
 * each piece it holds, sub-products included.
 */
package org.ixvatec.pianopracticepartner.pipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.Product;
import org.ixvatec.pianopracticepartner.preferences.Config;

/**
 * Part files are kept in the pieces folder as &lt;track name&gt;_&lt;part&gt;.mp3.
 */
public class FilePathsPipeline implements IFilePathsPipeline {

    private static final String[] HAND_PARTS = {"left", "right"};
    private static final String COUNT_PART = "count";

    @Override
    public void updateOnDevice(BaseProduct product) {
        if (product instanceof Product) {
            for (Piece piece : ((Product) product).getAllPiecesForSubProductsToo()) {
                updateOnDevice(piece);
            }
        } else if (product instanceof Piece) {
            Piece piece = (Piece) product;
            // getPartPaths returns a new list, so the quantized paths can be appended to it.
            List<String> paths = getPartPaths(piece, piece.getPerformancePieceName());
            if (piece.hasQuantized()) {
                paths.addAll(getPartPaths(piece, piece.getQuantizedPieceName()));
            }
            boolean onDevice = true;
            for (String path : paths) {
                // &= goes on over all paths, and one missing file makes the piece not on the
                // device.
                onDevice &= new File(path).isFile();
            }
            piece.setOnDevice(onDevice);
        }
    }

    @Override
    public List<String> getPartPaths(Piece piece, String trackName) {
        // For example, track "minuet" with a count gives minuet_left.mp3, minuet_right.mp3 and
        // minuet_count.mp3 in the pieces folder.
        List<String> parts = new ArrayList<>();
        for (String part : HAND_PARTS) {
            parts.add(partPath(trackName, part));
        }
        if (piece.getCount()) {
            parts.add(partPath(trackName, COUNT_PART));
        }
        return parts;
    }

    private String partPath(String trackName, String part) {
        return new File(Config.getCurrent().getPiecesDir(), trackName + "_" + part + ".mp3").getAbsolutePath();
    }
}
