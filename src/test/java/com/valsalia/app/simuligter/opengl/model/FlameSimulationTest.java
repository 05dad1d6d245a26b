/*
 * Checks the three Flame2D grid simulations, the volume renderer built on one of them, the spine
 * simulator with the Hermite curve, and Perlin noise. Grid tests read the temperatures from getT0,
 * indexed as row times B_NX plus column, and sum them over rows or over the left half to see where
 * the heat is. Each grid run first lets old heat die away with inflow off, then burns with inflow
 * on, and only then applies acceleration or a touch. The renderer is judged through RecordingGL
 * calls, the spine through its array of x,y,z points.
 */
package com.valsalia.app.simuligter.opengl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valsalia.app.simuligter.RecordingGL;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grid flame simulations with their volume renderer, the spine simulator with the Hermite
 * interpolator, and Perlin noise.
 */
@RunWith(RobolectricTestRunner.class)
public class FlameSimulationTest {
    private static Flame2D[] simulations() {
        return new Flame2D[] {new Flame2DFast(), new Flame2DFloat(), new Flame2DFP()};
    }

    /**
     * Returns the same flame so calls can chain; frames counts only the frames run with inflow on.
     */
    private static Flame2D burning(Flame2D flame, int frames) {
        flame.init();
        // Flame2DFast keeps its temperatures in static arrays: let what an earlier one left die away
        flame.setDoInflow(false);
        for (int i = 0; i < 200; i++) {
            flame.update();
        }
        flame.setDoInflow(true);
        for (int i = 0; i < frames; i++) {
            flame.update();
        }
        return flame;
    }

    /** Heat of the grid's interior rows from..to (1 at the base). */
    private static double heat(Flame2D flame, int fromRow, int toRow) {
        // Sums interior columns 1..NX of rows fromRow..toRow, both ends included.
        float[] t = flame.getT0();
        double sum = 0.0;
        for (int y = fromRow; y <= toRow; y++) {
            for (int x = 1; x <= Flame2D.NX; x++) {
                sum += t[y * Flame2D.B_NX + x];
            }
        }
        return sum;
    }

    /** Heat of the right half less that of the left. */
    private static double rightward(Flame2D flame) {
        // Total minus twice the left half equals right half minus left half: with a total of 10
        // and a left half of 3, 10 - 6 = 4 = 7 - 3.
        return heat(flame, 1, Flame2D.NY) - 2 * heatLeft(flame);
    }

    private static double heatLeft(Flame2D flame) {
        float[] t = flame.getT0();
        double sum = 0.0;
        for (int y = 1; y <= Flame2D.NY; y++) {
            for (int x = 1; x <= Flame2D.NX / 2; x++) {
                sum += t[y * Flame2D.B_NX + x];
            }
        }
        return sum;
    }

    @Test
    public void heatRisesWithInflowAndDiesAwayWithout() {
        for (Flame2D flame : simulations()) {
            burning(flame, 0);
            // After the burn-off and no inflow frames, the upper rows 17 to 32 are exactly cold.
            assertEquals(0.0, heat(flame, 17, 32), 0.0);
            burning(flame, 50);
            assertTrue(flame.isDoInflow());
            assertTrue(heat(flame, 1, 8) > 0.0);
            assertTrue(heat(flame, 17, 32) > 0.0);
            flame.setDoInflow(false);
            for (int i = 0; i < 200; i++) {
                flame.update();
            }
            // 200 frames without inflow bring the total heat within 1 of zero; the class name
            // labels a failing simulation.
            assertEquals(flame.getClass().getSimpleName(), 0.0, heat(flame, 1, 32), 1.0);
        }
    }

