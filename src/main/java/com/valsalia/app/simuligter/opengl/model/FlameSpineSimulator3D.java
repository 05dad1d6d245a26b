/*
 * Simulates a flame's spine as a vertical chain of point masses pinned at its base. init sizes the
 * arrays and calls reset, which stands the chain upright at the origin. Between frames, callers
 * add forces with setBuoyantForceXY and setRadialForceXY, which only accumulate into a shared
 * force buffer. update then moves every point except the base by those forces, clears them, and
 * runs ten relaxation cycles of neighbour and skip-one springs with damped carried motion.
 * Renderers read positions through getSpinePoints as packed x, y, z triples.
 */
package com.valsalia.app.simuligter.opengl.model;

public final class FlameSpineSimulator3D implements IFlameSpineSimulator {
    public int getNumSpinePoints(){ return mNumSpinePoints; }
    /**
     * Returns the live array, not a copy; its contents change on every update and reset.
     */
    public float[] getSpinePoints(){ return mSpinePoints;}

    @Override
    public void init(int numSpinePoints, float spineHeight, float x, float y, float z) {
        mNumSpinePoints = numSpinePoints;
        mSpineHeight = spineHeight;

        // Positions are packed as x, y, z triples, so point i starts at index i*3.
        mSpinePoints = new float[mNumSpinePoints*3];
        // Previous positions; their difference to the current ones acts as the velocity in the
        // relaxation step.
        mLastSpinePoints = new float[mNumSpinePoints*3];
        mTmpSpinePoints = new float[mNumSpinePoints*3];

        mPointMasses = new float[mNumSpinePoints];
        mSpineVelocities = new float[mNumSpinePoints*3];
        mSpineForces = new float[mNumSpinePoints*3];

        // At least two points are needed: with one, the spacing below divides by zero and becomes
        // infinite or NaN; with zero, reset indexes mPointMasses[-1] and throws.
        mNumSpineSprings = mNumSpinePoints - 1;
        mSpineSprings = new float[mNumSpineSprings];
        mSpringStiffness = 500;
        // Rest length of each neighbour spring; for height 2 and 5 points it is 0.5, so the
        // upright chain spans the full height.
        mSpringDistance = mSpineHeight / mNumSpineSprings;

        mSpineOriginX = x;
        mSpineOriginY = y;
        mSpineOriginZ = z;
        mBuoyancyDirX = 0;
        mBuoyancyDirY = 1;
        mBuoyancyDirZ = 0;
        mBuoyancyFactor = 100.f;

        mEmissionStreamDirX = 0;
        mEmissionStreamDirY = 1;
        mEmissionStreamDirZ = 0;

        reset();
    }

    @Override
    public void shutdown() {

    }

