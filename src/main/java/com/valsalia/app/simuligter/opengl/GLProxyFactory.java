package com.valsalia.app.simuligter.opengl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLProxyFactory implements GLSurfaceView.GLWrapper {
	public static final String TAG = "iLightr.iLightrActivity";

	@Override
	public GL wrap(GL gl) {
		// Throws ClassCastException unless the context implements GL10. The proxy exposes only
		// GL10, so other GL interfaces the context has are hidden from callers.
		final GL10 target = (GL10) gl;

		// create the debug (wrapping) instance that checks every GL call for errors.
		GL10 debug = (GL10) Proxy.newProxyInstance(
				GL10.class.getClassLoader(),
				new Class[] { GL10.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						// call the wrapped gl.
						Object result;
						try {
							result = method.invoke(target, args);
						} catch (InvocationTargetException e) {
							// Rethrow the GL call's own exception rather than the reflection
							// wrapper.
							throw e.getCause();
						}

						// check gl errors.
						int error = target.glGetError();
						if (error != GL10.GL_NO_ERROR) {
							// print the error and the stack.
							Exception e = new Exception("stub");
							Log.e(TAG, "GL error: " + error, e);
						}

						return result;
					}
				});

		return debug;
	}
}
