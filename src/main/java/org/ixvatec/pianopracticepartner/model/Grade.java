/*
 * A named grade to which pieces are added one at a time, in the order given.
 */
package org.ixvatec.pianopracticepartner.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pieces of one exam grade.
 */
public class Grade {

    private String mName;
    private List<Piece> mPieces = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addPiece(Piece piece) {
        mPieces.add(piece);
    }
}
