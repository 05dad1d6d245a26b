package com.valsalia.app.simuligter.opengl.model;

/**
 * Simulates the area of a flame as two spines, a left and a right chain of x,y,z points rising
 * from either side of the base point. Each spine is a FlameSpineSimulator3D; the forces applied
 * during a frame are collected and handed to both spines on the next update.
 */
public final class AreaFlameSpineSimulator3D implements IFlameSpineSimulator {
    /**
     * FlameSpineSimulator3D's buoyant force per unit of direction; forces given in force units are
     * divided by it to become directions, and touch force factors are multiplied by it.
     */
    private static final float kBuoyancyFactor = 100.f;
    /**
     * Each spine stands this fraction of the spine length away from the base point.
     */
    private static final float kHalfWidthFactor = 0.2f;

    private final FlameSpineSimulator3D mLeftSpine = new FlameSpineSimulator3D();
    private final FlameSpineSimulator3D mRightSpine = new FlameSpineSimulator3D();

    // Force direction collected since the last update
    private boolean mForceApplied;
    private float mForceDirX;
    private float mForceDirY;

    @Override
    public void init(int numSpinePoints, float spineLength, float posX, float posY, float posZ) {
        float halfWidth = spineLength * kHalfWidthFactor;
        mLeftSpine.init(numSpinePoints, spineLength, posX - halfWidth, posY, posZ);
        mRightSpine.init(numSpinePoints, spineLength, posX + halfWidth, posY, posZ);
        clearForces();
    }

    @Override
    public void reset() {
        mLeftSpine.reset();
        mRightSpine.reset();
        clearForces();
    }

    @Override
    public void update() {
        // The solver's buoyant force is its one force along a direction, so wind travels with it.
        if (mForceApplied) {
            mLeftSpine.setBuoyantForceXY(mForceDirX, mForceDirY);
            mRightSpine.setBuoyantForceXY(mForceDirX, mForceDirY);
        }
        mLeftSpine.update();
        mRightSpine.update();
        clearForces();
    }

    @Override
    public void pause() {
        mLeftSpine.pause();
        mRightSpine.pause();
    }

    @Override
    public void proceed() {
        mLeftSpine.proceed();
        mRightSpine.proceed();
    }

    @Override
    public void shutdown() {
        mLeftSpine.shutdown();
        mRightSpine.shutdown();
    }

    /**
     * Buoyancy as a direction; only x and y act on the spines.
     */
    public void applyBuoyancyXYZ(float x, float y, float z) {
        mForceApplied = true;
        mForceDirX += x;
        mForceDirY += y;
    }

    /**
     * Wind as a force; only x and y act on the spines.
     */
    public void applyWindForceXYZ(float x, float y, float z) {
        mForceApplied = true;
        mForceDirX += x / kBuoyancyFactor;
        mForceDirY += y / kBuoyancyFactor;
    }

    /**
     * Pushes the spine points within radius of (posX, posY) away from it, and drags the flame
     * along the touch velocity.
     */
    public void setRadialForceXY(float posX, float posY, float velX, float velY, float radius, float forceFactor) {
        float strength = forceFactor * kBuoyancyFactor;
        mLeftSpine.setRadialForceXY(posX, posY, radius, strength);
        mRightSpine.setRadialForceXY(posX, posY, radius, strength);
        applyWindForceXYZ(velX * forceFactor, velY * forceFactor, 0.0f);
    }

    public int getNumSpinePoints() {
        return mLeftSpine.getNumSpinePoints();
    }

    public float[] getLeftSpinePoints() {
        return mLeftSpine.getSpinePoints();
    }

    public float[] getRightSpinePoints() {
        return mRightSpine.getSpinePoints();
    }

    private void clearForces() {
        mForceApplied = false;
        mForceDirX = 0.0f;
        mForceDirY = 0.0f;
    }
}
