package com.valsalia.app.simuligter.opengl.model;

/**
 * Cubic Hermite curve from spine start to spine end. Control points are x,y pairs: start, start
 * tangent, second tangent, end.
 */
public final class HermiteCubicInterpolator2D implements ICubicInterpolator {

    // Control point geometry
    int mNumControlPoints;
    float[] mControlPoints;
	
	public HermiteCubicInterpolator2D()
	{
		// Nothing here ...
	}
	
	public void evaluate(float v, float[] points)
	{
	    // Bernstein terms of the cubic
	    float b0 = (1.0f - v) * (1.0f - v) * (1.0f - v);
	    float b1 = (1.0f - v) * (1.0f - v) * (3.0f * v);
	    float b2 = 3.0f * v * v * (1.0f - v);
	    float b3 = v * v * v;

	    // Hermite basis functions
	    float h00 = b0 + b1;
	    // These equal the standard Hermite basis, e.g. h10 = v(1-v)^2. v = 0 yields the start
	    // point and v = 1 the end point.
	    float h10 = b1 / 3.0f;
	    float h11 = b2 / -3.0f;
	    float h01 = b2 + b3;
		
	    points[0] = (mControlPoints[0] * h00) + (mControlPoints[2] * h10) + (mControlPoints[4] * h11) + (mControlPoints[6] * h01);
	    points[1] = (mControlPoints[1] * h00) + (mControlPoints[3] * h10) + (mControlPoints[5] * h11) + (mControlPoints[7] * h01);
	}
	
	public void init(int numControlPoints)
	{
		mNumControlPoints = numControlPoints;
		// evaluate and update index up to 7, so numControlPoints must be at least 4.
		mControlPoints = new float[2 * mNumControlPoints];
	}
	
	public void updateControlPointsFromSpine3D(float[] spinePoints, int numSpinePoints, float buoyancyDirX, float buoyancyDirY)
	{		
		// Index of the middle spine point
	    int middleIndex = numSpinePoints - 1;
	    // Middle spine index: 20 points give 19 >> 1 = 9.
	    middleIndex = middleIndex >> 1;

	    // Prepare control points
	    mControlPoints[0] = spinePoints[0];
	    mControlPoints[1] = spinePoints[1];
	    mControlPoints[6] = spinePoints[3 * (numSpinePoints - 1)];
	    mControlPoints[7] = spinePoints[3 * (numSpinePoints - 1) + 1];
	    
	    // Tangent length from the distance between the end points
	    float endDx = mControlPoints[6] - mControlPoints[0];
	    float endDy = mControlPoints[7] - mControlPoints[1];
	    float endDist = (float)Math.sqrt(endDx * endDx + endDy * endDy);
	    // End points 180 apart give tangentLength = 30π ≈ 94.2.
	    float tangentLength = (float)Math.PI * endDist / 6.0f;
	    
	    // Calculate first tangent
	    {
	    	float dx = spinePoints[3 * middleIndex] - spinePoints[0];
    	    float dy = spinePoints[3 * middleIndex + 1] - spinePoints[1];
    	    float length = (float)Math.sqrt(dx * dx + dy * dy);
    	    // If the middle point equals the start, length is zero and the tangent becomes NaN.
    	    dx = dx / length;
    	    dy = dy / length;

			mControlPoints[2] = dx * tangentLength;
			mControlPoints[3] = dy * tangentLength;
	    }

	    // Calculate second tangent
	    {
	    	// This tangent points from the middle point toward the end point, the way the curve runs.
	    	float dx = spinePoints[3 * (numSpinePoints - 1)] - spinePoints[3 * middleIndex];
	    	float dy = spinePoints[3 * (numSpinePoints - 1) + 1] - spinePoints[3 * middleIndex + 1];
    		float length = (float)Math.sqrt(dx * dx + dy * dy);
    	    dx = dx / length;
    	    dy = dy / length;
 
			mControlPoints[4] = dx * tangentLength;
			mControlPoints[5] = dy * tangentLength;
	    }
	}
}
