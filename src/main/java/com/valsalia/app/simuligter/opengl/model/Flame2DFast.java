/*
 * Runs a small 2D flame simulation on a bordered grid in 16.16 fixed-point integers and mirrors
 * the temperature as floats for callers. Each update() writes noisy nozzle velocity near the
 * middle column. updateVelocity then adds buoyancy, wind and inflow forces, self-advects the
 * velocity and projects it toward zero divergence. updateTemperature injects smoke temperature,
 * advects it with the new velocity, cools it and blurs it. The grids are static, so every instance
 * shares the same arrays, and the setters change the forces applied on the next update.
 */
package com.valsalia.app.simuligter.opengl.model;

import android.util.Log;

import com.valsalia.app.simuligter.util.FP;

import java.util.Arrays;

public class Flame2DFast implements Flame2D {

  private static final int MIN = 35;
  private static final int MAX = 1121;
  /**
   * Middle column of the nozzle, and the centre line the wind and inflow profiles in addExtForces
   * are measured from.
   */
  private static final int midX = 17 ;
  private static final int iMid = 17;
  private static final int size = B_NXY;
  private static final int INFLOW_VEL = 18;

  private static final float buoy = 0.3f;
  private static final float min_dt         = 0.0175f;
  private static final float max_dt         = 0.0350f;
  /**
   * Normalises filter2D's kernel, whose nine weights (corners 0.25, edges 0.5, centre 4) sum to 7.
   */
  private static final float balance = 1f / 7f;

  /**
   * Relaxation sweeps per pressure solve; each sweep is a full pass over the interior.
   */
  private static final int MAX_ITER = 6;
  /**
   * The time step is fixed at min_dt, and the fixed-point dt constants below derive from it.
   */
  private static final float dt = min_dt;
  private static final float invdt = 1.f / dt;
  /**
   * Nozzle half-width: columns whose distance from midX is below 4.4, that is columns 13 to 21,
   * receive inflow velocity and smoke.
   */
  private static final float eR = 4.4f;
  /**
   * One quarter, the neighbour-average weight in the pressure relaxation.
   */
  private static final float invCf = 1.f / (1 << 2);

  private static final float inv_smokeT_Minus_airT = 1f / (smokeT - airT);
  private static final float C_EPS = 1e-5f;
  /**
   * With fp_ptTwo, full smoke temperature cools by 0.2 * 30000 = 6000 units per step.
   */
  private static final float coolConst = 30000f;

  /**
   * Last clamped backtrace position written by advect; addExtForces reads y and writes it back
   * after a fixed-point round trip.
   */
  private float x,y;
  private float accelX, accelY;

  /**
   * When false, setInflow and updateTemperature write zeros into the nozzle cells instead of noise
   * and smoke.
   */
  private boolean doInflow = true;

  /**
   * Stored by enableRadialForceTouch and cleared by init; addRadialForceAtPos takes its parameters
   * explicitly instead.
   */
  private boolean mRadialForceTouchEnabled;
  private float mRadialForceTouchPosX;
  private float mRadialForceTouchPosY;
  private float mRadialForceTouchRadius;
  private float mRadialForceTouchForceFactor;

  /**
   * 0.25 in 16.16 fixed point, the same value as invCf.
   */
  public static final int invCfi = FP.QUARTER;

  private static final float invdtXinvCf = invdt * invCf;
  /**
   * Literal 16.16 form of invdt * invCf: 57.142857 * 0.25 = 14.285714, times 65536 is about
   * 936228.6, truncated; it does not follow changes to dt.
   */
  public static final int invdtXinvCfi = 936228;

  private static final int iinv_smokeT_Minus_airT = FP.toFixed(inv_smokeT_Minus_airT);

  /**
   * Temperatures below this fade quadratically in updateTemperature: T becomes T * T / 283.1.
   */
  private static final float T_FallOff = 283.1f;
  private static final int fp_T_FallOff = FP.toFixed(T_FallOff);
  private static final float invT_FallOff = 1.f / T_FallOff;
  private static final int fp_invT_FallOff = FP.toFixed(invT_FallOff);

