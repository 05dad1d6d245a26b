/*
 * Checks the 16.16 fixed point helpers in FP: variadic add and multiply, divide, sqrt, and
 * conversion between fixed point and float, int, and arrays of each.
 */
package com.valsalia.app.simuligter.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * 16.16 fixed point arithmetic.
 */
public class FPTest {
    @Test
    public void addsMultipliesAndDivides() {
        assertEquals(FP.ONE + FP.HALF, FP.add(FP.ONE, FP.HALF));
        assertEquals(FP.TEN, FP.add(FP.ONE, FP.TWO, FP.THREE, FP.FOUR));
        assertEquals(FP.TWO, FP.multiply(FP.HALF, FP.FOUR));
        // The sign carries through: -2 × 3 gives -6.
        assertEquals(-FP.SIX, FP.multiply(-FP.TWO, FP.THREE));
        assertEquals(FP.THREE, FP.multiply(FP.HALF, FP.TWO, FP.THREE));
        // 0.5 × 0.5 × 2 × 0.5 = 0.25, so a chained product keeps its fraction bits at every step.
        assertEquals(FP.QUARTER, FP.multiply(FP.HALF, FP.HALF, FP.TWO, FP.HALF));
        assertEquals(FP.ONE, FP.multiply(FP.HALF, FP.HALF, FP.TWO, FP.TWO, FP.ONE));
        assertEquals(FP.HALF, FP.divide(FP.ONE, FP.TWO));
        assertEquals(-FP.THREE, FP.divide(FP.NINE, -FP.THREE));
        // A zero divisor raises ArithmeticException rather than returning a value.
        assertThrows(ArithmeticException.class, () -> FP.divide(FP.ONE, 0));
    }

    @Test
    public void squareRootConvergesWithinItsSteps() {
        // The delta of 1 allows one unit of 1/65536, because the root comes from a bounded
        // iteration.
        assertEquals(FP.TWO, FP.sqrt(FP.FOUR), 1);
        assertEquals(FP.THREE, FP.sqrt(FP.NINE), 1);
        // √2 must come back within 1e-4 of 1.41421 after conversion to float.
        assertEquals(1.41421f, FP.toFloat(FP.sqrt(FP.TWO)), 1e-4f);
    }

    @Test
    public void convertsToAndFromFixedPoint() {
        assertEquals(FP.ONE + FP.HALF, FP.toFixed(1.5f));
        assertEquals(-FP.QUARTER, FP.toFixed(-0.25f));
        assertEquals(FP.SEVEN, FP.toFixed(7));
        assertEquals(0.5f, FP.toFloat(FP.HALF), 0.0f);
        // toInt drops the fraction toward negative infinity: 3.5 gives 3, but -0.5 gives -1, not
        // 0.
        assertEquals(3, FP.toInt(FP.THREE + FP.HALF));
        assertEquals(-1, FP.toInt(-FP.HALF));
        // The array forms convert element by element and keep the order.
        assertArrayEquals(new int[] {FP.EIGHT, FP.QUARTER}, FP.toFixed(new float[] {8.0f, 0.25f}));
        assertArrayEquals(new float[] {5.0f, -0.5f}, FP.toFloat(new int[] {FP.FIVE, -FP.HALF}), 0.0f);
    }
}
