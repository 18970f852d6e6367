package com.belmeria.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display surface under Robolectric (registered in
 * robolectric.properties), whose own SurfaceView holder never calls back and locks no canvas.
 * When the view is laid out, the holder reports surfaceCreated and surfaceChanged with the
 * view's size; lockCanvas draws on a bitmap that is the surface's content.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurface extends ShadowSurfaceView {

    @RealObject SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void updateSurface() {
        holder.resize(view.getWidth(), view.getHeight());
    }

    /** What the surface shows now, or null before it has a size. */
    public Bitmap content() {
        return holder.bitmap;
    }

    static class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        Bitmap bitmap;
        int format = PixelFormat.RGBA_8888;

        void resize(int width, int height) {
            if (width < 1 || height < 1) return;
            boolean created = bitmap != null;
            if (created && bitmap.getWidth() == width && bitmap.getHeight() == height) return;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF000000);
            for (Callback c : callbacks) {
                if (!created) c.surfaceCreated(this);
                c.surfaceChanged(this, format, width, height);
            }
        }

        @Override public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        /**
         * Ignored here; on Android this fixes the surface buffer size regardless of the view's
         * layout.
         */
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { this.format = format; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Posts nothing: whatever was drawn stays in the bitmap, whereas Android's holder sends
         * the frame to the display.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() {
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        /**
         * Returns null, unlike Android, which gives the view's Surface.
         */
        @Override public Surface getSurface() { return null; }
    }
}
