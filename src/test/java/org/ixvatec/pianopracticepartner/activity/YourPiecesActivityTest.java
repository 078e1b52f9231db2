package org.ixvatec.pianopracticepartner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Covers choosing a piece from the Your Pieces list, which opens when the player's title is
 * tapped, and the order of that list afterwards.
 */
public class YourPiecesActivityTest extends AppHarness {

    private static String row(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void tappingTheTitleListsYourPiecesAndChoosingOnePlaysIt() throws Exception {
        // Ode to Joy gets five-second part files and Allegretto is marked purchased, so together
        // with Minuet in G the list holds three rows.
        writeParts(piece("ode"), 5);
        piece("2021allegretto").setPurchased(true);
        ActivityController<PlayerActivity> player = startPlayer();
        player.get().findViewById(R.id.selectTrack).performClick();
        Intent opened = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(YourPiecesActivity.class.getName(), opened.getComponent().getClassName());

        YourPiecesActivity yourPieces = Robolectric.buildActivity(YourPiecesActivity.class, opened).setup().get();
        ListView list = yourPieces.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Minuet in G", row(list, 0));
        assertEquals("Allegretto", row(list, 2));

        // Row 1 is Ode to Joy, between Minuet in G and Allegretto. The list hands the choice back
        // by starting the player and finishing itself.
        shadowOf(list).performItemClick(1);
        Intent back = shadowOf(yourPieces).getNextStartedActivity();
        assertTrue(yourPieces.isFinishing());
        player.newIntent(back);
        idle(500);
        assertEquals("Ode to Joy", ((TextView) player.get().findViewById(R.id.selectTrack)).getText().toString());
        // The total time comes from the five-second part files, and the choice is recorded as the
        // most recently played piece.
        assertEquals("0:05", ((TextView) player.get().findViewById(R.id.totalTime)).getText().toString());
        assertEquals("ode", PieceRepository.getCurrent().getRecentlyPlayed().get(0).getPieceId());

        // A freshly opened list puts the recently played piece first, which moves Minuet in G down
        // to row 1.
        list = Robolectric.buildActivity(YourPiecesActivity.class).setup().get().getListView();
        assertEquals("Ode to Joy", row(list, 0));
        assertEquals("Minuet in G", row(list, 1));
    }
}
