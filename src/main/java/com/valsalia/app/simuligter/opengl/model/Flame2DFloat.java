/*
 * Simulates a small flame on a square grid. Each update writes an inflow into the bottom rows and
 * adds buoyancy, steering and touch forces to the velocity. It then carries the velocity along
 * itself by backtracing, removes divergence with a few pressure sweeps, and finally stamps,
 * carries, cools and blurs the temperature that getT0 returns. Cells are stored row by row with a
 * stride of 34, interior indices run 1..32 on each axis, and the outer rows and columns serve
 * mainly as stencil neighbours. Methods ending in FP redo these steps in 16.16 fixed point around
 * float arrays, and those ending in FP2 do so on the int fields; update calls only the float
 * steps.
 */
package com.valsalia.app.simuligter.opengl.model;

import android.util.Log;

import com.valsalia.app.simuligter.util.FP;

import java.util.Arrays;

/**
 * Each field has a pair of arrays (suffix 0 for current, 1 for the next or scratch generation)
 * plus int twins suffixed x for the fixed-point paths. All arrays are allocated once and reused
 * every frame, so the float update path allocates no arrays.
 */
public final class Flame2DFloat implements Flame2D {
    /**
     * When set, each timed step logs its running average and its latest duration in milliseconds
     * on every 50th call.
     */
    private static final boolean trace = true;
    private static final boolean useFixedPoint = false;
    /**
     * Total cell count; every index computed below stays at or under 33 + 33 * 34 = 1155, so B_NXY
     * must be at least 1156.
     */
    private static final int size = B_NXY;
    /**
     * Reciprocal of T_FallOff (1 / 283.1), so the falloff step can multiply instead of divide.
     */
    private static final float inv_T_FallOff = 0.0035323207f;
    private static final float T_FallOff = 283.1f;
    private static final float coolConst = 30000.0f;
    /**
     * Reciprocal of smokeT_Minus_airT (1 / 2980); it maps an excess of 2980 over airT to 1.0 in
     * the cooling curve.
     */
    private static final float inv_smokeT_Minus_airT = 0.00033557048f;
    private static final float smokeT_Minus_airT = 2980.0f;
    /**
     * Half-width of the temperature inflow band: columns with |i - 17| < 4.4, that is 13 through
     * 21, are set to smoke temperature.
     */
    private static final float eR = 4.4f;
    /**
     * Weight 1/4 applied to the four-neighbour sum in the fixed-point pressure sweeps, matching
     * the float sweep's divide by 4.
     */
    private static final float invCf = 0.25f;
    /**
     * Half the grid stride; the grid is 34 cells wide, and column 17 is the centre used by the
     * inflow band and by the horizontal force profiles.
     */
    private static final int B_NX_HALF = 17;
    private static final float B_NY_HALF = B_NX_HALF;
    /**
     * Equals 1/17 and scales y - 17 in addExtForces.
     */
    private static final float inv_B_NY_HALF = 0.05882353f;
    /**
     * Time step per update; halfdtf, invdt and invdtXinvCf below follow from it as 0.0175 / 2, 1 /
     * 0.0175 and 57.142857 * 0.25.
     */
    private static final float dt = 0.0175f;
    private static final float halfdtf = 0.00875f;
    private static final float invdt = 57.142857f;
    private static final float invdtXinvCf = 14.285714f;
    /**
     * Base vertical inflow speed; with dt it moves a backtrace about 0.4 cells per step (23 *
     * 0.0175 = 0.4025).
     */
    private static final float INFLOW_VEL = 23.0f;
    /**
     * Number of in-place relaxation sweeps in each pressure solve; each extra sweep costs one more
     * pass over the interior.
     */
    private static final int MAX_ITER = 6;
    /**
     * Scale applied to the temperature-driven buoyancy force.
     */
    private static final float buoy = 0.3f;
    /**
     * 16.16 fixed-point copies of the float constants, filled by the static block and read by the
     * fixed-point methods.
     */
    private static final int invC;
    private static final int invdtXinvC;
    private static final int halfinvdtXinvC;
    private static final int halfdt;
    private static final int invCx;
    private static final int halfinvdtXinvCx;
    private static final int halfdtx;
    private static final int INFLOW_VELx;
    private static final int smokeTx;
    private static final int eRx;
    private static final int airTx;
    private static final int inv_smokeT_Minus_airTx;
    private static final int inv_T_FallOffx;
    private static final int coolConstx;
    private static final int T_FallOffx;

    static {
        // Runs once at class load, after the float constants above are set. Each int copy
        // therefore reads the final float value, converted to the same 16.16 scale as the
        // hand-scaled values further down.
        invC = FP.toFixed(invCf);
        invdtXinvC = FP.toFixed(invdtXinvCf);
        halfinvdtXinvC = FP.toFixed(0.5f * invdtXinvCf);
        halfdt = FP.toFixed(halfdtf);
        invCx = FP.toFixed(invCf);
        halfinvdtXinvCx = FP.toFixed(0.5f * invdtXinvCf);
        halfdtx = FP.toFixed(halfdtf);
        INFLOW_VELx = FP.toFixed(INFLOW_VEL);
        smokeTx = FP.toFixed(smokeT_Minus_airT + airT);
        eRx = FP.toFixed(eR);
        airTx = FP.toFixed(airT);
        inv_smokeT_Minus_airTx = FP.toFixed(inv_smokeT_Minus_airT);
        coolConstx = FP.toFixed(coolConst);
        T_FallOffx = FP.toFixed(T_FallOff);
        inv_T_FallOffx = FP.toFixed(inv_T_FallOff);
    }

    /**
     * Inflow switch read every frame by setInflow and updateTemperature; false sets the inflow
     * band to zero velocity and zero temperature instead.
     */
    private boolean doInflow = true;
    /**
     * Set by setFlameKillTime, reset to 0 by init and returned by getFlameKillTime.
     */
    private float flameKillTime = 0.0f;
    /**
     * Frames since init; addExtForces uses it to ramp the centring force in over the first 35
     * frames.
     */
    private int frameCount = 0;
    /**
     * Buoyancy direction from setBuoyancy: U scales the horizontal and V the vertical temperature
     * push, and their absolute values also scale the steering forces.
     */
    private float buoyancyNormU = 0.0f;
    private float buoyancyNormV = 1.0f;
    /**
     * Horizontal acceleration from setAccel; addExtForces adds 2.5 times it to every interior u
     * and 6.25 times its magnitude to every interior v.
     */
    private float accelX = 0.0f;
    /**
     * Normaliser for the 3x3 smoothing mask, whose weights sum to 4 * 0.25 + 4 * 0.5 + 4 = 7, so a
     * uniform region keeps its level.
     */
    private final float balance = 1 / 7f;
    /**
     * fU0/fV0 hold the current velocity and receive the forces and the projected result; fU1/fV1
     * receive the advected velocity that project reads.
     */
    private final float[] fU0 = new float[size];
    private final float[] fV0 = new float[size];
    private final float[] fU1 = new float[size];
    private final float[] fV1 = new float[size];
    /**
     * Scaled divergence and pressure scratch for project; the pressure is zeroed at the start of
     * each solve.
     */
    private final float[] fDiv = new float[size];
    private final float[] fP = new float[size];
    /**
     * Temperature pair, swapped on every updateTemperature call; after a call T0 holds the new
     * field, which getT0 returns.
     */
    private float[] T0 = new float[size];
    private float[] T1 = new float[size];
    /**
     * Noise table of 32 triples from genN1DMap: slot 3j holds a horizontal and slot 3j+1 a
     * vertical inflow perturbation for column j; slot 3j+2 is never written.
     */
    private final float[] N2D_B = new float[96];
    /**
     * 16.16 twins of the arrays above; the FP2 methods work on them directly and the FP methods
     * use them as conversion targets.
     */
    private final int[] fU0x = new int[size];
    private final int[] fV0x = new int[size];
    private final int[] fU1x = new int[size];
    private final int[] fV1x = new int[size];
    private final int[] fDivx = new int[size];
    private final int[] fPx = new int[size];
    private int[] T0x = new int[size];
    private int[] T1x = new int[size];
    private final int[] N2D_Bx = new int[96];
    /**
     * Running totals for the trace logging of each step: summed milliseconds and number of calls.
     */
    private long advectTime = 0;
    private long advectCount = 0;
    /**
     * Scratch int arrays for advectFP: a0x receives the output, a1x holds the source, and ux/vx
     * hold the velocities in 16.16.
     */
    private final int[] a0x = new int[size];
    private final int[] a1x = new int[size];
    private final int[] ux = new int[size];
    private final int[] vx = new int[size];
    private long projectTime = 0;
    private long projectCount = 0;
    /**
     * Scratch int arrays for projectFP: u0/v0 receive the result, u1/v1 hold the converted input,
     * and div and p hold the solve.
     */
    private int[] u0 = new int[size];
    private int[] u1 = new int[size];
    private int[] v0 = new int[size];
    private int[] v1 = new int[size];
    private int[] div = new int[size];
    private int[] p = new int[size];
    private long extForcesTime = 0;
    private long extForcesCount = 0;

