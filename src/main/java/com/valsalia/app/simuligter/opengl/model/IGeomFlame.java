/*
 * Flame contract: initFlameState builds the state, then each frame updateFlame steps the
 * simulation and renderFlame draws it.
 */
package com.valsalia.app.simuligter.opengl.model;

import javax.microedition.khronos.opengles.GL10;

public interface IGeomFlame {   
    
    void handleTouchSensorOnBegin(float x, float y);

    void handleTouchSensorOnEnd();
    
    void handleTouchSensorOnMove(float x, float y);
    
    void igniteFlame();

    void initFlameState();
    
    void pauseFlame();
    
    void proceedFlame();

    void renderFlame(GL10 gl);

    void resetFlame();

    /**
     * Called by updateFlame each step; touch force applies only between the begin and end touch
     * calls.
     */
    void setFlameForces();

    void shutdownFlameState();
    
    void updateFlame();
}
