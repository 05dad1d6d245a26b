/*
 * Simulates a 2D flame on a bordered grid with a stable-fluids scheme. Each update first sets a
 * jet of inflow velocity and a heat source along the bottom rows, then adds buoyancy, steering,
 * accelerometer, wind and optional touch forces to the velocity. It advects the velocity, projects
 * it to reduce divergence, and then advects, cools and smooths the temperature field that callers
 * read through getT0. Velocity lives in fU0/fV0, with fU1/fV1 as advection targets, while
 * temperature ping-pongs between T0 and T1, which swap every frame. The fields x and y carry the
 * last back-traced position out of advect into the next force pass.
 */
package com.valsalia.app.simuligter.opengl.model;

import android.util.Log;

import java.util.Arrays;

@SuppressWarnings("unused")
public final class Flame2DFP implements Flame2D {

    /**
     * Base jet speed: setInflow adds it to the vertical inflow and scales the noise jitter by it,
     * and addExtForces scales the upward column force by it.
     */
    private static final float INFLOW_VEL = 18.0f;
    private static final float B_NY_HALF = 17.0f;
    /**
     * Equals 1/34 and turns a row index into a normalised height for the smoothstep in
     * addExtForces.
     */
    private static final float invB_NY = 1.0f/(2*B_NY_HALF);
    /**
     * Half-width of the inflow band: the columns with |i - 17| < 4.4, that is 13 through 21,
     * receive jet velocity and heat.
     */
    private static final float eR = 4.4f;
    private static final int MAX = 1121;
    private static final int MIN = 35;
    private static final int MAX_ITER = 6;
    private static final float C_EPS = 1e-05f;

    private static final int size = B_NXY;
    private final float[] fU0 = new float[size];
    private final float[] fV0 = new float[size];
    private final float[] fU1 = new float[size];
    private final float[] fV1 = new float[size];
    private final float[] fDiv = new float[size];
    private final float[] fP = new float[size];
    /**
     * Package-visible and reassigned every frame by the swap with T1 in updateTemperature, so it
     * cannot be final.
     */
    float T0[] = new float[size];
    private float[] T1 = new float[size];

    private static final float g_coolConst = 30000.0f;
    private static final float T_FallOff = 283.1f;
    private static final float smokeT_Minus_airT = 2980.0f;
    /**
     * Equals 1/2980, turning a temperature's excess over airT into a fraction for the fifth-power
     * cooling term.
     */
    private static final float inv_smokeT_Minus_airT = 0.00033557048f;
    private static final float invCf = 0.25f;
    /**
     * This is 1/dt for dt = 0.0175; invdtXinvCf is this value times invCf (57.142857 * 0.25), the
     * factor applied to divergence in the pressure solve.
     */
    private static final float invdt = 57.142857f;
    private static final float invdtXinvCf = 14.285714f;

    /**
     * advect leaves its last clamped back-traced position in these fields, and setInflow leaves x
     * at its last column offset; addExtForces reads y as its wind height, so y depends on the
     * previous advect call.
     */
    private float x,y;
    // u:横方向（水平）/v:縦方向（垂直）

    public Flame2DFP() {
        // init only resets flags; genN1DMap then fills the noise table that setInflow reads, once
        // per instance.
        init();
        genN1DMap(N2D_B, 32, 0.05f);
    }

    @Override
    public void init() {
        frameCount = 0;
        doInflow = true;
        flameKillTime = 0f;
        mRadialForceTouchEnabled = false;
    }

    private final static int iMid = 17;