  private static final float smokeT_Minus_airT = smokeT - airT;

  private static final int imidX = FP.toFixed(midX);

  private static final float B_NY_HALF = 17.f;
  private static final float invB_NY_HALF = 1f / B_NY_HALF;
  private static final float invB_NY  = 1f / 34f;

  private static final int iB_NY_HALF = FP.toFixed(B_NY_HALF);
  private static final int iinvB_NY_HALF = FP.toFixed(invB_NY_HALF);
  private static final int iinvB_NY = FP.toFixed(invB_NY);

  private static final int idt = FP.toFixed(dt);
  private static final int iinvCf = FP.toFixed(invCf);
  private static final int iinvdtXinvCf = FP.toFixed(invdtXinvCf);
  private static final int iINFLOW_VEL = FP.toFixed(INFLOW_VEL);

  private int frameCount = 0;

  /**
   * Buoyancy direction set by setBuoyancy; the default (0, 1) lifts hot cells along v only.
   */
  private float buoyancyNormU = 0;
  private float buoyancyNormV = 1;
  private float flameKillTime = 0;

  private float g_TouchPointX = 0;
  private float g_TouchPointY = 0;

  private float g_TouchDirX = 0;
  private float g_TouchDirY = 0;

  private static final float[] fU0 = new float[size];
  private static final float[] fV0 = new float[size];
  private static final float[] fU1 = new float[size];
  private static final float[] fV1 = new float[size];
  private static final float[] fDiv = new float[size];
  private static final float[] fP = new float[size];

  /**
   * Float copy of the temperature, refreshed at the end of each update and returned directly by
   * getT0, so callers hold the live array.
   */
  static float[] T0 = new float[size];
  private static float[] T1 = new float[size];

  /**
   * Noise table of 32 entries with stride 3: slot 0 holds sideways noise, slot 1 upward noise, and
   * slot 2 stays zero.
   */
  private static final float[] N2D_B = new float[32 * 3];
  private static final int[] iN2D_B = new int[N2D_B.length];
  static {
    genN1DMap(N2D_B, 32, 0.05f);
    FP.toFixed(N2D_B, iN2D_B);
  }

  /**
   * update passes iU0/iV0 through forces and advection into iU1/iV1, then projects back into
   * iU0/iV0, which hold the velocity between frames.
   */
  private static final int[] iU0 = new int[fU0.length];
  private static final int[] iU1 = new int[fU1.length];
  private static final int[] iV0 = new int[fV0.length];
  private static final int[] iV1 = new int[fV1.length];
  private static final int[] iDiv = new int[fDiv.length];
  private static final int[] iP = new int[fP.length];

  /**
   * Not final because update swaps them every frame.
   */
  private static int[] iT0 = new int[T0.length];
  private static int[] iT1 = new int[T1.length];

  private static final int fp_smokeT = FP.toFixed(smokeT_Minus_airT + airT);
  private static final int fp_airT = FP.toFixed(airT);
  private static final int fp_ptTwo = FP.toFixed(0.2f);
  private static final int icoolConst = FP.toFixed(coolConst);
  private static final int fp_balance = FP.toFixed(balance);

  /**
   * Sets the same start state as init, plus zero touch, zero acceleration and upward buoyancy; the
   * shared grids are not cleared.
   */
  public Flame2DFast() {
    doInflow = true;
    flameKillTime = 0.f;

    g_TouchPointX = 0;
    g_TouchPointY = 0;
    g_TouchDirX = 0;
    g_TouchDirY = 0;

    frameCount = 0;

    buoyancyNormU = 0;
    buoyancyNormV = 1;
    accelX = 0;
    accelY = 0;
    init();
  }

  private final int index(int x, int y) {
    return y * B_NX + x;
  }

