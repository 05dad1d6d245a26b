package com.valsalia.app.simuligter.opengl.model;

/**
 * Bezier curve through a spine: the first and last control points are the spine's start and end
 * points, the inner ones are spine points spread evenly between. With four control points the
 * curve is cubic.
 */
public final class BezierCubicInterpolator2D implements ICubicInterpolator {

    int mNumControlPoints;
    float[] mControlPoints;
    private float[] mWork;

    public void evaluate(float v, float[] points) {
        // de Casteljau: blend neighbouring points until one is left
        System.arraycopy(mControlPoints, 0, mWork, 0, mWork.length);
        for (int n = mNumControlPoints - 1; n > 0; --n) {
            for (int i = 0; i < n; ++i) {
                mWork[2 * i] = (1.0f - v) * mWork[2 * i] + v * mWork[2 * i + 2];
                mWork[2 * i + 1] = (1.0f - v) * mWork[2 * i + 1] + v * mWork[2 * i + 3];
            }
        }
        points[0] = mWork[0];
        points[1] = mWork[1];
    }

    public void init(int numControlPoints) {
        mNumControlPoints = numControlPoints;
        mControlPoints = new float[2 * numControlPoints];
        mWork = new float[2 * numControlPoints];
    }

    public void updateControlPointsFromSpine3D(float[] spinePoints, int numSpinePoints, float buoyancyDirX, float buoyancyDirY) {
        int last = numSpinePoints - 1;
        for (int k = 0; k < mNumControlPoints; ++k) {
            int spineIndex = Math.round((float) (k * last) / (mNumControlPoints - 1));
            mControlPoints[2 * k] = spinePoints[3 * spineIndex];
            mControlPoints[2 * k + 1] = spinePoints[3 * spineIndex + 1];
        }
    }
}
