/*
 * Drives the three IGeomFlame implementations frame by frame and judges them only by what
 * renderFlame hands to a RecordingGL. The x,y vertex arrays passed to glVertexPointer are reduced
 * to lowest y, highest y and mean x, or to the distance from a point. Each test creates or resets
 * a flame, calls updateFlame a set number of times, then applies a touch, a buoyancy direction or
 * a blow and compares shapes before and after. The base height 150 and centre x 155 used
 * throughout are the values these asserts require of the flames as constructed.
 */
package com.valsalia.app.simuligter.opengl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsalia.app.simuligter.RecordingGL;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

/**
 * The three flames through AreaFlameSpineSimulator3D, BezierCubicInterpolator2D and
 * FlameSpineSimulator3D, seen through the vertices they draw.
 */
public class FlameModelTest {
    /** The x,y vertex arrays the flame draws, one per strip. */
    private static List<float[]> strips(IGeomFlame flame) {
        // A fresh recorder collects only this render's calls; argument 3 of each glVertexPointer
        // call is the vertex array itself.
        RecordingGL gl = new RecordingGL();
        flame.renderFlame(gl.gl);
        List<float[]> strips = new ArrayList<>();
        for (Object[] call : gl.calls("glVertexPointer")) {
            strips.add((float[]) call[3]);
        }
        return strips;
    }

    /** Lowest y, highest y and mean x of the vertices the flame draws. */
    private static float[] shape(IGeomFlame flame) {
        // Starting from the extreme floats lets the first vertex set both bounds; with no vertices
        // drawn they stay there and n stays 0.
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, sumX = 0.0f;
        int n = 0;
        for (float[] v : strips(flame)) {
            for (int i = 0; i < v.length; i += 2) {
                minY = Math.min(minY, v[i + 1]);
                maxY = Math.max(maxY, v[i + 1]);
                sumX += v[i];
                n++;
            }
        }
        // A NaN mean x marks a flame that drew nothing, which the blow-out check relies on.
        return new float[] {minY, maxY, n == 0 ? Float.NaN : sumX / n};
    }

    private static void update(IGeomFlame flame, int frames) {
        for (int i = 0; i < frames; i++) {
            flame.updateFlame();
        }
    }

    @Test
    public void eachFlameGrowsFromItsBaseIntoAStandingFlame() {
        IGeomFlame[] flames = {new GeomFlame2D(), new GeomFlame2D_SimpleSpineSim(), new GeomFlame2D_DoubleSpineSim()};
        // Expected base y of each flame, in the order of the array above; right after reset the
        // highest drawn y equals the base, so the flame has no height yet.
        float[] bases = {150.0f, 180.0f, 150.0f};
        for (int f = 0; f < flames.length; f++) {
            flames[f].resetFlame();
            assertEquals(bases[f], shape(flames[f])[1], 0.0f);
            update(flames[f], 5);
            // Top after five frames, kept to check that the standing flame's top is no lower.
            float early = shape(flames[f])[1];
            update(flames[f], 60);
            float[] standing = shape(flames[f]);
            assertEquals(bases[f], standing[0], 0.5f);
            assertTrue(standing[1] > bases[f] + 150.0f);
            assertTrue(standing[1] >= early);
            // Once standing, the vertices average out at x = 155, within one unit.
            assertEquals(155.0f, standing[2], 1.0f);
        }
    }

    @Test
    public void touchBendsTheFlameAwayAndTiltLeansIt() {
        GeomFlame2D_DoubleSpineSim doubleSpine = new GeomFlame2D_DoubleSpineSim();
        update(doubleSpine, 60);
        float upright = shape(doubleSpine)[2];
        // The touch at x = 215 is right of the centre 155, so a flame bent away moves its mean x
        // left, here by more than 2.
        doubleSpine.handleTouchSensorOnBegin(215.0f, 220.0f);
        update(doubleSpine, 30);
        assertTrue(shape(doubleSpine)[2] < upright - 2.0f);
        doubleSpine.handleTouchSensorOnEnd();

        GeomFlame2D flame = new GeomFlame2D();
        update(flame, 60);
        // Buoyancy (-0.5, 0.866) is tilted 30 degrees left of straight up, so the mean x must fall
        // more than 20 below 155.
        flame.setBuoyancyDir(-0.5f, 0.866f, 0.0f);
        update(flame, 30);
        assertTrue(shape(flame)[2] < 155.0f - 20.0f);

        // upside down and rocked, it swings the short way round, hanging below its base throughout
        flame.setBuoyancyDir(0.2f, -1.0f, 0.0f);
        update(flame, 60);
        flame.setBuoyancyDir(-0.2f, -1.0f, 0.0f);
        // Checked after each of the 30 frames: the highest drawn y stays at the base 150, so no
        // frame lifts the flame up through the top.
        for (int i = 0; i < 30; i++) {
            update(flame, 1);
            assertEquals(150.0f, shape(flame)[1], 0.5f);
        }
    }

