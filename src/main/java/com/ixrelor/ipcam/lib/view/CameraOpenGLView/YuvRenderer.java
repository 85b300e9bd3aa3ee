/*
 * Frames arrive through setFrame on the thread that reads the stream, which copies the three
 * planes into private direct buffers. On the GL thread, onDrawFrame uploads each plane as a
 * luminance texture and draws one quad that the fragment shader converts to RGB. The two threads
 * share the plane buffers, the frame size and the transform, and setFrame, setTransform and
 * onDrawFrame hold the instance lock while they use them. onSurfaceCreated must run before any
 * draw, since it builds the program and the three textures. The snapshot callback runs on the
 * setFrame thread while that lock is held.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws planar YUV 4:2:0 frames (Y, then U, then V) as three luminance textures that a fragment
 * shader turns into RGB, scaled and moved by setTransform. A snapshot is made from the YUV data
 * of the next frame that arrives, so it needs no GL surface.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {

    /**
     * uTransform packs the scale in x and the offset in yz, so a corner p lands at p*scale+offset
     * in clip space; for example, scale 2 with no offset shows the middle half of the picture
     * filling the view.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform vec3 uTransform;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition.xy * uTransform.x + uTransform.yz, 0.0, 1.0);\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Each plane is a luminance texture, so .r is its byte scaled to 0..1; chroma is centred by
     * subtracting 0.5, and the coefficients are the same as in toBitmap, so y=0.5 with u=v=0.5
     * gives mid grey.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTexture, vTexCoord).r;\n"
            + "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs match VERTICES with t flipped, because the first row of a plane is uploaded at t=0 but
     * must appear at the top of the view.
     */
    private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /** Set to have the next frame handed to snapshotCallback as a Bitmap. */
    public boolean snapshotRequested = false;
    /**
     * Invoked from setFrame on the frame-delivering thread, never on the GL thread.
     */
    public IsSnapshotInterface snapshotCallback = null;

    /**
     * Both buffers are direct, in native order, because glVertexAttribPointer reads them from
     * native memory at draw time.
     */
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer textureBuffer = floatBuffer(TEXTURE_COORDS);
    /**
     * Zero until onSurfaceCreated links the program; it is rebuilt each time the surface is
     * created.
     */
    private int program = 0;
    /**
     * Texture names for Y, U and V in that order, bound to units 0, 1 and 2 by uploadPlane.
     */
    private final int[] textures = new int[3];
    /**
     * Private copies of the last accepted frame; they are reallocated only when the frame size
     * changes.
     */
    private ByteBuffer yPlane, uPlane, vPlane;
    /**
     * frameWidth stays 0 until the first accepted frame, and onDrawFrame uses that to skip
     * drawing.
     */
    private int frameWidth = 0, frameHeight = 0;
    /**
     * Defaults are the identity transform: the whole picture fills the view.
     */
    private float scale = 1f, xOffset = 0f, yOffset = 0f;

    /**
     * Synchronized so that a draw never pairs the scale of one call with the offsets of another.
     */
    public synchronized void setTransform(float scale, float xOff, float yOff) {
        this.scale = scale;
        this.xOffset = xOff;
        this.yOffset = yOff;
    }

    /**
     * Copies the frame, since its buffer goes back to the reader as soon as this returns.
     */
    public synchronized void setFrame(ByteBuffer yuv, int width, int height) {
        // For 640x480, ySize is 307200 and each chroma plane is 76800, so a whole frame needs
        // 460800 bytes.
        int ySize = width * height;
        int cSize = ySize / 4;
        // Short buffers are dropped without a word; this also keeps copyPlane from setting a limit
        // beyond the capacity, which would throw.
        if (yuv.capacity() < ySize + 2 * cSize)
            return;
        // The three buffers are reused while the size stays the same, so a steady stream allocates
        // only once.
        if (width != frameWidth || height != frameHeight) {
            yPlane = ByteBuffer.allocateDirect(ySize);
            uPlane = ByteBuffer.allocateDirect(cSize);
            vPlane = ByteBuffer.allocateDirect(cSize);
            frameWidth = width;
            frameHeight = height;
        }
        // Offsets follow the planar layout: U starts right after Y, and V right after U.
        copyPlane(yuv, 0, yPlane, ySize);
        copyPlane(yuv, ySize, uPlane, cSize);
        copyPlane(yuv, ySize + cSize, vPlane, cSize);
        // The flag is cleared before the callback, so one request yields one Bitmap, built from
        // the planes just copied.
        if (snapshotRequested) {
            snapshotRequested = false;
            if (snapshotCallback != null)
                snapshotCallback.snapshotReady(toBitmap());
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Black shows wherever the transform moves the picture off the view, and before the first
        // frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Each plane gets linear filtering and edge clamping; GLES 2 allows non-power-of-two
        // textures only with clamped wrapping and no mipmaps.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The quad spans the whole viewport, so the picture takes the view's shape; uTransform
        // scales both axes equally and cannot correct the aspect.
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Holding the lock keeps setFrame from rewriting the planes while they are uploaded.
     */
    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frameWidth == 0)
            return;
        GLES20.glUseProgram(program);
        // The planes are tightly packed; with the default alignment of 4, a chroma width such as
        // 90 would be read with shifted rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // The chroma textures are half size in each direction, matching the 2x2 subsampling.
        uploadPlane(0, "yTexture", yPlane, frameWidth, frameHeight);
        uploadPlane(1, "uTexture", uPlane, frameWidth / 2, frameHeight / 2);
        uploadPlane(2, "vTexture", vPlane, frameWidth / 2, frameHeight / 2);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uTransform"), scale, xOffset, yOffset);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        // Four vertices as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * The whole texture is re-specified every frame, so a change of frame size needs no separate
     * reallocation.
     */
    private void uploadPlane(int unit, String sampler, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        // copyPlane leaves the position at the end after put, so it is rewound for GL to read from
        // the start.
        plane.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }

    /**
     * The current frame as an RGB Bitmap, with the shader's BT.601 conversion.
     */
    private Bitmap toBitmap() {
        // Each 2x2 block shares one chroma sample; for example, pixel row 3, col 5 of a 640-wide
        // frame reads index 1*320+2 = 322.
        int[] pixels = new int[frameWidth * frameHeight];
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                int y = yPlane.get(row * frameWidth + col) & 0xFF;
                int c = (row / 2) * (frameWidth / 2) + col / 2;
                // Chroma is centred on 128, as the shader centres it on 0.5.
                int u = (uPlane.get(c) & 0xFF) - 128;
                int v = (vPlane.get(c) & 0xFF) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                // Alpha is opaque, and the 8-bit channels are packed as ARGB for ARGB_8888.
                pixels[row * frameWidth + col] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Clamps to 0..255 and then truncates: 254.9 gives 254, -3 gives 0, and 300 gives 255.
     */
    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }

    /**
     * The duplicate has its own position and limit, so the caller's buffer is not moved; the limit
     * is set first because the position may not pass it; the destination is cleared so each frame
     * is written from index 0.
     */
    private static void copyPlane(ByteBuffer from, int offset, ByteBuffer to, int size) {
        ByteBuffer part = from.duplicate();
        part.limit(offset + size).position(offset);
        to.clear();
        to.put(part);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Four bytes per float; the position is reset so GL reads from the first value.
     */
    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
