package org.ixvatec.pianopracticepartner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.activity.PlayerActivity;
import org.ixvatec.pianopracticepartner.view.RotateView;
import org.ixvatec.pianopracticepartner.view.SeekBarWithLoop;
import org.ixvatec.pianopracticepartner.view.ToggleImageButton;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Drives the player screen through its controls and checks the state the audio engine reports,
 * using idle to advance the main looper and the real-time progress thread. Each test starts with
 * part files already written for Minuet in G (10 s) and Ode to Joy (20 s). The times in the
 * assertions follow from those lengths.
 */
public class PlayerFragmentTest extends AppHarness {

    private ActivityController<PlayerActivity> mController;
    private View mScreen;

    @Before
    public void startWithPieces() throws Exception {
        writeParts(piece("minuet"), 10);
        writeParts(piece("ode"), 20);
        mController = startPlayer();
        mScreen = mController.get().getWindow().getDecorView();
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mScreen.findViewById(id).performClick();
    }

    /**
     * The engine is one shared instance that the harness resets after each test, so reading it
     * here shows what the screen set.
     */
    private static SuperpoweredAudioPlayer engine() {
        return SuperpoweredAudioPlayer.getCurrent(RuntimeEnvironment.getApplication());
    }

    /**
     * Gives the drawable resource an ImageView was built from, so state changes can be checked by
     * resource ID.
     */
    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingPlayingPausingAndStopping() {
        // No piece is loaded at start, so the title shows its placeholder; choosing Minuet in G
        // fills in its title and ten-second length.
        assertEquals("Select a piece", text(R.id.selectTrack));
        choose("minuet");
        assertEquals("Minuet in G", text(R.id.selectTrack));
        assertEquals("0:10", text(R.id.totalTime));

        click(R.id.playButton);
        idle(2000);
        assertEquals("0:02", text(R.id.currentTime));
        SeekBarWithLoop seekBar = mScreen.findViewById(R.id.playerSeekBar);
        // Two of the ten seconds is a fifth of the piece, and the bar's progress may fall anywhere
        // from 17 to 21.
        assertEquals(19, seekBar.getProgress(), 2);

        // The second click pauses, so the time must hold at 0:02 through two more seconds.
        click(R.id.playButton);
        idle(2000);
        assertEquals("0:02", text(R.id.currentTime));
        assertTrue(((ToggleImageButton) mScreen.findViewById(R.id.playButton)).isChecked());

        click(R.id.playButton);
        idle(1000);
        // Stopping after a further second of play must return both the time and the bar to zero
        // and leave the engine not playing.
        click(R.id.stopButton);
        idle(1000);
        assertEquals("0:00", text(R.id.currentTime));
        assertEquals(0, seekBar.getProgress());
        assertFalse(engine().getPlayingState());
    }

    @Test
    public void playbackEndsAtTheEndOfTheTrack() {
        choose("minuet");
        click(R.id.playButton);
        // Eleven seconds outlasts the ten-second piece, so playback must have ended by itself,
        // with the time reset and the play button checked as it is when paused.
        idle(11000);
        assertFalse(engine().getPlayingState());
        assertTrue(((ToggleImageButton) mScreen.findViewById(R.id.playButton)).isChecked());
        assertEquals("0:00", text(R.id.currentTime));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        choose("ode");
        SeekBar bar = ((SeekBarWithLoop) mScreen.findViewById(R.id.playerSeekBar)).getSeekBar();
        // Touches the middle of the bar's track, between its paddings. On the twenty-second piece
        // this should seek to about 10 s, within 200 ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle(500);
        assertEquals(10000, engine().getCurrentTime(), 200);
        assertEquals("0:10", text(R.id.currentTime));
    }

    @Test
    public void playbackLoopsBetweenTheLoopSliders() {
        choose("ode");
        ((SeekBarWithLoop) mScreen.findViewById(R.id.playerSeekBar)).setLoopControls(25, 50);
        // Loop controls of 25 and 50 on the twenty-second piece mark 5 s and 10 s, the range each
        // one-second sample below must fall in. Twelve seconds covers more than two passes of the
        // five-second loop.
        assertTrue(engine().playerIsLooping());
        click(R.id.playButton);
        for (int i = 0; i < 12; i++) {
            idle(1000);
            assertTrue(engine().getCurrentTime() >= 5000 && engine().getCurrentTime() <= 10005);
        }
    }

