/*
 * Defines a two-dimensional flame simulation on a fixed grid: shared constants give the grid sizes
 * and two temperatures, and the methods initialise the simulation, advance it, and steer it with
 * forces, acceleration and inflow.
 */
package com.valsalia.app.simuligter.opengl.model;

public interface Flame2D {

	public final int CELLS_IN_X = 32; // plus one boundary (ghost) cell
										// on each side
	public final int CELLS_IN_Y = 32;
	public final int NX = CELLS_IN_X;
	public final int NY = CELLS_IN_Y;
	/**
	 * The padded width is the 32 interior cells plus one ghost cell on each side, which gives 34.
	 */
	public final int B_NX = NX + 2;
	public final int B_NY = NY + 2;
	public final int B_NX_MINUS_2 = B_NX - 2;
	public final int B_NY_MINUS_2 = B_NY - 2;
	public final int B_NX_NY_MINUS_2 = B_NX * B_NY_MINUS_2;
	/**
	 * There are 34 * 34 = 1156 padded cells in all.
	 */
	public final int B_NXY = B_NX * B_NY;
	public final float inv_B_NY = 1.0F / B_NY;
	public final float fB_NX_MINUS_2 = B_NX_MINUS_2;
	public final float fB_NY_MINUS_2 = B_NY_MINUS_2;
	public final float smokeT = 3000.0F;
	public final float airT = 20.0F;

	public abstract void enableRadialForceTouch(float x, float y, float w,
			float f);

	public abstract void disableRadialForceTouch();

	public abstract float[] getT0();

	public abstract void init();

	public abstract void setDoInflow(boolean isDoInflow);

	public abstract void update();

	public abstract void setBuoyancy(float bX, float bY);

	public abstract void setAccel(float aX, float aY);

	public abstract void setFlameKillTime(float flameKillTime);

	public abstract float getFlameKillTime();

	boolean isDoInflow();

}