    /**
     * Overwrites velocities rather than adding to them: each cell within radius r takes
     * forceFactor times its offset from the touch point, pushing outward for a positive factor.
     * Example: touch (10,10), r = 2 gives box columns 8..12, and cell (12,10) gets u =
     * 2*forceFactor, v = 0.
     */
    public void addRadialForceAtPos(float[] u0, float[] v0,
                                    float touchPosX, float touchPosY,
                                    float r, float forceFactor) {
        int i = (int)touchPosX;
        int j = (int)touchPosY;
        int bbX0 = i - (int) (r + 0.5f);// radius + 0.5f
        int bbY0 = j - (int) (r + 0.5f);
        int bbX1 = i + (int) (r + 0.5f) + 1;// radius + 0.5f
        int bbY1 = j + (int) (r + 0.5f) + 1;
        if (bbX0 < 0) bbX0 = 0;
        if (bbX1 > NX) bbX1 = NX;
        // Rows 0..3 are never touched, so the inflow rows 0..2 keep their jet values.
        if (bbY0 < 4) bbY0 = 4;
        if (bbY1 > NY) bbY1 = NY;
        float rS = r * r;
        for (int y = bbY0; y < bbY1; y++) {
            float yPosSq = y - touchPosY;
            for (int x = bbX0; x < bbX1; x++) {
                float xPos = x - touchPosX;
                float dSq = xPos*xPos + yPosSq*yPosSq;
                if (dSq > rS) {
                    continue;
                }
                int idx = gridIndex(x, y);
                u0[idx] = forceFactor * xPos;
                v0[idx] = forceFactor * yPosSq;
            }
        }
    }

    private boolean mRadialForceTouchEnabled;
    private float mRadialForceTouchPosX;
    private float mRadialForceTouchPosY;
    private float mRadialForceTouchRadius;
    private float mRadialForceTouchForceFactor;

    @Override
    public void enableRadialForceTouch(float touchPosX, float touchPosY, float touchRadius, float touchForceFactor) {
        // Only stores the values; addExtForces applies the force on every frame until
        // disableRadialForceTouch.
        mRadialForceTouchEnabled = true;
        mRadialForceTouchPosX = touchPosX;
        mRadialForceTouchPosY = touchPosY;
        mRadialForceTouchRadius = touchRadius;
        mRadialForceTouchForceFactor = touchForceFactor;
    }

    @Override
    public void disableRadialForceTouch() {
        mRadialForceTouchEnabled = false;
    }

    private boolean doInflow = true;
    private float flameKillTime = 0F;

    @Override
    public boolean isDoInflow() {
        return doInflow;
    }

    @Override
    public void setDoInflow(boolean doInflow) {
        this.doInflow = doInflow;
    }

    @Override
    public float getFlameKillTime() {
        return flameKillTime;
    }

    @Override
    public void setFlameKillTime(float flameKillTime) {
        this.flameKillTime = flameKillTime;
    }

    @Override
    public float[] getT0() {
        // Returns the live array, but updateTemperature swaps which array T0 refers to, so callers
        // should fetch it again after each update.
        return T0;
    }

    private final static int midX = iMid;
    private float g_TouchPointX, g_TouchPointY;
    private float g_TouchDirX = 0, g_TouchDirY = 0;

    public void setTouchPoint(float fx, float fy) {
        g_TouchPointX = fx;
        g_TouchPointY = fy;
    }

    /**
     * Row-major index with stride B_NX; an x of B_NX or more spills into the next row.
     */
    private final int gridIndex(int x, int y) {
        return B_NX * y + x;
    }

    /**
     * Writes jet velocities into the inflow band on row 1, or zeros when doInflow is false, and
     * mirrors them into rows 0 and 2. The mirroring lets the bilinear samples in advect and the
     * divergence stencil around row 1 see the same jet.
     */
    void setInflow(float[] u, float[] v) {
        float xx = x;
        for (int i = 1; i <= NX; i += 1) {
          xx = (float) (i - midX);
          if (Math.abs(xx) < eR) {
              int idx = gridIndex(i, 1);
              if (doInflow) {
                  // A noise value of 0.1 in slot 3*i gives u = 0.1 * 18 * 0.5 = 0.9; a value of
                  // 0.2 in slot 3*i+1 gives v = 1.2 * 5 + 18 = 24.
                  u[idx] = N2D_B[3*i] * INFLOW_VEL * .5F;
                  v[idx] = (N2D_B[3*i+1] + 1.0f) * 5.0f + INFLOW_VEL;
              } else {
                  u[idx] = .0F;
                  v[idx] = .0F;
              }
              // copy the inflow row to rows 0 and 2
              u[i] = u[idx];
              v[i] = v[idx];
              u[i + 2 * B_NX] = u[idx];
              v[i + 2 * B_NX] = v[idx];
          }
        }
        x = xx;
    }