    @Test
    public void speedToggleAndWheelSetThePlaybackSpeed() {
        choose("ode");
        click(R.id.speedshiftButton);
        ImageView marker = mScreen.findViewById(R.id.speedshiftMarker);
        assertEquals(R.drawable.speedshift_marker, drawableId(marker));
        assertEquals(R.drawable.pipe, drawableId((ImageView) mScreen.findViewById(R.id.speedshiftPipe)));

        // turning the wheel a quarter turn anticlockwise from the top takes it to its slow end
        RotateView wheel = mScreen.findViewById(R.id.speedshiftWheel);
        // The touch goes down 50 px right of the centre line at y 60 and ends on that line at y
        // 110.
        float centreX = wheel.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centreX + 50, 60, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, centreX, 110, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, centreX, 110, 0));
        assertEquals(0, wheel.getValue());
        click(R.id.playButton);
        idle(4000);
        // At the wheel's slow end, four seconds of idle advance the track by about two, which is
        // half speed.
        assertEquals(2000, engine().getCurrentTime(), 100);

        // Turning speed shift off swaps the marker to its off drawable and restores normal speed,
        // so two seconds of idle advance the track by about two.
        click(R.id.speedshiftButton);
        assertEquals(R.drawable.speedshift_marker_off, drawableId(marker));
        double before = engine().getCurrentTime();
        idle(2000);
        assertEquals(before + 2000, engine().getCurrentTime(), 100);
    }

    @Test
    public void handsButtonSwapsThePanels() {
        // Paging past the first-run help and pressing begin hides it so the panels can be toggled.
        // Each one-second idle gives a swap time to finish before visibility is read.
        click(R.id.helpNextButton);
        click(R.id.helpBeginButton);
        idle(1000);
        View wheel = mScreen.findViewById(R.id.wheelSectionLayout);
        View hands = mScreen.findViewById(R.id.handsSectionLayout);
        assertEquals(View.VISIBLE, hands.getVisibility());
        click(R.id.speedshiftHandsButton);
        idle(1000);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertEquals(View.GONE, hands.getVisibility());
        click(R.id.speedshiftHandsButton);
        idle(1000);
        assertEquals(View.GONE, wheel.getVisibility());
        assertEquals(View.VISIBLE, hands.getVisibility());
    }

    @Test
    public void mutingAHandOrTheCountReloadsAtTheSamePosition() {
        choose("minuet");
        // Minuet in G loads three parts. Part 2 starts at zero volume, and the count button later
        // raises it to 100.
        assertEquals(3, engine().getNumberOfParts());
        assertEquals(0, engine().getVolume(2));
        click(R.id.playButton);
        idle(3000);
        click(R.id.leftHandButton);
        idle(1000);
        assertEquals(0, engine().getVolume(0));
        assertEquals(100, engine().getVolume(1));
        assertTrue(engine().getPlayingState());
        // Three seconds of play plus one second of idle puts the position near 4 s, so muting the
        // left hand must reload without stopping or losing the place.
        assertEquals(4000, engine().getCurrentTime(), 300);

        click(R.id.playButton);
        idle(500);
        click(R.id.countButton);
        idle(1000);
        assertEquals(100, engine().getVolume(2));
        assertFalse(engine().getPlayingState());
        // While paused, switching the count on must reload at the same place and stay paused.
        assertEquals(4000, engine().getCurrentTime(), 300);
    }

    @Test
    public void performanceButtonSwapsTheVariantAndHidesWithoutOne() {
        choose("minuet");
        // The playable ID names the loaded file, so it shows whether the performance or the
        // quantized variant is loaded.
        assertTrue(engine().getPlayableId().contains("minuet_performance_left.mp3"));
        click(R.id.humanQuantizedButton);
        idle(1500);
        assertTrue(engine().getPlayableId().contains("minuet_quantized_left.mp3"));
        choose("ode");
        // Ode to Joy has no quantized variant, so the button is hidden but keeps its layout space.
        assertEquals(View.INVISIBLE, mScreen.findViewById(R.id.humanQuantizedButton).getVisibility());
    }

    @Test
    public void aPartInAnotherFormatLeavesThePlayerAsItWas() throws Exception {
        choose("minuet");
        click(R.id.playButton);
        idle(1000);
        // Allegretto's parts are written, then its right-hand part is overwritten with bytes that
        // are not MP3 frames. Choosing it must keep Minuet in G loaded and playing.
        writeParts(piece("2021allegretto"), 5);
        String wav = piece("2021allegretto").getPerformancePieceName() + "_right.mp3";
        try (FileOutputStream out = new FileOutputStream(new File(
                new File(mController.get().getExternalFilesDir(null), "pieces"), wav))) {
            out.write("RIFF0000WAVE".getBytes());
        }
        choose("2021allegretto");
        assertTrue(engine().getPlayableId().contains("minuet_performance"));
        assertTrue(engine().getPlayingState());
    }

    @Test
    public void helpShowsOnFirstRunOnlyAndPagesThrough() {
        View help1 = mScreen.findViewById(R.id.help1);
        View help2 = mScreen.findViewById(R.id.help2);
        ToggleImageButton handsButton = mScreen.findViewById(R.id.speedshiftHandsButton);
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.help).getVisibility());
        assertEquals(View.VISIBLE, help1.getVisibility());
        // The hands button is checked on help page 1 and unchecked on page 2, so it follows the
        // pages forward and back.
        assertTrue(handsButton.isChecked());
        click(R.id.helpNextButton);
        assertEquals(View.VISIBLE, help2.getVisibility());
        assertFalse(handsButton.isChecked());
        click(R.id.helpBackButton);
        assertEquals(View.VISIBLE, help1.getVisibility());
        assertTrue(handsButton.isChecked());

        // Back while help is showing only hides the help without finishing the activity, and a
        // pause and resume must not bring it back.
        mController.get().onBackPressed();
        assertEquals(View.GONE, mScreen.findViewById(R.id.help).getVisibility());
        assertFalse(mController.get().isFinishing());

        mController.pause().resume();
        assertEquals(View.GONE, mScreen.findViewById(R.id.help).getVisibility());
    }

    @Test
    public void notificationShowsWhilePlayingInTheBackground() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        choose("minuet");
        click(R.id.playButton);
        idle(500);
        mController.pause();
        // One notification is posted when the screen pauses during playback, and it is removed on
        // resume.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        mController.resume();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void headerBackgroundFollowsTheSyllabus() throws Exception {
        View header = mScreen.findViewById(R.id.headerBar);
        choose("minuet");
        // The header's background follows the piece: Minuet in G gets the default drawable, and
        // 2019lullaby gets the 2019 one.
        assertEquals(R.drawable.header_background, shadowOf(header.getBackground()).getCreatedFromResId());
        writeParts(piece("2019lullaby"), 5);
        choose("2019lullaby");
        assertEquals(R.drawable.header_background_2019, shadowOf(header.getBackground()).getCreatedFromResId());
    }

    @Test
    public void recordingPreparesStartsAndCancels() throws Exception {
        File recording = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.aac");
        recording.createNewFile();
        engine().prepareRecording(recording);
        engine().startRecording();
        engine().cancelRecording();
        // Cancelling a prepared recording deletes its output file, which was created empty
        // beforehand.
        assertFalse(recording.exists());
    }

    @Test
    public void recreatingTheScreenRightAfterPlayLeavesOneProgressThread() {
        choose("minuet");
        click(R.id.playButton);
        mController.recreate();
        idle(500);
        // Counts the threads running code of any nested or anonymous class of PlayerFragment;
        // recreating the screen just after pressing play must leave exactly one.
        long progressThreads = Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(
                thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(PlayerFragment.class.getName() + "$"))).count();
        assertEquals(1, progressThreads);
    }
}
