package com.valsalia.app.simuligter.opengl.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drawn as one triangle strip of left/right vertex pairs, one pair per height level. Two spine
 * simulators drive the left and right edges through the cubic interpolators.
 */
public final class GeomFlame2D_SimpleSpineSim implements IGeomFlame {
	
    // Flame geometry
	private float[] mPoints;
	/**
	 * All four arrays hold an x,y pair per vertex: vertex 2k is the left edge and 2k+1 the right
	 * edge of height level k.
	 */
	private float[] mVelocities;
	private float[] mTexCoords;
	private float[] mForces;
	private FloatBuffer mPointsBuffer;
	private FloatBuffer mTexCoordsBuffer;
	
	private int mFlameTexId;
    private int mNumVertices;
	
    private int mNumHeightLevels;    
    
    private float mStepSize;
    
    private float mFlameLeftBorder;
    private float mFlameRightBorder;
    private float mFlameBottomBorder;
    private float mFlameTopBorder;
    
    private float mMinU;
    private float mMaxU;
    private float mMinV;
    private float mMaxV;
    
    private int mFrameCount;
    
    private float mBuoyancyDirX;
    private float mBuoyancyDirY;
    
    private boolean mTouchSensorActive;
    private float mTouchSensorPosX;
    private float mTouchSensorPosY;
    private float mTouchSensorRadius;
    private float mTouchSensorRadiusSquared;
    private float mTouchSensorForceFactor;

	// Flame simulation
	private FlameSpineSimulator3D mLeftFlameSpineSimulator3D;
	private FlameSpineSimulator3D mRightFlameSpineSimulator3D;
    
	private HermiteCubicInterpolator2D mLeftCubicInterpolator2D;
	private HermiteCubicInterpolator2D mRightCubicInterpolator2D;

	public GeomFlame2D_SimpleSpineSim()
	{
		mLeftFlameSpineSimulator3D = new FlameSpineSimulator3D();
		mRightFlameSpineSimulator3D = new FlameSpineSimulator3D();
		
		mLeftCubicInterpolator2D = new HermiteCubicInterpolator2D();
		mRightCubicInterpolator2D = new HermiteCubicInterpolator2D();	
		
	    // The simulators and interpolators must exist before this call, since initFlameState
	    // initialises them.
	    initFlameState();
	}
	
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
    
    public void handleTouchSensorOnBegin(float x, float y)
    {
		// Activate touch sensor
		mTouchSensorActive = true;

		// Set touch sensor properties
		mTouchSensorForceFactor = 80.0f;
		mTouchSensorRadius = 120.0f;
		mTouchSensorRadiusSquared = mTouchSensorRadius * mTouchSensorRadius;
		mTouchSensorPosX = x;
		// Flips y into flame space: y = 0 gives 420, the top border, and y = 240 gives 210.
		mTouchSensorPosY = 420.0f - (y * 0.875f);
    }
    
    public void handleTouchSensorOnEnd()
    {
    	mTouchSensorActive = false;
    }
    
    public void handleTouchSensorOnMove(float x, float y)
    {
		// Set touch sensor properties
		mTouchSensorPosX = x;
		// Same mapping as on begin. Radius and force factor keep the values set there.
		mTouchSensorPosY = 420.0f - (y * 0.875f);
    }

    public void igniteFlame()
    {
    	// Nothing here ...
    }
    
