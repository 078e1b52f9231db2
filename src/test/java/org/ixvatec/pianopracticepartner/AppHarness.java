package org.ixvatec.pianopracticepartner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.ixvatec.pianopracticepartner.activity.PlayerActivity;
import org.ixvatec.pianopracticepartner.factory.PipelineFactory;
import org.ixvatec.pianopracticepartner.model.Piece;
import org.ixvatec.pianopracticepartner.pipeline.IFilePathsPipeline;
import org.ixvatec.pianopracticepartner.purchasing.DownloadManager;
import org.ixvatec.pianopracticepartner.purchasing.InAppPurchaseManager;
import org.ixvatec.pianopracticepartner.purchasing.PurchaseManager;
import org.ixvatec.pianopracticepartner.repository.BaseProductRepository;
import org.ixvatec.pianopracticepartner.repository.JSONParser;
import org.ixvatec.pianopracticepartner.repository.PieceRepository;
import org.ixvatec.pianopracticepartner.repository.ProductRepository;
import org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons are reset after each,
 * and the player screens started are finished, which ends their progress threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void resetApp() {
        if (mPlayer != null) {
            mPlayer.get().finish();
            mPlayer.pause().stop().destroy();
        }
        for (Class<?> type : new Class<?>[]{JSONParser.class, PieceRepository.class, ProductRepository.class,
                BaseProductRepository.class, DownloadManager.class}) {
            ReflectionHelpers.setStaticField(type, "sCurrent", null);
        }
        ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SuperpoweredAudioPlayer.class, "Current", null);
        BillingClient.clearStore();
    }

    /**
     * Runs the main looper for the time given, then lets the player's progress thread, which
     * polls in real time, post its screen updates.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(120);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Piece piece(String pieceId) {
        return PieceRepository.getCurrent().getPieceWithId(pieceId);
    }

    /** The player screen, as the launcher starts it. */
    protected ActivityController<PlayerActivity> startPlayer() {
        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();
        idle(500);
        return mPlayer;
    }

    /** Chooses a piece the way the Your Pieces screen hands it back. */
    protected void choose(String pieceId) {
        mPlayer.newIntent(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_PIECE_ID, pieceId));
        idle(500);
    }

    /** Writes all the part files of the piece as MP3s of the given length, in silent frames. */
    protected static void writeParts(Piece piece, int seconds) throws IOException {
        IFilePathsPipeline pipeline = PipelineFactory.getCurrent().getFilePathsPipeline();
        writeMp3s(pipeline, piece, piece.getPerformancePieceName(), seconds);
        if (piece.hasQuantized()) {
            writeMp3s(pipeline, piece, piece.getQuantizedPieceName(), seconds);
        }
        pipeline.updateOnDevice(piece);
    }

    private static void writeMp3s(IFilePathsPipeline pipeline, Piece piece, String trackName, int seconds) throws IOException {
        for (String path : pipeline.getPartPaths(piece, trackName)) {
            writeMp3(new File(path), seconds);
        }
    }

    /** MPEG-1 layer III frames at 128 kbit/s and 44.1 kHz: 417 bytes and 1152 samples each. */
    protected static void writeMp3(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < Math.ceil(seconds * 44100 / 1152.0); i++) {
                out.write(frame);
            }
        }
    }
}