  /**
   * Float wrapper around the relaxation that project uses. It converts div and p to 16.16, runs
   * MAX_ITER in-place sweeps over interior cells and returns a new float array, taking border
   * values from p.
   */
  private float[] gaussSeidelRelaxationFP(float[] div, float[] p) {
    final int[] iDivFP = FP.toFixed(div);
    final int[] iPFP = FP.toFixed(p);

    for (int k = 0; k < MAX_ITER; k++) {
      for (int j = 1; j <= NY; j++) {
        int cR = j * B_NX;

        for (int i = 1; i <= NX; i++) {
          int ij = cR + i;
          int tmpP = iPFP[ij - 1] + iPFP[ij + 1] +
              iPFP[ij - B_NX] + iPFP[ij + B_NX];

          tmpP = (int) (((long) tmpP * (long) invCfi) >> 16);

          // p = (sum of four neighbours) / 4 - div / (4 * dt), the discrete Poisson update for
          // unit cell spacing.
          iPFP[ij] = tmpP - (int) (((long) iDivFP[ij] * (long) invdtXinvCfi) >> 16);
        }

      }

    }

    return FP.toFloat(iPFP);
  }

  /**
   * Fills slots 0 and 1 of each stride-3 entry with 1D noise scaled by 0.25, sampled at 2i/LEN +
   * offset and 2i/LEN; for LEN 32 and i 8 these are times 0.55 and 0.5.
   */
  static void genN1DMap(final float M[], final int LEN, final float offset) {
    final float NOISE_SCALE = 0.25f;

    final int   OCTAVES     = 4;
    final float FREQUENCY   = 1.5f;
    final float persistence = 1.f;
    for (int i = 0; i < LEN; i++) {
      final float leftTimeSrc = (float) i * (1.f / (float) LEN);
      final float leftTime = leftTimeSrc * 2.f;
      final float rightTime = leftTime + offset;

      float rX = (float) Perlin.PerlinNoise1D(rightTime, FREQUENCY, persistence, OCTAVES);
      rX *= NOISE_SCALE;
      M[i * 3] = rX;

      rX = (float) Perlin.PerlinNoise1D(leftTime, FREQUENCY, persistence, OCTAVES);
      rX *= NOISE_SCALE;
      M[i * 3 + 1] = rX;
    }
  }


