/*
 * Contract for a curve fitted to spine points: init sizes it, update refits it, evaluate samples
 * it.
 */
package com.valsalia.app.simuligter.opengl.model;

public interface ICubicInterpolator {
	
    void evaluate(float v, float[] points);
    
    void init(int numControlPoints);
    
    void updateControlPointsFromSpine3D(float[] spinePoints, int numSpinePoints, float buoyancyDirX, float buoyancyDirY);  

}
