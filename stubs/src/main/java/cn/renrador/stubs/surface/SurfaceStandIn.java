package cn.renrador.stubs.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in: the display surface behind a SurfaceView under Robolectric (register it with
 * {@code @Config(shadows = SurfaceStandIn.class)}). The stock shadow never creates a surface and its
 * lockCanvas returns null. Here, as on a device, the surface is created at the first draw pass of
 * an attached, laid-out view (surfaceCreated, then surfaceChanged with the view size), changed when
 * the size changes, and destroyed when the view is detached. The surface is a bitmap of the view
 * size: lockCanvas draws into it, and getSurfaceBitmap shows what was posted.
 */
@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {

    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();
    private boolean isListening;

    private final ViewTreeObserver.OnPreDrawListener drawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            holder.update(view.getWidth(), view.getHeight());
            return true;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        view.getViewTreeObserver().addOnPreDrawListener(drawListener);
        if (!isListening) {
            isListening = true;
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(drawListener);
                    holder.destroy();
                }
            });
        }
    }

    public Bitmap getSurfaceBitmap() {
        return holder.surface;
    }

    private class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private volatile Bitmap surface;

        void update(int w, int h) {
            if (w <= 0 || h <= 0) return;
            boolean isNew = surface == null;
            if (!isNew && surface.getWidth() == w && surface.getHeight() == h) return;
            surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (isNew) callback.surfaceCreated(this);
            }
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
            }
        }

        void destroy() {
            if (surface == null) return;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceDestroyed(this);
            }
            surface = null;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            Bitmap bitmap = surface;
            return bitmap != null ? new Canvas(bitmap) : null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap bitmap = surface;
            return bitmap != null ? new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()) : new Rect();
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
