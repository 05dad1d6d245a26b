/*
 * Builds and animates a 2D textured flame mesh of 8 columns, each a 16-level triangle strip, and
 * draws it with OpenGL ES 1.x. Each updateFlame call feeds buoyancy, touch, wind and blow forces
 * into AreaFlameSpineSimulator3D and steps it. It then fits two Bezier curves to the simulator's
 * left and right spine points and spreads the mesh rows between them, after which the texture
 * coordinates are warped by blow waves, touch particles and a small idle flicker. renderFlame
 * copies the resulting mPoints and mTexCoords arrays into direct buffers and draws them. The touch
 * callbacks record a live touch position and a five-slot ring of fading touch particles, and
 * updateFlame reads both.
 */
package com.valsalia.app.simuligter.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GeomFlame2D implements IGeomFlame {

    /**
     * Gates setFlameForces, updateFlame and renderFlame; set true by initFlameState and
     * activateFlame, and within this class cleared only by the blow-out path in updateFlame
     * through deactivateFlame.
     */
    private boolean mFlameActive;
    /**
     * Target that mBlowStrength eases toward by 17.5% per update; resetFlame sets both back to
     * zero.
     */
    float mTargetBlowStrength;
    float mBlowStrength;
    /**
     * Wind vector handed to the spine simulator scaled by 1500 on every setFlameForces call.
     */
    float mWindForceDirX;
    float mWindForceDirY;
    float mWindForceDirZ;
    /**
     * Blow vector, scaled by 2500 for the simulator; any nonzero value also turns on the blow-out
     * height check in updateFlame.
     */
    float mBlowForceDirX;
    float mBlowForceDirY;
    float mBlowForceDirZ;
    /**
     * Phase accumulator for the blow waves, advanced by mBlowStrength each update while above
     * threshold; resetFlame does not clear it.
     */
    float mBlowTime;
    /**
     * Flame box in a y-up frame whose top, 480, matches the y flip done in the touch handlers.
     */
    private float mFlameBottomBorder;
    private float mFlameTopBorder;
    private float mFlameLeftBorder;
    private float mFlameRightBorder;
    /**
     * Besides being a simulator force, the y component sets how far apart mesh rows may grow in
     * updateFlame, and x,y are passed to the curve fitting.
     */
    private float mBuoyancyDirX;
    private float mBuoyancyDirY;
    private float mBuoyancyDirZ;
    private int mNumColumns;
    private int mNumHeightLevels;
    /**
     * Two vertices per height level, the left and right edge of a strip row, so 32 per column.
     */
    private int mNumVerticesPerColumn;
    private int mNumVertices;
    /**
     * One direct native-order buffer per column, refilled from mPoints before each draw.
     */
    private FloatBuffer[] pointsBuffer;
    private FloatBuffer[] texCoordsBuffer;
    /**
     * Per column, interleaved x,y pairs: level k's left vertex starts at float 4k and its right
     * vertex at 4k+2; mTexCoords uses the same layout for u,v.
     */
    private float[][] mPoints;
    private float[][] mTexCoords;
    /**
     * One sixteenth: the V step per level and the base unit for all texture wave amplitudes.
     */
    private float mStepSizeTexCoordY;
    /**
     * mStepSizeVertexY is the curve parameter step between levels; it starts at 0.4 of the target
     * (0.025) and grows toward 0.0625, so level 15 samples the curves at most at 15 * 0.0625 =
     * 0.9375.
     */
    private float mTargetStepSizeVertexY;
    private float mMinStepSizeVertexY;
    private float mStepSizeVertexY;
    /**
     * Points sampled on the left and right curves, one x,y pair per level; level 0 keeps the
     * bottom-border values written by resetFlame.
     */
    private float[] mOuterLeftPoints;
    private float[] mOuterRightPoints;
    /**
     * Texture window: columns span U 0.2 to 0.8, V runs 0 to 0.9375, and touch displacement is
     * clamped to this window.
     */
    private float mMinU;
    private float mMaxU;
    private float mMinV;
    private float mMaxV;
    private BezierCubicInterpolator2D mLeftCubicInterpolator2D;
    private BezierCubicInterpolator2D mRightCubicInterpolator2D;
    private AreaFlameSpineSimulator3D mFlameSpineSimulator3D;
    private int mFrameCount;
    private int mFlameTexId;
    /**
     * Scratch pair for evaluate results; being static, every instance writes the same array.
     */
    private final static float cubicInterpolatorOutput[] = new float[2];
    // Touch Sensor Data
    private boolean mTouchSensorActive;
    /**
     * Live touch position and per-event velocity, in the flipped y-up frame.
     */
    private float mTouchSensorPosX;
    private float mTouchSensorPosY;
    private float mTouchSensorVelX;
    private float mTouchSensorVelY;
    /**
     * Set only in handleTouchSensorOnBegin; until then it is 0, so the distance test in
     * updateFlame never passes and neither particles nor live touch move texture coordinates.
     */
    private float mTouchSensorRadius;
    private float mTouchSensorRadiusSquared;
    private float mTouchSensorForceFactor;

    /**
     * Ring of touch particles: x,y pairs in mTouchParticles, one strength per slot in
     * mTouchParticleFactors, and mTouchParticleIndex as the next slot to overwrite.
     */
    private int mNumTouchParticles;
    private float[] mTouchParticles;
    private float[] mTouchParticleFactors;
    /**
     * Particles decay only while above the minimum factor; a decayed particle keeps its last small
     * factor and still nudges texture coordinates.
     */
    private float mMinTouchParticleFactor;
    private float mMaxTouchParticleFactor;
    private int mTouchParticleIndex;

    /**
     * The simulator and interpolators are created first because initFlameState calls their init
     * methods.
     */
    public GeomFlame2D() {
        super();
        mFlameSpineSimulator3D = new AreaFlameSpineSimulator3D();
        mLeftCubicInterpolator2D = new BezierCubicInterpolator2D();
        mRightCubicInterpolator2D = new BezierCubicInterpolator2D();
        initFlameState();
    }

    /**
     * Only sets the flag; geometry stays as the last reset or update left it, so after a blow-out
     * the flame restarts from the collapsed base with a fresh warm-up.
     */
    public void activateFlame() {
        mFlameActive = true;
    }

    void deactivateFlame() {
        mFlameActive = false;
    }

    public boolean isFlameActive() {
        return mFlameActive;
    }

    /**
     * @throws Throwable
     * @see Object#finalize()
     */

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void handleTouchSensorOnBegin(float x, float y) {
        // Radius 85 and force factor 7.5 are fixed per touch; y is flipped into the flame's y-up
        // frame where 480 is the top.
        mTouchSensorActive = true;
        mTouchSensorForceFactor = 7.5f;
        mTouchSensorRadius = 85.0f;
        mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
        mTouchSensorPosX = x;
        mTouchSensorPosY = 480.0f - y;
    }

    @Override
    public void handleTouchSensorOnEnd() {
        // Leaves a full-strength particle at the release point and advances the ring, wrapping
        // from slot 4 back to 0 and so overwriting the oldest particle.
        mTouchSensorActive = false;
        mTouchParticles[mTouchParticleIndex * 2] = mTouchSensorPosX;
        mTouchParticles[mTouchParticleIndex * 2 + 1] = mTouchSensorPosY;
        mTouchParticleFactors[mTouchParticleIndex] = mMaxTouchParticleFactor;
        mTouchParticleIndex++;
        if (mTouchParticleIndex > (mNumTouchParticles - 1))
            mTouchParticleIndex = 0;
    }

    @Override
    public void handleTouchSensorOnMove(float x, float y) {
        // Velocity is the raw delta since the previous begin or move event, so its size depends on
        // how far apart events arrive.
        mTouchSensorVelX = x - mTouchSensorPosX;
        mTouchSensorVelY = (480.0f - y) - mTouchSensorPosY;
        mTouchSensorPosX = x;
        mTouchSensorPosY = 480.0f - y;

        // Each move drops a weak particle at 0.05 of full strength into the same ring, so a fast
        // drag cycles through all five slots.
        mTouchParticles[mTouchParticleIndex * 2] = mTouchSensorPosX;
        mTouchParticles[mTouchParticleIndex * 2 + 1] = mTouchSensorPosY;
        mTouchParticleFactors[mTouchParticleIndex] = mMaxTouchParticleFactor * 0.05f;
        mTouchParticleIndex++;
        if (mTouchParticleIndex > (mNumTouchParticles - 1))
            mTouchParticleIndex = 0;
    }

    /**
     * Ignite the flame
     */

    @Override
    public void igniteFlame() {

    }

    /**
     * Initialize the state of the flame 2D so that it can be used for
     * rendering
     */

    @Override
    public void initFlameState() {

        /** Initialize the state of vertices for the Flame2D */
        this.mNumHeightLevels = 16;
        // Sizes: 8 columns times 32 vertices is 256 vertices; each column array holds 64 floats,
        // so each direct buffer is 256 bytes.
        this.mNumColumns = 8;
        this.mNumVerticesPerColumn = this.mNumHeightLevels * 2;
        this.mNumVertices = this.mNumColumns * this.mNumVerticesPerColumn;
        this.mPoints = new float[this.mNumColumns][this.mNumVerticesPerColumn
                * 2];
        this.pointsBuffer = new FloatBuffer[this.mNumColumns];
        for (int i = 0; i < pointsBuffer.length; i++) {
            // a float is 4 bytes, therefore we multiply the number of
            // vertices with 4.
            ByteBuffer vbb = ByteBuffer
                    .allocateDirect(this.mPoints[i].length * 4);
            vbb.order(ByteOrder.nativeOrder());
            pointsBuffer[i] = vbb.asFloatBuffer();
        }
        this.mTexCoords = new float[this.mNumColumns][this.mNumVerticesPerColumn
                * 2];
        this.texCoordsBuffer = new FloatBuffer[this.mNumColumns];
        for (int i = 0; i < texCoordsBuffer.length; i++) {
            // a float is 4 bytes, therefore we multiply the number of
            // vertices with 4.
            ByteBuffer vbb = ByteBuffer
                    .allocateDirect(this.mTexCoords[i].length * 4);
            vbb.order(ByteOrder.nativeOrder());
            texCoordsBuffer[i] = vbb.asFloatBuffer();
        }
        this.mOuterLeftPoints = new float[2 * this.mNumHeightLevels];
        this.mOuterRightPoints = new float[2 * this.mNumHeightLevels];
        this.mFlameBottomBorder = 150.0f;
        this.mFlameTopBorder = 480.f;
        this.mFlameLeftBorder = 107.f;
        this.mFlameRightBorder = 203.f;
        this.mStepSizeTexCoordY = 1.0f / this.mNumHeightLevels;
        this.mTargetStepSizeVertexY = 1.0f / this.mNumHeightLevels;
        // Rows start compressed at 0.4 of the target step so a fresh flame grows upward during its
        // first updates.
        this.mMinStepSizeVertexY = this.mTargetStepSizeVertexY * .4f;
        this.mStepSizeVertexY = this.mMinStepSizeVertexY;
        this.mMinU = 0.2f;
        this.mMaxU = 0.8f;
        this.mMinV = 0f;
        // 1 - 1/16 = 0.9375 is the V of the bottom row; updateFlame lowers V one step per level,
        // reaching 0 at level 15.
        this.mMaxV = 1.0f - this.mStepSizeTexCoordY;
        this.mFrameCount = 0;
        this.mBuoyancyDirX = 0.0f;
        this.mBuoyancyDirY = 1.0f;
        this.mBuoyancyDirZ = 0.0f;
        this.mWindForceDirX = 0.0f;
        this.mWindForceDirY = 0.0f;
        this.mWindForceDirZ = 0.0f;
        this.mBlowForceDirX = 0.0f;
        this.mBlowForceDirY = 0.0f;
        this.mBlowForceDirZ = 0.0f;
        this.mBlowStrength = 0.0f;
        this.mTargetBlowStrength = 0.0f;
        this.mBlowTime = 0.0f;
        this.mFlameTexId = 0;
        this.mLeftCubicInterpolator2D.init(4); // num spine points
        this.mRightCubicInterpolator2D.init(4); // num spine points
        this.mNumTouchParticles = 5;
        this.mTouchParticles = new float[2 * this.mNumTouchParticles];
        this.mTouchParticleFactors = new float[this.mNumTouchParticles];
        this.mMinTouchParticleFactor = 0.025f;
        this.mMaxTouchParticleFactor = 1.0f;
        this.mTouchParticleIndex = 0;
        // resetFlame at the end needs every array above to exist, since it fills them.
        this.mFlameActive = true;
        /** Initialize the spine simulator for the flame */
        float flameHeight = this.mFlameTopBorder - this.mFlameBottomBorder;//480-150
        float baseCenterX = (this.mFlameLeftBorder + this.mFlameRightBorder)
                * 0.5f;  // 155
        float baseY = this.mFlameBottomBorder; //150
        // Spine height is 70% of the box, 330 * 0.7 = 231, rooted at the base centre.
        this.mFlameSpineSimulator3D.init(5,
                flameHeight * .7f,
                baseCenterX,  // 155
                baseY, // 150
                0.0f);

        resetFlame();
    }

    /**
     * Pause the flame
     */

    @Override
    public void pauseFlame() {
        mFlameSpineSimulator3D.pause();
    }

    /**
     * Proceed with the flame simulation
     */

    @Override
    public void proceedFlame() {
        mFlameSpineSimulator3D.proceed();
    }


    /**
     * Render the flame using the given context
     *
     * @param gl10 The OpenGL context
     */

    @Override
    public void renderFlame(GL10 gl10) {
        // Nothing is drawn while inactive; each column is a separate 32-vertex strip, so each gets
        // its own pointer setup and glDrawArrays call.
        if (true == this.mFlameActive) {
            //texture2D
            gl10.glEnable(GL10.GL_TEXTURE_2D);

            gl10.glBindTexture(GL10.GL_TEXTURE_2D, this.mFlameTexId);

            gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            for (int j = 0; j < this.mNumColumns; j += 1) {
                // put leaves the position at the end, so position(0) is needed for the pointer to
                // read from the first vertex.
                this.pointsBuffer[j].clear();
                this.pointsBuffer[j].put(this.mPoints[j]);
                this.pointsBuffer[j].position(0);

                this.texCoordsBuffer[j].clear();
                this.texCoordsBuffer[j].put(this.mTexCoords[j]);
                this.texCoordsBuffer[j].position(0);

                // Two floats per vertex for both positions and u,v, tightly packed with stride 0.
                gl10.glVertexPointer(2, GL10.GL_FLOAT, 0, this.pointsBuffer[j]);
                gl10.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
                        this.texCoordsBuffer[j]);
                gl10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0,
                        this.mNumVerticesPerColumn);
            }

            gl10.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl10.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
    }


    /**
     * Reset the flame to the "not-working" state
     */

    @Override
    public void resetFlame() {
        // Zeroing the counter restarts the 30-frame warm-up in updateFlame, and the row step goes
        // back to its minimum.
        this.mFrameCount = 0;

        this.mTargetBlowStrength = 0.0f;
        this.mBlowStrength = 0.0f;

        this.mStepSizeVertexY = this.mMinStepSizeVertexY;

        // Every vertex is placed on the bottom border, making each column a zero-height strip 12
        // units wide (96 / 8) with a U width of 0.075; column 2, for example, spans x 131 to 143
        // and U 0.35 to 0.425, all at V 0.9375.
        float currentLeft = this.mFlameLeftBorder;
        float stepSizeX = (this.mFlameRightBorder - this.mFlameLeftBorder) / this.mNumColumns;
        float currentU = this.mMinU;
        float stepSizeU = (this.mMaxU - this.mMinU) / this.mNumColumns;
        for (int i = 0; i < this.mNumColumns; i += 1) {
            for (int j = 0; j < this.mNumHeightLevels; j += 1) {
                final int i2 = j * 2;
                final int i4 = i2 * 2;
                this.mPoints[i][i4 + 0] = currentLeft + 0;
                this.mPoints[i][i4 + 1] = this.mFlameBottomBorder;
                this.mPoints[i][i4 + 2] = currentLeft + stepSizeX;
                this.mPoints[i][i4 + 3] = this.mFlameBottomBorder;
                this.mTexCoords[i][i4 + 0] = currentU;
                this.mTexCoords[i][i4 + 1] = this.mMaxV;
                this.mTexCoords[i][i4 + 2] = currentU + stepSizeU;
                this.mTexCoords[i][i4 + 3] = this.mMaxV;
                // updateFlame starts at level 1, so level 0 of mPoints and of these outer arrays
                // is written only here, keeping the bottom row on the base line between (107,150)
                // and (203,150).
                if (0 == i) {
                    this.mOuterLeftPoints[i2 + 0] = this.mPoints[i][i4 + 0];
                    this.mOuterLeftPoints[i2 + 1] = this.mPoints[i][i4 + 1];
                } else if ((this.mNumColumns - 1) == i) {
                    this.mOuterRightPoints[i2 + 0] = this.mPoints[i][i4 + 2];
                    this.mOuterRightPoints[i2 + 1] = this.mPoints[i][i4 + 3];
                }
            }

            this.pointsBuffer[i].clear();
            this.pointsBuffer[i].put(mPoints[i]);
            this.pointsBuffer[i].position(0);

            this.texCoordsBuffer[i].clear();
            this.texCoordsBuffer[i].put(mTexCoords[i]);
            this.texCoordsBuffer[i].position(0);

            currentLeft += stepSizeX;
            currentU += stepSizeU;
        }

        this.mFlameSpineSimulator3D.reset();

        // Slots are cleared but mTouchParticleIndex is kept, so the ring continues from its
        // current write position.
        for (int i = 0; i < this.mNumTouchParticles; i += 1) {
            this.mTouchParticles[i * 2 + 0] = 0.0f;
            this.mTouchParticles[i * 2 + 1] = 0.0f;
            this.mTouchParticleFactors[i] = 0.0f;
        }
    }

    /**
     * Set the direction and magnitude of the blow force that will act
     * on the flame. A blow force is any force that is not one of the
     * natural forces of fire, such as buoyancy and gravitation, but
     * due to an outside influence (e.g. the one blowing at the
     * flame, hence the name blow force)
     *
     * @param dirX The x coordinate of the direction vector
     * @param dirY The y coordinate of the direction vector
     * @param dirZ The z coordinate of the direction vector
     */

    public void setBlowForce(float dirX, float dirY, float dirZ) {
        this.mBlowForceDirX = dirX;
        this.mBlowForceDirY = dirY;
        this.mBlowForceDirZ = dirZ;
    }

    /**
     * The y component also drives row spacing in updateFlame: any y of -0.001 or more gives the
     * full step, and y of -1.001 or less gives the minimum.
     */
    public void setBuoyancyDir(float x, float y, float z) {
        this.mBuoyancyDirX = x;
        this.mBuoyancyDirY = y;
        this.mBuoyancyDirZ = z;
    }

    /**
     * Set the forces for the flame
     */
    @Override
    public void setFlameForces() {
        // While active, the simulator receives buoyancy, then an optional radial touch force, then
        // wind and blow, both through applyWindForceXYZ.
        if (mFlameActive == true) {
            mFlameSpineSimulator3D.applyBuoyancyXYZ(mBuoyancyDirX, mBuoyancyDirY,
                    mBuoyancyDirZ);

            if (mTouchSensorActive == true) {

                // forceFactor falls linearly with horizontal distance from the centre x 155: it is
                // 1 at x 155, 0.5 at x 77.5 or 232.5, 0 at x 0 or 310, and negative beyond 310.
                final float xMid = (mFlameLeftBorder + mFlameRightBorder) * .5f;
                final float touchSensorDelta = (mTouchSensorPosX - xMid);
                float forceFactor = 1.f - (Math.abs(touchSensorDelta) / xMid);

                // Touch velocity is doubled before it reaches the simulator.
                mFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY,
                        mTouchSensorVelX * 2.0f, mTouchSensorVelY * 2.0f,
                        mTouchSensorRadius,
                        mTouchSensorForceFactor * forceFactor);
            }

            float WIND_CONST_FACTOR = 1500.0f;

            mFlameSpineSimulator3D.applyWindForceXYZ(mWindForceDirX * WIND_CONST_FACTOR,
                    mWindForceDirY * WIND_CONST_FACTOR,
                    mWindForceDirZ * WIND_CONST_FACTOR);

            float BLOW_CONST_FACTOR = 2500.0f;

            mFlameSpineSimulator3D.applyWindForceXYZ(mBlowForceDirX * BLOW_CONST_FACTOR,
                    mBlowForceDirY * BLOW_CONST_FACTOR,
                    mBlowForceDirZ * BLOW_CONST_FACTOR);
        }
    }

    /**
     * Set the texture ID used for the flame
     *
     * @param texId The texture ID
     */

    public void setFlameTexId(int texId) {
        this.mFlameTexId = texId;
    }

    /**
     * Only the target is stored; updateFlame eases mBlowStrength toward it.
     */
    public void setTargetBlowStrength(float strength) {
        this.mTargetBlowStrength = strength;
    }

    /**
     * Set the direction and magnitude of the constant wind force that
     * will act on the flame
     *
     * @param dirX The x coordinate of the direction vector
     * @param dirY The y coordinate of the direction vector
     * @param dirZ The z coordinate of the direction vector
     */

    public void setWindForce(float dirX, float dirY, float dirZ) {
        this.mWindForceDirX = dirX;
        this.mWindForceDirY = dirY;
        this.mWindForceDirZ = dirZ;
    }

    /**
     * Shutdown the state of the flame
     */

    @Override
    public void shutdownFlameState() {
        mFlameSpineSimulator3D.shutdown();
    }


    /**
     * Update the geometric information about the flame
     */

    @Override
    public void updateFlame() {
        // Step order matters: first forces and a simulator step, then curve sampling and mesh
        // rows, then the blow-out check, then texture warps that add onto the freshly written
        // coordinates, and finally particle decay.
        if (mFlameActive == true) {
            mFrameCount += 1;
            int extraSteps = 0;
            float stepRatio = 1.0f;
            // During the first 29 updates after a reset the step eases up, with stepRatio = step /
            // target and new step = ratio * target + (1 - ratio) * step; from 0.025, a ratio of
            // 0.4 gives 0.04 before the buoyancy easing below.
            if (mFrameCount < 30) {
                extraSteps = 1;
                stepRatio = mStepSizeVertexY / mTargetStepSizeVertexY;

                mStepSizeVertexY = (stepRatio * mTargetStepSizeVertexY) +
                        ((1.0f - stepRatio) * mStepSizeVertexY);
                if (mStepSizeVertexY > mTargetStepSizeVertexY) {
                    mStepSizeVertexY = mTargetStepSizeVertexY;
                }
            }

            setFlameForces();

            // buoyFactor is buoyancy y + 1.001 clamped to 0..1, and the step moves 10% per update
            // toward a blend of minimum and target; y = -0.5 gives a factor of 0.501 and a blend
            // of about 0.0438.
            float buoyOffset = 1.001f;
            float buoyFactor = mBuoyancyDirY + buoyOffset;
          if (buoyFactor > 1.0f) {
                buoyFactor = 1.0f;
            } else if (buoyFactor < 0.0f) {
                buoyFactor = 0.0f;
            }

            float buoyStepSize = (mMinStepSizeVertexY * (1.0f - buoyFactor))
                    + (mTargetStepSizeVertexY * buoyFactor);

            mStepSizeVertexY = mStepSizeVertexY + ((buoyStepSize - mStepSizeVertexY) * 0.1f);

            // The simulator is stepped only after all forces are applied; its left and right spine
            // points then become the control points of the two curves.
            this.mFlameSpineSimulator3D.update();

            int numSpinePoints = this.mFlameSpineSimulator3D.getNumSpinePoints();
            float[] leftSpinePoints = this.mFlameSpineSimulator3D.getLeftSpinePoints();

            float[] rightSpinePoints = this.mFlameSpineSimulator3D.getRightSpinePoints();


            this.mLeftCubicInterpolator2D.updateControlPointsFromSpine3D(
                    leftSpinePoints,
                    numSpinePoints,
                    mBuoyancyDirX,
                    mBuoyancyDirY);
            this.mRightCubicInterpolator2D.updateControlPointsFromSpine3D(
                    rightSpinePoints,
                    numSpinePoints,
                    mBuoyancyDirX,
                    mBuoyancyDirY);

            // eval cubic interpolator
            float currentTexY = mStepSizeVertexY;
            // Levels 1 to 15 sample both curves at step, 2 * step, up to 15 * step, so a smaller
            // step samples only the lower part of the curves.
            for (int i = 1; i < this.mNumHeightLevels; i += 1) {
                final int offset = i * 2;
                this.mLeftCubicInterpolator2D.evaluate(currentTexY, cubicInterpolatorOutput);
                this.mOuterLeftPoints[offset + 0] = cubicInterpolatorOutput[0];
                this.mOuterLeftPoints[offset + 1] = cubicInterpolatorOutput[1];
                this.mRightCubicInterpolator2D.evaluate(currentTexY, cubicInterpolatorOutput);
                this.mOuterRightPoints[offset + 0] = cubicInterpolatorOutput[0];
                this.mOuterRightPoints[offset + 1] = cubicInterpolatorOutput[1];
                currentTexY += mStepSizeVertexY;
            }

            final float stepTexCoordU = (mMaxU - mMinU) / mNumColumns;
            final float stepTexCoordV = mStepSizeTexCoordY;

            // right runs 0, 1/8, up to 7/8 across the columns and rightNext is one slice further,
            // so each strip covers a 1/8 slice between the left and right curve at every level.
            float left = mMinU;
            float right = 0.0f;
            final float rightStep = 1.0f / mNumColumns;

            for (int j = 0; j < mNumColumns; j += 1) {
                float top = this.mMaxV;
                float bottom = 0.0f;
                final float rightNext = right + rightStep;


                for (int i = 1; i < this.mNumHeightLevels; i += 1) {
                    final int offset = i * 2;
                    final int i4offset = offset * 2;

                    // x blends the two curves by the column fraction; y blends their y values by
                    // bottom, which rises 1/16 per level, and both vertices of a row share that y,
                    // so each row is horizontal.
                    float xm = ((1.0f - right) * mOuterLeftPoints[offset]) + (right * mOuterRightPoints[offset]);
                    float ym = ((1.0f - bottom) * mOuterLeftPoints[offset + 1]) + (bottom * mOuterRightPoints[offset + 1]);

                    float xp = ((1.0f - rightNext) * mOuterLeftPoints[offset]) + (rightNext * mOuterRightPoints[offset]);
                    float yp = ym;


                    this.mPoints[j][i4offset + 0] = xm;
                    this.mPoints[j][i4offset + 1] = ym;
                    this.mPoints[j][i4offset + 2] = xp;
                    this.mPoints[j][i4offset + 3] = yp;

                    // top is lowered before use: level 1 gets V 0.875 and level 15 gets 0, while
                    // level 0 keeps 0.9375 from resetFlame.
                    top -= stepTexCoordV;

                    this.mTexCoords[j][i4offset + 0] = left;
                    this.mTexCoords[j][i4offset + 1] = top;
                    this.mTexCoords[j][i4offset + 2] = left + stepTexCoordU;
                    this.mTexCoords[j][i4offset + 3] = top;

                    // During warm-up U is pulled toward 0.5 by (1 - stepRatio) * (u - 0.5) * 0.2;
                    // on the first update (ratio 0.4) u 0.2 becomes 0.236 and 0.8 becomes 0.764,
                    // narrowing the sampled texture while the flame grows.
                    if (0 != extraSteps) {
                        this.mTexCoords[j][i4offset + 0] -= (1.0f - stepRatio) * (left - 0.5f) * 0.2f;
                        this.mTexCoords[j][i4offset + 2] -= (1.0f - stepRatio) * ((left + stepTexCoordU) - 0.5f) * 0.2f;
                    }

                    bottom += this.mStepSizeTexCoordY;
                }

                left += stepTexCoordU;

                right += rightStep;
            }

            final float BLOW_THRESHOLD = 0.001f;
            float blowForceMagSquared = (mBlowForceDirX * mBlowForceDirX) + (mBlowForceDirY * mBlowForceDirY) + (mBlowForceDirZ * mBlowForceDirZ);
            // Only while a blow force is set, minY is (int)(0.6 * 480 + 0.4 * 150) = 348; if any
            // column's top row (level 15, float offset 60) has a mean y below 348, the flame is
            // reset and deactivated and this update ends before any texture warping.
            if (blowForceMagSquared > 0.0f) {
                float blowForceMag = (float) Math.sqrt(blowForceMagSquared);

                // the threshold is truncated to a whole number
                final float minY = (int) (0.6f * mFlameTopBorder + 0.4f * mFlameBottomBorder);
                for (int j = 0; j < mNumColumns; ++j) {
                    final int i4 = (2 * (mNumHeightLevels - 1)) * 2;
                    float uy = 0.5f * (mPoints[j][i4 + 1] + mPoints[j][i4 + 3]);

                    if (uy < minY) {
                        resetFlame();
                        deactivateFlame();
                        return;
                    }
                }
            }

            // Eases 17.5% per update toward the target; from 0 with a target of 1 it reaches
            // 0.175, then about 0.319.
            mBlowStrength = mBlowStrength + 0.175f * (mTargetBlowStrength - mBlowStrength);

            if (mBlowStrength > BLOW_THRESHOLD) {
                float blowStrengthSquared = mBlowStrength * mBlowStrength;

                mBlowTime += mBlowStrength;

                for (int j = 0; j < mNumColumns; ++j) {
                    // t is the mean y of the column's bottom row, so while that row sits on the
                    // base line t is 150 for every column.
                    float t = mPoints[j][1] + mPoints[j][3];
                    t = t * 0.5f;

                    // Amplitudes scale with the square of the strength, so a strength of 0.5 gives
                    // a quarter of the full waves.
                    float wave1 = (float) Math.sin((mBlowTime + t) * 5.5f) * mStepSizeTexCoordY * 11.0f * blowStrengthSquared;
                    float wave2 = (float) Math.cos((mBlowTime + t) * 13.5f) * mStepSizeTexCoordY * 7.0f * blowStrengthSquared;
                    float wave3 = (float) Math.sin((mBlowTime + t) * 7.3f) * mStepSizeTexCoordY * 14.0f * blowStrengthSquared;
                    float i2 = -1.0f;

                    for (int i = 1; i < mNumHeightLevels; ++i) {
                        final int j2 = i * 2;
                        final int j4 = j2 * 2;

                        // s = 1 - i2 squared, with i2 running from -1 in steps of 0.125: level 1
                        // gets 0, level 9 peaks at 1, and level 15 gets 0.4375, so the warp fades
                        // out toward the base.
                        float s = 1.0f - i2 * i2;

                        mTexCoords[j][j4 + 0] = mTexCoords[j][j4 + 0] + (wave1 + wave2) * s;
                        mTexCoords[j][j4 + 1] = mTexCoords[j][j4 + 1] + wave3 * s;
                        mTexCoords[j][j4 + 2] = mTexCoords[j][j4 + 2] + (wave1 + wave2) * s;
                        mTexCoords[j][j4 + 3] = mTexCoords[j][j4 + 3] + wave3 * s;

                        i2 += mStepSizeTexCoordY * 2;
                    }
                }
            }

            // the touch particles first, then the live touch position if active
            for (int j = 0; j < mNumTouchParticles + 1; j += 1) {
                // wave3 is the texture gain: 0.0025 times the particle's factor, or the full
                // 0.0025 for the live touch.
                float wave3 = 0.0025f;

                float tx = mTouchSensorPosX;
                float ty = mTouchSensorPosY;

                if (j < mNumTouchParticles) {
                    tx = mTouchParticles[j * 2];
                    ty = mTouchParticles[j * 2 + 1];
                    wave3 *= mTouchParticleFactors[j];
                } else if (false == this.mTouchSensorActive) {
                    continue;
                }

                // The radius from the last touch begin applies to particles and live touch alike.
                float touchSensorRadiusSquared = this.mTouchSensorRadius * this.mTouchSensorRadius;

                // Only levels 1 to 15 are displaced; the bottom row keeps its base texture
                // coordinates.
                for (int u = 0; u < this.mNumColumns; u += 1) {
                    for (int v = 1; v < this.mNumHeightLevels; v += 1) {
                        int i2 = v * 2;
                        int i4 = i2 * 2;

                        float PX0 = this.mPoints[u][i4 + 0];
                        float PY0 = this.mPoints[u][i4 + 1];

                        float PX1 = this.mPoints[u][i4 + 2];
                        float PY1 = this.mPoints[u][i4 + 3];

                        float DX = PX0 - tx;
                        float DY = PY0 - ty;

                        float DR = DX * DX + DY * DY;

                        if (DR < touchSensorRadiusSquared) {
                            // The offset is (R - d) * d / R along the unit direction, with 0.1
                            // added to avoid dividing by zero at the centre; it is zero at the
                            // centre and rim and largest at half the radius (R 85, d 42.5 gives
                            // about 21.2). The live touch velocity times 0.03 is added for every
                            // source, particles included.
                            float DS = (float) Math.sqrt(DR);

                            DX = DX / (0.1f + DS);
                            DY = DY / (0.1f + DS);

                            DX = DX * (this.mTouchSensorRadius - DS);
                            DY = DY * (this.mTouchSensorRadius - DS);

                            DX = DX * (DS / this.mTouchSensorRadius);
                            DY = DY * (DS / this.mTouchSensorRadius);

                            DX = DX + (this.mTouchSensorVelX * 0.03f);
                            DY = DY + (this.mTouchSensorVelY * 0.03f);

                            // Each shift is clamped to U 0.2 to 0.8 and V 0 to 0.9375, keeping
                            // sampling inside the texture window.
                            this.mTexCoords[u][i4 + 0] = this.mTexCoords[u][i4 + 0] - (DX * wave3);
                            if (this.mTexCoords[u][i4 + 0] < this.mMinU) {
                                this.mTexCoords[u][i4 + 0] = this.mMinU;
                            } else if (this.mTexCoords[u][i4 + 0] > this.mMaxU) {
                                this.mTexCoords[u][i4 + 0] = this.mMaxU;
                            }
                            this.mTexCoords[u][i4 + 1] = this.mTexCoords[u][i4 + 1] - (DY * wave3);
                            if (this.mTexCoords[u][i4 + 1] < this.mMinV) {
                                this.mTexCoords[u][i4 + 1] = this.mMinV;
                            } else if (this.mTexCoords[u][i4 + 1] > this.mMaxV) {
                                this.mTexCoords[u][i4 + 1] = this.mMaxV;
                            }
                        }

                        // The right vertex of the row gets the same displacement from its own
                        // distance.
                        DX = PX1 - tx;
                        DY = PY1 - ty;

                        DR = DX * DX + DY * DY;

                        if (DR < touchSensorRadiusSquared) {
                            float DS = (float) Math.sqrt(DR);

                            DX = DX / (0.1f + DS);
                            DY = DY / ( 0.1f + DS);

                            DX = DX * (mTouchSensorRadius - DS);
                            DY = DY * (mTouchSensorRadius - DS);

                            DX = DX * (DS / mTouchSensorRadius);
                            DY = DY * (DS / mTouchSensorRadius);

                            DX = DX + (this.mTouchSensorVelX * 0.03f);
                            DY = DY + (this.mTouchSensorVelY * 0.03f);

                            this.mTexCoords[u][i4 + 2] = this.mTexCoords[u][i4 + 2] - DX * wave3;
                            if (this.mTexCoords[u][i4 + 2] < this.mMinU) {
                                this.mTexCoords[u][i4 + 2] = this.mMinU;
                            } else if (this.mTexCoords[u][i4 + 2] > this.mMaxU) {
                                this.mTexCoords[u][i4 + 2] = this.mMaxU;
                            }
                            this.mTexCoords[u][i4 + 3] = this.mTexCoords[u][i4 + 3] - DY * wave3;
                            if (this.mTexCoords[u][i4 + 3] < this.mMinV) {
                                this.mTexCoords[u][i4 + 3] = this.mMinV;
                            } else if (this.mTexCoords[u][i4 + 3] > this.mMaxV) {
                                this.mTexCoords[u][i4 + 3] = this.mMaxV;
                            }
                        }
                    }
                }
            }

            // Idle flicker added on every active update: a and b depend on each column's base x
            // and the frame count, so the two edges of a column move slightly out of phase, while
            // c and d are shared by all columns; the same 1 - t squared weight as the blow waves
            // applies.
            for (int i = 0; i < mNumColumns; i += 1) {
                float t = -1.0f;

                float w1 = mPoints[i][0];
                float w2 = mPoints[i][2];

                float a = (float) Math.sin((mFrameCount + w1) * 0.17f) * mStepSizeTexCoordY * 0.13f;
                float b = (float) Math.sin((mFrameCount + w2) * 0.17f) * mStepSizeTexCoordY * 0.13f;
                float c = (float) Math.cos(mFrameCount * 0.37f) * mStepSizeTexCoordY * 0.16f;
                float d = (float) Math.sin(mFrameCount * 0.27f) * mStepSizeTexCoordY * 0.1f;

                for (int j = 1; j < mNumHeightLevels; ++j) {
                    final int i2 = j * 2;
                    final int i4 = i2 * 2;

                    float s = 1.0f - t * t;
                    this.mTexCoords[i][i4 + 0] = this.mTexCoords[i][i4 + 0] + (c) * s;
                    this.mTexCoords[i][i4 + 1] = this.mTexCoords[i][i4 + 1] + (a + d) * s;
                    this.mTexCoords[i][i4 + 2] = this.mTexCoords[i][i4 + 2] + (c) * s;
                    this.mTexCoords[i][i4 + 3] = this.mTexCoords[i][i4 + 3] + (b + d) * s;

                    t += mStepSizeTexCoordY * 2;
                }
            }

            // Particles above the minimum rise 5 units and lose a quarter of their strength per
            // update; a release particle at 1.0 falls to 0.0238 after 13 updates (rising 65), and
            // a move particle at 0.05 stops after 3 (rising 15).
            for (int j = 0; j < mNumTouchParticles; j += 1) {
                int i = j * 2;
                if (mTouchParticleFactors[j] > mMinTouchParticleFactor) {
                    mTouchParticles[i + 1] = mTouchParticles[i + 1] + 5.0f;
                    mTouchParticleFactors[j] = mTouchParticleFactors[j] * 0.75f;

                }
            }
        }
    }
}
