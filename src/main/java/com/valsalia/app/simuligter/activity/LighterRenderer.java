package com.valsalia.app.simuligter.activity;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.valsalia.app.simuligter.model.Lighter;
import com.valsalia.app.simuligter.model.Lighter.State;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the main screen's lighter with OpenGL ES 1.0 in a 320x480 space with y up: body, spring,
 * lid turned about its pivot, sparker, sparks and flame. Each image is drawn at its own size with
 * its lower left corner at the lighter's position for it.
 */
final class LighterRenderer implements GLSurfaceView.Renderer {
    static final int BODY = 0;
    static final int LID = 1;
    static final int SPRING = 2;
    static final int SPARKER = 3;
    static final int SPARKER_HIGHLIGHT = 4;
    static final int SPARK = 5;
    static final int FLAME = 6;
    static final int NUM_IMAGES = 7;

    private final iLightrActivityBase activity;
    private final int[] textures = new int[NUM_IMAGES];
    private final FloatBuffer[] quads = new FloatBuffer[NUM_IMAGES];
    private final int[] widths = new int[NUM_IMAGES];
    private final int[] heights = new int[NUM_IMAGES];
    private final FloatBuffer texCoords = floats(0, 1, 1, 1, 0, 0, 1, 0);
    private final PointF sparkPosition = new PointF();
    private final PointF sparkerCentre = new PointF();
    private int uploadedVersion = -1;
    private int frames;
    private long framesStart;

    // size of the surface, which touches are scaled from
    volatile int width = (int) iLightrActivityBase.kWidth;
    volatile int height = (int) iLightrActivityBase.kHeight;

    LighterRenderer(iLightrActivityBase activity) {
        this.activity = activity;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glGenTextures(NUM_IMAGES, textures, 0);
        uploadedVersion = -1;
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        frames = 0;
        framesStart = SystemClock.uptimeMillis();
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, iLightrActivityBase.kWidth, 0.0f, iLightrActivityBase.kHeight, -1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void onDrawFrame(GL10 gl) {
        activity.stepFrame();
        synchronized (activity) {
            if (uploadedVersion != activity.imagesVersion) {
                upload(gl);
            }
            Lighter lighter = activity.lighter;
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            draw(gl, BODY, lighter.bodyPosition, null, 0.0f);
            draw(gl, SPRING, lighter.springPosition, lighter.springPivotOffset,
                    Math.max(-Lighter.kMaxSpringAngle, Math.min(Lighter.kMaxSpringAngle, lighter.lidRotation)));
            // the wheel lies under the lid, and the closed lid covers it
            if (!lighter.isInState(State.LidClosed)) {
                sparkerCentre.set(widths[SPARKER] * 0.5f, heights[SPARKER] * 0.5f);
                draw(gl, SPARKER, lighter.sparkerPosition, sparkerCentre, lighter.sparkerRotation);
                if (activity.sparkerHighlighted) {
                    draw(gl, SPARKER_HIGHLIGHT, lighter.sparkerPosition, null, 0.0f);
                }
            }
            draw(gl, LID, lighter.lidPosition, lighter.lidPivotOffset, lighter.lidRotation);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            for (int i = 0; i < activity.numSparks; i++) {
                sparkPosition.set(activity.sparks[i * 5] - widths[SPARK] * 0.5f,
                        activity.sparks[i * 5 + 1] - heights[SPARK] * 0.5f);
                draw(gl, SPARK, sparkPosition, null, 0.0f);
            }
            if (lighter.isInState(State.Running)) {
                activity.flame.renderFlame(gl);
            }
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
        countFrame();
    }

    private void countFrame() {
        frames++;
        long now = SystemClock.uptimeMillis();
        if (now - framesStart >= 1000) {
            activity.showFramesPerSecond((int) (frames * 1000 / Math.max(1, now - framesStart)));
            frames = 0;
            framesStart = now;
        }
    }

    private void draw(GL10 gl, int image, PointF position, PointF pivot, float angle) {
        if (position == null || quads[image] == null) {
            return;
        }
        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        gl.glPushMatrix();
        gl.glTranslatef(position.x + pivotX, position.y + pivotY, 0.0f);
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(-pivotX, -pivotY, 0.0f);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[image]);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quads[image]);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
    }

    private void upload(GL10 gl) {
        for (int i = 0; i < NUM_IMAGES; i++) {
            Bitmap image = activity.images[i];
            quads[i] = null;
            if (image == null) {
                continue;
            }
            widths[i] = image.getWidth();
            heights[i] = image.getHeight();
            // OpenGL ES 1.0 takes textures whose sides are powers of two, as RGBA bytes
            Bitmap texture = Bitmap.createScaledBitmap(image, powerOfTwo(widths[i]), powerOfTwo(heights[i]), true);
            int[] argb = new int[texture.getWidth() * texture.getHeight()];
            texture.getPixels(argb, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());
            ByteBuffer pixels = ByteBuffer.allocateDirect(argb.length * 4);
            for (int c : argb) {
                pixels.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
            pixels.position(0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texture.getWidth(), texture.getHeight(), 0,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
            quads[i] = floats(0, 0, widths[i], 0, 0, heights[i], widths[i], heights[i]);
        }
        activity.flame.setFlameTexId(textures[FLAME]);
        uploadedVersion = activity.imagesVersion;
    }

    private static int powerOfTwo(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
