/*
 * Spine simulation lifecycle: init sets point count, length and base position; update then
 * advances it.
 */
package com.valsalia.app.simuligter.opengl.model;

public interface IFlameSpineSimulator
{
	void init(int numSpinePoints, float spineLength, float posX, float posY, float posZ);

	void reset();
	
	void update();

	void pause();
	
	void proceed();
	
	void shutdown();
}