  /**
   * Adds three forces to the interior of u and v: buoyancy from s along the buoyancy direction, a
   * sideways wind plus acceleration term, and an upward inflow profile. Inside the loops y is the
   * loop row; outside them y is the field, so yPosFP is the same for every cell.
   */
  void addExtForces(int u[], int v[], int s[], int buoyancy) {
    final int bf = FP.toFixed(0.3f);
    final int bfAtBNUx = FP.toFixed(buoyancyNormU);
    final int bfAtBNUy = FP.toFixed(buoyancyNormV);

    // dt * 0.3 = 0.00525, so with direction (0, 1) a cell at temperature 100 gains 0.525 in v and
    // nothing in u.
    int buoyU0  = FP.multiply(idt, bf);
    final int scaledBuoX = FP.multiply(buoyU0, bfAtBNUx);
    final int scaledBuoY = FP.multiply(buoyU0, bfAtBNUy);

    for (int y = 1; y <= NY; y++) {
      int cR = y * B_NX;
      for (int x = 1; x <= NX; x++) {
        final int xyIndex = cR + x;
        u[xyIndex] += (int) (((long) scaledBuoX * (long) s[xyIndex]) >> 16);
        v[xyIndex] += (int) (((long) scaledBuoY * (long) s[xyIndex]) >> 16);
      }
    }

    // frameCount is incremented before this runs, so the first update uses 1/35, and the factor is
    // 1 from frame 35 on.
    int initWindThetaFP = FP.ONE;

    // fade the wind in over the first frames
    if (frameCount < 35) {
      initWindThetaFP = FP.divide(FP.toFixed(frameCount), FP.toFixed(35.f));
    }

    final int absNormV = FP.toFixed(Math.abs( buoyancyNormV ));
    final int absNormU = FP.toFixed(Math.abs( buoyancyNormU ));

    int yPosFP = FP.toFixed(y);

    final int biased_cos_coef = FP.toFixed(0.58f);
    final int biased_a = FP.toFixed(0.2f);
    final int biased_b = FP.toFixed(1.7f);
    final int biased_c = FP.toFixed(2.5f);
    final int biased_d = FP.toFixed(0.075f);

    for (int y = 1; y <= NY; y++) {
      int cR = y * B_NX;
      int y2 = FP.toFixed(y);

      for (int x = 1; x <= NX; x++) {
        final int xyIndex = cR + x;

        int windU = FP.ONE;
        int windV = 0;

        // smoothstep of the normalized row height: 3t^2 - 2t^3
        int t = (int) ( ((long) y2 * (long) iinvB_NY) >> 16);
        int tSq = (int) ( ((long) t * (long) t) >> 16);
        int threeTSq = (int) ( ((long) FP.toFixed(3) * (long) tSq) >> 16);
        int twoTSq = (int) ( ((long) FP.toFixed(2) * (long) tSq) >> 16);
        int twoTCube = (int) ( ((long) twoTSq * (long) t) >> 16);
        // Row 17: t = 0.5 and blend = 0.75 - 0.25 = 0.5.
        int blend = threeTSq - twoTCube;
        int invBlend = FP.ONE - blend;

        int xP = FP.toFixed(midX - x);
        int xyN = -xP;

        // Row 17, column 12 (xP = 5): 5 * 0.5 * 0.58 - 5 * 0.5 * 0.2 = 0.95, times |normV|.
        // Columns left of the middle get positive u and columns right of it get negative u.
        int xyWeight = 0 ;
        xyWeight += (int) ( ((long) FP.multiply(xP, blend) * (long) biased_cos_coef) >> 16);
        xyWeight += (int) ( ((long) FP.multiply(xyN, invBlend) * (long) biased_a) >> 16);

        xyWeight = (int) (((long) xyWeight * (long) absNormV) >> 16);
        windU = (int) (((long) windU * (long) xyWeight) >> 16);
        // windV starts at 0, so the wind adds only to u.
        windV = (int) (((long) windV * (long) xyWeight) >> 16);

        int scaledInitWT = (int) ( ((long) windU * (long) initWindThetaFP) >> 16);
        // buoyancy is accelX in 16.16: u gains 2.5 times it with its sign, and v gains 2.5 times
        // its magnitude.
        u[xyIndex] += scaledInitWT + (int) ( ((long) buoyancy * (long) biased_c) >> 16);

        int absBuoyancy = buoyancy < 0 ? -buoyancy : buoyancy;
        scaledInitWT = (int) ( ((long) windV * (long) initWindThetaFP) >> 16);
        v[xyIndex] += scaledInitWT + (int) ( ((long) absBuoyancy * (long) biased_c) >> 16);

        // Compares the field position with 17; above it, v loses (y - 17) / 17 * |normU| * 1.7.
        if (yPosFP > iB_NY_HALF) {
          int yAboveHalf = (int) ( ((long) (yPosFP - iB_NY_HALF) * (long) iinvB_NY_HALF) >> 16);
          v[xyIndex] -= (int) ( ((long) FP.multiply(yAboveHalf, absNormU) * (long) biased_b) >> 16);
        }
      }
    }

    // upward inflow, strongest in the middle column and fading with height
    for (int y = 1; y <= NY; y++) {
      int cR = y * B_NX;
      for (int x = 1; x <= NX; x++) {
        final int xyIndex = cR + x;
        // In 16.16, imidX - |xOffset| is 17 - |x - 17|, largest at the middle column.
        int xOffset = (x - midX) << 16;
        int heightFade = FP.ONE - (int) ( ((long) yPosFP * (long) iinvB_NY) >> 16);
        int inflow = (int) ( ((long) iINFLOW_VEL * (long) heightFade) >> 16);
        inflow = (int) ( ((long) inflow * (long) (imidX - Math.abs(xOffset))) >> 16);
        // At x = 17 with heightFade 1: 18 * 17 * 0.075 = 22.95; at x = 1: 18 * 0.075 = 1.35.
        v[xyIndex] += (int) ( ((long) inflow * (long) biased_d) >> 16);
      }
    }

    y = FP.toFloat(yPosFP);
  }

  /**
   * Explicit Euler step on float grids, border included.
   */
  void addForce(float u[], float v[], float f1[], float f2[]) {
    for (int i = 0; i < size; i++) {
      u[i] += f1[i] * dt;
      v[i] += f2[i] * dt;
    }
  }