    @Override
    public void reset() {
        // Set up position and state of flame
        for(int i=0,j=0;i<(mNumSpinePoints*3);i+=3,j++){
            mSpinePoints[i] = mSpineOriginX;
            mSpinePoints[i+1] = mSpineOriginY + j*mSpringDistance;
            mSpinePoints[i+2] = mSpineOriginZ;

            mLastSpinePoints[i] = mSpinePoints[i];
            mLastSpinePoints[i+1] = mSpinePoints[i+1];
            mLastSpinePoints[i+2] = mSpinePoints[i+2];

            mTmpSpinePoints[i] = mSpinePoints[i];
            mTmpSpinePoints[i+1] = mSpinePoints[i+1];
            mTmpSpinePoints[i+2] = mSpinePoints[i+2];

            mSpineVelocities[i] = 0.0f;
            mSpineVelocities[i + 1] = 0.0f;
            mSpineVelocities[i + 2] = 0.0f;

            mSpineForces[i] = 0.0f;
            mSpineForces[i + 1] = 0.0f;
            mSpineForces[i + 2] = 0.0f;
        }

        // Set up masses of spine points
        for(int i=0;i<(mNumSpinePoints);++i){
            // Lower points are heavier: with 5 points, point 0 weighs 1.75 and point 3 weighs 1.3.
            mPointMasses[i] = 1.f + (mNumSpinePoints - i) * 0.15f;
        }
        // The tip's mass is overridden to twice the base mass, 3.5 with 5 points, making it the
        // heaviest point.
        mPointMasses[mNumSpinePoints-1] = mPointMasses[0] * 2.f;

        // Set up spring constants
        for(int i=0;i<mNumSpineSprings;++i){
            mSpineSprings[i] = mSpringDistance;
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void proceed() {

    }

    @Override
    public void update() {
        // Fixed time step; TT is its square, used by the position-based spring step.
        float T = 0.015f;
        float TT = T*T;

        // Explicit Euler solver
        for(int i=1;i<mNumSpinePoints;++i){
            // Point 0 is never moved here or in the relaxation below, so the base stays pinned at
            // the origin. Force over mass times T is added straight to the position, with no
            // velocity state.
            int idx = i*3;
            float aX = mSpineForces[idx] / mPointMasses[i];
            float aY = mSpineForces[idx+1] / mPointMasses[i];
            float aZ = mSpineForces[idx+2] / mPointMasses[i];

            mSpinePoints[idx] = mSpinePoints[idx] + aX * T;
            mSpinePoints[idx+1] = mSpinePoints[idx+1] + aY * T;
            mSpinePoints[idx+2] = mSpinePoints[idx+2] + aZ * T;

            // Forces are consumed once per update. The setters add to this buffer, so several
            // calls before an update stack their effects, and after this they start from zero.
            mSpineForces[idx] = 0;
            mSpineForces[idx+1] = 0;
            mSpineForces[idx+2] = 0;
        }

        // Constraint solving
        float frameIndepFactor = 1.f / 200.f;
        // 0.995 of the last step's motion carries into each relaxation update, so motion decays
        // slowly over the cycles.
        float dampingFactor = 1.f - frameIndepFactor;

        for(int cycles=0;cycles<10;++cycles){ // Run 10 relaxation iterations
            // Solving for springs with neighbouring points, the tip with the one below it alone
            for(int i=1;i<mNumSpinePoints;++i){
                // Every point is solved from the same positions and written to mTmpSpinePoints, so
                // the order of points in this loop does not change the result.
                int idx = i*3;
                // The tip has no point above: it stands in for its own, whose spring then has no pull.
                int up = i<mNumSpinePoints-1 ? idx+3 : idx;
                float springPoint11 = mSpinePoints[idx-3];
                float springPoint12 = mSpinePoints[idx-2];
                float springPoint13 = mSpinePoints[idx-1];
                float spinePoint1 = mSpinePoints[idx];
                float spinePoint2 = mSpinePoints[idx+1];
                float spinePoint3 = mSpinePoints[idx+2];
                float springPoint21 = mSpinePoints[up];
                float springPoint22 = mSpinePoints[up+1];
                float springPoint23 = mSpinePoints[up+2];

                float dx1 = springPoint11-spinePoint1;
                float dy1 = springPoint12-spinePoint2;
                float dz1 = springPoint13-spinePoint3;
                float dx2 = springPoint21-spinePoint1;
                float dy2 = springPoint22-spinePoint2;
                float dz2 = springPoint23-spinePoint3;

                float l1 = dx1*dx1+dy1*dy1+dz1*dz1;
                l1 = (float)Math.sqrt(l1);

                float l2 = dx2*dx2+dy2*dy2+dz2*dz2;
                l2 = (float)Math.sqrt(l2);

                // k scales the offset to the neighbour: a stretched spring (l above rest) pulls
                // toward it, and a compressed one pushes away. Two points at the same place give l
                // of zero and a NaN here.
                float k1 = (l1-mSpringDistance) / l1;
                // The tip's self-spring has zero length, so k2 is set to 0 rather than computing
                // 0/0.
                float k2 = up>idx ? (l2-mSpringDistance) / l2 : 0;

                float fx = k1*mSpringStiffness*dx1 + k2*mSpringStiffness*dx2;
                float fy = k1*mSpringStiffness*dy1 + k2*mSpringStiffness*dy2;
                float fz = k1*mSpringStiffness*dz1 + k2*mSpringStiffness*dz2;

                // Verlet-style step: the spring acceleration times TT, plus the damped move since
                // the last position.
                mTmpSpinePoints[idx] = mSpinePoints[idx] + TT * fx / mPointMasses[i] + (mSpinePoints[idx] - mLastSpinePoints[idx]) * dampingFactor;
                mTmpSpinePoints[idx+1] = mSpinePoints[idx+1] + TT * fy / mPointMasses[i] + (mSpinePoints[idx+1] - mLastSpinePoints[idx+1]) * dampingFactor;
                mTmpSpinePoints[idx+2] = mSpinePoints[idx+2] + TT * fz / mPointMasses[i] + (mSpinePoints[idx+2] - mLastSpinePoints[idx+2]) * dampingFactor;
            }

            // Update physical positions from solved positions (the first point is left out)
            for(int i=3;i<mNumSpinePoints*3;i+=3) {
                // Last positions are saved before the overwrite because the next solve reads
                // current minus last as motion.
                mLastSpinePoints[i] = mSpinePoints[i];
                mLastSpinePoints[i+1] = mSpinePoints[i+1];
                mLastSpinePoints[i+2] = mSpinePoints[i+2];
            }
            for(int i=3;i<mNumSpinePoints*3;i+=3) {
                mSpinePoints[i] = mTmpSpinePoints[i];
                mSpinePoints[i+1] = mTmpSpinePoints[i+1];
                mSpinePoints[i+2] = mTmpSpinePoints[i+2];
            }

            // Solving for springs with neighbours next to neighbouring points
            for(int i=2;i<mNumSpinePoints-2;++i){
                int idx = i*3;
                float springPoint11 = mSpinePoints[idx-6];
                float springPoint12 = mSpinePoints[idx-5];
                float springPoint13 = mSpinePoints[idx-4];
                float spinePoint1 = mSpinePoints[idx];
                float spinePoint2 = mSpinePoints[idx+1];
                float spinePoint3 = mSpinePoints[idx+2];
                float springPoint21 = mSpinePoints[idx+6];
                float springPoint22 = mSpinePoints[idx+7];
                float springPoint23 = mSpinePoints[idx+8];

                float dx1 = springPoint11-spinePoint1;
                float dy1 = springPoint12-spinePoint2;
                float dz1 = springPoint13-spinePoint3;
                float dx2 = springPoint21-spinePoint1;
                float dy2 = springPoint22-spinePoint2;
                float dz2 = springPoint23-spinePoint3;

                float l1 = dx1*dx1+dy1*dy1+dz1*dz1;
                float ll1 = (float)Math.sqrt(l1);

                float l2 = dx2*dx2+dy2*dy2+dz2*dz2;
                float ll2 = (float)Math.sqrt(l2);

                float k1 = (ll1-mSpringDistance*2.f) / ll1;
                float k2 = (ll2-mSpringDistance*2.f) / ll2;

                float fx = k1*mSpringStiffness*dx1 + k2*mSpringStiffness*dx2;
                float fy = k1*mSpringStiffness*dy1 + k2*mSpringStiffness*dy2;
                float fz = k1*mSpringStiffness*dz1 + k2*mSpringStiffness*dz2;

                mTmpSpinePoints[idx] = mSpinePoints[idx] + TT * fx / mPointMasses[i] + (mSpinePoints[idx] - mLastSpinePoints[idx]) * dampingFactor;
                mTmpSpinePoints[idx+1] = mSpinePoints[idx+1] + TT * fy / mPointMasses[i] + (mSpinePoints[idx+1] - mLastSpinePoints[idx+1]) * dampingFactor;
                mTmpSpinePoints[idx+2] = mSpinePoints[idx+2] + TT * fz / mPointMasses[i] + (mSpinePoints[idx+2] - mLastSpinePoints[idx+2]) * dampingFactor;
            }

            // Update physical positions from solved positions (the first point is left out)
            for(int i=3;i<mNumSpinePoints*3;i+=3) {
                mLastSpinePoints[i] = mSpinePoints[i];
                mLastSpinePoints[i+1] = mSpinePoints[i+1];
                mLastSpinePoints[i+2] = mSpinePoints[i+2];
            }
            for(int i=3;i<mNumSpinePoints*3;i+=3) {
                mSpinePoints[i] = mTmpSpinePoints[i];
                mSpinePoints[i+1] = mTmpSpinePoints[i+1];
                mSpinePoints[i+2] = mTmpSpinePoints[i+2];
            }
        } // End of cycles
    }

    /**
     * Only x and y are set; the z direction and z forces stay untouched.
     */
    public void setBuoyantForceXY(float x, float y){
        mBuoyancyDirX = x;
        mBuoyancyDirY = y;
        float t = 0.f;
        // t starts at 0 for point 1, grows in steps of 1/n and never reaches 1: with 5 points the
        // top point gets t of 0.6.
        float tStep = 1.f / mNumSpinePoints;
        for(int i=3, j=0;i<mNumSpinePoints*3;i+=3, ++j){
            // Quadratically interpolate between stream direction (bottom of flame) and buoyancy direction (top of flame)
            float t2 = t * t;

            float x1 = (1 - t2) * mEmissionStreamDirX + t2 * mBuoyancyDirX;
            float y1 = (1 - t2) * mEmissionStreamDirY + t2 * mBuoyancyDirY;

            // The weight (n-j)/n falls from 1 at point 1 to 2/n at the tip. With 5 points,
            // emission (0,1) and buoyancy (1,0), the tip gets t² of 0.36 and weight 0.4, adding
            // 14.4 in x and 25.6 in y.
            mSpineForces[i] = mSpineForces[i] + mBuoyancyFactor * x1 * ((float)(mNumSpinePoints-j) / (float)mNumSpinePoints);
            mSpineForces[i+1] = mSpineForces[i+1] + mBuoyancyFactor * y1 * ((float)(mNumSpinePoints-j) / (float)mNumSpinePoints);
            t += tStep;
        }
    }

    public void setRadialForceXY(float worldX, float worldY, float range, float strength){
        // Distances are measured in the x-y plane only; a range of zero matches no point.
        float range2 = range*range;

        for(int i=3;i<mNumSpinePoints*3;i+=3){
            float xx = mSpinePoints[i];
            float yy = mSpinePoints[i+1];
            float dx = xx-worldX;
            float dy = yy-worldY;
            float distance2 = dx*dx + dy*dy;

            if(distance2 < range2){
                float distance = (float)Math.sqrt(distance2);
                // The offset keeps the division away from zero; a point exactly at the center
                // still gets no push, because dx and dy are zero.
                float min_distance = 0.1f;
                distance += min_distance;

                // The push points away from the center and falls off to nothing at the range, which
                // the offset leaves where it is. With range 1 and dx 0.4, distance becomes 0.5 and
                // fx = 0.48.
                float fx = dx * (range+min_distance-distance) / (range*distance);
                float fy = dy * (range+min_distance-distance) / (range*distance);

                // A negative strength turns the push into a pull; like the buoyancy forces, these
                // accumulate until update clears them.
                mSpineForces[i] = mSpineForces[i] + fx * strength;
                mSpineForces[i+1] = mSpineForces[i+1] + fy * strength;
            }
        }
    }

    private int mNumSpinePoints;
    private float[] mSpinePoints;
    private float[] mLastSpinePoints;
    private float[] mTmpSpinePoints;

    private float[] mPointMasses;
    /**
     * Zeroed by reset; update tracks motion through mLastSpinePoints rather than this array.
     */
    private float[] mSpineVelocities;
    private float[] mSpineForces;

    private int mNumSpineSprings;
    private float[] mSpineSprings;

    private float mSpringStiffness;
    private float mSpringDistance;

    private float mSpineHeight;

    private float mSpineOriginX;
    private float mSpineOriginY;
    private float mSpineOriginZ;

    private float mBuoyancyDirX;
    private float mBuoyancyDirY;
    private float mBuoyancyDirZ;
    /**
     * Scale applied to the blended direction in setBuoyantForceXY before the per-point weight.
     */
    private float mBuoyancyFactor;

    private float mEmissionStreamDirX;
    private float mEmissionStreamDirY;
    private float mEmissionStreamDirZ;
}
