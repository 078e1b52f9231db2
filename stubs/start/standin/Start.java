/*
 * Starts the app in Robolectric, its host here (the app runs on no device in this project): the
 * launcher activity is set up, the main looper runs for a few seconds, then the screen is printed
 * and the window saved as target/start.png. Run it with: mvn -q test-compile exec:exec
 * With PIECES=<folder> the part files in the folder are first copied into the pieces folder, and
 * with PIECE=<piece id> that piece is chosen, as the Your Pieces screen does, and played.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.ixvatec.pianopracticepartner.R;
import org.ixvatec.pianopracticepartner.activity.PlayerActivity;
import org.ixvatec.pianopracticepartner.preferences.Config;
import org.ixvatec.pianopracticepartner.view.ToggleImageButton;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        if (System.getenv("PIECES") != null) {
            new File(Config.getCurrent().getPiecesDir()).mkdirs();
            for (File part : new File(System.getenv("PIECES")).listFiles()) {
                Files.copy(part.toPath(), new File(Config.getCurrent().getPiecesDir(), part.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (System.getenv("PIECE") != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.newIntent(new Intent(activity, PlayerActivity.class)
                    .putExtra(PlayerActivity.EXTRA_PIECE_ID, System.getenv("PIECE")));
            activity.findViewById(R.id.helpBeginButton).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            activity.findViewById(R.id.playButton).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the player's progress thread polls in real time
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("Title:        " + text(window, R.id.selectTrack));
        System.out.println("Times:        " + text(window, R.id.currentTime) + " / " + text(window, R.id.totalTime));
        int[] toggles = {R.id.playButton, R.id.countButton, R.id.speedshiftButton, R.id.speedshiftHandsButton,
                R.id.humanQuantizedButton, R.id.leftHandButton, R.id.rightHandButton};
        StringBuilder checked = new StringBuilder();
        for (int id : toggles) {
            ToggleImageButton toggle = window.findViewById(id);
            checked.append(activity.getResources().getResourceEntryName(id)).append(toggle.isChecked() ? "=on " : "=off ");
        }
        System.out.println("Toggles:      " + checked.toString().trim());
        System.out.println("Help overlay: " + (window.findViewById(R.id.help).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as target/start.png");
        controller.pause().stop().destroy();
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
