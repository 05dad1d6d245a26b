/*
 * Produces one-dimensional gradient noise and sums several octaves of it. PerlinNoise1D calls
 * _noise1 once per octave. On its first call, _noise1 fills the static random tables through
 * _init. It then maps the input onto a lattice cell, looks up a gradient at each end through the
 * permutation table, and blends the two with a smooth curve. The tables are shared by all callers,
 * and the clock-seeded generator makes the noise differ between runs.
 */
package com.valsalia.app.simuligter.opengl.model;

import java.util.Random;

public class Perlin {
  public static final int B = 256;
  public static final int BM = 255;

  public static final int N = 4096;
  public static final int NP = 12;
  public static final int NM = 4095;

  private static final Random random = new Random(System.currentTimeMillis());

  static int[] perm = new int[B+B+2];
  static double[][] grad3 = new double[B+B+2][3];
  static double[][] grad2 = new double[B+B+2][2];
  static double[] grad1 = new double[B+B+2];
  static int needsInit = 1;

  /**
   * Each octave multiplies the frequency by beta and divides the amplitude by alpha. With alpha 2,
   * beta 2 and n 3, the result is noise(x) + noise(2x)/2 + noise(4x)/4. When n is zero or less,
   * the result is 0.
   */
  public static double PerlinNoise1D(double x,double alpha,double beta,int n) {
    double val,sum = 0;
    double p = x;
    double scale = 1;

    for (int i=0;i<n;i++) {
      val = _noise1(p);
      val /= scale;
      sum += val;
      scale *= alpha;
      p *= beta;
    }

    return(sum);
  }

  private static void _init() {
    int i;
    int j, k;

    for (i = 0 ; i < B ; i++) {
      perm[i] = i;

      // Gives values in [-1, 1): the remainder is 0 to 511, minus 256 gives -256 to 255, and
      // dividing by 256 gives -1.0 up to about 0.996.
      grad1[i] = (double)((Math.abs(random.nextInt()) % (B + B)) - B) / B;

      for (j = 0 ; j < 2 ; j++)
        grad2[i][j] = (double)((Math.abs(random.nextInt()) % (B + B)) - B) / B;
      _normalize2(grad2[i]);

      for (j = 0 ; j < 3 ; j++)
        grad3[i][j] = (double)((Math.abs(random.nextInt()) % (B + B)) - B) / B;
      _normalize3(grad3[i]);
    }

    // The fill loop leaves i at B, so this steps back to the last real index before shuffling from
    // the top down.
    i--;

    while (i > 0) {
      k = perm[i];
      j = Math.abs(random.nextInt() % B);
      perm[i] = perm[j];
      perm[j] = k;
      i--;
    }

    // Copies the first B+2 entries into the upper half, so an index up to 2B+1 reads valid data
    // without wrapping.
    for (i = 0 ; i < B + 2 ; i++) {
      perm[B + i] = perm[i];
      grad1[B + i] = grad1[i];

      for (j = 0 ; j < 2 ; j++)
        grad2[B + i][j] = grad2[i][j];

      for (j = 0 ; j < 3 ; j++)
        grad3[B + i][j] = grad3[i][j];
    }
  }

  private static double _lerp(double t, double a, double b) {
    return a + t * (b-a);
  }

  private static double _noise1(double arg0) {
    double arg[] = new double[1];

    arg[0] = arg0;

    if (needsInit != 0) {
      needsInit = 0;
      _init();
    }

    // Adding N keeps inputs above -4096 positive, so the int cast acts as floor. For x = 1.25: vx
    // = 4097.25, bx0 = 1, bx1 = 2, rx0 = 0.25 and rx1 = -0.75.
    double vx = N + arg[0];
    int bx0 = ((int)vx) & BM;
    int bx1 = (bx0+1) & BM;
    double rx0 = vx - (int)vx;
    double rx1 = rx0 - 1;

    double sx = s_curve(rx0);

    // Each gradient is scaled by the offset from its lattice point, so at an integer input u is 0,
    // sx is 0 and the noise is 0.
    double u = rx0 * grad1[perm[bx0]];
    double v = rx1 * grad1[perm[bx1]];

    return(_lerp(sx, u, v));
  }

  private static void _normalize2(double[] v) {
    double s;

    s = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    v[0] = v[0] / s;
    v[1] = v[1] / s;
  }

  private static void _normalize3(double[] v) {
    double s;

    s = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    v[0] = v[0] / s;
    v[1] = v[1] / s;
    v[2] = v[2] / s;
  }

  /**
   * Cubic Hermite Curve. Same as SmoothStep().
   */
  private static double s_curve(double t) {
    return t * t * (3. - 2. * t);
  }
}
