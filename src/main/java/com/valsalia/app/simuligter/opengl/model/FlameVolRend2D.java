/*
 * Turns a coarse temperature grid from the Flame2D into a 64×64 RGB image, uploads it as an OpenGL
 * ES 1.x texture and draws it on a textured quad, alongside a separate fixed, blue-tinted shape.
 * The quad and shape geometry are built once when the class loads and shared by all instances, as
 * is the temperature-to-color cache. A typical sequence is init to get a texture name, then per
 * frame setVolumeData to fill the pixel bytes, update2DTexture to upload them and render to draw.
 * destructor releases the texture name.
 */
package com.valsalia.app.simuligter.opengl.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class FlameVolRend2D 
{
    private static final String TAG = "iLightr.iLightrActivity";
    /**
     * Image pixels per temperature cell along each axis; setVolumeData uses >> 1 and & 1 directly,
     * so it agrees with this value only while it is 2.
     */
    private static final int VOLUME_RES_FACTOR = 2;
    /**
     * Image width and height; the color cache puts the row in the bits above bit 12, and its 2^18
     * entries hold exactly 64 rows of 4096 slots.
     */
    private static final int imgNX = 64;
    private static final int imgNY = 64;
    private static final int imgNX_3 = imgNX * 3;
    private static FloatBuffer vertexArrayBuffer;
    private static FloatBuffer texCoord2ArrayBuffer;
    private static ByteBuffer indexArrayBuffer;
    /**
     * Two triangles of three indices each, as built by renderSetup.
     */
    private static final int numIndices = 6;
    private static FloatBuffer flashVerticesBuffer;
    private static FloatBuffer flashTexCoordsBuffer;
    private static FloatBuffer flashColorsBuffer;
    /**
     * 13 is the sum of the weights 8 + 2 + 2 + 1 used in setVolumeData, so multiplying by this
     * turns that weighted sum into a weighted mean.
     */
    private static final float inv_13 = 1f / 13.f;
    private static final float inv_SmokeT_Minus_AirT = 0.00033557048f;
    /**
     * Image rows run from 0 to 63, so yi / yLimit stays below about 0.26 in setVolumeData.
     */
    private static final float yLimit = 246.4f;
    private static final float invYLimit = 1f / yLimit;
    private static final Random rand = new Random();
    private Flame2D flame2D;
    
    public FlameVolRend2D(Flame2D flame2D) {
        this.flame2D = flame2D;
    }
    
    static {
        // Runs once at class load. The cache starts as all zeros, and setVolumeData reads a zero
        // entry as no color computed yet.
        renderSetup();
        renderBlueCoreSetup();
        colorCache = new int[(int)(Math.pow(2f, 18f))];
    }
    
    /**
     * Builds a rectangle from x 100 to 195 and y 80 to 180. The fifth vertex (180, 130) lies 15
     * units inside the right edge, so the three triangles leave a triangular notch there. The
     * texture box u 0.35 to 0.65, v 0 to 0.25 is laid out the same way, with the notch vertex at u
     * 0.635, v 0.125.
     */
    private static void renderBlueCoreSetup() {
        float[][] vertex = new float[5][2];
        float[][] texCoord = new float[5][2];
        float[][] c = new float[5][4];
        float[] vertices = new float[18];
        float[] texCoords = new float[18];
        float[] colors = new float[36];
        float texX0 = 0.35f;
        float texX1 = 0.65f;
        float texY0 = 0.f;
        float texY1 = 0.25f;
        texCoord[0][0] = texX0;									
        texCoord[0][1] = texY0;									
        texCoord[1][0] = texX1;	 								
        texCoord[1][1] = texY0;
        texCoord[2][0] = texX0;									
        texCoord[2][1] = texY1;									
        texCoord[3][0] = texX1;	 								
        texCoord[3][1] = texY1;						
        texCoord[4][0] = texX1 - 0.05f * (texX1 - texX0);
        texCoord[4][1] = (texY0 + texY1) / 2;
        float x0 = 100, y0 = 80;
        float x1 = 195, y1 = 180;
        vertex[0][0] = x0;
        vertex[0][1] = y0;
        vertex[1][0] = x1;
        vertex[1][1] = y0;
        vertex[2][0] = x0;
        vertex[2][1] = y1;
        vertex[3][0] = x1;
        vertex[3][1] = y1;
        
        vertex[4][0] = x1 - 15;
        vertex[4][1] = (y0 + y1) / 2;
        
        float r = 0.1f;
        float g = 0.1f;
        float b = 0.7f;
        float a = 1.f;
        c[0][0] = r; c[0][1] = g; c[0][2] = b; c[0][3] = a;
        c[1][0] = r; c[1][1] = g; c[1][2] = b; c[1][3] = a;
        c[2][0] = r; c[2][1] = g; c[2][2] = b; c[2][3] = a;
        c[3][0] = r; c[3][1] = g; c[3][2] = b; c[3][3] = a;
        c[4][0] = r; c[4][1] = g; c[4][2] = b; c[4][3] = a;
        
        // Scales all four channels, so every vertex gets about (0.08, 0.08, 0.56, 0.8).
        final float fade = 0.8f;
        // three triangles: (0, 1, 4), (0, 4, 2), (2, 4, 3)
        int i = 0;
        vertices[i++] = vertex[0][0];
        vertices[i++] = vertex[0][1];
        vertices[i++] = vertex[1][0];
        vertices[i++] = vertex[1][1];
        vertices[i++] = vertex[4][0];
        vertices[i++] = vertex[4][1];
        vertices[i++] = vertex[0][0];
        vertices[i++] = vertex[0][1];	
        vertices[i++] = vertex[4][0];
        vertices[i++] = vertex[4][1];
        vertices[i++] = vertex[2][0];
        vertices[i++] = vertex[2][1];
        vertices[i++] = vertex[2][0];
        vertices[i++] = vertex[2][1];
        vertices[i++] = vertex[4][0];
        vertices[i++] = vertex[4][1];
        vertices[i++] = vertex[3][0];
        vertices[i++] = vertex[3][1];
        
        i = 0;
        
        texCoords[i++] = texCoord[0][0];
        texCoords[i++] = texCoord[0][1];
        texCoords[i++] = texCoord[1][0];
        texCoords[i++] = texCoord[1][1];
        texCoords[i++] = texCoord[4][0];
        texCoords[i++] = texCoord[4][1];
        texCoords[i++] = texCoord[0][0];
        texCoords[i++] = texCoord[0][1];	
        texCoords[i++] = texCoord[4][0];
        texCoords[i++] = texCoord[4][1];
        texCoords[i++] = texCoord[2][0];
        texCoords[i++] = texCoord[2][1];
        texCoords[i++] = texCoord[2][0];
        texCoords[i++] = texCoord[2][1];
        texCoords[i++] = texCoord[4][0];
        texCoords[i++] = texCoord[4][1];
        texCoords[i++] = texCoord[3][0];
        texCoords[i++] = texCoord[3][1];
        
        i = 0;
        colors[i++] = c[0][0] * fade; colors[i++] = c[0][1] * fade; colors[i++] = c[0][2] * fade; colors[i++] = c[0][3] * fade;
        colors[i++] = c[1][0] * fade; colors[i++] = c[1][1] * fade; colors[i++] = c[1][2] * fade; colors[i++] = c[1][3] * fade;	
        colors[i++] = c[4][0] * fade; colors[i++] = c[4][1] * fade; colors[i++] = c[4][2] * fade; colors[i++] = c[4][3] * fade;
        colors[i++] = c[0][0] * fade; colors[i++] = c[0][1] * fade; colors[i++] = c[0][2] * fade; colors[i++] = c[0][3] * fade;
        colors[i++] = c[4][0] * fade; colors[i++] = c[4][1] * fade; colors[i++] = c[4][2] * fade; colors[i++] = c[4][3] * fade;
        colors[i++] = c[2][0] * fade; colors[i++] = c[2][1] * fade; colors[i++] = c[2][2] * fade; colors[i++] = c[2][3] * fade;
        colors[i++] = c[2][0] * fade; colors[i++] = c[2][1] * fade; colors[i++] = c[2][2] * fade; colors[i++] = c[2][3] * fade;	
        colors[i++] = c[4][0] * fade; colors[i++] = c[4][1] * fade; colors[i++] = c[4][2] * fade; colors[i++] = c[4][3] * fade;
        colors[i++] = c[3][0] * fade; colors[i++] = c[3][1] * fade; colors[i++] = c[3][2] * fade; colors[i++] = c[3][3] * fade;	
            
        // Nine vertices of two floats, matching the count of 3 * 3 passed to glDrawArrays in
        // renderBlueCore.
        flashVerticesBuffer = directBuffer(vertices);
        flashTexCoordsBuffer = directBuffer(texCoords);
        flashColorsBuffer = directBuffer(colors);
    }

    /**
     * GL's pointer calls read their arrays when drawing, so they take only direct buffers in
     * native byte order.
     */
    private static FloatBuffer directBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
    
    /**
     * Builds a square with corners at plus or minus 5 in x and y, at z = 5. Adding 0.5 to each
     * unit position gives texture coordinates from 0 to 1; for example, corner (-0.5, -0.5) maps
     * to (0, 0).
     */
    private static void renderSetup() {
        float[] texCoords = new float[8];
        float[] vertices = new float[12];
        byte[] indices = new byte[6];
        float[][] position = new float[4][3];
        position[0][0] = -0.5f;	position[0][1] = -0.5f;	position[0][2] = 0.5f;
        position[1][0] =  0.5f;	position[1][1] = -0.5f;	position[1][2] = 0.5f;
        position[2][0] =  0.5f;	position[2][1] =  0.5f;	position[2][2] = 0.5f;
        position[3][0] = -0.5f;	position[3][1] =  0.5f;	position[3][2] = 0.5f;
        int iTex = 0;
        int iVert = 0;
        int iInd = 0;
        int iFirst = 0;
        int nVert = iFirst;
        for (int i = 0; i < 4; i++) {
            final float texU = 0.5f + position[i][0];
            final float texV = 0.5f + position[i][1];
            texCoords[iTex++] = texU;
            texCoords[iTex++] = texV;
            vertices[iVert++] = position[i][0] * 10.f;
            vertices[iVert++] = position[i][1] * 10.f;
            vertices[iVert++] = position[i][2] * 10.f;
            nVert++;
        }
        
        // quad as a fan of triangles around the first vertex
        int p = iFirst + 2;
        // Yields the triangles (2, 1, 0) and (3, 2, 0); with four vertices every index fits in an
        // unsigned byte.
        for (int k = 2; k < 4; k++) {
            indices[iInd++] = (byte) (p);
            indices[iInd++] = (byte) (p - 1);
            indices[iInd++] = (byte) (iFirst);
            p++;
        }
            
        vertexArrayBuffer = directBuffer(vertices);
        texCoord2ArrayBuffer = directBuffer(texCoords);
        indexArrayBuffer = ByteBuffer.wrap(indices);
    }
    
    /**
     * One-slot array that glGenTextures and glDeleteTextures read from and write into.
     */
    private final int[] texIdBuffer = new int[1];
    private int idTex2D;
    
    void destructor(GL10 gl) {
        texIdBuffer[0] = idTex2D;
        gl.glDeleteTextures(1, texIdBuffer, 0);
        idTex2D = texIdBuffer[0];
    }

    /**
     * Must run on the thread with the current GL context, before update2DTexture binds idTex2D.
     */
    public void init(GL10 gl) {
        gl.glGenTextures(1, texIdBuffer, 0);
        idTex2D = texIdBuffer[0];
        Log.i(TAG,"idTex2D = " + idTex2D);
    }
    
    /**
     * Binds no texture itself, so it draws with whatever 2D texture is bound, such as the one
     * update2DTexture leaves bound. It leaves GL_TEXTURE_2D enabled.
     */
    void render(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        final int target = GL10.GL_TEXTURE_2D;	
        gl.glEnable(target);		
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexArrayBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoord2ArrayBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, numIndices, GL10.GL_UNSIGNED_BYTE, indexArrayBuffer);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
    
    /**
     * Supplies per-vertex colors but never enables texturing, so its texture coordinates take
     * effect only if an earlier call such as render left GL_TEXTURE_2D enabled.
     */
    void renderBlueCore(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, flashVerticesBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, flashTexCoordsBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, flashColorsBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3 * 3);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
    
    private final static int[] colorCache;
    /**
     * Row-major RGB bytes; row yi starts at byte 192 * yi. update2DTexture uploads this array as
     * it is.
     */
    private byte [] volume = new byte[imgNX * 3 * imgNY];
    
    /**
     * For each image pixel it reads the temperature cell covering it and, when that cell is hot
     * enough, blends the cell with its neighbors on the pixel's side, maps the blend through the
     * shared cache to a packed color, and writes three bytes.
     */
    void setVolumeData() {
        long time  = System.currentTimeMillis();
        final int nx = imgNX;
        final int ny = imgNY;
        // the temperature grid has half the resolution plus a one-cell border on each side
        final int rowStride = nx / VOLUME_RES_FACTOR + 2; 
        final float[] t0 = flame2D.getT0();
        
        final byte [] volume = this.volume;
        final int[] colorCache = FlameVolRend2D.colorCache;
        
        // Only hot pixels are written below, so clearing keeps the previous call's colors from
        // lingering where the flame has cooled.
        Arrays.fill(volume, (byte)0);
        
        for (int yi = 0; yi < ny; yi++) {
            // The +1 skips the top border row; for example, yi 2 and 3 both read coarse row 2,
            // starting at index 68.
            final int t0y = rowStride * ((yi >> 1) + 1);
            // An even row looks at the coarse row above (-34), an odd row at the row below (+34);
            // the border rows keep yi 0 and 63 inside the grid, so t0 needs at least 34 × 34
            // values.
            final int id1 = rowStride * (VOLUME_RES_FACTOR * (yi & 1) - 1);
            final int volOffset0 = nx * 3 * yi;
            for (int xi = 0; xi < nx; xi++) {
                final int t0x = (xi >> 1) + 1;
                final int t0ixy = t0y + t0x;
                // Pixels whose cell is 64 or cooler stay black from the clear.
                if (t0[t0ixy] > 64f) {
                    final int id0 = VOLUME_RES_FACTOR * (xi & 1) - 1;
                    final int id2 = id0 + id1;
                    // Example: xi 5, yi 2 gives t0ixy 71, id0 +1, id1 -34, id2 -33, so weight 8
                    // goes to the cell, 2 to each side neighbor and 1 to the diagonal one.
                    float avgT0 = 8f * t0[t0ixy] + 2f * (t0[t0ixy + id0] + t0[t0ixy + id1]) + t0[t0ixy + id2];
                    
                    // cache key: image row and coarse weighted temperature
                    int colorI = (yi << 12) + ((int) avgT0 >> 4);
                    // Temperatures in the same step of 16 in avgT0 (about 1.2 degrees of mean) on
                    // one row share a color. A row's keys stay separate from the next row's only
                    // while (int) avgT0 >> 4 is below 4096.
                    int color = colorCache[colorI];
                    if (color == 0) {
                        // Example: four cells at 80 give avgT0 1040 and cache key yi * 4096 + 65;
                        // t is about 0.0201 and alpha about 0.00243, so red before fading is 58.
                        final float t = (avgT0 * inv_13 - 20.f) * inv_SmokeT_Minus_AirT;
                        final float t2 = t * t;
                        float alpha = 6f * t2;
                        if(alpha < 0f){
                        	alpha = 0f;
                        }else if(alpha > 1f){
                        	alpha = 1f;
                        }
                        final float r0 = 8032.5f * alpha;								
                        final float r1 = 3f * r0;
                        final float g0 = 4697.f * alpha;
                        final float g1 = 3f * g0;
                        final float b0 = 1680.f * alpha;
                        final float b1 = 3f * b0;
                        final float w2 = 155.f * t;
                        final float w3 = 3f * t2 - 2f * t2 * alpha;
                        final float w1 = 1f - w3;
                        int r = (int)(r1 * w1);
                        int g = (int)(g1 * w1);
                        int b = (int)(b1 * w1 + w2 * w3);
                        // fade grows with the row; at yi 40 it is about 0.162, turning that red of
                        // 58 into 9. gamma weights the extra blue term instead.
                        float gamma = (yLimit - yi) * invYLimit;
                        float fade = 1f - gamma;
                        r = (int)(r * fade);
                        g = (int)(g * fade);
                        b = (int)(w2 * gamma + b * fade);
                        // Only the upper bound is clamped.
                        r = r > 255 ? 255 : r;
                        g = g > 255 ? 255 : g;
                        b = b > 255 ? 255 : b;
                        color = r << 16 | g << 8 | b;
                        colorCache[colorI] = color;
                        // A computed color of 0 is stored but still reads as empty, so it is
                        // recomputed and logged on every call.
                        if (color == 0) {
                            Log.e("error", "color is 0 for T0 " + t0[t0ixy]+"!");
                        }
                    }
                    
                    final int volume_xi = volOffset0 + xi * 3;
                    volume[volume_xi + 0] = (byte) ((color >> 16) & 255);
                    volume[volume_xi + 1] = (byte) ((color >> 8) & 255);
                    volume[volume_xi + 2] = (byte) ((color >> 0) & 255);
                }
            }
        }
            // Adds up elapsed time and logs the running average every 50 calls.
            final long newTime = System.currentTimeMillis();
            final long dt = newTime - time;
            updateVolTime += dt;
            updateVolCount++;
            if (updateVolCount % 50 == 0) {
                Log.i("updateVol", "updateVol avg = " + ((float) updateVolTime / updateVolCount) + ", this = " + dt);
            }
    }

    long updateVolTime = 0;
    long updateVolCount = 0;
    
    /**
     * Uploads the 64×64 RGB bytes into idTex2D, replacing its whole image each call, and sets
     * clamped, linear sampling on it. It leaves the texture bound for render.
     */
    void update2DTexture(GL10 gl) {
        final int nx = imgNX;
        final int ny = imgNY;
        final float wrap = GL11.GL_CLAMP_TO_EDGE;
        final float filter = GL10.GL_LINEAR;
        final int target = GL10.GL_TEXTURE_2D;
        // Alignment 4 matches the data because each row is 192 bytes, a multiple of 4.
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT,4);
        gl.glBindTexture(target, idTex2D);
        gl.glTexImage2D(target, 0, GL10.GL_RGB, nx, ny, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE, ByteBuffer.wrap(volume));
        gl.glTexParameterf(target, GL11.GL_TEXTURE_WRAP_S, wrap);
        gl.glTexParameterf(target, GL11.GL_TEXTURE_WRAP_T, wrap);
        gl.glTexParameterf(target, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(target, GL10.GL_TEXTURE_MAG_FILTER, filter);		
    }
    
}