  /**
   * Writes, rather than adds, a force proportional to each cell's offset from (posX, posY) for
   * cells within radius. Upper bounds are exclusive and clamped to NX and NY, and rows below 4 are
   * skipped. Radius 2.3 gives cellRadius 2, so posX 10.4 scans columns 8 to 12; cell (12, 8) with
   * posY 8 has dx 1.6 and squared distance 2.56 ≤ 5.29, so f1 = 1.6 * forceFactor.
   */
  public void addRadialForceAtPos(float f1[], float f2[], float posX, float posY, float radius, float forceFactor) {
    int cellRadius = (int) (.5f + radius);
    int radiusU0 =  (int)(posX) - cellRadius;
    int radiusV0 =  (int)(posY) - cellRadius;
    int radiusU1 =  (int)(posX) + cellRadius + 1;
    int radiusV1 =  (int)(posY) + cellRadius + 1;

    if (radiusU0 < 0) radiusU0 = 0;
    if (radiusU1 > NX) radiusU1 = NX;

    if (radiusV0 < 4) radiusV0 = 4;
    if (radiusV1 > NY) radiusV1 = NY;
    // Squared radius, compared against squared distance to avoid a square root; it shadows the
    // static size.
    float size = radius * radius;

    for (int j = radiusV0; j < radiusV1; j++) {
      float dx, dy, len;
      dy = j - posY;
      for (int i = radiusU0; i < radiusU1; i++) {
        dx = i - posX;
        len = dx * dx + dy * dy;
        if (len > size) continue;
        int id = index(i, j);
        f1[id] = dx * forceFactor;
        f2[id] = dy * forceFactor;
      }
    }
  }

  /**
   * Semi-Lagrangian advection: for every cell, border included, steps back along (u, v) by dt,
   * clamps to [0, NX] by [0, NY] and bilinearly samples d0 into d. d and d0 must be different
   * arrays, because d0 is read at other cells after earlier cells of d are written.
   */
  void advect(int d[], int d0[], int u[], int v[]) {
    int xFP = FP.toFixed(x);
    int yFP = FP.toFixed(y);
    int maxxFP = FP.toFixed(NX);
    int maxyFP = FP.toFixed(NY);

    for (int j = 0; j < B_NY; j++) {
      int cR = j * B_NX;
      int jFP = FP.toFixed(j);

      for (int i = 0; i < B_NX; i++) {
        int ij = cR + i;
        int tempUPosS =  (int) ( ((long) idt * (long) u[ij]) >> 16);
        // Converts i to 16.16; for example, i 3 with u 42.857 backtraces to 3 - 0.75 = 2.25.
        xFP =  (int) (i * 65536.0f) - tempUPosS;
        int tempVPosS =  (int) ( ((long) idt * (long) v[ij]) >> 16);
        yFP =  jFP - tempVPosS;

        // if off-boundary, clamp
        if (xFP < 0) {
          xFP = 0;
        } else if (xFP > maxxFP) {
          xFP = maxxFP;
        }

        if (yFP < 0) {
          yFP = 0;
        } else if (yFP > maxyFP) {
          yFP = maxyFP;
        }

        // For x 2.25, x0 = 2 and tmpX1 = 0.25, so the row sample is 0.75 * d0(2) + 0.25 * d0(3).
        int x0 = xFP >> 16;
        int y0 = yFP >> 16;
        int x1 = x0 + 1;
        int y1 = y0 + 1;

        int tmpX1 = xFP - (x0 << 16);
        int tmpY1 = yFP - (y0 << 16);
        int x0S = FP.ONE - tmpX1;
        int y0S = FP.ONE - tmpY1;

        int vx0 = d0[index(x0, y0)];
        int   s00  =  (int) ( ((long) vx0 * (long) x0S) >> 16);
        int   s10  =  (int) ( ((long) d0[index(x1, y0)] * (long) tmpX1 ) >> 16);

        int   vx = s00 + s10;

        vx =  (int) ( ((long) vx * (long) y0S) >> 16);

        s00 =  (int) ( ((long) d0[index(x0, y1) ] * (long) x0S >> 16) );
        s10 =  (int) ( ((long) d0[index(x1, y1) ] * (long) tmpX1 ) >> 16);

        vx += (int) ( ((long) (s00 + s10) * (long) tmpY1) >> 16);
        d[ij] = vx;
      }
    }

    // Keeps the last cell's position, which addExtForces reads through y.
    x = FP.toFloat(xFP);
    y = FP.toFloat(yFP);
  }


