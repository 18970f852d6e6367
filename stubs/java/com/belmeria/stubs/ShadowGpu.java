package com.belmeria.stubs;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU under Robolectric (registered in robolectric.properties). GLES20's other
 * calls are Robolectric's no-ops; this adds what the 3D rooms need: buffer and uniform names,
 * textures that keep their level-0 pixels, and a read-back that shows the texture drawn first
 * after a clear (the room's), tiled across the surface and shifted by the model-view matrix of
 * that draw (the camera's): its turn and all of its translation.
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {

    private static final Map<Integer, byte[]> textures = new HashMap<>();
    private static final Map<Integer, Integer> sizes = new HashMap<>();
    private static final float[] view = new float[16], camera = new float[16];
    private static int names, bound, drawn;

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) buffers[offset + i] = ++names;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // Ignores the program and never returns -1, unlike GL, which gives -1 for a name the
        // program lacks; here "modmtx" maps to 2 and every other name to 1.
        return "modmtx".equals(name) ? 2 : 1;
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        if (location == 2) System.arraycopy(value, offset, view, 0, 16);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        bound = texture;
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        // Only level 0 is kept and only the width is stored, so every texture is treated as
        // square; GL keeps each mip level and both dimensions.
        if (level != 0) return;
        textures.put(bound, new byte[4 * width * height]);
        sizes.put(bound, width);
        glTexSubImage2D(target, 0, 0, 0, width, height, format, type, pixels);
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width,
                                          int height, int format, int type, Buffer pixels) {
        byte[] tex = textures.get(bound);
        if (level != 0 || tex == null || pixels == null) return;
        ByteBuffer src;
        if (pixels instanceof IntBuffer) {
            // pixels the app keeps as ints in native order: the same bytes as in memory
            IntBuffer ints = ((IntBuffer) pixels).duplicate();
            ints.rewind();
            src = ByteBuffer.allocate(4 * ints.remaining()).order(ByteOrder.nativeOrder());
            src.asIntBuffer().put(ints);
        } else {
            src = ((ByteBuffer) pixels).duplicate();
            src.rewind();
        }
        int size = sizes.get(bound);
        for (int y = 0; y < height && y + yoffset < size; y++)
            for (int x = 0; x < width; x++) {
                if (x + xoffset >= size || src.remaining() < 4) break;
                src.position(4 * (y * width + x));
                src.get(tex, 4 * ((y + yoffset) * size + x + xoffset), 4);
            }
    }

    @Implementation
    protected static void glClear(int mask) {
        // Clears no pixels, unlike GL; it only forgets which texture was drawn first.
        drawn = 0;
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        if (drawn == 0) {
            drawn = bound;
            System.arraycopy(view, 0, camera, 0, 16);
        }
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        byte[] tex = textures.get(drawn);
        if (tex == null || !(pixels instanceof IntBuffer)) return;
        int size = sizes.get(drawn);
        int shiftX = (int) (camera[12] * 13 + Math.atan2(camera[8], camera[0]) * size / Math.PI);
        int shiftY = (int) ((camera[13] + camera[14]) * 13);
        IntBuffer out = (IntBuffer) pixels;
        ByteBuffer px = ByteBuffer.wrap(tex).order(ByteOrder.nativeOrder());
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++) {
                int tx = Math.floorMod(col + shiftX, size), ty = Math.floorMod(row + shiftY, size);
                int at = row * width + col;
                if (at < out.capacity()) out.put(at, px.getInt(4 * (ty * size + tx)));
            }
    }
}
