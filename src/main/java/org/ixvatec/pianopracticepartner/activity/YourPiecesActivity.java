/*
 * Builds the list of owned pieces once, in onCreate, and keeps it in mPieces so a tapped row maps
 * to its piece by position. Tapping sends that piece's id back to the player and closes this
 * screen.
 */
package org.ixvatec.pianopracticepartner.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;

/**
 * Lists the pieces the user owns, the recently played first and then in catalogue order. Tapping
 * one plays it.
 */
public class YourPiecesActivity extends ListActivity {

    private List<Piece> mPieces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPieces = getYourPieces();
        List<String> names = new ArrayList<>();
        for (Piece piece : mPieces) {
            names.add(piece.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Sorts the owned pieces by catalogue order, then moves the recently played ones to the front
     * in their recent order. For example, owned A(1), B(2), C(3) and recent C, X, A give C, A, B;
     * X is skipped because it is not owned.
     */
    private List<Piece> getYourPieces() {
        PieceRepository repository = PieceRepository.getCurrent();
        List<Piece> owned = new ArrayList<>();
        for (Piece piece : repository.getAll()) {
            if (piece.getOwnedByUser()) {
                owned.add(piece);
            }
        }
        Collections.sort(owned, new Comparator<Piece>() {
            @Override
            public int compare(Piece a, Piece b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });
        List<Piece> pieces = new ArrayList<>();
        for (Piece piece : repository.getRecentlyPlayed()) {
            // remove returns false for a piece not in owned, which includes a second listing of a
            // piece already moved, so each piece appears once.
            if (owned.remove(piece)) {
                pieces.add(piece);
            }
        }
        pieces.addAll(owned);
        return pieces;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_PIECE_ID, mPieces.get(position).getPieceId());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