  @Override public void disableRadialForceTouch() {
    mRadialForceTouchEnabled = false;
  }

  @Override public void enableRadialForceTouch(float posX, float posY, float radius, float forceFactor) {
    mRadialForceTouchEnabled = true;
    mRadialForceTouchPosX = posX;
    mRadialForceTouchPosY = posY;
    mRadialForceTouchRadius = radius;
    mRadialForceTouchForceFactor = forceFactor;
  }


  /**
   * Applies count passes of a 3x3 weighted blur to the interior of s, writing into d, then copies
   * all of d back into s, so both arrays end with the result. This method never writes d's border
   * cells, so each copy carries d's existing border into s.
   */
  void filter2D(int count, int s[], int d[]) {
    for (int i = 0; i < count; i++) {
      for (int j = 1; j <= NY; j++) {
        int cR = j * B_NX;

        for (int k = 1; k <= NX; k++) {
          int ij = cR + k;

          int sum;

          sum = (int) ( ((long) s[ij - B_NX - 1] * (long) FP.QUARTER) >> 16);
          sum += (int) ( ((long) s[ij - B_NX] * (long) FP.QUARTER * 2) >> 16);
          sum += (int) ( ((long) s[ij - B_NX + 1] * (long) FP.QUARTER) >> 16);

          sum += (int) ( ((long) s[ij - 1] * (long) FP.QUARTER * 2) >> 16);
          sum += (int) ( ((long) s[ij] * (long) FP.QUARTER * 16) >> 16);
          sum += (int) ( ((long) s[ij + 1] * (long) FP.QUARTER * 2) >> 16);

          sum += (int) ( ((long) s[ij + B_NX - 1] * (long) FP.QUARTER) >> 16);
          sum += (int) ( ((long) s[ij + B_NX] * (long) FP.QUARTER * 2) >> 16);
          sum += (int) ( ((long) s[ij + B_NX + 1] * (long) FP.QUARTER) >> 16);

          // Divides by the kernel's total weight, so a uniform field keeps its value: 7c / 7 = c.
          sum = (int) ( ((long) sum * (long) fp_balance) >> 16);
          d[ij] = sum;
        }
      }

      System.arraycopy(d, 0, s, 0, size);
    }
  }


  @Override public float getFlameKillTime() {
    return flameKillTime;
  }

  @Override
  public float[] getT0() {
    return T0;
  }

  @Override
  public void init() {
    frameCount = 0;

    doInflow = true;
    flameKillTime = 0.f;

    mRadialForceTouchEnabled = false;
  }

  @Override
  public boolean isDoInflow() {
    return doInflow;
  }

