/*
 * Animates and draws a 2D flame as a textured triangle strip whose left and right edges follow the
 * two spines of an AreaFlameSpineSimulator3D. Each updateFlame call feeds buoyancy, an optional
 * touch force and wind into the simulator and steps it. It then fits one cubic interpolator per
 * side to the spine points and samples both at evenly spaced parameters to fill the vertex rows.
 * Texture coordinates step one level per row and get a frame-driven wobble, and renderFlame copies
 * both arrays into direct buffers for drawing. initFlameState, called by the constructor, must run
 * first because it allocates every array and sets up the simulator and interpolators.
 */
package com.valsalia.app.simuligter.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GeomFlame2D_DoubleSpineSim implements IGeomFlame
{
	public void finalize() throws Throwable
	{
		super.finalize();
	}

	public GeomFlame2D_DoubleSpineSim()
	{
		mFlameSpineSimulator3D = new AreaFlameSpineSimulator3D();
		mLeftCubicInterpolator2D = new BezierCubicInterpolator2D();
		mRightCubicInterpolator2D = new BezierCubicInterpolator2D();
		initFlameState();
	}

	// //////////////////////////////////////////////////////////
	// public virtual methods

	public void handleTouchSensorOnBegin(float x, float y)
	{
		mTouchSensorActive = true;
		// Force factor is 2.5; it and the radius are only passed to the simulator in
		// setFlameForces, and only while the sensor is active.
		mTouchSensorForceFactor = 20.0f / 8.0f;
		mTouchSensorRadius = 60.0f;
		mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
		mTouchSensorPosX = x;
		// map the screen y coordinate into flame space (y axis pointing up).
		y *= (420.0f / 480.0f);
		// The screen height of 480 is scaled to 420, which matches mFlameTopBorder, then flipped:
		// screen y 480 maps to 0, screen y 0 maps to 420.
		mTouchSensorPosY = (420.0f - y);
	}

	public void handleTouchSensorOnEnd()
	{
		mTouchSensorActive = false;
	}

	public void handleTouchSensorOnMove(float x, float y)
	{
		mTouchSensorPosX = x;
		// map the screen y coordinate into flame space (y axis pointing up).
		y *= (420.0f / 480.0f);
		mTouchSensorPosY = (420.0f - y);
	}

	public void igniteFlame()
	{
		// not implemented yet
	}

	public void initFlameState()
	{
		final int INTERPOLATION_ORDER = 4;
		mNumHeightLevels = 20;
		// Each height level has a left and a right vertex, so 20 levels give 40 vertices and 80
		// floats per array, interleaved as x,y.
		mNumVertices = mNumHeightLevels * 2;
		// pairs of consecutive FlameTrisPoints vertex form a strip of polygons
		mPoints = new float[mNumVertices * 2];
		mVelocities = new float[mNumVertices * 2];
		mTexCoords = new float[mNumVertices * 2];
		mForces = new float[mNumVertices * 2];
		// GL's pointer calls take only direct buffers in native byte order: the arrays are copied in
		// to draw.
		mPointsBuffer = ByteBuffer.allocateDirect(mPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTexCoordsBuffer = ByteBuffer.allocateDirect(mTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		mFlameBottomBorder = 150.0f;
		mFlameTopBorder = 420.0f;
		mFlameLeftBorder = 107.0f;
		mFlameRightBorder = 203.0f;
		// With 20 levels the step is 0.05, so mMaxV is 0.95 and the top row's v reaches 0.95 - 19
		// * 0.05 = 0, which equals mMinV.
		mStepSize = 1.0f / mNumHeightLevels;

		mMinU = 0.2f;
		mMaxU = (1.0f - mMinU);
		mMinV = 0.0f;
		mMaxV = (1.0f - mStepSize);

		mFrameCount = 0;

		mBuoyancyDirX = 0.0f;
		mBuoyancyDirY = 1.0f;

		mWindForceDirX = 0.0f;
		mWindForceDirY = 0.0f;
		mWindForceDirZ = 0.0f;

		mFlameTexId = 0;
		mLeftCubicInterpolator2D.init(INTERPOLATION_ORDER);
		mRightCubicInterpolator2D.init(INTERPOLATION_ORDER);
		final float scale = mFlameTopBorder - mFlameBottomBorder;
		final float centerX = (mFlameLeftBorder + mFlameRightBorder) * 0.5f;
		final float centerY = mFlameBottomBorder;
		// Integer division gives 20 / 3 = 6 for the first argument; the spine height is 0.7 of
		// 270, which is 189, rooted at x 155 on the bottom border.
		mFlameSpineSimulator3D.init(mNumHeightLevels / 3, scale * 0.7f, centerX, centerY, 0.0f);
		resetFlame();
	}

	public void pauseFlame()
	{
		mFlameSpineSimulator3D.pause();
	}

	public void proceedFlame()
	{
		mFlameSpineSimulator3D.proceed();
	}

	public void renderFlame(GL10 gl)
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mFlameTexId);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// put leaves the position at the end of the buffer, so it is rewound to 0 for GL to read
		// from the start and for the next frame's put to fit.
		mPointsBuffer.put(mPoints).position(0);
		mTexCoordsBuffer.put(mTexCoords).position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mPointsBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsBuffer);
		// Vertices alternate left, right down the rows, so the strip forms one quad of two
		// triangles between each pair of adjacent levels.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mNumVertices);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public void resetFlame()
	{
		int index = 0;
		// each step fills one left/right vertex pair.
		for (index = 0; index < mNumVertices; index += 2)
		{
			// offset is index * 2 floats, so each pass writes vertices index and index + 1; 20
			// passes cover all 80 floats, collapsing every row onto the bottom edge.
			int offset = (index << 1);
			mPoints[offset + 0] = mFlameLeftBorder;
			mPoints[offset + 1] = mFlameBottomBorder;
			mPoints[offset + 2] = mFlameRightBorder;
			mPoints[offset + 3] = mFlameBottomBorder;

			mVelocities[offset + 0] = 0.0f;
			mVelocities[offset + 1] = 0.0f;
			mVelocities[offset + 2] = 0.0f;
			mVelocities[offset + 3] = 0.0f;

			mTexCoords[offset + 0] = mMinU;
			mTexCoords[offset + 1] = mMaxV;
			mTexCoords[offset + 2] = mMaxU;
			mTexCoords[offset + 3] = mMaxV;

			mForces[offset + 0] = 0.0f;
			mForces[offset + 1] = 0.0f;
			mForces[offset + 2] = 0.0f;
			mForces[offset + 3] = 0.0f;
		}

		mFlameSpineSimulator3D.reset();
	}

	void setBuoyancyDir(final float dx, final float dy)
	{
		// These values also reach both interpolators unclamped in updateFlame; only the simulator
		// gets the clamped y.
		mBuoyancyDirX = dx;
		mBuoyancyDirY = dy;
	}

	public void setFlameForces()
	{
		final float spineBuoyancyDirX = mBuoyancyDirX;
		// keep a minimum upward buoyancy for the spine.
		final float spineBuoyancyDirY = mBuoyancyDirY < 0.3f ? 0.3f : mBuoyancyDirY;
		mFlameSpineSimulator3D.applyBuoyancyXYZ(spineBuoyancyDirX, spineBuoyancyDirY, 0.0f);

		if (mTouchSensorActive)
		{
			mFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY,
					0.0f, 0.0f, mTouchSensorRadius, mTouchSensorForceFactor);
		}

		mFlameSpineSimulator3D.applyWindForceXYZ(mWindForceDirX, mWindForceDirY, mWindForceDirZ);
	}

	public void setFlameTexId(int tex_id)
	{
		mFlameTexId = tex_id;
	}

	void setWindForce(final float dx, final float dy, final float dz)
	{
		mWindForceDirX = dx;
		mWindForceDirY = dy;
		mWindForceDirZ = dz;
	}

	public void shutdownFlameState()
	{
		mFlameSpineSimulator3D.shutdown();
	}

	public void updateFlame()
	{
		// Pre-increment, so the first update uses frame 1; the count drives the texture wobble
		// phases.
		int frame = ++mFrameCount;

		setFlameForces();
		mFlameSpineSimulator3D.update();

		int i = 0;
		final float flameWidth = mFlameRightBorder - mFlameLeftBorder;
		final float flameScale = flameWidth * 0.5f;

		final int numSpineLevels = mFlameSpineSimulator3D.getNumSpinePoints();
		final float[] leftSpinePoints = mFlameSpineSimulator3D.getLeftSpinePoints();
		final float[] rightSpinePoints = mFlameSpineSimulator3D.getRightSpinePoints();

		// compose initial points.
		{
			i = 0;

			// Spine points are x,y,z triples; the z value is dropped because the flame is drawn in
			// 2D.
			final int sI3 = (i * 3);
			final float leftx = leftSpinePoints[sI3 + 0];
			final float lefty = leftSpinePoints[sI3 + 1];
			final float rightx = rightSpinePoints[sI3 + 0];
			final float righty = rightSpinePoints[sI3 + 1];

			// Row 0 is taken directly from the first spine point on each side, so the base follows
			// the simulator exactly rather than the curve.
			final int i4 = (i << 2);
			mPoints[i4 + 0] = leftx;
			mPoints[i4 + 1] = lefty;
			mPoints[i4 + 2] = rightx;
			mPoints[i4 + 3] = righty;

			mTexCoords[i4 + 0] = mMinU;
			mTexCoords[i4 + 1] = mMaxV;
			mTexCoords[i4 + 2] = mMaxU;
			mTexCoords[i4 + 3] = mMaxV;
		}

		{
			// generate new set of curve points from spinepoints.
			mLeftCubicInterpolator2D.updateControlPointsFromSpine3D(leftSpinePoints, numSpineLevels, mBuoyancyDirX, mBuoyancyDirY);
			mRightCubicInterpolator2D.updateControlPointsFromSpine3D(rightSpinePoints, numSpineLevels, mBuoyancyDirX, mBuoyancyDirY);
		}

		// interpolate and compose points for the left and right side of the flame.
		{
			float u = mStepSize;
			int i4 = 0;
			i = 0;

			// Row i is sampled at u = i * 0.05, from 0.05 up to 0.95, so the curve parameter never
			// reaches 1.
			for (i = 1; i < mNumHeightLevels; ++i)
			{
				i4 = (i << 2);
				final float[] leftXY = new float[2];
				mLeftCubicInterpolator2D.evaluate(u, leftXY);
				mPoints[i4 + 0] = leftXY[0];
				mPoints[i4 + 1] = leftXY[1];
				final float[] rightXY = new float[2];
				mRightCubicInterpolator2D.evaluate(u, rightXY);
				mPoints[i4 + 2] = rightXY[0];
				mPoints[i4 + 3] = rightXY[1];

				// u is copied from the row below, so the edges keep mMinU and mMaxU, while v drops
				// by one step per row.
				mTexCoords[i4 + 0] = mTexCoords[i4 - 4];
				mTexCoords[i4 + 1] = mTexCoords[i4 - 3] - mStepSize;
				mTexCoords[i4 + 2] = mTexCoords[i4 - 2];
				mTexCoords[i4 + 3] = mTexCoords[i4 - 1] - mStepSize;

				u += mStepSize;
			}
		}

		// add some zigzag motion to the flame texture coordinates.
		{
			float y = 0.0f;
			int i4 = 0;
			i = 0;

			// y is 0 for row 1, so that row gets no offset; the amplitude grows with the square of
			// y, and rows 0 and 19 are never shifted.
			for (i = 1; i < mNumHeightLevels - 1; ++i)
			{
				float py2 = y * y;
				i4 = (i << 2);

				// Different frequencies per component keep the two edges and both axes out of
				// phase; at row 18, y is 0.85 and the peak u shift is about 0.05 * 0.7225 * 0.6 ≈
				// 0.022.
				mTexCoords[i4 + 0] += (float) Math.sin(frame * 0.31f) * mStepSize * py2 * 0.6f;
				mTexCoords[i4 + 1] += (float) Math.sin(frame * 0.55f) * mStepSize * py2 * 0.4f;
				mTexCoords[i4 + 2] += (float) Math.cos(frame * 0.27f) * mStepSize * py2 * 0.6f;
				mTexCoords[i4 + 3] += (float) Math.cos(frame * 0.63f) * mStepSize * py2 * 0.4f;

				y += mStepSize;
			}
		}
	}

	// //////////////////////////////////////////////////////////
	// private member variables
	private int mFlameTexId;
	private boolean mTouchSensorActive;
	private float mTouchSensorPosX;
	private float mTouchSensorPosY;
	private float mTouchSensorForceFactor;
	private float mTouchSensorRadius;
	private float mTouchSensorRadiusSquared;
	private float mFlameBottomBorder;
	private float mFlameTopBorder;
	private float mFlameLeftBorder;
	private float mFlameRightBorder;
	private float mStepSize;
	private float mMinU;
	private float mMinV;
	private float mMaxU;
	private float mMaxV;
	private int mNumVertices;
	private int mNumHeightLevels;
	/**
	 * Even vertices lie on the left edge and odd vertices on the right edge, each stored as an x,y
	 * pair in flame space.
	 */
	private float[] mPoints;
	private float[] mVelocities;
	private float[] mTexCoords;
	private float[] mForces;
	private FloatBuffer mPointsBuffer;
	private FloatBuffer mTexCoordsBuffer;
	private int mFrameCount;
	private AreaFlameSpineSimulator3D mFlameSpineSimulator3D;
	private BezierCubicInterpolator2D mLeftCubicInterpolator2D;
	private BezierCubicInterpolator2D mRightCubicInterpolator2D;

	float mWindForceDirX;
	float mWindForceDirY;
	float mWindForceDirZ;
	private float mBuoyancyDirX;
	private float mBuoyancyDirY;
}