    long updateTemperatureTime = 0;
    long updateTemperatureCount = 0;

    /**
     * Touch force settings stored by enableRadialForceTouch and applied by addExtForces while the
     * flag is set.
     */
    private float mRadialForceTouchPosX;
    private float mRadialForceTouchPosY;
    private float mRadialForceTouchRadius;
    private float mRadialForceTouchForceFactor;
    private boolean mRadialForceTouchEnabled;

    /**
     * Backtraced position of the last cell processed by the most recent advect call. addExtForces
     * reads y as a height that shapes its vertical forces, so the order in which advect and
     * addExtForces run changes the forces.
     */
    private float x;
    private float y;

    /**
     * Resets state through init, fills the inflow noise table once, and converts it to 16.16 for
     * the fixed-point inflow.
     */
    public Flame2DFloat() {
        init();
        genN1DMap(N2D_B, 32, 0.05f);
        FP.toFixed(N2D_B, N2D_Bx);
    }

    /**
     * Adds forces to the interior of fU0/fV0 in three passes: temperature buoyancy, then a
     * row-dependent horizontal centring force with tilt terms, then a tent-shaped upward push that
     * peaks at the centre column. If the touch force is enabled, cells near the touch point are
     * then overwritten with a radial velocity. It runs before both advect calls in updateVelocity,
     * so the advected velocity already includes these forces.
     */
    private void addExtForces() {

        long startTime = System.currentTimeMillis();

        // Buoyancy per unit temperature. For example, 0.0175 * buoyancyNormV 1 * 0.3 = 0.00525, so
        // a cell at temperature 1000 gains 5.25 in v.
        final float bfMultiplierY = (dt * buoyancyNormV) * buoy;
        final float bfMultiplierX = (dt * buoyancyNormU) * buoy;

        // The interior is 1..32 on both axes, and a row is 34 entries long.
        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        final float temp[] = T0;
        int idx;

        float[] fU0Local = fU0;
        float[] fV0Local = fV0;
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final float tempU = fU0Local[idx] + temp[idx] * bfMultiplierX;
                fU0Local[idx] = tempU;
                final float tempV = fV0Local[idx] + temp[idx] * bfMultiplierY;
                fV0Local[idx] = tempV;
            }
        }

        // Ramp factor for the centring force: frameCount / 35 during the first 35 frames (0.2 at
        // frame 7), then 1.
        float add0 = 1.0f;
        final float add0Frac = 35.0f;
        if (frameCount < add0Frac) {
            add0 = frameCount / add0Frac;
        }

        final float absBuoyNormV = Math.abs(buoyancyNormV);
        final float absBuoyNormU = Math.abs(buoyancyNormU);

        // add4 is the backtraced y left in the field by the most recent advect call; it is 0
        // before any advect has run.
        final float add4 = y;
        // add5 shifts every interior u by 2.5 * accelX, and add5Abs adds 2.5 * |add5| to v
        // whatever the sign of the acceleration.
        final float add5 = accelX * 2.5f;
        final float add5Abs = Math.abs(add5) * 2.5f;

        // Downward correction used when add4 > 17. With add4 25.5 and |buoyancyNormU| 1, it is 8.5
        // / 17 * 1.7 = 0.85, taken off each v.
        final float temp2Mult = (add4 - B_NY_HALF) * inv_B_NY_HALF * (1.7f * absBuoyNormU);

        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            // j / stride, smoothstep weighting
            final float jf = j * inv_B_NY;
            final float jf2 = jf * jf;
            final float smooth = 3.0f * jf2 - 2.0f * jf2 * jf;
            // Blends an outward coefficient of -0.2 near the bottom with an inward 0.58 near the
            // top; the two cancel where smooth = 0.2 / 0.78 ≈ 0.256.
            final float temp4MultB = (1.0f - smooth) * 0.2f;
            final float temp4MultA = smooth * 0.58f;

            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                // a = 17 - i is positive left of the centre column and negative right of it. temp4
                // therefore pushes cells away from the centre low down and toward it higher up, in
                // proportion to their distance and to |buoyancyNormV|.
                final float a = B_NX_HALF - i;
                final float temp4 = (a * temp4MultA + -a * temp4MultB) * absBuoyNormV;
                final float tempU0 = fU0Local[idx] + (add0 * temp4 + add5);
                fU0Local[idx] = tempU0;
                final float tempV0 = fV0Local[idx] + add5Abs;
                fV0Local[idx] = tempV0;
                // The add4 test does not depend on the cell, so the correction applies to every
                // interior cell or to none.
                if (add4 > B_NY_HALF) {
                    fV0Local[idx] -= temp2Mult;
                }
            }
        }

        // Upward push that shrinks as add4 grows. At add4 0, add5f is 23 * 0.075 = 1.725, and the
        // weight 17 - |i - 17| forms a tent, so column 17 gains 29.325 and column 1 gains 1.725.
        final float add5f = INFLOW_VEL * (1.0f - add4 * inv_B_NY) * 0.075f;
        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final float tempV0 = fV0Local[idx] + (B_NX_HALF - Math.abs(i - B_NX_HALF)) * add5f;
                fV0Local[idx] = tempV0;
            }
        }

        // The touch force replaces rather than adds to the velocity of cells inside its circle, so
        // running it last lets it take precedence over the passes above.
        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0Local, fV0Local, mRadialForceTouchPosX, mRadialForceTouchPosY,
                    mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        // Timing uses the wall clock in whole milliseconds, so short calls often record 0.
        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        extForcesTime += thisTime;
        extForcesCount++;

        // Logs on every 50th call; the "this" figure re-reads the clock, so it can exceed
        // thisTime.
        if (trace && (extForcesCount % 50 == 0)) {
            Log.i("addExtForces", "addExtForces avg = "
                    + (extForcesTime / (float) extForcesCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Fixed-point counterpart of addExtForces for float callers. It converts temperature and
     * velocity into T0x, fU0x and fV0x, applies the same three passes in 16.16 arithmetic, and
     * converts the velocities back into the float arrays at the end. Products are taken in long
     * and shifted right by 16 to stay in 16.16.
     */
    private void addExtForcesFP(final float[] temp, final float[] fU0Local, final float[] fV0Local) {

        int[] tempx = FP.toFixed(temp, T0x);
        int[] fU0Localx = FP.toFixed(fU0Local, fU0x);
        int[] fV0Localx = FP.toFixed(fV0Local, fV0x);

        long startTime = System.currentTimeMillis();

        // Float factors are scaled by 65536 and truncated. For example, 0.00525 becomes 344, and
        // 344 times a temperature of 1000 (65536000), shifted down by 16, gives 344000, about
        // 5.25.
        final int bfMultiplierXx = (int) ((dt * buoyancyNormU) * buoy * 65536.0f);
        final int bfMultiplierYx = (int) ((dt * buoyancyNormV) * buoy * 65536.0f);

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        int idx;
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final long tU0 = bfMultiplierXx;
                final long tT = tempx[idx];
                final int tempU0 = (int) ((tU0 * tT) >> 16);
                final int tempU1 = fU0Localx[idx];
                fU0Localx[idx] = tempU1 + tempU0;
                final long tV0 = bfMultiplierYx;
                final long tTv = tempx[idx];
                int tempV0 = (int) ((tV0 * tTv) >> 16);
                final int tempV1 = fV0Localx[idx];
                fV0Localx[idx] = tempV1 + tempV0;
            }
        }

        // Same 35-frame ramp as a 16.16 fraction, for example 13107 (0.2) at frame 7.
        int add0x = FP.ONE;
        final float add0Frac = 35.0f;
        if (frameCount < add0Frac) {
            add0x = (int) (frameCount / add0Frac * 65536.0f);
        }

        // The absolute value is taken on the float before scaling.
        final int absBuoyNormVx = (int) ((buoyancyNormV <= 0.0f ? 0.0f - buoyancyNormV
                : buoyancyNormV) * 65536.0f);
        final int absBuoyNormUx = (int) ((buoyancyNormU <= 0.0f ? 0.0f - buoyancyNormU
                : buoyancyNormU) * 65536.0f);

        final float add4 = y;
        final int add5x = (int) (accelX * 2.5f * 65536.0f);
        final int absAdd5x = add5x < 0 ? -add5x : add5x;
        // 163840 is 2.5 in 16.16, matching add5Abs = |add5| * 2.5 in addExtForces.
        final float add5Absx = (int) ((absAdd5x * 163840L) >> 16);

        int temp2Multx = (int) ((add4 - B_NY_HALF) * inv_B_NY_HALF * 65536.0f);
        // 111411 is about 1.7 in 16.16, giving (add4 - 17) / 17 * 1.7 * |buoyancyNormU|.
        temp2Multx = (int) (((long) temp2Multx * (int) ((absBuoyNormUx * 111411L) >> 16)) >> 16);

        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            // j / stride, smoothstep weighting
            final int jfx = (int) (j * inv_B_NY * 65536.0f);
            // Smoothstep in 16.16, where 196608 and 131072 are 3 and 2.
            final int jf2x = (int) (((long) jfx * jfx) >> 16);
            final int smoothx = (int) ((196608L * jf2x) >> 16)
                    - (int) ((131072L * (int) (((long) jf2x * jfx) >> 16)) >> 16);
            // 13107 and 38010 approximate 0.2 and 0.58 in 16.16.
            final int temp4MultBx = (int) (((long) (FP.ONE - smoothx) * 13107) >> 16);
            final int temp4MultAx = (int) (((long) smoothx * 38010) >> 16);
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                // The integer column offset, from 16 down to -15, shifted into 16.16, well inside
                // int range.
                final int ax = (B_NX_HALF - i) << 16;
                final int ta = (int) (((long) ax * temp4MultAx) >> 16);
                final int tb = (int) (((long) -ax * temp4MultBx) >> 16);
                final int temp4x = (int) (((long) (ta + tb) * absBuoyNormVx) >> 16);

                fU0Localx[idx] = fU0Localx[idx] + ((int) (((long) temp4x * add0x) >> 16) + add5x);

                fV0Localx[idx] = (int) (fV0Localx[idx] + add5Absx);

                if (add4 > B_NY_HALF) {
                    fV0Localx[idx] -= temp2Multx;
                }
            }
        }

        // Same tent push as the float pass; a0c << 16 puts the integer weight, 1 to 17, into
        // 16.16.
        final int add5fx = (int) (INFLOW_VEL * (1.0f - add4 * inv_B_NY) * 0.075f * 65536.0f);
        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final int a0c = B_NX_HALF - Math.abs(i - B_NX_HALF);
                final int a0 = fV0Localx[idx];
                fV0Localx[idx] = a0 + (int) ((add5fx * (long) (a0c << 16)) >> 16);
            }
        }

        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0Local, fV0Local, mRadialForceTouchPosX, mRadialForceTouchPosY,
                    mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        extForcesTime += thisTime;
        extForcesCount++;

        if (trace && (extForcesCount % 50 == 0)) {
            Log.i("addExtForces", "addExtForces avg = "
                    + (extForcesTime / (float) extForcesCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }

        // Writes the fixed-point results back over the float arrays the caller passed.
        FP.toFloat(fU0Localx, fU0Local);
        FP.toFloat(fV0Localx, fV0Local);
    }

    /**
     * Same passes as addExtForcesFP, but on int arrays already in 16.16; nothing here converts
     * them to or from the float fields.
     */
    private void addExtForcesFP2(final int[] temp, final int[] fU0Localx, final int[] fV0Localx) {

        long startTime = System.currentTimeMillis();

        final int bfMultiplierXx = (int) ((dt * buoyancyNormU) * buoy * 65536.0f);
        final int bfMultiplierYx = (int) ((dt * buoyancyNormV) * buoy * 65536.0f);

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        int idx;
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final long tU0 = bfMultiplierXx;
                final long tT = temp[idx];
                final int tempU0 = (int) ((tU0 * tT) >> 16);
                final int tU1 = fU0Localx[idx];
                fU0Localx[idx] = tU1 + tempU0;

                final long tV0 = bfMultiplierYx;
                final long tTv = temp[idx];
                int tempV0 = (int) ((tV0 * tTv) >> 16);
                final int tV1 = fV0Localx[idx];
                fV0Localx[idx] = tV1 + tempV0;
            }
        }

        int add0x = FP.ONE;
        final float add0Frac = 35.0f;
        if (frameCount < add0Frac) {
            add0x = (int) (frameCount / add0Frac * 65536.0f);
        }

        final int absBuoyNormVx = (int) ((buoyancyNormV <= 0.0f ? 0.0f - buoyancyNormV
                : buoyancyNormV) * 65536.0f);
        final int absBuoyNormUx = (int) ((buoyancyNormU <= 0.0f ? 0.0f - buoyancyNormU
                : buoyancyNormU) * 65536.0f);

        final float add4 = y;
        final int add5x = (int) (accelX * 2.5f * 65536.0f);
        final int absAdd5x = add5x < 0 ? -add5x : add5x;
        final float add5Absx = (int) ((absAdd5x * 163840L) >> 16);

        int temp2Multx = (int) ((add4 - B_NY_HALF) * inv_B_NY_HALF * 65536.0f);
        temp2Multx = (int) (((long) temp2Multx * (int) ((absBuoyNormUx * 111411L) >> 16)) >> 16);

        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            // j / stride, smoothstep weighting
            final int jfx = (int) (j * inv_B_NY * 65536.0f);
            final int jf2x = (int) (((long) jfx * jfx) >> 16);
            final int smoothx = (int) ((196608L * jf2x) >> 16)
                    - (int) ((131072L * (int) (((long) jf2x * jfx) >> 16)) >> 16);
            final int temp4MultBx = (int) (((long) (FP.ONE - smoothx) * 13107) >> 16);
            final int temp4MultAx = (int) (((long) smoothx * 38010) >> 16);
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final int ax = (B_NX_HALF - i) << 16;
                final int ta = (int) (((long) ax * temp4MultAx) >> 16);
                final int tb = (int) (((long) -ax * temp4MultBx) >> 16);
                final int temp4x = (int) (((long) (ta + tb) * absBuoyNormVx) >> 16);

                fU0Localx[idx] = fU0Localx[idx] + ((int) (((long) temp4x * add0x) >> 16) + add5x);

                fV0Localx[idx] = (int) (fV0Localx[idx] + add5Absx);

                if (add4 > B_NY_HALF) {
                    fV0Localx[idx] -= temp2Multx;
                }
            }
        }

        final int add5fx = (int) (INFLOW_VEL * (1.0f - add4 * inv_B_NY) * 0.075f * 65536.0f);
        // add up vort u and v to fU0/V
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                idx = bk + i;
                final int a0c = B_NX_HALF - Math.abs(i - B_NX_HALF);
                fV0Localx[idx] = fV0Localx[idx] + (int) ((add5fx * (long) (a0c << 16)) >> 16);
            }
        }

        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY,
                    mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        extForcesTime += thisTime;
        extForcesCount++;

        if (trace && (extForcesCount % 50 == 0)) {
            Log.i("addExtForces", "addExtForces avg = "
                    + (extForcesTime / (float) extForcesCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Semi-Lagrangian transport: for every cell, edges included, it steps back along that cell's
     * velocity by dt and bilinearly samples oldDenx there into newDenx. Off-grid points are pinned
     * to row or column 0 or 32 and blended only along the axis that stays inside. newDenx must be
     * a different array from oldDenx, because a cell's neighbours would otherwise already be
     * overwritten when it reads them.
     */
    private void advect(final float[] newDenx, final float[] oldDenx, final float[] ux,
                                final float[] vx) {
        long startTime = System.currentTimeMillis();

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        short coord = 0;
        for (int j = 0; j < stride; j++) {
            for (int i = 0; i < stride; i++) {
                // The index stays at most 33 + 33 * 34 = 1155, which fits in a short.
                coord = (short) (i + j * stride);
                // Example: cell (5, 10) with u 40 and v -20 gives x = 5 - 0.7 = 4.3 and y = 10 +
                // 0.35 = 10.35. It blends the four cells around that point with x weights 0.7/0.3
                // and y weights 0.65/0.35.
                x = i - (dt * ux[coord] * 1.0f);
                y = j - (dt * vx[coord] * 1.0f);
                // x < 0 is tested before truncating because (int) rounds toward zero: x = -0.5
                // would truncate to column 0 and blend with weights 1.5 and -0.5.
                if (x < 0) {
                    if (y < 0) {
                        newDenx[coord] = oldDenx[0];
                        continue;
                    }
                    // Rows past 32 reuse row 32 with no vertical blend, while (int)y = 32 itself
                    // still blends rows 32 and 33.
                    if (((int) y) > ny) {
                        newDenx[coord] = oldDenx[ny * stride];
                        continue;
                    }
                    final short xc = (short) ((int) y);
                    final float pYc = y - ((int) y);
                    final float nY = 1.0f - pYc;
                    final float ls1 = oldDenx[(xc * stride)] * nY;
                    final float ls2 = oldDenx[(xc * stride + stride)]
                            * pYc;
                    newDenx[coord] = ls1 + ls2;
                } else if (((int) x) > nx) {
                    if (y < 0) {
                        newDenx[coord] = oldDenx[nx];
                        continue;
                    }
                    if (((int) y) > ny) {
                        newDenx[coord] = oldDenx[nx + ny * stride];
                        continue;
                    }
                    final short xc = (short) ((int) y);
                    final float pYc = y - ((int) y);
                    final float nY = 1.0f - pYc;
                    newDenx[coord] = (oldDenx[nx + (xc * stride)] * nY)
                            + (oldDenx[nx + (xc * stride) + stride] * pYc);
                } else {
                    final float pX = x - ((int) x);
                    final float nX = 1.0f - pX;
                    if (y < 0) {
                        // Below row 0, only a horizontal blend along row 0 is done.
                        newDenx[coord] = (oldDenx[((int) x)] * nX) + (oldDenx[((int) x) + 1] * pX);
                        continue;
                    }
                    if (((int) y) > ny) {
                        newDenx[coord] = (oldDenx[((int) x) + ny * stride] * nX)
                                + (oldDenx[((int) x) + ny * stride + 1] * pX);
                        continue;
                    }
                    final short xc = (short) ((int) y);
                    final float pYc = y - ((int) y);
                    final float nY = 1.0f - pYc;
                    final float ls1 = (oldDenx[((int) x) + (xc * stride)]
                            * nX)
                            + (oldDenx[((int) x) + 1 + (xc * stride)]
                            * pX);
                    final float ls2 = (oldDenx[((int) x) + (xc * stride) + stride]
                            * nX)
                            + (oldDenx[((int) x) + 1 + (xc * stride) + stride]
                            * pX);
                    newDenx[coord] = (ls1 * nY) + (ls2 * pYc);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        advectTime += thisTime;
        advectCount++;

        if (trace && (advectCount % 50 == 0)) {
            Log.i("advect", "advect avg = "
                    + (advectTime / (float) advectCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Fixed-point counterpart of advect for float callers. It converts the source and velocities
     * into a1x, ux and vx, advects into a0x, then converts a0x into newDenf. Edge handling follows
     * advect: a coordinate off one side is pinned to row or column 0 or 32 with its weight zeroed,
     * while the other axis still blends.
     */
    private void advectFP(final float[] newDenf, final float[] oldDenf, final float[] uFloat, final float[] vFloat) {

        final int[] newDenx = a0x;
        final int[] oldDenx = FP.toFixed(oldDenf, a1x);
        final int[] ux = FP.toFixed(uFloat, this.ux);
        final int[] vx = FP.toFixed(vFloat, this.vx);

        long startTime = System.currentTimeMillis();

        // 16.16 fixed point
        int xf = (int) (x * 65536.0f);
        int yf = (int) (y * 65536.0f);

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;
        final int stridex = stride << 16;
        final int maxXx = nx << 16;
        final int maxYx = ny << 16;
        final int lastRowx = (ny * stride) << 16;
        final int dtx = (int) (dt * 65536.0f);

        for (int j = 0; j < stride; j++) {
            final int bk = stride * j;
            for (int i = 0; i < stride; i++) {
                final int coord = bk + i;

                // Backtrace in 16.16: dtx is 1146 (0.0175 * 65536 truncated), so a velocity of 40
                // (2621440) moves the point back by 1146 * 40 = 45840, about 0.7 cells.
                xf = (i << 16) - (int) (((long) dtx * ux[coord]) >> 16);
                yf = (j << 16) - (int) (((long) dtx * vx[coord]) >> 16);

                // The arithmetic shift floors toward negative infinity, so xf = -0.5 gives x0 = -1
                // and takes the clamp branch. The float advect tests x and y themselves.
                int x0 = xf >> 16 << 16;
                final int y0 = yf >> 16 << 16;

                final int pX;
                final int nX;
                if (x0 < 0) {
                    x0 = 0;
                    pX = 0;
                    nX = FP.ONE;
                } else if (x0 > maxXx) {
                    x0 = maxXx;
                    pX = 0;
                    nX = FP.ONE;
                } else {
                    // pX is the fractional part. For example, an xf of 281804 (about 4.3) gives x0
                    // 262144 (4.0) and pX 19660 (about 0.3).
                    pX = xf - x0;
                    nX = FP.ONE - pX;
                }

                final int pY;
                final int nY;
                final int k;
                if (y0 < 0) {
                    pY = 0;
                    nY = FP.ONE;
                    // Below row 0 the sample comes from row 0; pY is zero, so the next row
                    // contributes nothing, though it is still read and stays in bounds.
                    k = x0 >> 16;
                } else if (y0 > maxYx) {
                    pY = 0;
                    nY = FP.ONE;
                    // + binds tighter than >>, so this is (x0 + lastRowx) >> 16, which is row 32
                    // plus the column.
                    k = x0 + lastRowx >> 16;
                } else {
                    pY = yf - y0;
                    nY = FP.ONE - pY;
                    // Evaluates as (stride * y0 + x0) >> 16, that is row * 34 + column, since +
                    // binds before the final shift.
                    k = (int) (((long) stridex * y0) >> 16) + x0 >> 16;
                }

                final int k1 = k + 1;
                final int k2 = k + stride;
                final int k3 = k1 + stride;

                // All weights are trivial when the point was pinned on both axes or landed exactly
                // on a cell, so the value is copied without rounding.
                if (pX == 0 && nX == FP.ONE && pY == 0 && nY == FP.ONE) {
                    newDenx[coord] = oldDenx[k];
                } else {
                    // Each product is shifted back to 16.16 separately, so results can differ from
                    // the float blend in the lowest bits.
                    int ls1 = (int) (((long) oldDenx[k] * nX) >> 16)
                            + (int) (((long) oldDenx[k1] * pX) >> 16);
                    ls1 = (int) (((long) ls1 * nY) >> 16);
                    int ls2 = (int) (((long) oldDenx[k2] * nX) >> 16)
                            + (int) (((long) oldDenx[k3] * pX) >> 16);
                    ls2 = (int) (((long) ls2 * pY) >> 16);
                    newDenx[coord] = ls1 + ls2;
                }
            }
        }

        // Leaves x and y at the last cell's backtrace, as advect does, for addExtForces to read.
        x = xf / 65536.0f;
        y = yf / 65536.0f;

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        advectTime += thisTime;
        advectCount++;

        if (trace && (advectCount % 50 == 0)) {
            Log.i("advect", "advect avg = "
                    + (advectTime / (float) advectCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }
        FP.toFloat(newDenx, newDenf);
    }

    /**
     * Int-only counterpart of advectFP: it reads and writes 16.16 arrays supplied by the caller
     * without converting them, and it updates x and y the same way. newDenx must not be the same
     * array as oldDenx.
     */
    private void advectFP2(final int[] newDenx, final int[] oldDenx, final int[] ux, final int[] vx) {

        long startTime = System.currentTimeMillis();

        // 16.16 fixed point
        int xf = (int) (x * 65536.0f);
        int yf = (int) (y * 65536.0f);

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;
        final int stridex = stride << 16;
        final int maxXx = nx << 16;
        final int maxYx = ny << 16;
        final int lastRowx = (ny * stride) << 16;
        final int dtx = (int) (dt * 65536.0f);

        for (int j = 0; j < stride; j++) {
            final int bk = stride * j;
            for (int i = 0; i < stride; i++) {
                final int coord = bk + i;

                xf = (i << 16) - (int) (((long) dtx * ux[coord]) >> 16);
                yf = (j << 16) - (int) (((long) dtx * vx[coord]) >> 16);

                int x0 = xf >> 16 << 16;
                final int y0 = yf >> 16 << 16;

                final int pX;
                final int nX;
                if (x0 < 0) {
                    x0 = 0;
                    pX = 0;
                    nX = FP.ONE;
                } else if (x0 > maxXx) {
                    x0 = maxXx;
                    pX = 0;
                    nX = FP.ONE;
                } else {
                    pX = xf - x0;
                    nX = FP.ONE - pX;
                }

                final int pY;
                final int nY;
                final int k;
                if (y0 < 0) {
                    pY = 0;
                    nY = FP.ONE;
                    k = x0 >> 16;
                } else if (y0 > maxYx) {
                    pY = 0;
                    nY = FP.ONE;
                    k = x0 + lastRowx >> 16;
                } else {
                    pY = yf - y0;
                    nY = FP.ONE - pY;
                    k = (int) (((long) stridex * y0) >> 16) + x0 >> 16;
                }

                final int k1 = k + 1;
                final int k2 = k + stride;
                final int k3 = k1 + stride;

                if (pX == 0 && nX == FP.ONE && pY == 0 && nY == FP.ONE) {
                    newDenx[coord] = oldDenx[k];
                    continue;
                }

                int ls1 = (int) (((long) oldDenx[k] * nX) >> 16)
                        + (int) (((long) oldDenx[k1] * pX) >> 16);
                ls1 = (int) (((long) ls1 * nY) >> 16);
                int ls2 = (int) (((long) oldDenx[k2] * nX) >> 16)
                        + (int) (((long) oldDenx[k3] * pX) >> 16);
                ls2 = (int) (((long) ls2 * pY) >> 16);
                newDenx[coord] = ls1 + ls2;
            }
        }

        x = xf / 65536.0f;
        y = yf / 65536.0f;

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        advectTime += thisTime;
        advectCount++;

        if (trace && (advectCount % 50 == 0)) {
            Log.i("advect", "advect avg = "
                    + (advectTime / (float) advectCount) + ", this = "
                    + (System.currentTimeMillis() - startTime));
        }
    }

    // uses outputDen as scratch pad
    private void filter2D(final int times, final float[] input, final float[] outputDen) {

        // Blurs the interior of input `times` times. Each pass writes outputDen from input, then
        // copies all of outputDen back into input, so input holds the result. The blur never
        // writes edge rows and columns, so after each copy they hold whatever outputDen held
        // there.
        final float smoothMask3x3[] = {0.25f, 0.5f, 0.25f, 0.5f, 4f, .5f, 0.25f, 0.5f, 0.25f};

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        for (int k = 0; k < times; k++) {

            // apply smoothing the above masks to temperature
            for (int ij = 1; ij <= ny; ij++) {

                final int bk = ij * stride;

                for (int j = 1; j <= nx; j++) {
                    final int coord = bk + j;
                    float x = input[coord - 1 - stride]
                            * smoothMask3x3[0];
                    x += input[coord - stride]
                            * smoothMask3x3[1];
                    x += input[coord + 1 - stride]
                            * smoothMask3x3[2];
                    x += input[coord - 1] * smoothMask3x3[3];
                    x += input[coord] * smoothMask3x3[4];
                    x += input[coord + 1] * smoothMask3x3[5];
                    x += input[coord - 1 + stride]
                            * smoothMask3x3[6];
                    x += input[coord + stride]
                            * smoothMask3x3[7];
                    x += input[coord + 1 + stride]
                            * smoothMask3x3[8];
                    // Divides by the mask sum of 7: a uniform neighbourhood of 100 sums to 700 and
                    // comes out as 100.
                    x *= balance;
                    outputDen[coord] = x;

                } // for j
            } // for ij
            // Whole-array copy, edges included; the next pass reads the updated input.
            System.arraycopy(outputDen, 0, input, 0, size);
        }
    }

    // uses outputDen as scratch pad
    private void filter2DFP(final int times, final int[] input, final int[] outputDen) {

        // mask weights 0.25, 0.5 and 4 in 16.16 fixed point
        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;
        // balancex is 9362, which is 1/7 in 16.16 truncated.
        final int balancex = (int) (balance * 65536.0f);

        for (int k = 0; k < times; k++) {

            // apply smoothing the above masks to temperature
            for (int ij = 1; ij <= ny; ij++) {

                final int bk = ij * stride;

                for (int j = 1; j <= nx; j++) {
                    final int coord = bk + j;
                    // 16384, 32768 and 262144 are 0.25, 0.5 and 4 in 16.16; the long factors keep
                    // each product from overflowing int before the shift.
                    int x = (int) ((input[coord - 1 - stride] * 16384L) >> 16);
                    x += (int) ((input[coord - stride] * 32768L) >> 16);
                    x += (int) ((input[coord + 1 - stride] * 16384L) >> 16);
                    x += (int) ((input[coord - 1] * 32768L) >> 16);
                    x += (int) ((input[coord] * 262144L) >> 16);
                    x += (int) ((input[coord + 1] * 32768L) >> 16);
                    x += (int) ((input[coord - 1 + stride] * 16384L) >> 16);
                    x += (int) ((input[coord + stride] * 32768L) >> 16);
                    x += (int) ((input[coord + 1 + stride] * 16384L) >> 16);
                    outputDen[coord] = (int) (((long) x * balancex) >> 16);

                } // for j
            } // for ij
            System.arraycopy(outputDen, 0, input, 0, size);
        }
    }

    /**
     * Fills `order` triples of inflow noise. The sample position m = 2i / order runs from 0 to
     * just under 2 (1.0 at i 16 for order 32). Slot 3i gets a quarter of the noise at m + scale,
     * slot 3i+1 a quarter of the noise at m, and slot 3i+2 is left alone. outputDen needs at least
     * 3 * order - 1 entries.
     */
    private void genN1DMap(final float[] outputDen, int order, float scale) {

        for (int i = 0; i < order; i++) {
            float m = (i * (1.0f / order)) * 2.0f;
            outputDen[i * 3] = 0.25f * (float) Perlin.PerlinNoise1D(m + scale, 1.5,
                    1.0, 4);
            outputDen[i * 3 + 1] = (float) Perlin.PerlinNoise1D(m, 1.5, 1.0,
                    4)
                    * 0.25f;
        }
    }

    /**
     * Reduces the divergence of the velocity in three steps. It computes the central-difference
     * divergence of (u, v) scaled by 0.5 * invdtXinvCf = 7.142857, relaxes a pressure field from
     * zero for MAX_ITER sweeps, then subtracts halfdtf times the central pressure gradient. Only
     * interior cells of resu and resv are written. updateVelocity passes fU1/fV1 in and fU0/fV0
     * out.
     */
    private void project(final float[] resu, final float[] u, final float[] resv,
                                  final float[] v, final float[] tempDiv, final float[] tempP) {

        final float halfinvdtXinvC = 0.5f * invdtXinvCf;

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        long startTime = System.currentTimeMillis();

        // Pressure starts from zero every frame, and edge cells keep 0 as a fixed boundary because
        // the sweeps write only the interior.
        Arrays.fill(tempP, 0.0f);

        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;
                // Differences span two cells. For example, u of 10 to the right and 4 to the left
                // with no change in v gives 6 * 7.142857 ≈ 42.86.
                final float tempDiv0 = (u[coord + 1] - u[coord - 1]);
                final float tempDiv1 = (v[coord + stride] - v[coord - stride]);

                final float temp = halfinvdtXinvC * (tempDiv0 + tempDiv1);
                tempDiv[coord] = temp;
            }
        }

        for (int iter = 0; iter < MAX_ITER; iter++) {
            // poisson solve pressure
            for (int j = 1; j <= ny; j++) {
                final int bk = j * stride;
                for (int i = 1; i <= nx; i++) {

                    final int coord = bk + i;

                    // Updated in place, so cells later in a sweep use values already refreshed
                    // this iteration (Gauss-Seidel order); each value becomes the neighbour
                    // average minus the scaled divergence.
                    final float tempP0 = (tempP[coord - 1] + tempP[coord + 1]
                            + tempP[coord - stride] + tempP[coord
                            + stride]) / (float) 4;
                    final float temp = tempP0 - tempDiv[coord];
                    tempP[coord] = temp;
                }
            }
        } // for iter

        // apply these pressures back to the velocity
        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;

                // The gradient is scaled by halfdtf = 0.00875, so a pressure rise of 100 across
                // the cell takes 0.875 off u.
                final float tempU0 = (tempP[coord + 1] - tempP[coord - 1]) * halfdtf;
                final float temp = u[coord] - tempU0;
                resu[coord] = temp;
                final float tempV0 = (tempP[coord + stride] - tempP[coord
                        - stride])
                        * halfdtf;
                final float tempV = v[coord] - tempV0;
                resv[coord] = tempV;
            }
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        projectTime += thisTime;
        projectCount++;

        if (trace && (projectCount % 50 == 0)) {
            Log.i("project", "project avg = "
                    + (projectTime / (float) projectCount) + ", this = "
                    + (float) (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Fixed-point counterpart of project for float callers. It converts u and v into u1 and v1,
     * solves in the int scratch arrays, and writes the converted results into resuf and resvf. The
     * divide by 4 becomes a multiply by 16384, which is 0.25 in 16.16.
     */
    private void projectFP(final float[] resuf, final float[] uf, final float[] resvf, final float[] vf,
                           final float[] tempDivf, final float[] tempPf) {

        final int[] resu = u0;
        final int[] u = FP.toFixed(uf, u1);
        final int[] resv = v0;
        final int[] v = FP.toFixed(vf, v1);
        final int[] tempDiv = div;
        final int[] tempP = p;

        final int invCfx = FP.toFixed(invCf);
        final int halfinvdtXinvCfx = FP.toFixed(0.5f * invdtXinvCf);
        final int halfdtfx = FP.toFixed(halfdtf);

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        long startTime = System.currentTimeMillis();

        Arrays.fill(tempP, 0);

        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;

                final int tempDiv0x = (u[coord + 1] - u[coord - 1]);
                final int tempDiv1x = (v[coord + stride] - v[coord - stride]);
                final long t1 = halfinvdtXinvCfx;
                final long t2 = tempDiv0x + tempDiv1x;
                // The differences are added as int, then widened to long before multiplying by
                // 7.142857 in 16.16.
                final int temp = (int) ((t2 * t1) >> 16);
                tempDiv[coord] = temp;
            }
        }

        for (int iter = 0; iter < MAX_ITER; iter++) {
            // poisson solve pressure
            for (int j = 1; j <= ny; j++) {
                final int bk = j * stride;
                for (int i = 1; i <= nx; i++) {

                    final int coord = bk + i;

                    final int tempP0x = tempP[coord - 1] + tempP[coord + 1]
                            + tempP[coord - stride] + tempP[coord
                            + stride];

                    final long t1 = tempP0x;
                    final long t2 = invCfx;
                    // The neighbour sum times 0.25, shifted back, minus the divergence, in the
                    // same in-place order as project.
                    final int temp = (int) ((t1 * t2) >> 16) - tempDiv[coord];
                    tempP[coord] = temp;
                }
            }
        } // for iter

        // apply these pressures back to the velocity
        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;

                final int tempU0x = tempP[coord + 1] - tempP[coord - 1];
                final long t1 = halfdtfx;
                final long t2 = tempU0x;
                final int all = (int) ((t1 * t2) >> 16);

                final int t2x = u[coord];
                resu[coord] = (t2x - all);

                final int tempV0x = (tempP[coord + stride] - tempP[coord
                        - stride]);
                final long t1x = halfdtfx;
                final long t2x2 = tempV0x;
                final int alx = (int) ((t1x * t2x2) >> 16);

                final int tempV1x = v[coord];
                resv[coord] = tempV1x - alx;
            }
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        projectTime += thisTime;
        projectCount++;

        if (trace && (projectCount % 50 == 0)) {
            Log.i("project", "project avg = "
                    + (projectTime / (float) projectCount) + ", this = "
                    + (float) (System.currentTimeMillis() - startTime));
        }

        FP.toFloat(resu, resuf);
        FP.toFloat(resv, resvf);
    }

    /**
     * Int-only project using the static fixed-point constants; all arrays must already be in 16.16
     * and none are converted.
     */
    private void projectFP2(final int[] resu, final int[] u, final int[] resv, final int[] v,
                            final int[] tempDiv, final int[] tempP) {

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        long startTime = System.currentTimeMillis();

        Arrays.fill(tempP, 0);

        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;

                final int tempDiv0x = (u[coord + 1] - u[coord - 1]);
                final int tempDiv1x = (v[coord + stride] - v[coord - stride]);
                final long t1 = halfinvdtXinvCx;
                final long t2 = tempDiv0x + tempDiv1x;
                tempDiv[coord] = (int) ((t2 * t1) >> 16);
            }
        }

        for (int iter = 0; iter < MAX_ITER; iter++) {
            // poisson solve pressure
            for (int j = 1; j <= ny; j++) {
                final int bk = j * stride;
                for (int i = 1; i <= nx; i++) {

                    final int coord = bk + i;

                    final int tempP0x = tempP[coord - 1] + tempP[coord + 1]
                            + tempP[coord - stride] + tempP[coord
                            + stride];

                    final long t1 = tempP0x;
                    final long t2 = invCx;
                    tempP[coord] = (int) ((t1 * t2) >> 16) - tempDiv[coord];
                }
            }
        } // for iter

        // apply these pressures back to the velocity
        for (int j = 1; j <= ny; j++) {

            final int bk = j * stride;

            for (int i = 1; i <= nx; i++) {

                final int coord = bk + i;

                final int tempU0x = tempP[coord + 1] - tempP[coord - 1];
                final long t1 = halfdtx;
                final long t2 = tempU0x;
                resu[coord] = u[coord] - (int) ((t1 * t2) >> 16);

                final int tempV0x = (tempP[coord + stride] - tempP[coord
                        - stride]);
                final long t1x = halfdtx;
                final long t2x2 = tempV0x;
                resv[coord] = v[coord] - (int) ((t1x * t2x2) >> 16);
            }
        }

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        projectTime += thisTime;
        projectCount++;

        if (trace && (projectCount % 50 == 0)) {
            Log.i("project", "project avg = "
                    + (projectTime / (float) projectCount) + ", this = "
                    + (float) (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Sets velocity in the inflow band, columns 13 to 21 (|j - 17| <= 4). Row 1 gets u = 23 *
     * noise * 0.5 and v = (noise + 1) * 5 + 23 from N2D_B at that column, and rows 0 and 2 copy
     * it, so stencils centred on row 1 see matching values above and below. With doInflow off, the
     * band is zeroed. Here j indexes a column.
     */
    private void setInflow(final float oldU0[], final float oldV0[]) {
        final int stride = B_NX_HALF + B_NX_HALF;
        for (int j = 1; j <= B_NX_HALF + B_NX_HALF - 2; j++) {
            if (Math.abs(j - B_NX_HALF) <= 4) {
                final int in = j + stride;
                if (doInflow) {
                    oldU0[in] = INFLOW_VEL * N2D_B[j * 3] * 0.5f; // smoke inflow
                    // Example: a noise value of 0.1 gives v = 1.1 * 5 + 23 = 28.5.
                    oldV0[in] = (N2D_B[j * 3 + 1] + 1.0f) * 5.0f
                            + INFLOW_VEL;
                } else {
                    oldU0[in] = 0.0f;
                    oldV0[in] = 0.0f;
                }
                oldU0[j] = oldU0[in];
                oldV0[j] = oldV0[in];
                oldU0[in + stride] = oldU0[in];
                oldV0[in + stride] = oldV0[in];
            }
        }
    }

    /**
     * Fixed-point counterpart of setInflow for float arrays: it converts them, fills the band
     * using the 16.16 noise table, and converts back into oldU0 and oldV0.
     */
    private void setInflowFP(final float oldU0[], final float oldV0[]) {

        final int[] oldU0x = FP.toFixed(oldU0);
        final int[] oldV0x = FP.toFixed(oldV0);

        final int ivelx = FP.toFixed(INFLOW_VEL);
        final int stride = B_NX_HALF + B_NX_HALF;

        for (int j = 1; j <= B_NX_HALF + B_NX_HALF - 2; j++) {
            if (Math.abs(j - B_NX_HALF) <= 4) {
                final int in = j + stride;
                if (doInflow) {
                    oldU0x[in] = FP.multiply(N2D_Bx[j * 3], ivelx, FP.HALF);

                    int tempV0 = N2D_Bx[j * 3 + 1] + FP.ONE;
                    // FP.FIVE is 5.0 in 16.16, giving (noise + 1) * 5 + 23 as in setInflow.
                    oldV0x[in] = FP.multiply(tempV0, FP.FIVE) + ivelx;
                }
                else {
                    oldU0x[in] = 0;
                    oldV0x[in] = 0;
                }

                oldU0x[j] = oldU0x[in];
                oldV0x[j] = oldV0x[in];

                oldU0x[in + stride] = oldU0x[in];
                oldV0x[in + stride] = oldV0x[in];
            }
        }
        FP.toFloat(oldU0x, oldU0);
        FP.toFloat(oldV0x, oldV0);
    }

    /**
     * Int-only setInflow on arrays already in 16.16.
     */
    private void setInflowFP2(final int oldU0x[], final int oldV0x[]) {

        final int ivelx = INFLOW_VELx;
        final int stride = B_NX_HALF + B_NX_HALF;

        for (int j = 1; j <= B_NX_HALF + B_NX_HALF - 2; j++) {
            if (Math.abs(j - B_NX_HALF) <= 4) {
                final int in = j + stride;
                if (doInflow) {
                    int tempU0x = N2D_Bx[j * 3];
                    long tUXl = ivelx;
                    // 32768 is 0.5, so tempU is half the inflow speed and del is the noise times
                    // that, matching 23 * noise * 0.5.
                    long tempU = (int) ((tUXl * 32768L) >> 16);
                    long tempU0xx = tempU0x;
                    int del = (int) ((tempU0xx * tempU) >> 16);
                    oldU0x[in] = del; // smoke inflow

                    int tempV0x = N2D_Bx[j * 3 + 1];
                    tempV0x += FP.ONE;

                    long tV02f = tempV0x;
                    // 327680 is 5.0 in 16.16.
                    long tempO2 = 327680L;
                    int mult = (int) ((tV02f * tempO2) >> 16) + ivelx;
                    oldV0x[in] = mult;
                }
                else {
                    oldU0x[in] = 0;
                    oldV0x[in] = 0;
                }

                oldU0x[j] = oldU0x[in];
                oldV0x[j] = oldV0x[in];

                oldU0x[in + stride] = oldU0x[in];
                oldV0x[in + stride] = oldV0x[in];
            }
        }
    }

    // update velocity field from time step 0 to time step 1
    private void updateVelocity() {

        // add external forces
        addExtForces();

        // advect
        advect(fU1, fU0, fU0, fV0);
        // Both components trace back through the same pre-advection fU0/fV0, so results go to
        // fU1/fV1; writing fU0 first would change the velocity used for the V pass.
        advect(fV1, fV0, fU0, fV0);

        // project
        project(fU0, fU1, fV0, fV1, fDiv, fP);
    }

    // update velocity field from time step 0 to time step 1
    private void updateVelocityFP() {

        // add external forces
        addExtForcesFP(T0, fU0, fV0);

        // advect
        advectFP(fU1, fU0, fU0, fV0);
        // Same order as updateVelocity; each advectFP call converts fU0 and fV0 afresh.
        advectFP(fV1, fV0, fU0, fV0);

        // project
        projectFP(fU0, fU1, fV0, fV1, fDiv, fP);
    }

    // update velocity field from time step 0 to time step 1
    private void updateVelocityFP2() {

        // add external forces
        addExtForcesFP2(T0x, fU0x, fV0x);

        // advect
        advectFP2(fU1x, fU0x, fU0x, fV0x);
        // This chain stays in the int fields and does not write fU0 or fV0.
        advectFP2(fV1x, fV0x, fU0x, fV0x);

        // project
        projectFP2(fU0x, fU1x, fV0x, fV1x, fDivx, fPx);
    }

    /**
     * Sets, rather than adds, the velocity of each cell within radius of (pixX, pixY) to (dx, dy)
     * * forceFactor, which points away from the centre for a positive factor. x2 and y2 are
     * exclusive limits capped at 32, and y1 is at least 4, so only columns 0..31 and rows 4..31
     * can change.
     */
    public void addRadialForceAtPos(float fU0Local[], float fV0Local[], float pixX, float pixY, float radius, float forceFactor) {
        int iX = (int) pixX;
        int iY = (int) pixY;
        // r is the radius rounded to the nearest integer and sets the bounding square; the circle
        // test below uses the exact radius.
        int r = (int) (radius + 0.5f);

        // Coordinates of the square of radius r centered in (pixX, pixY).
        int x1 = iX - r;
        int y1 = iY - r;
        int x2 = iX + r + 1;
        int y2 = iY + r + 1;

        // Clamp the square to the grid.
        if (x1 < 0) x1 = 0;
        if (x2 > B_NX_HALF + B_NX_HALF - 2) x2 = B_NX_HALF + B_NX_HALF - 2;
        if (y1 < 4) y1 = 4;
        if (y2 > B_NX_HALF + B_NX_HALF - 2) y2 = B_NX_HALF + B_NX_HALF - 2;

        float radius2 = radius * radius;
        for (int y = y1; y < y2; y++) {
            int elemOffset = y * (B_NX_HALF + B_NX_HALF);
            float dy = y - pixY;
            float dy2 = dy * dy;
            float tempv = dy * forceFactor;
            for (int x = x1; x < x2; x++) {
                float dx = x - pixX;
                float distanceSq = dx * dx + dy2;
                // Written as !(d > r²) so a point exactly on the circle counts. Example: centre
                // (10.5, 20), radius 2, factor 3: cell (12, 20) has dx 1.5 and distance² 2.25 <=
                // 4, so it gets u = 4.5, v = 0.
                if (!(distanceSq > radius2)) {
                    int idx = elemOffset + x;
                    fU0Local[idx] = dx * forceFactor;
                    fV0Local[idx] = tempv;
                }
            }
        }
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void disableRadialForceTouch() {
        // The last position, radius and factor stay stored; addExtForces checks only this flag.
        mRadialForceTouchEnabled = false;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void enableRadialForceTouch(final float posX, final float posY, final float radius, final float forceFactor) {
        // Takes effect at the next addExtForces call; the position and radius are compared
        // directly with cell indices.
        mRadialForceTouchEnabled = true;
        mRadialForceTouchPosX = posX;
        mRadialForceTouchPosY = posY;
        mRadialForceTouchRadius = radius;
        mRadialForceTouchForceFactor = forceFactor;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public float getFlameKillTime() {
        return flameKillTime;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public float[] getT0() {
        // NOTE: In the next call, T0 will be T1 because they flip each other
        // around.

        return T0;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void init() {
        // Restarts the 35-frame force ramp and resets inflow, kill time and touch; velocity and
        // temperature arrays keep their contents.
        frameCount = 0;
        // Enable inflow.
        doInflow = true;
        flameKillTime = 0.0f;
        mRadialForceTouchEnabled = false;
    }

    @Override
    public boolean isDoInflow() {
        return doInflow;
    }

    @Override
    public void setAccel(float newAccelX, float newAccelY) {
        // newAccelY is not stored; only the x component reaches addExtForces.
        accelX = newAccelX;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void setBuoyancy(float newNormX, float newNormY) {
        // Read by addExtForces at the next update; the starting value is (0, 1).
        buoyancyNormU = newNormX;
        buoyancyNormV = newNormY;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void setDoInflow(boolean doInflow) {
        this.doInflow = doInflow;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void setFlameKillTime(float flameKillTime) {
        this.flameKillTime = flameKillTime;
    }

    /**
     * See <code>Flame2D</code>.
     */
    @Override
    public void update() {

        // Counting first makes the first frame's ramp factor 1/35 rather than 0.
        frameCount++;

        // Inflow is written into fU0/fV0 before forces and advection read them, and the
        // temperature step runs after project so heat moves with the new velocity.
        setInflow(fU0, fV0);

        updateVelocity(); // update velocity field

        updateTemperature();
    }

    /**
     * Advances temperature by one step. It stamps smoke temperature into row 1's inflow band,
     * swaps T0 and T1, advects the stamped field through fU0/fV0 into the new T0, cools it, and
     * blurs it twice. getT0 returns the new field afterwards.
     */
    public void updateTemperature() {
        long startTime = System.currentTimeMillis();

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        final float[] t0af = T0;
        final boolean inflow = doInflow;
        for (int i = 1; i <= nx; i++) {
            // eR is 4.4, so columns 13 through 21 qualify, the same band as the velocity inflow.
            if (Math.abs(i - B_NX_HALF) < eR) {
                if (inflow) {
                    t0af[stride + i] = smokeT;
                } else {
                    t0af[stride + i] = 0.0f;
                }
            }
        }

        final float[] t1an = T1;

        // Swapping before advecting makes the stamped old field the source, T1, and puts the new
        // values in the array getT0 returns.
        T0 = t1an;
        T1 = t0af;

        advect(t1an, t0af, fU0, fV0);

        // Cool activated air.
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                final int coord = bk + i;
                // cool is the excess over airT divided by 2980, and the loss is 0.2 * 30000 *
                // cool^5 = 6000 * cool^5. An excess of 1490 gives cool 0.5 and a loss of 187.5; an
                // excess of 2980 loses 6000.
                if (t1an[coord] > airT) {
                    final float cool = (t1an[coord] - airT) * inv_smokeT_Minus_airT;
                    t1an[coord] = t1an[coord] - 0.2f * coolConst * cool * cool * cool * cool * cool;
                }
                // Below 283.1 a value becomes t² / 283.1, which meets the unchanged values at
                // 283.1 and turns 141.55 into 70.775. Because it runs after cooling, a cell cooled
                // below 283.1 is reduced again in the same pass.
                if (t1an[coord] < T_FallOff) {
                    t1an[coord] = t1an[coord] * inv_T_FallOff * t1an[coord];
                }
            }
        }

        // Blurs the new T0 in place twice, using the old array as scratch.
        filter2D(2, t1an, t0af);

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        updateTemperatureTime += thisTime;
        updateTemperatureCount++;

        if (trace && (updateTemperatureCount % 50 == 0)) {
            Log.i("updateTemperature", "updateTemperature avg = "
                    + (updateTemperatureTime / (float) updateTemperatureCount) + ", this = " + thisTime);
        }
    }

    /**
     * Fixed-point counterpart for the float fields. It converts T0 and T1 into T0x and T1x, runs
     * the stamp, advect, cool and blur steps in 16.16 on swapped local references, then converts
     * back. The velocity is converted afresh from fU0 and fV0, and the T0 and T1 references
     * themselves are not swapped.
     */
    public void updateTemperatureFP() {
        int[] t0x = FP.toFixed(T0, T0x);
        int[] t1x = FP.toFixed(T1, T1x);

        long startTime = System.currentTimeMillis();

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        final int smokeFx = FP.toFixed(smokeT);
        final int eRFx = FP.toFixed(eR);
        final int airFx = FP.toFixed(airT);
        final int invSmokeFx = FP.toFixed(inv_smokeT_Minus_airT);
        final int coolFx = FP.toFixed(coolConst);
        final int fallOffFx = FP.toFixed(T_FallOff);
        final int invFallOffFx = FP.toFixed(inv_T_FallOff);

        final boolean inflow = doInflow;
        for (int i = 1; i <= nx; i++) {
            // Distance from the centre column in 16.16, compared with eR (4.4) as in the float
            // band test.
            final int minus1 = FP.toFixed(i - B_NX_HALF);
            final int minus1f = minus1 < 0 ? -minus1 : minus1;
            if (minus1f < eRFx) {
                if (inflow) {
                    t0x[stride + i] = smokeFx;
                } else {
                    t0x[stride + i] = 0;
                }
            }
        }

        // After the swap, t1x holds the stamped old field and t0x receives the advected one.
        final int[] swap = t0x;
        t0x = t1x;
        t1x = swap;

        final int[] uFx = FP.toFixed(fU0);
        final int[] vFx = FP.toFixed(fV0);
        advectFP2(t0x, t1x, uFx, vFx);

        // Cool activated air.
        final int zero2x = FP.toFixed(0.2f);
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                final int coord = bk + i;
                if (t0x[coord] > airFx) {
                    // Same cooling and falloff curves as updateTemperature, with FP.multiply for
                    // the products.
                    final int cool = FP.multiply(t0x[coord] - airFx, invSmokeFx);
                    t0x[coord] = t0x[coord] - FP.multiply(FP.multiply(coolFx, zero2x),
                            FP.multiply(cool, cool, cool, cool, cool));
                }
                if (t0x[coord] < fallOffFx) {
                    t0x[coord] = FP.multiply(t0x[coord], invFallOffFx, t0x[coord]);
                }
            }
        }

        filter2DFP(2, t0x, t1x);

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        updateTemperatureTime += thisTime;
        updateTemperatureCount++;

        if (trace && (updateTemperatureCount % 50 == 0)) {
            Log.i("updateTemperature", "updateTemperature avg = "
                    + (updateTemperatureTime / (float) updateTemperatureCount) + ", this = " + thisTime);
        }

        // filter2DFP leaves t0x and t1x equal, so both float fields receive the result.
        FP.toFloat(t0x, T1);
        FP.toFloat(t1x, T0);
    }

    /**
     * Int-only temperature step that swaps the T0x and T1x fields themselves, as the float step
     * swaps T0 and T1. fU0x and fV0x must already hold the current velocity in 16.16.
     */
    public void updateTemperatureFP2() {
        int[] t0x = T0x;
        int[] t1x = T1x;

        long startTime = System.currentTimeMillis();

        final int nx = B_NX_HALF + B_NX_HALF - 2;
        final int ny = B_NX_HALF + B_NX_HALF - 2;
        final int stride = B_NX_HALF + B_NX_HALF;

        final boolean inflow = doInflow;
        for (int i = 1; i <= nx; i++) {
            // (i - 17) << 16 is exact for these columns and is compared with eRx, which is 4.4 in
            // 16.16.
            final int minus1 = (i - B_NX_HALF) << 16;
            final int minus1f = minus1 < 0 ? -minus1 : minus1;
            if (minus1f < eRx) {
                if (inflow) {
                    t0x[stride + i] = smokeTx;
                } else {
                    t0x[stride + i] = 0;
                }
            }
        }

        T0x = t1x;
        T1x = t0x;
        final int[] swap = t0x;
        t0x = t1x;
        t1x = swap;

        advectFP2(t0x, t1x, fU0x, fV0x);

        // Cool activated air.
        for (int j = 1; j <= ny; j++) {
            final int bk = j * stride;
            for (int i = 1; i <= nx; i++) {
                final int coord = bk + i;
                if (t0x[coord] > airTx) {
                    // Same cooling in 16.16: 13107 is 0.2, so coolScaled is about 6000, and cool5
                    // is cool to the fifth power by four successive multiplies.
                    final int cool = (int) (((long) (t0x[coord] - airTx) * inv_smokeT_Minus_airTx) >> 16);
                    // 0.2 * coolConst
                    final int coolScaled = (int) (((long) coolConstx * 13107L) >> 16);
                    int cool5 = (int) (((long) cool * cool) >> 16);
                    cool5 = (int) (((long) cool * cool5) >> 16);
                    cool5 = (int) (((long) cool * cool5) >> 16);
                    cool5 = (int) (((long) cool * cool5) >> 16);
                    t0x[coord] = t0x[coord] - (int) (((long) coolScaled * cool5) >> 16);
                }
                if (t0x[coord] < T_FallOffx) {
                    // Computes t / 283.1 first, then multiplies by t, as in the float falloff.
                    final int fallOff = (int) (((long) inv_T_FallOffx * t0x[coord]) >> 16);
                    t0x[coord] = (int) (((long) t0x[coord] * fallOff) >> 16);
                }
            }
        }

        // The blur writes into t1x and copies back, leaving the result in t0x, which is the array
        // now stored in T0x.
        filter2DFP(2, t0x, t1x);

        long endTime = System.currentTimeMillis();
        long thisTime = endTime - startTime;
        updateTemperatureTime += thisTime;
        updateTemperatureCount++;

        if (trace && (updateTemperatureCount % 50 == 0)) {
            Log.i("updateTemperature", "updateTemperature avg = "
                    + (updateTemperatureTime / (float) updateTemperatureCount) + ", this = " + thisTime);
        }
    }
}