  /**
   * Computes div as half the central-difference divergence, relaxes pressure s from zero for
   * MAX_ITER sweeps, then subtracts dt times its gradient. It reads uIn and vIn and writes uOut
   * and vOut, so the advected grids are passed as input.
   */
  void project(int uOut[], int uIn[], int vOut[], int vIn[], int div[], int s[]) {
    // Zeroing s also keeps its border at zero, since the sweeps write only interior cells.
    Arrays.fill(s, 0);
    for (int j = 1; j <= NY; j++) {
      int jMinus1xN = j * B_NX;

      for (int i = 1; i <= NX; i++) {
        int ij = jMinus1xN + i;

        int sumUDelta = (uIn[ij + 1] - uIn[ij - 1]);
        int sumVDelta = (vIn[ij + B_NX] - vIn[ij - B_NX]);
        sumUDelta += sumVDelta;
        // 32768 is 0.5 in 16.16, the factor of a central difference over two cells.
        int vIJ = (int) ( ((long) sumUDelta * 32768L) >> 16);
        div[ij] = vIJ;
      }
    }

    for (int i = 0; i < MAX_ITER; i++) {
      for (int j = 1; j <= NY; j++) {
        int jMinus1xN = j * B_NX;

        for (int k = 1; k <= NX; k++) {

          int ij = jMinus1xN + k;
          // Updated in place, so the left and upper neighbours already hold this sweep's values.
          int sIJ = s[ij - 1] + s[ij + 1] +
              s[ij - B_NX] + s[ij + B_NX];

          sIJ = (int) ( ((long) sIJ * (long) iinvCf) >> 16);

          sIJ -= ( int ) ( ( (long) div[ij] * (long) iinvdtXinvCf ) >> 16);

          s[ij] = sIJ;
        }
      }
    }

    for (int j = 1; j <= NY; j++) {
      int jMinus1xN = j * B_NX;

      for (int i = 1; i <= NX; i++) {
        int ij = jMinus1xN + i;

        int gradX = (int) ( ((long) (s[ij + 1] - s[ij - 1]) * 32768L) >> 16);
        uOut[ij] = uIn[ij] - (int) ( ((long) idt * (long) gradX) >> 16 );
        int gradY = (int) ( ((long) (s[ij + B_NX] - s[ij - B_NX]) * 32768L) >> 16);
        vOut[ij] = vIn[ij] - (int) ( ((long) idt * (long) gradY) >> 16 );
      }
    }
  }

  /**
   * updateVelocity passes accelX as the buoyancy argument of addExtForces.
   */
  @Override public void setAccel(float x, float y) {
    this.accelX = x;
    this.accelY = y;
  }

  /**
   * Zeroes the first B_NX cells, B_NX cells from index 1122, the first cell of each row and the
   * cell 33 past each row's start.
   */
  void setBnd(float[] v) {
    for (int i = 0; i < B_NX; i++) {
      v[i] = 0;
    }
    for (int i = 0; i < B_NX; i++) {
      v[i + 1122] = 0;
    }
    for (int j = 0; j < B_NY; j++) {
      v[j * B_NX] = 0;
    }
    for (int j = 0; j < B_NY; j++) {
      v[j * B_NX + 33] = 0;
    }
  }

  @Override
  public void setBuoyancy(float normX, float normY) {
    buoyancyNormU = normX;
    buoyancyNormV = normY;
  }

  @Override
  public void setDoInflow(boolean doInflow) {
    this.doInflow = doInflow;
  }

  @Override
  public void setFlameKillTime(float flameKillTime) {
    this.flameKillTime = flameKillTime;
  }

  /**
   * Writes the row-1 nozzle cells and copies them to index j and j + 68. update passes the u grid
   * as v1 and the v grid as s1, so sideways noise lands in u and upward speed in v.
   */
  void setInflow(int[] v1, int[] s1) {
    for (int j = 1; j <= NX; j++) {
      float r = Math.abs(j - midX);

      if (r < eR) {
        int ixy = j + B_NX;
        if (doInflow) {
          int iStepThirdIndex = j * 3;
          // j is at most 21 here, so the highest index read, 64, stays inside the 96-entry table.
          int tmp1 = iN2D_B[iStepThirdIndex];
          tmp1 = FP.multiply(tmp1, iINFLOW_VEL);
          // FP.HALF is 0.5, so the sideways speed is noise * 18 * 0.5.
          tmp1 = FP.multiply(tmp1, FP.HALF);
          v1[ixy] = tmp1;

          tmp1 = iN2D_B[iStepThirdIndex + 1];
          tmp1 += FP.ONE;
          // FP.FIVE is 5.0. With zero noise, the upward speed is 5 + 18 = 23.
          tmp1 = FP.multiply(tmp1, FP.FIVE);
          tmp1 += iINFLOW_VEL;
          s1[ixy] = tmp1;
        } else {
          v1[ixy] = 0;
          s1[ixy] = 0;
        }

        v1[j] = v1[ixy];
        s1[j] = s1[ixy];

        v1[j + 68] = v1[ixy];
        s1[j + 68] = s1[ixy];
      }
    }
  }

