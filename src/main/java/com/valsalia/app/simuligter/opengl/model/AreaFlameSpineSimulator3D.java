package com.valsalia.app.simuligter.opengl.model;

/**
 * Simulates the area of a flame as two spines, a left and a right chain of x,y,z points rising
 * from either side of the base point. Each spine is a FlameSpineSimulator3D, which bends under
 * touch; the whole area leans, each spine about its own base, toward the sum of the forces applied
 * since the last update: buoyancy (a direction) and wind (a force).
 */
public final class AreaFlameSpineSimulator3D implements IFlameSpineSimulator {
    /**
     * Force of buoyancy per unit of its direction, against which wind leans the flame.
     */
    private static final float kBuoyancyForce = 1000.f;
    /**
     * FlameSpineSimulator3D's force per unit of a touch's force factor.
     */
    private static final float kTouchForce = 100.f;
    /**
     * Each spine stands this fraction of the spine length away from the base point.
     */
    private static final float kHalfWidthFactor = 0.2f;
    /**
     * Part of the way to the leaning angle of the forces covered in one update.
     */
    private static final float kLeanRate = 0.15f;

    private final FlameSpineSimulator3D mLeftSpine = new FlameSpineSimulator3D();
    private final FlameSpineSimulator3D mRightSpine = new FlameSpineSimulator3D();
    private float[] mLeftSpinePoints;
    private float[] mRightSpinePoints;
    private int mNumSpinePoints;

    // Forces applied since the last update, and the angle the area leans by (radians, + to the right)
    private boolean mForceApplied;
    private float mForceX;
    private float mForceY;
    private float mLean;

    @Override
    public void init(int numSpinePoints, float spineLength, float posX, float posY, float posZ) {
        float halfWidth = spineLength * kHalfWidthFactor;
        mNumSpinePoints = numSpinePoints;
        mLeftSpinePoints = new float[numSpinePoints * 3];
        mRightSpinePoints = new float[numSpinePoints * 3];
        mLeftSpine.init(numSpinePoints, spineLength, posX - halfWidth, posY, posZ);
        mRightSpine.init(numSpinePoints, spineLength, posX + halfWidth, posY, posZ);
        reset();
    }

    @Override
    public void reset() {
        mLeftSpine.reset();
        mRightSpine.reset();
        mLean = 0.0f;
        clearForces();
        lean();
    }

    @Override
    public void update() {
        if (mForceApplied) {
            // ease along the shorter way round to the forces' angle
            double turn = Math.IEEEremainder(Math.atan2(mForceX, mForceY) - mLean, 2.0 * Math.PI);
            mLean = (float) Math.IEEEremainder(mLean + turn * kLeanRate, 2.0 * Math.PI);
            float force = (float) Math.sqrt(mForceX * mForceX + mForceY * mForceY);
            if (force > 0.0f) {
                // The spines stand upright, turned by mLean only as drawn: they get the forces'
                // direction turned back by mLean, straight up once the lean has caught up.
                float cos = (float) Math.cos(mLean);
                float sin = (float) Math.sin(mLean);
                float x = (mForceX * cos - mForceY * sin) / force;
                float y = (mForceX * sin + mForceY * cos) / force;
                mLeftSpine.setBuoyantForceXY(x, y);
                mRightSpine.setBuoyantForceXY(x, y);
            }
        }
        mLeftSpine.update();
        mRightSpine.update();
        clearForces();
        lean();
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
        mForceX += x * kBuoyancyForce;
        mForceY += y * kBuoyancyForce;
    }

    /**
     * Wind as a force; only x and y act on the spines.
     */
    public void applyWindForceXYZ(float x, float y, float z) {
        mForceApplied = true;
        mForceX += x;
        mForceY += y;
    }

    /**
     * Pushes the spine points within radius of (posX, posY), as drawn, away from it, and drags the
     * flame along the touch velocity.
     */
    public void setRadialForceXY(float posX, float posY, float velX, float velY, float radius, float forceFactor) {
        push(mLeftSpine, posX, posY, radius, forceFactor * kTouchForce);
        push(mRightSpine, posX, posY, radius, forceFactor * kTouchForce);
        applyWindForceXYZ(velX * forceFactor, velY * forceFactor, 0.0f);
    }

    /**
     * Turns the touch point back by mLean about the spine's base, into the upright frame that the
     * spine is simulated in, and pushes the spine from there.
     */
    private void push(FlameSpineSimulator3D spine, float posX, float posY, float radius, float force) {
        float[] points = spine.getSpinePoints();
        float cos = (float) Math.cos(mLean);
        float sin = (float) Math.sin(mLean);
        float dx = posX - points[0];
        float dy = posY - points[1];
        spine.setRadialForceXY(points[0] + dx * cos - dy * sin, points[1] + dx * sin + dy * cos, radius, force);
    }

    public int getNumSpinePoints() {
        return mNumSpinePoints;
    }

    public float[] getLeftSpinePoints() {
        return mLeftSpinePoints;
    }

    public float[] getRightSpinePoints() {
        return mRightSpinePoints;
    }

    private void clearForces() {
        mForceApplied = false;
        mForceX = 0.0f;
        mForceY = 0.0f;
    }

    /**
     * Turns each simulated spine clockwise by mLean about its base point into the output points.
     */
    private void lean() {
        turn(mLeftSpine.getSpinePoints(), mLeftSpinePoints);
        turn(mRightSpine.getSpinePoints(), mRightSpinePoints);
    }

    private void turn(float[] spine, float[] out) {
        float cos = (float) Math.cos(mLean);
        float sin = (float) Math.sin(mLean);
        for (int i = 0; i < spine.length; i += 3) {
            float dx = spine[i] - spine[0];
            float dy = spine[i + 1] - spine[1];
            out[i] = spine[0] + dx * cos + dy * sin;
            out[i + 1] = spine[1] - dx * sin + dy * cos;
            out[i + 2] = spine[i + 2];
        }
    }
}
