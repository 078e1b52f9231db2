/*
 * Hosts the PlayerFragment from its layout and passes it what the launch intent and later intents
 * ask for: showing the help, or a piece looked up by id in PieceRepository. Back presses go to the
 * fragment first.
 */
package org.ixvatec.pianopracticepartner.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.fragment.PlayerFragment;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;

/**
 * The launcher screen, holding the player. Other screens come back to it with the piece to play
 * or a request to show the help.
 */
public class PlayerActivity extends FragmentActivity {

    public static final String EXTRA_PIECE_ID = "pieceId";
    public static final String EXTRA_SHOW_HELP = "showHelp";

    private PlayerFragment mPlayerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mPlayerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns this one from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_SHOW_HELP, false)) {
            mPlayerFragment.setShowHelp(true);
        }
        // Runs whether or not help was asked for. A piece is passed on only when the repository
        // finds one.
        Piece piece = PieceRepository.getCurrent().getPieceWithId(intent.getStringExtra(EXTRA_PIECE_ID));
        if (piece != null) {
            mPlayerFragment.setSelectedPiece(piece);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment reports whether it used the press; if it did not, the activity handles back
        // as usual.
        if (!mPlayerFragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