    private final float N2D_B[] = new float[96];
    /**
     * For each y, writes two noise samples scaled by 0.25 into slots 3y and 3y+1, sweeping the
     * noise input over [0, 2), with the first sample shifted by startPos. With mapSize 32, the
     * highest slot written is 94, inside the 96-entry table.
     */
    void genN1DMap(float[] mapArray, int mapSize, float startPos) {
        double H = 1.5d, O = 1;
        byte OT = 4;
        float R1 = 0.25f;
        for (int y = 0; y < mapSize; y += 1) {
            float ny = (float) y * (1f / (float) mapSize);
            float noiseY1 = 2f*ny; // Scan through noise on y
            mapArray[3*y]  	 = R1*(float) Perlin.PerlinNoise1D(noiseY1+startPos, H, O, OT);
            mapArray[3*y+1]  = R1*(float) Perlin.PerlinNoise1D(noiseY1, H, O, OT);
        }
    }
    
	/**
	 * Zeroes rows 0 and 33 and columns 0 and 33 of the given array.
	 */
	void setBnd(float[] u) {
        for (int x = 0; x < B_NX; x++) {
            u[x] = 0;
            u[x + 33 * B_NX] = 0;
        }
        for (int y = 0; y < B_NY; y++) {
            u[0 + B_NX * y] = 0;
            u[33 + B_NX * y] = 0;
        }
    }

    private int frameCount = 0;
    @Override
    public void update() {
        // frameCount drives the start-up force ramp in addExtForces and the timing log every 20
        // frames.
        frameCount++;
        int frameMod = frameCount % 4;
        long t, t1, t2, t3;

        t = System.currentTimeMillis();
        //Set inject force
        setInflow(fU0, fV0);

        t1 = System.currentTimeMillis();
        // Velocity is updated before temperature, so the temperature advection uses the freshly
        // projected velocity.
        updateVelocity();
        t2 = System.currentTimeMillis();
        updateTemperature();
        t3 = System.currentTimeMillis();

        if (frameCount % 20 == 0) {
            Log.i("iLightr.iLightrActivity", "setInFlow: " + (t1 - t) +
                    ", updateVelocity: " + (t2 - t1) +
                    ", updateTemp: " + (t3 - t2));
        }
    }

    public void updateVelocity() {
        // Both advect calls read the same pre-advection fU0/fV0, which is why their results go to
        // fU1/fV1 and only project writes back into fU0/fV0.
        addExtForces();
        // Advection to obtain fU1 (by Euler method)
        advect(fU1, fU0, fU0, fV0);
        // Advection to obtain fV1 (by Euler method)
        advect(fV1, fV0, fU0, fV0);

        project(fU0, fU1, fV0, fV1, fDiv);
    }

    private static final float min_dt = 0.0175f;
    private static final float max_dt = min_dt * 2.0f;
    private static final float dt = min_dt;

