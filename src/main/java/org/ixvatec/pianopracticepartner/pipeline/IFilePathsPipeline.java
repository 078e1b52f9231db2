package org.ixvatec.pianopracticepartner.pipeline;

import java.util.List;

import org.ixvatec.pianopracticepartner.model.BaseProduct;
import org.ixvatec.pianopracticepartner.model.Piece;

/**
 * Knows where the part files of the pieces are kept.
 */
public interface IFilePathsPipeline {

    /**
     * Marks each piece of the product, or the piece itself, as on the device when all its part
     * files are there.
     */
    void updateOnDevice(BaseProduct product);

    /**
     * The part files of one of the piece's tracks, in the order the player mixes them: left hand,
     * right hand and, for a piece with a count, the count.
     */
    List<String> getPartPaths(Piece piece, String trackName);
}
