/*
 * Holds the left and right hand toggles and a count flag set from outside, and asks its listener
 * to reload the track whenever any of the three changes. The player side then reads getPathsToPlay
 * and getVolumeLevels. Both need the piece set through updateCurrentPiece beforehand, and their
 * entries line up one for one: left, right, then count if the piece has one.
 */
package org.ixvatec.pianopracticepartner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.view.ToggleImageButton;

/**
 * The hands panel: a toggle per hand that lets that part be heard or mutes it. It gives the part
 * files of the current piece and their volumes, the count part following the count toggle.
 */
public class BasePerformersFragment extends Fragment {

    private static final int VOLUME_ON = 100;
    private static final int VOLUME_OFF = 0;

    public interface BasePerformersFragmentListener {
        void onTrackReloadRequired();
    }

    private BasePerformersFragmentListener mListener;
    private ToggleImageButton mLeftHand;
    private ToggleImageButton mRightHand;
    /**
     * Starts off, so the count part is muted until setCountEnabled(true) is called.
     */
    private boolean mCountEnabled = false;
    private Piece mCurrentPiece;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_performers, container, false);
        // One listener serves both hands, since a change to either one asks for the same reload.
        ToggleImageButton.OnCheckedChangeListener listener = new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                requestTrackReload();
            }
        };
        mLeftHand = view.findViewById(R.id.leftHandButton);
        mLeftHand.setOnCheckedChangeListener(listener);
        mRightHand = view.findViewById(R.id.rightHandButton);
        mRightHand.setOnCheckedChangeListener(listener);
        return view;
    }

    public void setBasePerformersFragmentListener(BasePerformersFragmentListener listener) {
        mListener = listener;
    }

    public void updateCurrentPiece(Piece piece) {
        mCurrentPiece = piece;
    }

    public void setCountEnabled(boolean countEnabled) {
        mCountEnabled = countEnabled;
        requestTrackReload();
    }

    /**
     * @param variant "performance" or "quantized"
     */
    public List<String> getPathsToPlay(String variant) {
        // Any variant other than "quantized", null included, selects the performance track.
        String trackName = "quantized".equals(variant) ? mCurrentPiece.getQuantizedPieceName()
                : mCurrentPiece.getPerformancePieceName();
        return PipelineFactory.getCurrent().getFilePathsPipeline().getPartPaths(mCurrentPiece, trackName);
    }

    /**
     * One volume per path of getPathsToPlay.
     */
    public int[] getVolumeLevels() {
        // Sized to match getPartPaths: two hand parts, plus a count part when the piece has one.
        // For example, a piece with a count, left checked, right unchecked and count off gives
        // {100, 0, 0}.
        int[] volumes = new int[mCurrentPiece.getCount() ? 3 : 2];
        volumes[0] = mLeftHand.isChecked() ? VOLUME_ON : VOLUME_OFF;
        volumes[1] = mRightHand.isChecked() ? VOLUME_ON : VOLUME_OFF;
        if (mCurrentPiece.getCount()) {
            volumes[2] = mCountEnabled ? VOLUME_ON : VOLUME_OFF;
        }
        return volumes;
    }

    private void requestTrackReload() {
        // Without a listener set, a toggle is only recorded in its button.
        if (mListener != null) {
            mListener.onTrackReloadRequired();
        }
    }
}
