/*
 * Runs the piano practice player screen by wiring its widgets to an IPlayer, a track pipeline and
 * a child BasePerformersFragment. Player state callbacks all lead to updatePlayerUI, which
 * refreshes the piece name, the play/pause toggle, the progress flag and the time labels on the UI
 * thread. A background thread polls every 50 ms, updating the times and, while mUpdateProgress is
 * set, sending progress messages to SeekBarHandler. Choosing a piece goes through setSelectedPiece
 * to loadCurrentPiece and mPlayer.start. A performer change or the performance toggle runs
 * trackReload, which sets mTrackReload to hold back UI updates until onLoaded or onPlay clears it.
 */
package org.ixvatec.pianopracticepartner.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.activity.MenuActivity;
import org.ixvatec.pianopracticepartner.activity.YourPiecesActivity;
import org.ixvatec.pianopracticepartner.exception.AudioFormatNotSupportedException;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.factory.PlayerFactory;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.model.TrackProperties;
import org.ixvatec.pianopracticepartner.pipeline.IFilePathsPipeline;
import org.ixvatec.pianopracticepartner.pipeline.ITrackPipeline;
import org.ixvatec.pianopracticepartner.player.IPlayer;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;
import org.ixvatec.pianopracticepartner.view.ExpandingRelativeLayout;
import org.ixvatec.pianopracticepartner.view.RotateView;
import org.ixvatec.pianopracticepartner.view.SeekBarWithLoop;
import org.ixvatec.pianopracticepartner.view.ToggleImageButton;

public class PlayerFragment extends Fragment {
    protected final static String TAG = "PlayerFragment";
    private static final float SPEEDSHIFT_MAX = 1.5f;
    /**
     * Lower speed factor. calculateSpeedshiftAmount uses its distance from 1 (0.5) to scale the
     * wheel's offset from centre in both directions.
     */
    private static final float SPEEDSHIFT_MIN = 0.5f;
    /**
     * Value of Message.what that SeekBarHandler accepts; any other message is ignored.
     */
    private static final int MESSAGE_PROGRESS = 39;

    private IPlayer mPlayer;
    private TextView mSelectPieceText;
    private Button mMenu;
    private ImageView mSpeedshiftMarker;
    private ImageView mSpeedshiftPipe;
    private ExpandingRelativeLayout mSpeedshiftLayout;
    private ExpandingRelativeLayout mHandsLayout;
    private ToggleImageButton mPlayPauseButton;
    private ToggleImageButton mSpeedshiftToggle;
    private ToggleImageButton mSpeedshiftHands;
    private ToggleImageButton mCount;
    private ToggleImageButton mPerformance;
    private RotateView mSpeedshiftWheel;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBarWithLoop mSeekBar;
    private Handler mProgressHandler;
    private View mHelpView;
    private View mHelpView1;
    private View mHelpView2;
    private Runnable mProgressRunnable;
    /**
     * These three flags are volatile because the progress thread reads them while UI code and
     * player callbacks write them.
     */
    private volatile boolean mUpdateProgress = false;
    private volatile boolean mUserSeeking = false;
    /**
     * True while the current piece is being reloaded at a saved position. It blocks time,
     * play/pause and progress updates so the reload does not show as a stop or a jump.
     */
    private volatile boolean mTrackReload = false;
    private boolean mTrackReloadPaused = false;
    /**
     * When set, showHelpIfRequired shows the help on the next resume even if it has been seen
     * before. closeHelp clears it.
     */
    private boolean mShowHelp = false;
    /**
     * Last speed factor computed from the wheel. It is kept even while the speed toggle is off,
     * when the player gets 1 instead.
     */
    private float mShiftValue = 1;
    private RelativeLayout mHeaderLayout;
    private Thread mProgressThread;
    private Handler mHandler;
    private IFilePathsPipeline mFilePathsPipeline;
    private ITrackPipeline mTrackPipeline;
    private BasePerformersFragment mPerformersFragment;
    private SimpleDateFormat mTimeFormat;
    private Piece mCurrentPiece;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs before onViewCreated, so the pipelines and player exist before
        // setupPlayerListeners and the other setup methods use them.
        mFilePathsPipeline = PipelineFactory.getCurrent().getFilePathsPipeline();
        mTrackPipeline = PipelineFactory.getCurrent().getTrackPipeline(this.getActivity());
        mPlayer = PlayerFactory.getCurrent().getPlayer(this.getContext());
        // When the view is recreated, these fields still hold the previous view's widgets, so a
        // checked speed toggle reapplies the wheel's speed to the player obtained above. On first
        // creation they are null and this is skipped.
        if (mSpeedshiftToggle != null && mSpeedshiftToggle.isChecked() && mSpeedshiftWheel != null)
            setSpeedshiftAmount();

