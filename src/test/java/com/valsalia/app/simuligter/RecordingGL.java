package com.valsalia.app.simuligter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL10 stand-in with which the tests play the GL thread: it records every call with its
 * arguments (float buffers copied as they are at the call), hands out texture names from 1 up and
 * answers glGetError with {@link #error}. Like the platform's GL, its pointer calls refuse a
 * buffer that is not direct.
 */
public final class RecordingGL implements InvocationHandler {
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, this);
    public final List<String> names = new ArrayList<>();
    public final List<Object[]> args = new ArrayList<>();
    public int error = GL10.GL_NO_ERROR;
    private int nextTexture = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] a) {
        if (method.getName().endsWith("Pointer") && a[3] instanceof Buffer && !((Buffer) a[3]).isDirect()) {
            throw new IllegalArgumentException("Must use a native order direct Buffer");
        }
        Object[] copy = a == null ? new Object[0] : a.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof FloatBuffer) {
                FloatBuffer b = ((FloatBuffer) copy[i]).duplicate();
                float[] values = new float[b.remaining()];
                b.get(values);
                copy[i] = values;
            }
        }
        names.add(method.getName());
        args.add(copy);
        if (method.getName().equals("glGenTextures")) {
            int[] textures = (int[]) a[1];
            for (int i = 0; i < (Integer) a[0]; i++) {
                textures[(Integer) a[2] + i] = nextTexture++;
            }
        }
        return method.getName().equals("glGetError") ? error : null;
    }

    /** The arguments of each call to the named method, in order. */
    public List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                found.add(args.get(i));
            }
        }
        return found;
    }

    public void clear() {
        names.clear();
        args.clear();
    }
}
