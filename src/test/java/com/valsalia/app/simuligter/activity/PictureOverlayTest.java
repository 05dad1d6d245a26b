/*
 * Checks the photo overlay screen. It writes a red 100x60 PNG to a temporary folder, opens the
 * activity on that file's path, and creates a 320x480 bitmap-backed surface through
 * BitmapSurfaceViewShadow, so the drawn pixels can be read back. The tests then drive the surface
 * with touches or the zoom controls and check its photo position, zoom factor and pixels. The
 * native graphics mode makes drawing change the bitmap's pixels for real.
 */
package com.valsalia.app.simuligter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The picture overlay, opened on a red 100x60 photo, with its surface played by a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureOverlayTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PictureOverlayActivity.MySurfaceView surface;
    private ViewGroup content;

    private void open() throws IOException {
        Bitmap photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().putExtra("mediaPath", file.getPath());
        PictureOverlayActivity activity = Robolectric.buildActivity(PictureOverlayActivity.class, intent).setup().get();
        content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content frame's first child is the screen's own layout; in it, the surface, the zoom
        // controls and the lighter button sit at indexes 0, 1 and 2.
        content = (ViewGroup) content.getChildAt(0);
        surface = (PictureOverlayActivity.MySurfaceView) content.getChildAt(0);
        // The view is laid out at the bitmap's size before create, so any positions worked out
        // from the view's size match the 320x480 pixels.
        surface.layout(0, 0, 320, 480);
        BitmapSurfaceViewShadow shadow = Shadow.extract(surface);
        // create runs surfaceCreated and surfaceChanged, and that is when the screen first draws
        // into the bitmap.
        shadow.holder.create(320, 480);
    }

    private int pixel(int x, int y) {
        BitmapSurfaceViewShadow shadow = Shadow.extract(surface);
        return shadow.holder.bitmap.getPixel(x, y);
    }

    private void touch(int action, float x, float y) {
        surface.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void photoShowsHalfTransparentOverTheCentredLighter() throws IOException {
        open();
        // The photo is centred: 160 - 100 / 2 = 110 and 240 - 60 / 2 = 210.
        assertEquals(110, surface.backgroundLeft);
        assertEquals(210, surface.backgroundTop);
        int centre = pixel(160, 240);
        // red photo at alpha 125 over the silver lighter
        assertTrue(Color.red(centre) > 0xD0 && Color.green(centre) > 0x50 && Color.green(centre) < 0x70);
        // At y 300 the point lies below the photo, which covers 210 to 270, so only the lighter's
        // colour shows.
        assertEquals(0xC0, Color.green(pixel(160, 300)));
        // Left of both the lighter and the photo, nothing is drawn over the black.
        assertEquals(Color.BLACK, pixel(20, 240));
    }

    @Test
    public void zoomKeepsThePhotoCentreWithinItsBounds() throws IOException {
        open();
        ZoomControls zoom = (ZoomControls) content.getChildAt(1);
        zoom.getChildAt(1).performClick();
        // The zoom-in button multiplies the factor by 1.05; the 105x63 photo, re-centred, starts
        // at 160 - 52.5 = 107.5 and 240 - 31.5 = 208.5, checked here as 108 and 209.
        assertEquals(1.05f, surface.zoomFactor, 1e-6f);
        assertEquals(108, surface.backgroundLeft);
        assertEquals(209, surface.backgroundTop);
        for (int i = 0; i < 100; i++) {
            // A touch at the top left zooms in; 100 of them would go far past 2.0, so the factor
            // stops there.
            touch(MotionEvent.ACTION_DOWN, 20, 20);
        }
        assertEquals(2.0f, surface.zoomFactor, 0.0f);
        for (int i = 0; i < 100; i++) {
            zoom.getChildAt(0).performClick();
        }
        // Zooming out stops at 0.1, and a touch at the top right does not take it any lower.
        assertEquals(0.1f, surface.zoomFactor, 0.0f);
        touch(MotionEvent.ACTION_DOWN, 300, 20);
        assertEquals(0.1f, surface.zoomFactor, 0.0f);
    }

    @Test
    public void dragMovesThePhotoButNotAwayFromTheLighter() throws IOException {
        open();
        touch(MotionEvent.ACTION_DOWN, 150, 300);
        touch(MotionEvent.ACTION_MOVE, 170, 310);
        // The move of (+20, +10) shifts the photo by the same amount: 110 to 130 and 210 to 220.
        assertEquals(130, surface.backgroundLeft);
        assertEquals(220, surface.backgroundTop);
        // the photo beside the lighter lies over black
        assertEquals(0x7D, Color.red(pixel(225, 250)), 2);
        assertEquals(0, Color.green(pixel(225, 250)));
        // Two moves far to the right are needed to reach the limit; the left edge is held at 220,
        // so the photo still touches the lighter.
        touch(MotionEvent.ACTION_MOVE, 470, 310);
        touch(MotionEvent.ACTION_MOVE, 470, 310);
        // the lighter, 120 wide at the centre, ends at x = 220
        assertEquals(220, surface.backgroundLeft);
    }

    @Test
    public void lighterButtonAndLowerLeftRegionToggleLighterOnly() throws IOException {
        open();
        touch(MotionEvent.ACTION_DOWN, 150, 300);
        // A drag of +60 puts the photo's left edge at 170, so at x 250 it lies over black.
        touch(MotionEvent.ACTION_MOVE, 210, 300);
        assertEquals(0x7D, Color.red(pixel(250, 240)), 2);
        // A touch in the lower-left corner turns on lighter-only mode, and the move after it keeps
        // that mode on.
        touch(MotionEvent.ACTION_DOWN, 20, 440);
        assertTrue(surface.showLighterOnly);
        // the photo is drawn opaque on the lighter; AvoidXfermode, which keeps it off the black
        // beyond, has no effect on SDK 35, so that part is not checked here
        assertEquals(Color.RED, pixel(200, 240));
        touch(MotionEvent.ACTION_MOVE, 25, 445);
        assertTrue(surface.showLighterOnly);
        ((ImageButton) content.getChildAt(2)).performClick();
        assertFalse(surface.showLighterOnly);
        assertEquals(0x7D, Color.red(pixel(250, 240)), 2);
    }
}