    @Test
    public void accelerationAndTouchMoveTheHeat() {
        for (int k = 0; k < 3; k++) {
            // Baseline of 70 inflow frames; the accelerated and touched runs get 50 frames and
            // then 20 under their force, so all three are compared after 70 frames.
            double still = rightward(burning(simulations()[k], 70));
            Flame2D accelerated = burning(simulations()[k], 50);
            // Sideways acceleration of 0.5 along x must move the heat well to the right, more than
            // 30000 above the baseline.
            accelerated.setAccel(0.5f, 0.0f);
            for (int i = 0; i < 20; i++) {
                accelerated.update();
            }
            double acceleratedRightward = rightward(accelerated);
            Flame2D touched = burning(simulations()[k], 50);
            touched.enableRadialForceTouch(20.0f, 10.0f, 6.0f, 2.0f);
            for (int i = 0; i < 20; i++) {
                touched.update();
            }
            String name = touched.getClass().getSimpleName();
            assertTrue(name, acceleratedRightward > still + 30000.0);
            // Flame2DFast's update leaves the touch out; its force field is checked below
            assertTrue(name, k == 0 || Math.abs(rightward(touched) - still) > 5000.0);
        }
        // Fresh arrays hold zeros, so the asserts read exactly what one call adds.
        float[] u = new float[Flame2D.B_NXY];
        float[] v = new float[Flame2D.B_NXY];
        new Flame2DFast().addRadialForceAtPos(u, v, 10.0f, 10.0f, 3.0f, 2.0f);
        // Centre at column 10, row 10 with radius 3: two columns right u is 4 and two rows down v
        // is -4, both pointing outward, and four columns right, beyond the radius, nothing is
        // added.
        assertEquals(4.0f, u[10 * Flame2D.B_NX + 12], 0.0f);
        assertEquals(-4.0f, v[8 * Flame2D.B_NX + 10], 0.0f);
        assertEquals(0.0f, u[10 * Flame2D.B_NX + 14], 0.0f);
    }

    @Test
    public void volumeRendererTurnsTheGridIntoA64By64Image() {
        // The renderer wraps a Flame2DFloat after 50 inflow frames, so there is heat to turn into
        // pixels.
        FlameVolRend2D renderer = new FlameVolRend2D(burning(new Flame2DFloat(), 50));
        RecordingGL gl = new RecordingGL();
        renderer.init(gl.gl);
        renderer.setVolumeData();
        renderer.update2DTexture(gl.gl);
        // glTexImage2D arguments are target, level, internal format, width, height, border,
        // format, type and pixels, so 2, 3, 4 and 8 pick format, width, height and data.
        Object[] upload = gl.calls("glTexImage2D").get(0);
        assertEquals(GL10.GL_RGB, upload[2]);
        assertEquals(64, upload[3]);
        assertEquals(64, upload[4]);
        // Id 1 is the first name the recorder's glGenTextures hands out.
        assertEquals(1, gl.calls("glBindTexture").get(0)[1]);
        ByteBuffer image = (ByteBuffer) upload[8];
        assertEquals(64 * 64 * 3, image.remaining());
        // hot near the base in the middle, nothing in the top corner
        int base = (2 * 64 + 32) * 3;
        assertTrue((image.get(base) & 0xFF) > 0);
        assertEquals(0, image.get((63 * 64) * 3));

        renderer.render(gl.gl);
        assertEquals(GL10.GL_TRIANGLES, gl.calls("glDrawElements").get(0)[0]);
        renderer.renderBlueCore(gl.gl);
        // The blue core is one draw of 9 vertices, with 36 colour floats giving 4 per vertex.
        assertEquals(9, gl.calls("glDrawArrays").get(0)[2]);
        assertEquals(36, ((float[]) gl.calls("glColorPointer").get(0)[3]).length);
    }