    /**
     * Semi-Lagrangian step: each cell, border included, traces back dt * velocity and samples
     * dens0 bilinearly, so dens1 must be a different array from dens0. Example: cell (5,5), u =
     * 20, v = 40 traces back to (4.65, 4.3) and blends cells (4..5, 4..5) with weights s1 = 0.65,
     * t1 = 0.3.
     */
    void advect(float[] dens1, float[] dens0, float[] u, float[] v) {
        float xPos = x, yPos = y;
        float fnDt = 1.0f * dt;

        for (int y = 0; y < B_NY; y ++) {
            for (int x = 0; x < B_NX; x ++) {
                int idx = gridIndex(x, y);
                // trace back along the velocity field
                xPos = x - fnDt * u[idx];
                yPos = y - fnDt * v[idx];

                int x0 = (int)xPos;
                int y0 = (int)yPos;
                // Tested on the position, not on x0: the cast truncates -0.5 to 0.
                if (xPos < 0) {
                    x0 = 0;
                    xPos = x0;
                } else if (x0 > NX) {
                    x0 = NX;
                    xPos = x0;
                }
                if (yPos < 0) {
                    y0 = 0;
                    yPos = y0;
                } else if (y0 > NY) {
                    y0 = NY;
                    yPos = y0;
                }

                int idx00 = gridIndex(x0, y0);
                int idx01 = gridIndex(x0, y0 + 1);
                int idx10 = gridIndex(x0 + 1, y0);
                int idx11 = gridIndex(x0 + 1, y0 + 1);
                float s1 = xPos - x0;
                float t1 = yPos - y0;
                float s0 = 1.0f - s1;
                float t0 = 1.0f - t1;
                dens1[idx] = (dens0[idx00] * s0 + dens0[idx10] * s1) * t0
                        + (dens0[idx01] * s0 + dens0[idx11] * s1) * t1;
            }
        }
        x = xPos;
        y = yPos;
    }

    /**
     * Heats the inflow band, swaps the buffers, advects, cools and smooths the temperature field.
     */
    public void updateTemperature() {
        float temp0, temp1;

        float T0a[] = T0;
        
        // heat source on the inflow row
        for (int x = 1; x <= NX; x += 1) {
            if (Math.abs(x - midX) < eR) {
                if (doInflow) {
                    T0a[B_NX + x] = smokeT;
                } else {
                    T0a[B_NX + x] = 0f;
                }
            }
        }

		// After the swap, the new T0 receives the advected copy of the heated old array, and T1
		// becomes the scratch buffer for filter2D.
		float T0b[] = T0, T0t[] = T1; // swap
		T0 = T0t; 
		T1 = T0b;
        
        advect(T0t, T0b, fU0, fV0);
        for (int x = 1; x <= NX; x += 1) {
            int idx = gridIndex(x, 0);
            for (int y = 1; y <= NY; y ++) {
                idx += B_NX;
                // Cooling grows with the fifth power of the excess: 1490 above airT removes 0.5^5
                // * 6000 = 187.5, while 2980 above removes 6000.
                if (T0t[idx] > airT) {
                    temp0 = T0t[idx] - airT; 
                    temp1 = temp0 * inv_smokeT_Minus_airT;
                    T0t[idx] -= 6000.0f * temp1 * temp1 * temp1 * temp1 * temp1;
                }
                // Replaces T with T*T/T_FallOff, so 141.55 becomes 70.775 and cool cells decay
                // fast toward zero.
                if (T0t[idx] < T_FallOff) {
                    T0t[idx] = T0t[idx] / T_FallOff * T0t[idx];
                }
            }
        }
        // filter2D copies all of T1 back into T0t, so the border cells of T0t take whatever values
        // T1 holds there.
        filter2D(2, T0t, T1);
    }

