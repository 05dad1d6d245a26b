package com.valsalia.app.simuligter.activity;

import javax.microedition.khronos.opengles.GL10;

/**
 * Lets tests in other packages play the main screen's GL thread and read the case it shows.
 */
public final class iLightrActivityProbe {
    private iLightrActivityProbe() {
    }

    public static void drawFrame(iLightrActivityBase activity, GL10 gl) {
        activity.renderer.onSurfaceCreated(gl, null);
        activity.renderer.onSurfaceChanged(gl, 320, 480);
        activity.renderer.onDrawFrame(gl);
    }

    public static String lighterName(iLightrActivityBase activity) {
        return activity.lighter.name;
    }
}
