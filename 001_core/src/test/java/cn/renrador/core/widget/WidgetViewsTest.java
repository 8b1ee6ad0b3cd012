package cn.renrador.core.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import cn.renrador.model.PointObject;
import cn.renrador.stubs.surface.SurfaceStandIn;

/** The smaller views where a host places them: inside an Activity's content, laid out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = SurfaceStandIn.class)
public class WidgetViewsTest {

    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = new FrameLayout(host);

    private <T extends View> T place(T view, int w, int h) {
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        content.addView(view);
        if (content.getParent() == null) host.setContentView(content);
        waitFor(() -> view.getWidth() == w);
        return view;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(5);
        }
    }

    private static Paint paint(float width) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        return paint;
    }

    private static PointObject point(float x, float y, boolean isRoute) {
        PointObject point = new PointObject();
        point.key = "k";
        point.originalX = x;
        point.originalY = y;
        point.isRoute = isRoute;
        point.paint = paint(6);
        return point;
    }

    @Test
    public void penViewsDrawAndClear() {
        PenSurfaceView surfaceView = place(new PenSurfaceView(host), 200, 100);
        Bitmap surface = ((SurfaceStandIn) Shadow.extract(surfaceView)).getSurfaceBitmap();
        surfaceView.drawLine(point(20, 50, true));
        surfaceView.drawLine(point(180, 50, true));
        surfaceView.drawLine(point(180, 50, false));
        waitFor(() -> surface.getPixel(100, 50) == Color.BLACK);
        assertEquals(Color.WHITE, surface.getPixel(100, 70));
        surfaceView.command(13);
        waitFor(() -> surface.getPixel(100, 50) == Color.WHITE);
        content.removeView(surfaceView);

        PenView penView = place(new PenView(host), 200, 200);
        penView.setX(100);
        penView.setY(150);
        Bitmap cursor = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        penView.draw(new Canvas(cursor));
        // The half-size 16 px cursor has its lower-left corner beside the point.
        Bitmap empty = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        assertFalse(cursor.sameAs(empty));
        for (int i = 0; i < 200 * 200; i++) {
            if (Color.alpha(cursor.getPixel(i % 200, i / 200)) > 0) assertTrue(new android.graphics.Rect(92, 140, 108, 156).contains(i % 200, i / 200));
        }
        penView.hide();
        penView.draw(new Canvas(cursor = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertTrue(cursor.sameAs(empty));
    }
}