    public void initFlameState()
    {
		// Set number of height levels
		mNumHeightLevels = 20;
		
		// Calculate number of vertices
		mNumVertices = 2 * mNumHeightLevels;
		
    	// Set point array
    	mPoints = new float[2 * mNumVertices];
    	
    	// Set velocity array
    	mVelocities = new float[2 * mNumVertices];
    	
    	// Set texture coordinates array
    	mTexCoords = new float[2 * mNumVertices];
    	
    	// Set forces array
    	mForces = new float[2 * mNumVertices];
    	
    	// GL's pointer calls take only direct buffers in native byte order: the arrays are copied in
    	// to draw.
    	mPointsBuffer = ByteBuffer.allocateDirect(mPoints.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	mTexCoordsBuffer = ByteBuffer.allocateDirect(mTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	
    	// Set flame coordinates
    	mFlameBottomBorder = 180.0f;
    	mFlameTopBorder = 420.0f;
    	mFlameLeftBorder = 123.0f;
    	mFlameRightBorder = 187.0f;
    	
    	// Set texture coordinates step size
    		mStepSize = 1.0f / mNumHeightLevels;
    	
    	// Set extreme u, v values
    	mMinU = 0.3f;
    	mMaxU = 0.7f;
    	mMinV = 0.0f;
    	// With 20 levels the step is 0.05, so level 0 gets v = 0.95 and each higher level one step
    	// less, reaching 0.0 at level 19.
    	mMaxV = 1.0f - mStepSize;
    	
    	// Set frame count
    	mFrameCount = 0;
    	
    	// Set buoyancy direction
    	mBuoyancyDirX = 0.0f;
    	mBuoyancyDirY = 1.0f;
    	
    	// Set texture Id
    	mFlameTexId = 0;
    	
    	// Init cubic interpolators
    	mLeftCubicInterpolator2D.init(4);
    	// Four control points: start point, start tangent, second tangent and end point.
    	mRightCubicInterpolator2D.init(4);
    	
    	// Init flame spine simulators
    	float flameHeight = mFlameTopBorder - mFlameBottomBorder;
    	float horizontalFlameCenterPos = 0.5f * (mFlameLeftBorder + mFlameRightBorder);
    	float leftFlameOffset = 20.0f;
    	float rightFlameOffset = 20.0f;
    	// Spine length is 0.75 * 240 = 180. The bases sit at x = 155 - 20 = 135 and 155 + 20 =
    	// 175, with y = 180.
    	mLeftFlameSpineSimulator3D.init(mNumHeightLevels, 0.75f * flameHeight, horizontalFlameCenterPos - leftFlameOffset, mFlameBottomBorder, 0.0f);
    	mRightFlameSpineSimulator3D.init(mNumHeightLevels, 0.75f * flameHeight, horizontalFlameCenterPos + rightFlameOffset, mFlameBottomBorder, 0.0f);
    	
    	// Reset flame
    	resetFlame();
    }
    
    public void pauseFlame()
    {
    	mLeftFlameSpineSimulator3D.pause();
    	mRightFlameSpineSimulator3D.pause();
    }
    
    public void proceedFlame()
    {
    	mLeftFlameSpineSimulator3D.proceed();
    	mRightFlameSpineSimulator3D.proceed();
    }
    
    /**
     * On return GL_TEXTURE_2D is enabled and both client arrays are disabled, whatever the prior
     * state.
     */
    public void renderFlame(GL10 gl)
    {    	
    	// Enable textures, so the strip is drawn with the flame texture
    	gl.glEnable(GL10.GL_TEXTURE_2D);
    	
        // Bind to default flame texture
       	gl.glBindTexture(GL10.GL_TEXTURE_2D, mFlameTexId);
    		
        // Enable need client states
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
         	
        // Render the vertex array
        mPointsBuffer.put(mPoints).position(0);
        mTexCoordsBuffer.put(mTexCoords).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mPointsBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordsBuffer);

        // Draw flame triangle strip
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, mNumVertices);

        // Disable needed client states
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Disabled again so later draws don't read these arrays.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Enable textures
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
    
    /**
     * Each pass writes vertices i and i+1 (floats 2i to 2i+3), so i steps by 2. Every level starts
     * collapsed onto the bottom border at v = mMaxV.
     */
    public void resetFlame()
    {
    	// Reset spine coordinates and velocities
    	for (int i = 0; i < mNumVertices; i = i + 2)
    	{
	    	mPoints[2 * i + 0] = mFlameLeftBorder;
	    	mPoints[2 * i + 1] = mFlameBottomBorder;
	    	mPoints[2 * i + 2] = mFlameRightBorder;
	    	mPoints[2 * i + 3] = mFlameBottomBorder;
	    	
	    	mVelocities[2 * i + 0] = 0.0f;
	    	mVelocities[2 * i + 1] = 0.0f;
	    	mVelocities[2 * i + 2] = 0.0f;
	    	mVelocities[2 * i + 3] = 0.0f;
	    	
	    	mTexCoords[2 * i + 0] = mMinU;
	    	mTexCoords[2 * i + 1] = mMaxV;
	    	mTexCoords[2 * i + 2] = mMaxU;
	    	mTexCoords[2 * i + 3] = mMaxV;
	    	
	    	mForces[2 * i + 0] = 0.0f;
	    	mForces[2 * i + 1] = 0.0f;
	    	mForces[2 * i + 2] = 0.0f;
	    	mForces[2 * i + 3] = 0.0f;
    	}	
    	
        // Reset flame spine simulators
    	mLeftFlameSpineSimulator3D.reset();     
    	mRightFlameSpineSimulator3D.reset();
    }

    /**
     * Called every frame by updateFlame. The radial force is applied only while a touch is held.
     */
    public void setFlameForces()
    {
    	// Apply buoyancy force
    	mLeftFlameSpineSimulator3D.setBuoyantForceXY(mBuoyancyDirX, mBuoyancyDirY);     
    	mRightFlameSpineSimulator3D.setBuoyantForceXY(mBuoyancyDirX, mBuoyancyDirY);
    	
    	// Apply external radial force if touch sensor is active
    	if (mTouchSensorActive)
    	{
    		 mLeftFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY, mTouchSensorRadius, mTouchSensorForceFactor);     
    		 mRightFlameSpineSimulator3D.setRadialForceXY(mTouchSensorPosX, mTouchSensorPosY, mTouchSensorRadius, mTouchSensorForceFactor);     
    	}
    }
    