    @Test
    public void spineSettlesUnderBuoyancyAndBendsUnderARadialForce() {
        FlameSpineSimulator3D spine = new FlameSpineSimulator3D();
        // Ten points with the base at 155, 150; the tip check below shows reset lays the tip at y
        // 150 + 180.
        spine.init(10, 180.0f, 155.0f, 150.0f, 0.0f);
        for (int i = 0; i < 100; i++) {
            spine.setBuoyantForceXY(0.0f, 1.0f);
            spine.update();
        }
        float[] settled = spine.getSpinePoints().clone();
        spine.setBuoyantForceXY(0.0f, 1.0f);
        spine.update();
        // One more frame moves no coordinate more than 0.5, so the spine has settled.
        assertArrayEquals(settled, spine.getSpinePoints(), 0.5f);
        assertEquals(155.0f, settled[0], 0.0f);
        assertEquals(150.0f, settled[1], 0.0f);
        // the tip is solved too: buoyancy lifts it above where reset laid it
        assertTrue(settled[28] > 150.0f + 180.0f + 5.0f);

        HermiteCubicInterpolator2D curve = new HermiteCubicInterpolator2D();
        curve.init(4);
        float[] spinePoints = spine.getSpinePoints();
        // Points are x,y,z triples, so indices 27 and 28 are x and y of the tenth point, the tip
        // the curve must end on at t = 1.
        curve.updateControlPointsFromSpine3D(spinePoints, 10, 0.0f, 1.0f);
        float[] point = new float[2];
        curve.evaluate(0.0f, point);
        assertArrayEquals(new float[] {155.0f, 150.0f}, point, 0.01f);
        curve.evaluate(1.0f, point);
        assertArrayEquals(new float[] {spinePoints[27], spinePoints[28]}, point, 0.01f);
        // the curve runs up into the tip, not past it and back
        curve.evaluate(0.9f, point);
        assertTrue(point[1] < spinePoints[28]);
        curve.evaluate(0.25f, point);
        float straightX = point[0];

        for (int i = 0; i < 30; i++) {
            // The force centre at x 175 lies right of the spine, and after 30 frames point 4,
            // whose x is at index 12, has moved more than 2 left of 155.
            spine.setRadialForceXY(175.0f, 240.0f, 60.0f, 300.0f);
            spine.update();
        }
        assertTrue(spine.getSpinePoints()[4 * 3] < 155.0f - 2.0f);
        curve.updateControlPointsFromSpine3D(spine.getSpinePoints(), 10, 0.0f, 1.0f);
        curve.evaluate(0.25f, point);
        // The curve rebuilt from the bent spine follows it: at t = 0.25 it lies more than 1 left
        // of where it was.
        assertTrue(point[0] < straightX - 1.0f);
    }

    @Test
    public void perlinNoiseIsSmoothBoundedAndSumsOctaves() {
        // Same input gives the same value, and a step of 0.0001 changes it by under 0.01.
        double a = Perlin.PerlinNoise1D(3.3, 2.0, 2.0, 1);
        assertEquals(a, Perlin.PerlinNoise1D(3.3, 2.0, 2.0, 1), 0.0);
        assertEquals(a, Perlin.PerlinNoise1D(3.3001, 2.0, 2.0, 1), 0.01);
        // Zero octaves sum to nothing, and at the whole number 5 a single octave gives 0 within
        // 1e-9.
        assertEquals(0.0, Perlin.PerlinNoise1D(3.3, 2.0, 2.0, 0), 0.0);
        assertEquals(0.0, Perlin.PerlinNoise1D(5.0, 2.0, 2.0, 1), 1e-9);
        double twoOctaves = Perlin.PerlinNoise1D(3.3, 2.0, 2.0, 2);
        // With both factors at 2, the second octave adds the noise at twice x, halved: 3.3 becomes
        // 6.6.
        assertEquals(a + Perlin.PerlinNoise1D(6.6, 2.0, 2.0, 1) / 2.0, twoOctaves, 1e-9);
        boolean varies = false;
        for (int i = 0; i < 50; i++) {
            double v = Perlin.PerlinNoise1D(i * 0.37, 2.0, 2.0, 3);
            // Three octaves stay within plus or minus 2 over 50 samples, and at least one sample
            // differs from a.
            assertTrue(Math.abs(v) < 2.0);
            varies |= Math.abs(v - a) > 1e-3;
        }
        assertTrue(varies);
        assertNotEquals(a, Perlin.PerlinNoise1D(3.7, 2.0, 2.0, 1));
    }
}