    private final float buoy = 0.3f;
    private final float g_vortConf = 2.5f;
    void addExtForces() {
        float fnDt = dt;
        int idx, idy;

        // Buoyancy follows temperature: with T0 = 1000 and buoyancyNormV = 1, each cell's v grows
        // by 1000 * 0.0175 * 0.3 = 5.25.
        float bnd_buoyancyU = fnDt * buoyancyNormU;
        float bnd_buoyancyV = fnDt * buoyancyNormV;
        final float fFac = buoy;

        float fExternalForce_Y, fBuoyancyForce_Y;
        final float b_D = invB_NY;

        // init 1st to store force / buoyancy
        for (int y = 1; y <= NY; y++) {
            int rowStart = y*B_NX;
            for (int x = 1; x <= NX; x++) {
                idx = rowStart + x;
                fU0[idx] += T0[idx] * (bnd_buoyancyU * fFac);
                fV0[idx] += T0[idx] * (bnd_buoyancyV * fFac);
            }
        }

        // ramp the inject force up over the first frames
        float g_T0ff = 1f;
        // At frame 7 the steering force is scaled by 0.2; from frame 35 on it applies in full.
        if (frameCount < 35) g_T0ff = (float)frameCount / 35;

        // apply force / buoyancy
        float g_DirLen = Math.abs(buoyancyNormV);
        float g_WndSpd = Math.abs(buoyancyNormU);
        float g_WindSpB = y;
        final float accFac = 2.5f;
        // accelX pushes sideways by accelX * 2.5 and upward by |accelX| * 2.5 in every interior
        // cell.
        float g_AccelD = accelX;
        for (int y = 1; y <= NY; y++) {
        	idy = y*B_NX;
            for (int x = 1; x <= NX; x++) {
            	idx = idy + x;
                // fY = y/34, so row 17 gives fY = 0.5 and smooth = 0.5.
                float fY = (float) y * b_D;
                float fY2 = fY * fY;
                // smoothstep of the normalized height
                float smooth = 3.0f * fY2 - 2.0f * fY2 * fY;
                float fX = (float) (midX - x);
                float g_TemperatureV, g_TemperatureU;
                fExternalForce_Y = 0;

                float f_InjectForce = fExternalForce_Y + fX * smooth * .58f;
                // At x = 12, y = 17: fX = 5, giving 1.45 - 0.5 = 0.95 times |buoyancyNormV|, a
                // push toward the centre. The two terms balance at smooth ≈ 0.256; below that
                // height the sign flips and pushes outward.
                f_InjectForce = (f_InjectForce + -fX * (1.0f - smooth) * .20f) * g_DirLen;

                g_TemperatureU = 1.0f * f_InjectForce;
                g_TemperatureV = 0.0f * f_InjectForce;
                fU0[idx] += (g_TemperatureU * g_T0ff) + (g_AccelD * accFac);
                fV0[idx] += (g_TemperatureV * g_T0ff) + (Math.abs(g_AccelD) * accFac);
                // g_WindSpB is the same for every cell, so once it exceeds 17 all cells lose the
                // same amount: 25.5 gives fD = 0.5 and subtracts 0.85 * |buoyancyNormU|.
                if (g_WindSpB > B_NY_HALF) {
                    float fD = (g_WindSpB - B_NY_HALF) / B_NY_HALF;
                    fV0[idx] -= fD * g_WndSpd * 1.7f;
                }
            }
        }

        // upward inflow force, strongest at the centre column
        float b = g_WindSpB / (2 * B_NY_HALF);
        for (int y = 1; y <= NY; y++) {
        	idy = B_NX * y;
            for (int x = 1; x <= NX; x++) {
            	idx = idy+x;
                float fD = Math.abs((float) (x - midX));
                // The column force peaks at the centre: column 17 gets 18 * (1-b) * 17 * 0.075 =
                // 22.95 * (1-b), and column 1 gets only 1.35 * (1-b).
                fBuoyancyForce_Y = INFLOW_VEL * (1 - b) * (midX - fD) * .075f;
                fV0[idx] += fBuoyancyForce_Y;
            }
        }
        y = g_WindSpB;

        // Applied last, so the touch disc overrides every force added above.
        if (mRadialForceTouchEnabled) {
            addRadialForceAtPos(fU0, fV0, mRadialForceTouchPosX, mRadialForceTouchPosY,
                    mRadialForceTouchRadius, mRadialForceTouchForceFactor);
        }
    }

    /**
     * Explicit Euler step over every cell, border included.
     */
    void addForce(float[] u, float[] v, float[] forceU, float[] forceV) {
        for (int i = 0; i < size; i++) {
            u[i] += forceU[i] * dt;
            v[i] += forceV[i] * dt;
        }
    }

