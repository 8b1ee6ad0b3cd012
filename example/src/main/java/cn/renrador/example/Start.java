/*
 * Drives ExampleActivity through setup under Robolectric, then polls isPageLoaded for at most 30
 * s. It prints the file service and the pen service tag, draws the board into an ARGB_8888 bitmap
 * of the board's own size and writes it as a PNG. main runs this test through JUnitCore, prints
 * every failure trace and exits with 0 or 1.
 */
package cn.renrador.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example app under Robolectric (the Android host here): creates the Application and
 * the Activity, lets the board lay itself out at a tablet's size, and saves a screenshot of it to
 * target/board.png. Run it with `mvn -B -DskipTests -Pstart verify` from the project's root.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w800dp-h1000dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The board sizes its drawing area 100 ms after its first layout, then loads the page's
        // trails in the background; waited for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        // Both steps are needed: idleFor runs main-looper tasks posted with a delay, such as the
        // 100 ms sizing, while the real sleep lets background loading progress. On timeout the
        // loop just ends and the screenshot is taken anyway.
        while (!activity.isPageLoaded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        ExampleApplication app = (ExampleApplication) activity.getApplication();
        System.out.println("file service: " + app.getFileService());
        System.out.println("pen service: " + activity.getBoard().getPenManage().getSvrTag());

        View board = activity.getBoard();
        // createBitmap rejects a zero width or height, so the board must have been laid out by
        // this point.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        File png = new File("target/board.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("board " + board.getWidth() + "x" + board.getHeight() + " saved to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code lets a calling build see a failed run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