  public void setTouchPoint(float tX, float tY) {
    g_TouchPointX = tX;
    g_TouchPointY = tY;
  }

  @Override
  public void update() {
    frameCount++;
    int phase = frameCount % 4;
    long tLogic0 = System.currentTimeMillis();

    setInflow(iU0, iV0);

    long tLogic0P5 = System.currentTimeMillis();
    updateVelocity(iU0, iU1, iV0, iV1, iDiv, iP, iT0);

    long tLogic1 = System.currentTimeMillis();
    updateTemperature(iU0, iV0, iT0, iT1);

    long tLogic2 = System.currentTimeMillis();


    // After filter2D both arrays hold the filtered field; the swap alternates which one is the
    // source next frame.
    int[] tmpA = iT0;
    iT0 = iT1;
    iT1 = tmpA;

    FP.toFloat(iT0, T0);
    FP.toFloat(iT1, T1);

    if ( frameCount % 20 == 0 ) {
      Log.i( "iLightr.iLightrActivity", "setInFlow: " + (tLogic0P5 - tLogic0) + ", updateVelocity: " + (tLogic1 - tLogic0P5) + ", updateTemp: " + (tLogic2 - tLogic1) );
    }
  }

  /**
   * Sets the nozzle cells of row 1 to smoke temperature, or to zero when inflow is off. It then
   * advects iT into iT1, cools and fades iT1, and blurs it in two passes back into iT.
   */
  public void updateTemperature( int[] u, int[] v, int[] iT, int[] iT1 ) {
    for (int j = 1; j <= NX; j++) {
      float r = Math.abs(j - midX);

      if (r < eR) {
        if (doInflow) {
          iT[j + B_NX] = fp_smokeT;
        } else {
          iT[j + B_NX] = 0;
        }
      }
    }

    advect(iT1, iT, u, v);

    for (int j = 1; j <= NY; j++) {
      int cR = j * B_NX;

      for (int i = 1; i <= NX; i++) {
        if (iT1[cR + i] > fp_airT) {
          // Fraction of the way from air to smoke temperature; 0.5 gives 0.5^5 * 0.2 * 30000 =
          // 187.5 units of cooling.
          int linearProportion = (int) ( ((long) (iT1[cR + i] - fp_airT) * (long) iinv_smokeT_Minus_airT) >> 16);
          // cooling grows with the fifth power of the linear proportion
          int coolingProportion = (int) ( ((long) linearProportion * (long) linearProportion) >> 16);
          coolingProportion = (int) ( ((long) linearProportion * (long) coolingProportion) >> 16);
          coolingProportion = (int) ( ((long) linearProportion * (long) coolingProportion) >> 16);
          coolingProportion = (int) ( ((long) linearProportion * (long) coolingProportion) >> 16);
          coolingProportion = (int) ( ((long) fp_ptTwo * (long) coolingProportion) >> 16);
          coolingProportion = (int) ( ((long) icoolConst * (long) coolingProportion) >> 16);
          iT1[cR + i] -= coolingProportion;
        }

        // Runs after cooling, so a cell cooled below 283.1 also fades here: 141.55 becomes 141.55
        // * 141.55 / 283.1 = 70.775.
        if (iT1[cR + i] < fp_T_FallOff ) {
          int fallOff = (int) ( ((long) fp_invT_FallOff * (long) iT1[cR + i]) >> 16);
          iT1[cR + i] = (int) ( ((long) iT1[cR + i] * (long) fallOff) >> 16);
        }
      }
    }

    filter2D(2, iT1, iT);
  }

  /**
   Advances the velocity field: external forces, self-advection and projection.
   */
  public void updateVelocity( int[] u, int[] u1, int[] v, int[] v1, int[] div, int[] p, int[] T ) {
    int buoyancy = FP.toFixed(accelX);
    addExtForces(u, v, T, buoyancy);
    // Both advections read the pre-advection u and v because they write to u1 and v1; project then
    // writes the result back into u and v.
    advect(u1, u, u, v);
    advect(v1, v, u, v);
    project(u, u1, v, v1, div, p);
  }
}
