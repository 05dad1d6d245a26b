/*
 * Provides 16.16 fixed point arithmetic on plain ints: the high 16 bits hold the integer part and
 * the low 16 bits the fraction, so ONE is 65536. Products and quotients are widened to long before
 * shifting so the intermediate bits are kept. The Check variants assert, when assertions are
 * enabled, that the result fits an int.
 */
package com.valsalia.app.simuligter.util;

/**
 * 16.16 fixed point arithmetic
 */
public final class FP
{
	public static final int ONE = 0x10000, HALF = 0x8000, QUARTER = 0x4000;
	public static final int TWO = 0x20000;
	public static final int THREE = 0x30000;
	public static final int FOUR = 0x40000;
	public static final int FIVE = 0x50000;
	public static final int SIX = 0x60000;
	public static final int SEVEN = 0x70000;
	public static final int EIGHT = 0x80000;
	public static final int NINE = 0x90000;
	public static final int TEN = 0xa0000;

	public static int add(int a, int b) {
		return a + b;
	}

	public static int add(int a, int b, int c, int d) {
		return add(a, add(b, add(c, d)));
	}

	public static int addCheck(int a, int b)
	{
		int r1 = a + b;
		assert (r1 == ((long) a + b));
		return r1;
	}

	public static int divide(int a, int b) {
		// Shifting the dividend left by 32 and the quotient right by 16 leaves 16 fractional bits;
		// e.g. divide(ONE, TWO) = (2^48 / 2^17) >> 16 = 2^31 >> 16 = 0x8000, which is HALF. A b of
		// zero throws ArithmeticException.
		return (int) ((((long) a) << 32) / b >> 16);
	}

	public static int multiply(int a, int b) {
		// The 64-bit product carries 32 fractional bits, and the shift brings it back to 16; e.g.
		// multiply(HALF, HALF) = (2^15 * 2^15) >> 16 = 2^14, which is QUARTER.
		return (int) (((long) a) * b >> 16);
	}

	public static int multiply(int a, int b, int c) {
		return multiply(a, multiply(b, c));
	}

	public static int multiply(int a, int b, int c, int d) {
		return multiply(a, multiply(b, multiply(c, d)));
	}

	public static int multiply(int a, int b, int c, int d, int e) {
		return multiply(a, multiply(b, multiply(c, multiply(d, e))));
	}

	public static int multiplyCheck(int a, int b)
	{
		long r1 = (((long) a) * b) >> 16;
		// Checks that the shifted product fits in an int: bits 31 to 63 are all 0 or all ones.
		assert (r1 >> 31 == 0 || r1 >> 31 == -1);
		return (int) r1;
	}

	/** Newton iteration with a fixed number of steps */
	public static int sqrt(int a)
	{
		// Starts from (a + ONE) / 2 and runs eight steps of r = (a / r + r) / 2; e.g. sqrt(FOUR)
		// starts at 2.5, then goes to 2.05, and closes in on 2.0.
		int i, r1 = (a + ONE) >> 1;
		for (i = 0; i < 8; ++i) {
			r1 = (divide(a, r1) + r1) >> 1;
		}
		return r1;
	}

	public static int toFixed(float a) {
		// The cast truncates toward zero, so any fraction finer than 1/65536 is lost.
		return (int) (a * ONE);
	}

	public static int toFixed(int a) {
		return a << 16;
	}

	public static int[] toFixed(float[] a)
	{
		int[] b = new int[a.length];
		toFixed(a, b);
		return b;
	}

	/**
	 * The loop is bounded by b.length, so a must be at least as long as b.
	 */
	public static int[] toFixed(float[] a, int[] b)
	{
		for (int i = 0; i < b.length; ++i) {
			b[i] = (int) (a[i] * ONE);
		}
		return b;
	}

	public static float toFloat(int a) {
		return (float) a / ONE;
	}

	public static float[] toFloat(int[] a)
	{
		float[] b = new float[a.length];
		toFloat(a, b);
		return b;
	}

	public static float[] toFloat(int[] a, float[] b)
	{
		for (int i = 0; i < b.length; ++i) {
			b[i] = (float) a[i] / ONE;
		}
		return b;
	}

	/**
	 * The arithmetic shift rounds down, so toInt(-HALF) gives -1, not 0.
	 */
	public static int toInt(int a) {
		return a >> 16;
	}
}
