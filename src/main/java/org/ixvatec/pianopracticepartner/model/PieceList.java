package org.ixvatec.pianopracticepartner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of one syllabus list, such as list A.
 */
public class PieceList {

    private String mName;
    private List<Piece> mPieces = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns the live list, so pieces are added through it.
     */
    public List<Piece> getPieces() {
        return mPieces;
    }
}
