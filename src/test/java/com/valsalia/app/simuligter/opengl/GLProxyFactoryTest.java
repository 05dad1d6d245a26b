/*
 * Checks that the debug GL wrapper forwards each call to the wrapped GL10 with its arguments,
 * including output arrays it fills. It also checks that the wrapper asks glGetError after a call
 * and logs under GLProxyFactory.TAG only when that query returns an error.
 */
package com.valsalia.app.simuligter.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valsalia.app.simuligter.RecordingGL;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The debug GL wrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class GLProxyFactoryTest {
    @Test
    public void wrappedGLPassesCallsThroughAndReportsErrors() {
        RecordingGL target = new RecordingGL();
        GL10 gl = (GL10) new GLProxyFactory().wrap(target.gl);
        int[] textures = new int[2];
        gl.glGenTextures(2, textures, 0);
        assertEquals(1, textures[0]);
        assertEquals(2, textures[1]);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        assertEquals(1.0f, target.calls("glClearColor").get(0)[3]);
        // Two forwarded calls so far, glGenTextures and glClearColor, have each been followed by
        // one glGetError.
        assertEquals(2, target.calls("glGetError").size());
        assertFalse(logged("GL error"));

        // From here every glGetError on the target answers GL_INVALID_ENUM, so the next call must
        // be logged with that code.
        target.error = GL10.GL_INVALID_ENUM;
        gl.glEnable(GL10.GL_TEXTURE_2D);
        assertEquals(GL10.GL_TEXTURE_2D, target.calls("glEnable").get(0)[0]);
        assertTrue(logged("GL error: " + GL10.GL_INVALID_ENUM));
    }

    /**
     * True when any message under the wrapper's tag starts with the text; an equal message also
     * passes the startsWith test.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GLProxyFactory.TAG)) {
            if (item.msg.equals(text) || item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