        View view = inflater.inflate(R.layout.fragment_player, container, false);
        // The no-argument Handler binds to the calling thread's looper. This is the UI thread
        // here, so runnables posted to mHandler run there.
        mHandler = new Handler();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The performersFragment in the layout must be a BasePerformersFragment, or this cast
        // throws.
        mPerformersFragment = (BasePerformersFragment) getChildFragmentManager().
                findFragmentById(R.id.performersFragment);
        mPerformersFragment.setBasePerformersFragmentListener(new BasePerformersFragment.BasePerformersFragmentListener() {
            @Override
            public void onTrackReloadRequired() {
                // A performer change that needs different audio reloads the current piece, keeping
                // its position if it was playing or paused.
                trackReload();
            }
        });

        setupListeners(view);
    }

    private void setupListeners(final View view) {
        mMenu = view.findViewById(R.id.menuButton);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerFragment.this.loadMenu();
            }
        });
        mHeaderLayout = view.findViewById(R.id.headerBar);

        setupShiftWheelListeners(view);
        // setupPlayControlListeners also starts the progress polling thread. onDestroyView
        // interrupts that thread.
        setupPlayerListeners(view);
        setupPlayControlListeners(view);
        setupAudioToggleListeners(view);
        setupPlaySpeedListeners(view);
        setUpHelp(view);
    }

    private void showHelpIfRequired() {
        // Help appears when it is forced or the stored flag is missing. The flag is then written,
        // so later resumes show it automatically only after setShowHelp(true).
        if (mShowHelp || !this.getActivity().getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE).
                getBoolean("HasViewedHelp", false)) {
            showHelp();
            this.getActivity().
                    getSharedPreferences("PianoPracticePartnerPreferences", Context.MODE_PRIVATE).
                    edit().putBoolean("HasViewedHelp", true).apply();
        }
    }

    private void setUpHelp(View view) {
        mHelpView = view.findViewById(R.id.help);
        mHelpView1 = view.findViewById(R.id.help1);
        mHelpView2 = view.findViewById(R.id.help2);
        View nextButton = mHelpView1.findViewById(R.id.helpNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerFragment.this.mHelpView1.setVisibility(View.GONE);
                PlayerFragment.this.mHelpView2.setVisibility(View.VISIBLE);
                PlayerFragment.this.showShifter();
            }
        });
        View backButton = mHelpView2.findViewById(R.id.helpBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerFragment.this.mHelpView2.setVisibility(View.GONE);
                PlayerFragment.this.mHelpView1.setVisibility(View.VISIBLE);
                PlayerFragment.this.showHands();
            }
        });
        View beginButton = mHelpView2.findViewById(R.id.helpBeginButton);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerFragment.this.closeHelp();
            }
        });
    }

    /**
     * Takes effect on the next onResume through showHelpIfRequired, not immediately.
     */
    public void setShowHelp(boolean showHelp){
        mShowHelp = showHelp;
    }

    /**
     * Page one is shown with the hands panel. Its Next button switches to page two and the speed
     * shift panel, and Back reverses both.
     */
    private void showHelp() {
        showHands();
        mHelpView.setVisibility(View.VISIBLE);
        mHelpView1.setVisibility(View.VISIBLE);
        mHelpView2.setVisibility(View.GONE);
    }

    /**
     * Closing always leaves the hands panel showing and clears any forced showing.
     */
    private void closeHelp() {
        mHelpView.setVisibility(View.GONE);
        mHelpView1.setVisibility(View.GONE);
        mHelpView2.setVisibility(View.GONE);
        showHands();
        mShowHelp = false;
    }

    private void setupShiftWheelListeners(final View view) {
        mSpeedshiftLayout = view.findViewById(R.id.wheelSectionLayout);
        mHandsLayout = view.findViewById(R.id.handsSectionLayout);
        mSpeedshiftHands = view.findViewById(R.id.speedshiftHandsButton);
        mSpeedshiftHands.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                // While either panel is still animating, the toggle is set back to its previous
                // state and the tap is ignored, so the two panels never start opposite animations
                // midway.
                if (mSpeedshiftLayout.isAnimating() || mHandsLayout.isAnimating()){
                    button.setChecked(!checked, false);
                    return;
                }
                // Checked means the hands panel is shown; unchecked means the speed shift wheel is
                // shown.
                if (checked) {
                    mSpeedshiftLayout.animateGone();
                    mHandsLayout.animateVisible();
                } else {
                    mHandsLayout.animateGone();
                    mSpeedshiftLayout.animateVisible();
                }
            }
        });
    }

    private void showShifter() {
        mSpeedshiftHands.setChecked(false, false);
        mHandsLayout.animateGone();
        mSpeedshiftLayout.animateVisible();
    }

    private void showHands() {
        mSpeedshiftHands.setChecked(true, false);
        mSpeedshiftLayout.animateGone();
        mHandsLayout.animateVisible();
    }

    private void setupPlayerListeners(final View view) {
        mPlayer.setOnPlayStateChangeListener(new IPlayer.OnPlayStateChangeListener() {
            @Override
            public void onClear() {
                PlayerFragment.this.updatePlayerUI();
            }

            @Override
            public void onStop() {
                // The refresh waits 250 ms. During a reload the stop is an intermediate step, so
                // the play/pause toggle is not switched to its stopped look.
                PlayerFragment.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayerFragment.this.updatePlayerUI();
                        if (!PlayerFragment.this.mTrackReload)
                            PlayerFragment.this.setPlayPauseStatePlay();
                    }
                }, 250);

            }

            @Override
            public void onStart(TrackProperties properties) {
                PlayerFragment.this.updatePlayerUI();
            }

            @Override
            public void onPlay() {
                if (mTrackReloadPaused && mPlayer != null){
                    mPlayer.pause();
                    mTrackReloadPaused = false;
                }

                PlayerFragment.this.updatePlayerUI();
                // mTrackReload is cleared 50 ms later. The refresh posted by updatePlayerUI runs
                // after 100 ms, so it normally sees the reload as finished.
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlayerFragment.this.mTrackReload = false;
                        }}, 50);
            }

            @Override
            public void onPause() {
                PlayerFragment.this.updatePlayerUI();
            }

            @Override
            public void onLoaded() {
                PlayerFragment.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a reload the new track gets the loop points again, before the flag
                        // is cleared and the UI refreshed.
                        if (mTrackReload)
                            mPlayer.refreshLoopPoints();
                        mTrackReload = false;
                        PlayerFragment.this.updatePlayerUI();
                    }
                }, 250);
            }
        });
    }

    /**
     * Every refresh is delayed by 100 ms and then moved onto the UI thread, because the player
     * callbacks may arrive on another thread. The null activity checks make refreshes after detach
     * do nothing, including those already posted.
     */
    private void updatePlayerUI() {
        if (getActivity() == null)
            return;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlayerFragment.this.getActivity() == null)
                    return;
                PlayerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlayerFragment.this.setSelectPieceText();
                        PlayerFragment.this.setPlayPauseState();
                        PlayerFragment.this.setProgressBarUpdate();
                        PlayerFragment.this.updatePlayTimes();
                    }
                });
            }
        }, 100);
    }

    private void updatePlayTimes() {
        // During a reload the labels keep their last values instead of flashing 0:00.
        if (mTrackReload)
            return;

        if (mPlayer == null || mCurrentPiece == null) {
            mCurrentTime.setText(formatTimeString(0));
            mTotalTime.setText(formatTimeString(0));
        } else {
            // Times are treated as milliseconds: formatTimeString turns them into a Date offset
            // from the epoch.
            double currentTime = mPlayer.getCurrentTime();
            if (currentTime > 0) {
                mCurrentTime.setText(formatTimeString((int) currentTime));
            } else {
                mCurrentTime.setText(formatTimeString(0));
            }

            double totalTime = mPlayer.getTotalTime();
            // A non-positive total leaves the previous total label unchanged.
            if (totalTime > 0) {
                mTotalTime.setText(formatTimeString((int) totalTime));
            }
        }
    }

    /**
     * Formats a millisecond count as minutes and seconds within the hour. For example, 83500 gives
     * "1:23", and 3660000 gives "1:00" because the m field wraps at 60 minutes.
     */
    private String formatTimeString(int time) {
        if (mTimeFormat == null) {
            mTimeFormat = new SimpleDateFormat("m:ss");
            // UTC keeps the local time zone offset out of the formatted duration. The formatter is
            // created once and reused.
            mTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return mTimeFormat.format(new Date(time));
    }

    private void setSelectPieceText() {
        // The text is only replaced when it differs, so refreshes that change nothing make no
        // setText call.
        String currentText = mSelectPieceText.getText().toString();
        if (mCurrentPiece == null) {
            String selectTrackText = this.getResources().getString(R.string.select_track);
            if (!currentText.equals(selectTrackText))
                mSelectPieceText.setText(selectTrackText);
        } else {
            if (!mCurrentPiece.getName().equals(currentText))
                mSelectPieceText.setText(mCurrentPiece.getName());
        }
    }

    private void setPlayPauseState() {
        if (mTrackReload)
            return;

        // A checked play/pause toggle stands for paused or stopped (the listener pauses on check),
        // so those states and a missing player all check it.
        if (mPlayer == null || mPlayer.isPaused() || mPlayer.isStopped())
            setPlayPauseStatePlay();
        else
            setPlayPauseStatePause();
    }

    /**
     * Sets mUpdateProgress, which the polling thread reads. It is true only when a piece is
     * loaded, the player is playing and no reload is running.
     */
    private void setProgressBarUpdate() {
        if (mTrackReload) {
            mUpdateProgress = false;
        } else if (mPlayer == null || mCurrentPiece == null || !mPlayer.isPlaying()) {
            if (mPlayer != null && mPlayer.isStopped()) {
                // On stop the seek bar returns to the loop's start position rather than zero.
                mUpdateProgress = false;
                if (!mTrackReload)
                    mSeekBar.setProgress(mSeekBar.getFromPosition());
            } else {
                mUpdateProgress = false;
            }
        } else {
            mUpdateProgress = true;
        }
    }

    private void setPlayPauseStatePlay() {
        // The state is only changed when it differs, so refreshes do not call setChecked
        // needlessly.
        if (mPlayPauseButton.isChecked())
            return;

        mPlayPauseButton.setChecked(true, false);
    }

    private void setPlayPauseStatePause() {
        if (!mPlayPauseButton.isChecked())
            return;

        mPlayPauseButton.setChecked(false, false);
    }

    private void setupPlayControlListeners(final View view) {
        mSelectPieceText = view.findViewById(R.id.selectTrack);
        // Selecting the text view lets it run a marquee if its layout uses one for long piece
        // names.
        mSelectPieceText.setSelected(true);
        mSelectPieceText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerFragment.this.showYourPieces();
            }
        });

        mPlayPauseButton = view.findViewById(R.id.playButton);
        mPlayPauseButton.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                // The isPlaying checks keep pause and play from being sent to a player already in
                // that state.
                if (checked) {
                    if (mPlayer.isPlaying())
                        mPlayer.pause();
                } else {
                    if (!mPlayer.isPlaying())
                        mPlayer.play();
                }
            }
        });
        ImageButton stopButton = view.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The seek bar is reset right away instead of waiting for the delayed onStop
                // refresh.
                mPlayer.stop();
                mUpdateProgress = false;
                mSeekBar.setProgress(mSeekBar.getFromPosition());
            }
        });
        mSeekBar = view.findViewById(R.id.playerSeekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the user drags, the polling thread sends no progress, so it cannot
                // overwrite the thumb position.
                mUserSeeking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // After seeking, the UI thread sleeps 50 ms before polling may resume, giving the
                // player time to move so the old position is not pushed back onto the bar.
                mPlayer.seek(seekBar.getProgress());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // ignored
                }
                mUserSeeking = false;
            }
        });
        mSeekBar.setOnSeekBarOverrideListener(new SeekBarWithLoop.OnSeekBarOverrideListener() {
            @Override
            public void onProgressOverride(int newProgress) {
                // The seek bar overrides the position directly, and playback then starts from the
                // new position.
                mPlayer.seek(newProgress);
                Log.d(TAG, "Progress Override: " + newProgress);
                mPlayer.play();
            }
        });
        mSeekBar.setOnLoopPointsChangedListener(new SeekBarWithLoop.OnLoopPointsChangedListener() {
            @Override
            public void onLoopPointsChanged(int loopFromPercent, int loopToPercent, boolean loopUpdateByLoopMarker) {
                // Loop bounds are passed as percentages of the track, unchanged from the seek bar.
                mPlayer.setLoopFromPercent(loopFromPercent);
                mPlayer.setLoopToPercent(loopToPercent);
            }
        });
        mCurrentTime = view.findViewById(R.id.currentTime);
        mTotalTime = view.findViewById(R.id.totalTime);
        // Shows 0:00 for both labels before any piece is loaded.
        updatePlayTimes();
        mProgressHandler = new SeekBarHandler(mSeekBar);
        mProgressRunnable = new Runnable() {
            public void run() {
                try {
                    // This background loop polls every 50 ms until the activity finishes or
                    // onDestroyView interrupts it.
                    while ((getActivity() == null || !getActivity().isFinishing())) {
                        Thread.sleep(50);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePlayTimes();
                                }
                            });
                        }
                        // The flags are volatile, so this thread sees the UI thread's changes. The
                        // message is delivered to SeekBarHandler, which runs on the thread that
                        // created it, the UI thread, because only that thread may touch the seek bar.
                        if (mPlayer != null && mUpdateProgress && !mUserSeeking && !mTrackReload) {
                            Message msg = new Message();
                            msg.what = MESSAGE_PROGRESS;
                            msg.arg1 = mPlayer.getProgressPercent();
                            mProgressHandler.sendMessage(msg);
                        }
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        };

        mProgressThread = new Thread(mProgressRunnable);
        mProgressThread.start();
    }

    /**
     * A static nested class holds no implicit reference to the fragment, only to the seek bar. It
     * is built on the UI thread, so its messages are handled there.
     */
    private static class SeekBarHandler extends Handler {
        private SeekBarWithLoop mSeekBar;

        public SeekBarHandler(SeekBarWithLoop seekBar) {
            mSeekBar = seekBar;
        }

        @Override
        public void handleMessage(Message msg) {
            // Progress is only set when it differs from the bar's current value.
            if (msg.what == MESSAGE_PROGRESS && mSeekBar.getProgress() != msg.arg1)
                mSeekBar.setProgress(msg.arg1);
        }
    }

    private void setupAudioToggleListeners(final View view) {
        mCount = view.findViewById(R.id.countButton);
        ToggleImageButton.OnCheckedChangeListener listener = new ToggleImageButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                // The count track setting is passed on to the performers fragment. Loading a piece
                // without a count disables this button.
                mPerformersFragment.setCountEnabled(checked);
            }
        };
        mCount.setOnCheckedChangeListener(listener);
    }

    private void setupPlaySpeedListeners(final View view) {
        mSpeedshiftToggle = view.findViewById(R.id.speedshiftButton);
        // Turning speed shift on or off recomputes the speed and swaps the wheel, marker and pipe
        // images between their active and inactive versions.
        mSpeedshiftToggle.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                setSpeedshiftAmount();
                mSpeedshiftWheel.setImageResource(checked ? R.drawable.shifter_wheel : R.drawable.shifter_wheel_off);
                mSpeedshiftMarker.setImageResource(checked ? R.drawable.speedshift_marker : R.drawable.speedshift_marker_off);
                mSpeedshiftPipe.setImageResource(checked ? R.drawable.pipe : R.drawable.pipe_off);
            }
        });
        // bringToFront raises the toggle, wheel and marker above their sibling views, since they
        // overlap in the layout.
        mSpeedshiftToggle.bringToFront();
        mSpeedshiftWheel = view.findViewById(R.id.speedshiftWheel);
        mSpeedshiftWheel.setOnValueChangedListener(new RotateView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int newValue) {
                setSpeedshiftAmount();

            }
        });
        mSpeedshiftWheel.bringToFront();
        mPerformance = view.findViewById(R.id.humanQuantizedButton);
        ToggleImageButton.OnCheckedChangeListener listener = new ToggleImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ToggleImageButton button, boolean checked) {
                // Switching between the human performance and the quantized recording needs a
                // reload of the audio files.
                trackReloadButton(button);
            }
        };
        mPerformance.setOnCheckedChangeListener(listener);
        mSpeedshiftPipe = view.findViewById(R.id.speedshiftPipe);
        mSpeedshiftMarker = view.findViewById(R.id.speedshiftMarker);
        mSpeedshiftMarker.bringToFront();
    }

    private void trackReload() {
        if (mCurrentPiece == null)
            return;

        // The position is taken before reloading. A piece that is playing or paused resumes there
        // with mTrackReload set; a stopped piece restarts from 0 without the flag.
        final int position = (int) mPlayer.getCurrentTime();
        final boolean playing = mPlayer.isPlaying() || mPlayer.isPaused();
        if (playing) {
            mTrackReload = true;
            loadCurrentPiece(position);
        } else {
            loadCurrentPiece();
        }
    }

    /**
     * Disables the button, sleeps preDelay on the calling thread, then posts the reload after
     * another preDelay and re-enables it postDelay after that. With the defaults the button stays
     * off for at least 1.2 s plus the reload time. delayReset only controls dimming; alpha is
     * always restored to 1.
     */
    private void trackReloadButton(final ToggleImageButton button, final long preDelay, final long postDelay, boolean delayReset) {
        if (mCurrentPiece == null)
            return;

        button.setEnabled(false);
        if (delayReset)
            button.setAlpha(0.5f);
        try {
            Thread.sleep(preDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackReload();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        button.setAlpha(1);
                        button.setEnabled(true);
                    }
                }, postDelay);
            }
        }, preDelay);
    }

    private void trackReloadButton(final ToggleImageButton button) {
        trackReloadButton(button, 100, 1000, true);
    }

    /**
     * Maps the wheel to a speed factor around the midpoint, half the wheel's maximum. With a
     * maximum of 100, a value of 0 gives 0.5, 25 gives 0.75, 50 gives 1, 75 gives 1.25 and 100
     * gives 1.5.
     */
    private float calculateSpeedshiftAmount() {
        float min = SPEEDSHIFT_MIN - 1;
        float maxValue = mSpeedshiftWheel.getMaxValue() / 2;
        float wheelValue = mSpeedshiftWheel.getValue();
        if (wheelValue < maxValue)
            return min / maxValue * (maxValue - wheelValue) + 1;
        else if (wheelValue > maxValue)
            return 1 - min / maxValue * (wheelValue - maxValue);
        return 1;
    }

    private void setSpeedshiftAmount() {
        mShiftValue = calculateSpeedshiftAmount();
        if (mPlayer != null) {
            // With speed shift off, the player runs at normal speed 1 whatever the wheel shows.
            mPlayer.setPlaybackSpeed(mSpeedshiftToggle.isChecked() ? mShiftValue : 1);
        }
    }

    @Override
    public void onPause() {
        // When the fragment pauses during playback, the player is asked to show its notification.
        // onResume hides it again.
        if (mPlayer.isPlaying())
            mPlayer.showNotification();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayer.hideNotification();
        showHelpIfRequired();
    }

    @Override
    public void onDestroyView() {
        // Interrupting ends the polling thread's sleep, and the InterruptedException leaves its
        // loop.
        mProgressThread.interrupt();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The player is released only when the fragment itself is destroyed, not when its view is.
        mPlayer.cleanUp();
        super.onDestroy();
    }

    private void loadMenu() {
        Intent intent = new Intent(this.getActivity(), MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Needs the view to exist, since it uses the seek bar, performance button and performers
     * fragment. A different piece, or the first one, starts from 0 with loop markers cleared.
     * Reselecting the same piece keeps its loop markers.
     */
    public void setSelectedPiece(Piece selectedPiece) {
        if (mPlayer != null) {
            if ((mCurrentPiece != null && selectedPiece != null && !mCurrentPiece.getPieceId().equals(selectedPiece.getPieceId()))
                    || mCurrentPiece == null) {
                mPlayer.seek(0);
                mSeekBar.resetLoopControls();
            }
        }
        // Records the play in the repository before the piece becomes current and is loaded from
        // position 0.
        PieceRepository.getCurrent().piecePlayed(selectedPiece);
        mCurrentPiece = selectedPiece;
        mPerformersFragment.updateCurrentPiece(selectedPiece);
        loadCurrentPiece();
    }

    private void loadCurrentPiece() {
        loadCurrentPiece(0);
    }

    private void loadCurrentPiece(int position) {
        // The performance toggle is hidden for pieces with no quantized version.
        mPerformance.setVisibility(mCurrentPiece.hasQuantized() ? View.VISIBLE : View.INVISIBLE);
        List<String> filePaths = mPerformersFragment.getPathsToPlay(
                !mPerformance.isChecked() && mCurrentPiece.hasQuantized() ? "quantized" : "performance");

        setHeaderBackground();
        mCount.setEnabled(mCurrentPiece.getCount());
        mCount.setAlpha(mCurrentPiece.getCount() ? 1f : 0.5f);
        TrackProperties trackProperties = mTrackPipeline.getTrackPropertiesFromFileSystemPaths(filePaths);
        // If no track properties can be derived, loading stops after the header and count controls
        // have already been updated for the new piece, and any reload is over.
        if (trackProperties == null) {
            mTrackReload = false;
            return;
        }

        try {
            int[] volumeLevels = mPerformersFragment.getVolumeLevels();
            // The last flag asks the player to resume in place only for a reload while playing. An
            // unsupported audio format is logged, ends any reload and leaves the previous track.
            mPlayer.start(trackProperties, filePaths, volumeLevels, position, mTrackReload && mPlayer.isPlaying());
        } catch (AudioFormatNotSupportedException e) {
            e.printStackTrace();
            mTrackReload = false;
        }
    }

    private void setHeaderBackground() {
        int headerBackground;

        // Maps the syllabus string to a header image. Any unlisted non-empty syllabus gets the
        // same image as the latest listed one.
        switch (mCurrentPiece.getSyllabus()) {
            case  "2017 & 2018":
                headerBackground = R.drawable.header_background_2017;
                break;
            case "2019 & 2020":
                headerBackground = R.drawable.header_background_2019;
                break;
            case "2021 & 2022":
                headerBackground = R.drawable.header_background_2021;
                break;
            case "":
                headerBackground = R.drawable.header_background;
                break;
            default:
                headerBackground = R.drawable.header_background_2021;
                break;
        }

        mHeaderLayout.setBackground(getResources().getDrawable(headerBackground));
    }

    private void showYourPieces() {
        Intent intent = new Intent(this.getActivity(), YourPiecesActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true when the back press was used to close the help, and false so the caller handles
     * it otherwise.
     */
    public boolean handleBack() {
        if (mHelpView != null && mHelpView.getVisibility() == View.VISIBLE) {
            closeHelp();
            return true;
        }

        return false;
    }
}
