/*
 * Replaces SurfaceView's holder with one backed by an ARGB_8888 bitmap, so drawing code that locks
 * a canvas paints pixels a test can read back. The view registers its callbacks on the holder, and
 * the test then calls create, which makes the bitmap and runs surfaceCreated and then
 * surfaceChanged on each callback. lockCanvas and getSurfaceFrame read the bitmap, so they need
 * create to have run first.
 */
package com.valsalia.app.simuligter.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Test shadow of SurfaceView whose holder draws into a bitmap, since Robolectric's hands out no
 * canvas. The test calls the holder's callbacks as the system would.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceViewShadow extends ShadowView {
    /**
     * There is one holder per shadowed view and every getHolder call returns it, so the callbacks
     * the view adds and the test's create call reach the same object.
     */
    final BitmapHolder holder = new BitmapHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static final class BitmapHolder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        Bitmap bitmap;

        void create(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The loop runs over a copy, so a callback that adds or removes callbacks while the
            // surface is being created does not disturb it.
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, 0, width, height);
            }
        }

        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Canvas lockCanvas() {
            // Each lock returns a new canvas on the same bitmap, so drawings add up from frame to
            // frame and unlockCanvasAndPost has nothing left to do.
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public Surface getSurface() {
            return null;
        }
    }
}
