/*
 * Builds the shader program and two textures each time the GL surface is created, then on every
 * frame uploads both planes again from the shared frame buffer and draws one quad that fills the
 * viewport. setPreviewSize, onResume, onPause and release only write volatile fields. onDrawFrame
 * reads those fields once at its start, so a frame that has passed that check finishes even if a
 * pause arrives meanwhile. Nothing is drawn until onResume has been called, a positive preview
 * size has been set and the program has linked.
 */
package com.renvolor.graphics.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.renvolor.camera.CameraUtils;
import com.renvolor.graphics.BufferFactory;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest NV21 preview frame (CameraUtils.frameBuffer, filled by CameraPreview) on the
 * photo screen's GLSurfaceView: the Y plane and the interleaved VU plane go into two textures and
 * a shader turns them into RGB, turned by 90 degrees for the portrait screen. busy is true while
 * a frame is being uploaded and drawn.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraRenderer";

    /**
     * Passes the quad's corner positions through unchanged and hands each corner's texture
     * coordinate on to the fragment shader for interpolation.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * The Y texture gives luma in .r. The VU texture is uploaded as luminance-alpha, so V (the
     * first byte of each pair) appears in .r and U (the second byte) in .a. Both chroma values are
     * centred by subtracting 0.5 before the full-range YCbCr coefficients are applied. For
     * example, y = 0.5 with both chroma bytes at mid-scale gives grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uvTexture;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTexture, vTexCoord).r;\n"
            + "  vec4 vu = texture2D(uvTexture, vTexCoord);\n"
            + "  float v = vu.r - 0.5;\n"
            + "  float u = vu.a - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    // Full-screen quad: bottom-left, bottom-right, top-left, top-right
    private static final float[] POSITIONS = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    // The landscape frame turned clockwise onto the portrait screen
    private static final float[] TEX_COORDS = { 1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f };

    /**
     * Stays true only between the size check and the end of the draw calls in onDrawFrame; the
     * finally block clears it even when a GL call throws.
     */
    public volatile boolean busy = false;

    private final Context context;
    /**
     * Zero until setPreviewSize runs, and onDrawFrame skips every frame while either dimension is
     * zero or negative.
     */
    private volatile int previewWidth = 0;
    private volatile int previewHeight = 0;
    /**
     * Starts true, so no frame is drawn before the first onResume.
     */
    private volatile boolean paused = true;
    /**
     * Nothing sets this back to false, so after release onResume alone cannot bring drawing back.
     */
    private volatile boolean released = false;

    /**
     * Zero means the program has not been built yet or a shader failed to compile or link;
     * onDrawFrame draws nothing in that case.
     */
    private int program = 0;
    private int positionHandle;
    private int texCoordHandle;
    private int yTextureHandle;
    private int uvTextureHandle;
    /**
     * Index 0 holds the full-size Y plane and index 1 the half-size VU plane. Both names are
     * generated in onSurfaceCreated.
     */
    private final int[] textures = new int[2];
    private final FloatBuffer positionBuffer;
    private final FloatBuffer texCoordBuffer;

    public CameraRenderer(Context context) {
        this.context = context;
        // Four bytes per float. Each buffer is rewound to position 0 after the put so that
        // glVertexAttribPointer reads from the first vertex.
        positionBuffer = BufferFactory.allocate(POSITIONS.length * 4).asFloatBuffer();
        positionBuffer.put(POSITIONS).position(0);
        texCoordBuffer = BufferFactory.allocate(TEX_COORDS.length * 4).asFloatBuffer();
        texCoordBuffer.put(TEX_COORDS).position(0);
    }

    /** Size of the NV21 frames that CameraPreview copies into the frame buffer. */
    public void setPreviewSize(int width, int height) {
        // No validation here; the size is checked against the buffer's capacity in onDrawFrame
        // instead.
        previewWidth = width;
        previewHeight = height;
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    /** Stops drawing for good; the GL objects go with the surface's context. */
    public void release() {
        released = true;
        // Setting paused as well stops drawing even before the released check is reached.
        paused = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL objects belong to the surface's context, so the program, handles and textures are
        // rebuilt every time a new surface is created.
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        yTextureHandle = GLES20.glGetUniformLocation(program, "yTexture");
        uvTextureHandle = GLES20.glGetUniformLocation(program, "uvTexture");

        GLES20.glGenTextures(2, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // A linear filter with no mipmaps, together with clamp-to-edge wrapping, is what
            // OpenGL ES 2.0 requires for textures whose size is not a power of two, such as
            // 640x480 frames.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad always covers the whole viewport, so the frame is stretched to the surface's
        // aspect ratio.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing first means a skipped frame shows the black set in onSurfaceCreated rather than
        // stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Reading the shared fields once into locals keeps the size check and both uploads on the
        // same values.
        ByteBuffer frame = CameraUtils.frameBuffer;
        int width = previewWidth;
        int height = previewHeight;
        // An NV21 frame needs width * height * 3 / 2 bytes. For 640x480 that is 307200 Y bytes
        // plus 153600 VU bytes, 460800 in total.
        if (paused || released || frame == null || width <= 0 || height <= 0 || program == 0
                || frame.capacity() < width * height * 3 / 2) {
            return;
        }
        busy = true;
        try {
            GLES20.glUseProgram(program);
            // Rows of both planes are exactly width bytes long, and that need not be a multiple of
            // the default 4-byte alignment.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // glTexImage2D reads from the buffer's current position, so the Y upload must start at
            // 0.
            frame.position(0);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frame);
            GLES20.glUniform1i(yTextureHandle, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            // The VU plane starts right after the Y plane. The slice starts there and holds
            // (width/2) x (height/2) two-byte texels; for 640x480 that is offset 307200 and
            // 320x240 texels.
            frame.position(width * height);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0,
                    GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frame.slice());
            // Leaves the buffer positioned at the start instead of inside the VU plane.
            frame.position(0);
            GLES20.glUniform1i(uvTextureHandle, 1);

            GLES20.glEnableVertexAttribArray(positionHandle);
            // Two floats per vertex with stride 0 means the values are tightly packed.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            // With the vertex order bottom-left, bottom-right, top-left, top-right, the strip
            // forms two triangles that together cover the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        } finally {
            busy = false;
        }
    }

    /**
     * Returns 0 after logging and deleting the shader when compilation fails; createProgram checks
     * for that 0.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns 0 when either shader fails to compile or the link fails.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "Program not linked: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
