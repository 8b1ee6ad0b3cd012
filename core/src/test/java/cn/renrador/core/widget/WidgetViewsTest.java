/*
 * Places the smaller widget views inside a real Activity's content at fixed sizes and checks their
 * drawing and camera behaviour. place adds each view and waits until layout gives it the requested
 * width. waitFor advances the main looper in 20 ms steps and also sleeps, so work on surface and
 * camera threads can land. Where the package holds two versions of a view, such as PenDrawView and
 * CameraSurfaceView, both are driven with the same input and must agree. The surface pixels are
 * read from the SurfaceStandIn shadow and the camera state from ShadowCamera.
 */
package cn.renrador.core.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;

import cn.renrador.model.PointObject;
import cn.renrador.stubs.camera.CameraStandIn;
import cn.renrador.stubs.surface.SurfaceStandIn;

/** The smaller views where a host places them: inside an Activity's content, laid out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {CameraStandIn.class, SurfaceStandIn.class})
public class WidgetViewsTest {

    // Each test gets a fresh Activity and container. Views are removed when done, so the camera
    // views release their cameras.
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = new FrameLayout(host);

    private <T extends View> T place(T view, int w, int h) {
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
        content.addView(view);
        // The content is set only once. Later views are added to the same FrameLayout.
        if (content.getParent() == null) host.setContentView(content);
        // Layout runs on the looper, so until the width matches, drawing sizes are not final.
        waitFor(() -> view.getWidth() == w);
        return view;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            // Idling moves Robolectric's clock. The real sleep gives other threads time to draw.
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

    // Builds a point with key "k" and a 6 px black stroke. isRoute true adds to the line, and a
    // false point with the same coordinates ends it.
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
        // The line runs from 20 to 180 at y 50. Pixel 100, 70 is 20 px off the 6 px line and must
        // stay white.
        waitFor(() -> surface.getPixel(100, 50) == Color.BLACK);
        assertEquals(Color.WHITE, surface.getPixel(100, 70));
        surfaceView.command(13);
        // Command 13 empties the surface back to white, and waitFor allows for the asynchronous
        // redraw.
        waitFor(() -> surface.getPixel(100, 50) == Color.WHITE);
        content.removeView(surfaceView);
        // A background bitmap shows behind the ink and where the ink is cleared.
        PenSurfaceView bgView = place(new PenSurfaceView(host), 200, 100);
        Bitmap bg = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.RED);
        bgView.setBackground(bg);
        Bitmap bgSurface = ((SurfaceStandIn) Shadow.extract(bgView)).getSurfaceBitmap();
        bgView.drawLine(point(20, 50, true));
        bgView.drawLine(point(180, 50, true));
        bgView.drawLine(point(180, 50, false));
        waitFor(() -> bgSurface.getPixel(100, 50) == Color.BLACK);
        bgView.command(13);
        // With a background set, the clear shows the red bitmap instead of white.
        waitFor(() -> bgSurface.getPixel(100, 50) == Color.RED);
        content.removeView(bgView);

        PenDrawView drawView = place(new PenDrawView(host), 100, 50);
        cn.renrador.core.views.PenDrawView oldView = place(new cn.renrador.core.views.PenDrawView(host), 100, 50);
        // A zero width is refused.
        assertFalse(drawView.initBitmap(0, 50));
        assertTrue(drawView.initBitmap(100, 50) && oldView.initBitmap(100, 50));
        // Both views give sizes 1.6 times the requested 100 x 50: 160 wide and 80 high.
        assertEquals(160, drawView.getDrawWidth());
        assertEquals(80, oldView.getDrawHeight());
        for (float[] p : new float[][]{{20, 40}, {80, 40}, {140, 40}}) {
            drawView.drawLine("k", p[0], p[1], true, paint(6), PenDrawView.PenModel.Pen);
            oldView.drawLine("k", p[0], p[1], true, paint(6), cn.renrador.core.views.PenDrawView.PenModel.Pen);
        }
        // The false point ends the stroke, and the fourth argument marks the end of the line.
        drawView.drawLine("k", 140, 40, false, paint(6));
        oldView.drawLine("k", 140, 40, false, paint(6));
        assertEquals(255, Color.alpha(drawView.getBitmap().getPixel(100, 40)));
        Bitmap shown = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        oldView.draw(new Canvas(shown));
        // The old view scales its 160 x 80 drawing into 100 x 50, so bitmap point 100, 40 appears
        // near 62, 25.
        assertEquals(Color.BLACK, shown.getPixel(60, 25));
        drawView.command(13);
        oldView.command(13);
        // After command 13 the new view's bitmap is fully transparent at the stroke.
        assertEquals(0, drawView.getBitmap().getPixel(100, 40));
        oldView.draw(new Canvas(shown = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        assertEquals(0, shown.getPixel(60, 25));

        PenView penView = place(new PenView(host), 200, 200);
        penView.setX(100);
        penView.setY(150);
        Bitmap cursor = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        penView.draw(new Canvas(cursor));
        // The half-size 16 px cursor has its lower-left corner beside the point.
        Bitmap empty = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        assertFalse(cursor.sameAs(empty));
        for (int i = 0; i < 200 * 200; i++) {
            // Every visible cursor pixel must lie in the 16 px square from 92, 140 to 108, 156
            // around the point 100, 150.
            if (Color.alpha(cursor.getPixel(i % 200, i / 200)) > 0) assertTrue(new android.graphics.Rect(92, 140, 108, 156).contains(i % 200, i / 200));
        }
        penView.hide();
        penView.draw(new Canvas(cursor = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        // After hide, drawing leaves the bitmap equal to an empty one.
        assertTrue(cursor.sameAs(empty));
    }

    @Test
    public void cameraViewsPreviewFocusAndSwitch() {
        CameraSurfaceView cameraView = place(new CameraSurfaceView(host), 480, 320);
        cn.renrador.core.views.CameraSurfaceView oldView = place(new cn.renrador.core.views.CameraSurfaceView(host), 240, 160);
        final Camera[] camera = new Camera[2];
        final byte[][] frame = new byte[2][];
        assertTrue(cameraView.photograph((data, c) -> { frame[0] = data; camera[0] = c; }));
        assertTrue(oldView.photograph((data, c) -> { frame[1] = data; camera[1] = c; }));
        waitFor(() -> frame[0] != null && frame[1] != null);
        // A 640 x 480 preview frame takes 1.5 bytes per pixel: 460800 bytes. The old view must
        // deliver a frame of the same size.
        assertEquals(640 * 480 * 3 / 2, frame[0].length);
        assertEquals(frame[0].length, frame[1].length);
        // Each view opens its own camera, so the two callbacks get different Camera objects.
        assertNotSame(camera[0], camera[1]);
        assertEquals(640, cameraView.getCameraWidth());
        assertEquals(0, cameraView.getDegrees());

        // A tap focuses a square of focus range around it, given to the driver in -1000..1000.
        assertTrue(cameraView.touchFocus(240, 160));
        assertEquals(1, camera[0].getParameters().getFocusAreas().size());
        // A tap at the centre of the 480 x 320 view gives this rectangle, and a tap at the centre
        // of the 240 x 160 old view gives the same one.
        assertEquals(new Rect(-250, -334, 250, 333), camera[0].getParameters().getFocusAreas().get(0).rect);
        assertTrue(oldView.touchFocus(120, 80));
        assertEquals(new Rect(-250, -334, 250, 333), camera[1].getParameters().getFocusAreas().get(0).rect);
        assertTrue(cameraView.autoFocus());
        ((ShadowCamera) Shadow.extract(camera[0])).invokeAutoFocusCallback(true, camera[0]);

        cameraView.changeFaceCamera(true);
        assertTrue(cameraView.getIsFaceCamera());
        // Switching to the face camera opens camera id 1 and releases the back camera that was in
        // use.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((ShadowCamera) Shadow.extract(camera[0])).isReleased());
        content.removeView(oldView);
        // Removing the old view from the layout is enough to release its camera.
        assertTrue(((ShadowCamera) Shadow.extract(camera[1])).isReleased());
        content.removeView(cameraView);
    }
}