    /**
     * Computes the divergence of fU1/fV1, solves for pressure and writes the corrected velocity
     * into comp_u/comp_v; the parameter names shadow the fields.
     */
    void project(float[] comp_u, float[] fU1, float[] comp_v, float[] fV1,
                 float[] div) {
        int x, y, k;
        float h;
        int idx;
        float temp_div;

        // Set initial values for pressure array
        Arrays.fill(fP, 0);

        // Calculate divergence
        for (y = 1; y <= NY; ++y) {
            idx = B_NX * y + 1;
            for (x = 1; x <= NX; ++x, ++idx) {
                temp_div = (fU1[idx + 1] - fU1[idx - 1] + (fV1[idx + B_NX] - fV1[idx - B_NX])) * 0.5f;
                div[idx] = temp_div;
            }
        }
        
        // POISSON ITERATION (in place)
        for (k = 0; k < MAX_ITER; k++) {
	        for (y = 1; y <= NY; y++) {
	            idx = B_NX * y + 1;
                for (x = 1; x <= NX; x++, idx++) {
                    temp_div = fP[idx - 1] + fP[idx + 1] +
                            fP[idx - B_NX] +
                            fP[idx + B_NX];
                    // Divergence is scaled by invdtXinvCf, that is 0.25/dt.
                    temp_div = 0.25f * temp_div - div[idx] * invdtXinvCf;
                    fP[idx] = temp_div;
                }
            }
        }
        //END: POISSON ITERATION

        // SUBTRACT PRESSURE GRADIENT
        for (y = 1; y <= NY; y++) {
            idx = B_NX * y + 1;
            for (x = 1; x <= NX; x++, idx++) {
                h = dt * ((fP[idx + 1] - fP[idx - 1]) * 0.5f);
                // Only interior cells are written; border velocities such as the inflow rows 0
                // keep their earlier values.
                comp_u[idx] = fU1[idx] - h;
                h = dt * ((fP[idx + B_NX] - fP[idx - B_NX]) * 0.5f);
                comp_v[idx] = fV1[idx] - h;
            }
        }
    }

    /**
     * Each pass smooths the interior of dens into dens0, then copies all of dens0 back. The
     * weights sum to 7 (4 * 0.25 + 4 * 0.5 + 4), so balance = 1/7 leaves a uniform field
     * unchanged.
     */
    void filter2D(int window, float dens[], float dens0[]) {
        int x, y;
        int idx;

        // 3x3 weighted smoothing, result copied back into dens
        for (int w = 0; w < window; w++) {
            for (y = 1; y <= NY; y ++) {
                idx = B_NX * y + 1;
                for (x = 1; x <= NX; x ++, idx++) {
                    dens0[idx] =  (.25f * dens[idx - 1 - B_NX] + 0.5f * dens[idx - B_NX] + 0.25f *dens[idx + 1 - B_NX] +
                                        0.5f * dens[idx - 1] + 4f * dens[idx] + 0.5f * dens[idx + 1] +
                                        0.25f *dens[idx -1 + B_NX] + 0.5f * dens[idx + B_NX] + 0.25f *dens[idx + 1 + B_NX] ) * balance;
                }
            }
            System.arraycopy(dens0, 0, dens, 0, size);
        }
    }

    private float buoyancyNormU = 0f;
    /**
     * The default (0, 1) makes buoyancy point straight up and sets the steering scale
     * |buoyancyNormV| to 1.
     */
    private float buoyancyNormV = 1f;
    @Override
    public void setBuoyancy(float uValue, float vValue) {
        buoyancyNormU = uValue;
        buoyancyNormV = vValue;
    }
    private float g_valueX = 0, g_valueY = 0;
    private final float balance = 1F/7f;

    private float accelX = 0f;
    private float accelY = 0f;
    @Override
    public void setAccel(float ax, float ay) {
        accelX = ax;
        accelY = ay;
    }

}