    /** Distance from (x, y) to the nearest vertex the flame draws. */
    private static float nearest(IGeomFlame flame, float x, float y) {
        // Stays Float.MAX_VALUE when the flame draws no vertices.
        float nearest = Float.MAX_VALUE;
        for (float[] v : strips(flame)) {
            for (int i = 0; i < v.length; i += 2) {
                nearest = Math.min(nearest, (float) Math.hypot(v[i] - x, v[i + 1] - y));
            }
        }
        return nearest;
    }

    @Test
    public void touchPushesALeanedFlameAwayWhereItIsDrawn() {
        GeomFlame2D flame = new GeomFlame2D();
        // Buoyancy (-0.866, 0.5) leans the flame 60 degrees left of up, and 90 frames let it
        // settle there.
        flame.setBuoyancyDir(-0.866f, 0.5f, 0.0f);
        update(flame, 90);
        // beside the flame leaned 60 degrees left, far from where it would stand upright
        float before = nearest(flame, 100.0f, 230.0f);
        // The touch is given y as 480 - 230, while nearest measures in drawn coordinates at y 230;
        // after 30 frames the drawn flame must be more than 8 units further from that point.
        flame.handleTouchSensorOnBegin(100.0f, 480.0f - 230.0f);
        update(flame, 30);
        assertTrue(nearest(flame, 100.0f, 230.0f) > before + 8.0f);
    }

    /**
     * Lets the flame stand for 60 frames, then blows along +x with the given force and target
     * strength for 60 more.
     */
    private static GeomFlame2D blownAfterStanding(float strength) {
        GeomFlame2D flame = new GeomFlame2D();
        update(flame, 60);
        flame.setBlowForce(strength, 0.0f, 0.0f);
        flame.setTargetBlowStrength(strength);
        update(flame, 60);
        return flame;
    }

    @Test
    public void strongBlowPutsTheFlameOutAndLightBlowSwaysIt() {
        GeomFlame2D light = blownAfterStanding(0.05f);
        assertTrue(light.isFlameActive());
        // A light blow leaves the flame lit and shifts its mean x more than 5 to the right of 155.
        assertTrue(shape(light)[2] > 155.0f + 5.0f);

        GeomFlame2D strong = blownAfterStanding(1.0f);
        assertFalse(strong.isFlameActive());
        // Put out, the flame draws no vertices, so its mean x is NaN.
        assertTrue(Float.isNaN(shape(strong)[2]));
        // out, it stays reset: the next light starts again from the base
        strong.activateFlame();
        assertEquals(150.0f, shape(strong)[1], 0.0f);
    }

    @Test
    public void renderFlameDrawsItsStripsWithItsTexture() {
        GeomFlame2D flame = new GeomFlame2D();
        flame.setFlameTexId(42);
        update(flame, 10);
        RecordingGL gl = new RecordingGL();
        flame.renderFlame(gl.gl);
        // Argument 1 of glBindTexture is the texture id set above.
        assertEquals(42, gl.calls("glBindTexture").get(0)[1]);
        List<Object[]> strips = gl.calls("glDrawArrays");
        // Eight triangle strips of 32 vertices each; the texture coordinate array holds 64 floats,
        // one u,v pair for each of 32 vertices.
        assertEquals(8, strips.size());
        for (Object[] strip : strips) {
            assertEquals(GL10.GL_TRIANGLE_STRIP, strip[0]);
            assertEquals(32, strip[2]);
        }
        assertEquals(64, ((float[]) gl.calls("glTexCoordPointer").get(0)[3]).length);

        // the single strip is drawn with its texture on too
        GeomFlame2D_SimpleSpineSim simple = new GeomFlame2D_SimpleSpineSim();
        simple.setFlameTexId(7);
        gl.clear();
        simple.renderFlame(gl.gl);
        assertEquals(7, gl.calls("glBindTexture").get(0)[1]);
        // Calls made before the first glDrawArrays must include a glEnable and no glDisable.
        List<String> beforeDraw = gl.names.subList(0, gl.names.indexOf("glDrawArrays"));
        assertTrue(beforeDraw.contains("glEnable"));
        assertFalse(beforeDraw.contains("glDisable"));
    }
}