    public void setFlameTexId(int flameTexId)
    {
    	mFlameTexId = flameTexId;
    }
    
    public void shutdownFlameState()
    {
    	// Shutdown flame spine simulators
    	mLeftFlameSpineSimulator3D.shutdown();     
    	mRightFlameSpineSimulator3D.shutdown();     
    }
    
    public void updateFlame()
    {
    	// Update frame count
    	mFrameCount = mFrameCount + 1;

    	// Set flame forces
    	setFlameForces();

    	// Update flame spine simulators
    	mLeftFlameSpineSimulator3D.update();	
    	// The simulators must update before their spine points are read below.
    	mRightFlameSpineSimulator3D.update();
		
		// Calculate half flame width
		float halfFlameWidth = 0.5f * (mFlameRightBorder - mFlameLeftBorder);
		
		// Get number of spine points
    	int numLeftSpinePoints = mLeftFlameSpineSimulator3D.getNumSpinePoints();
    	int numRightSpinePoints = mRightFlameSpineSimulator3D.getNumSpinePoints();
 
    	// Get spine data
    	float[] leftSpinePoints = mLeftFlameSpineSimulator3D.getSpinePoints();
    	float[] rightSpinePoints = mRightFlameSpineSimulator3D.getSpinePoints();
 
        // Update flame geometry for height level zero
    	int i = 0;
    	// Spine points have a stride of 3 (x, y, z), and only x and y are used. Level zero takes
    	// the spine bases directly.
    	float spineLeftX = leftSpinePoints[3 * i + 0];
    	float spineLeftY = leftSpinePoints[3 * i + 1];
    	float spineRightX = rightSpinePoints[3 * i + 0];
    	float spineRightY = rightSpinePoints[3 * i + 1];
    	int vertexIndex = 2 * i;
    	mPoints[2 * vertexIndex + 0] = spineLeftX;
    	mPoints[2 * vertexIndex + 1] = spineLeftY;
    	mPoints[2 * vertexIndex + 2] = spineRightX;
    	mPoints[2 * vertexIndex + 3] = spineRightY;
		mTexCoords[2 * vertexIndex + 0] = mMinU;
		mTexCoords[2 * vertexIndex + 1] = mMaxV;
		mTexCoords[2 * vertexIndex + 2] = mMaxU;
   		mTexCoords[2 * vertexIndex + 3] = mMaxV;

    	// Update cubic interpolators
    	mLeftCubicInterpolator2D.updateControlPointsFromSpine3D(leftSpinePoints, numLeftSpinePoints, mBuoyancyDirX, mBuoyancyDirY);
    	// Control points must be refreshed after the simulators update and before evaluate is
    	// called.
    	mRightCubicInterpolator2D.updateControlPointsFromSpine3D(rightSpinePoints, numRightSpinePoints, mBuoyancyDirX, mBuoyancyDirY);
       
        // Evaluate the splines at each further height level
        float v = mStepSize;
        float[] tempL = new float[2];
    	for (int i2 = 1; i2 < mNumHeightLevels; i2++)
    	{
    		vertexIndex = 2 * i2;
    		
        	// Left flame
    		mLeftCubicInterpolator2D.evaluate(v, tempL);        		
			mPoints[2 * vertexIndex + 0] = tempL[0];
        	mPoints[2 * vertexIndex + 1] = tempL[1];
        	
        	// Right flame
        	mRightCubicInterpolator2D.evaluate(v, tempL);        	
			mPoints[2 * vertexIndex + 2] = tempL[0];
        	mPoints[2 * vertexIndex + 3] = tempL[1];
        	
        	
        	// Set texture coordinates from the previous height level
    		mTexCoords[2 * vertexIndex + 0] = mTexCoords[2 * (vertexIndex - 2) + 0];
    		mTexCoords[2 * vertexIndex + 1] = mTexCoords[2 * (vertexIndex - 2) + 1] - mStepSize;
    		mTexCoords[2 * vertexIndex + 2] = mTexCoords[2 * (vertexIndex - 2) + 2];
    		mTexCoords[2 * vertexIndex + 3] = mTexCoords[2 * (vertexIndex - 2) + 3] - mStepSize;

    		
    		// Advance v
    		v = v + mStepSize;
    	}    		
    }
    
}
