/*
 * Owns the GL objects for drawing a full-screen quad through fragment-shader passes: a fixed
 * vertex shader linked with a given fragment shader, one vertex buffer for the quad, one
 * framebuffer, and textures sized for the input and output frames. setup() must run first on a
 * thread with a current GL context, since resize() and use() rely on what it creates.
 * resize() frees the previous textures and refills the OutputTexture slots at input size, parking any
 * target whose inUse flag is set in retiredOutputs instead of deleting its texture.
 * use() activates a program and feeds attributes 0 and 1 from the quad buffer.
 */
package com.velnorio.app.filters;

import android.opengl.GLES20;
import android.os.Handler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.webrtc.YuvConverter;

import util.StringFormat;

public final class GlFrameRenderer {
    public ShaderProgram oesProgram;
    public ShaderProgram rgbProgram;
    public ShaderProgram scaleProgram;
    /**
     * Id of the quad vertex buffer created in setup().
     */
    public int quadBuffer;
    public int framebuffer;
    /**
     * Input-sized texture from resize(); it stays zero until the first resize, which is how
     * resize() knows whether there is anything to free.
     */
    public int fullTexture;
    public int scaledTexture;
    /**
     * Output width and height (with scaledHeight), matching the output-sized texture
     * scaledTexture.
     */
    public int scaledWidth;
    public int scaledHeight;
    public float faceFade;
    /**
     * Direct buffer of four bytes per output pixel, reallocated on every resize().
     */
    public ByteBuffer pixels;
    public YuvConverter yuvConverter;
    public Handler converterHandler;

    public final BeautyRenderer beautyShader = new BeautyRenderer();

    public int width = -1;

    public int height = -1;

    public OutputTexture[] outputs = new OutputTexture[4];

    // Targets still in use when their textures were about to be deleted
    public final ArrayList<OutputTexture> retiredOutputs = new ArrayList<>();

    public boolean initialized = false;
    public boolean failed = false;

    public final float[] texMatrix = new float[16];
    public double averageFrameMs = 0.0d;

    /**
     * Compiles one shader of type shaderType; if the status check fails it reads the info log,
     * deletes the shader and throws, so callers get either a valid id or an exception.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != 0) {
            return shader;
        }
        String infoLog = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);
        throw new RuntimeException(StringFormat.concat("shader compile failed: ", infoLog));
    }

    /**
     * Pairs the pass-through vertex shader, which uses aPos as clip-space x and y and forwards aUv
     * to vUv, with the given fragment source. Attribute locations must be bound before
     * glLinkProgram to take effect; fixing aPos at 0 and aUv at 1 lets use() and
     * WarpMesh feed them by index.
     */
    public static ShaderProgram createProgram(String fragmentSource) {
        ShaderProgram program = new ShaderProgram();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, "attribute vec2 aPos;\nattribute vec2 aUv;\nvarying vec2 vUv;\nvoid main() { vUv = aUv; gl_Position = vec4(aPos, 0.0, 1.0); }\n");
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program.programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(program.programId, vertexShader);
        GLES20.glAttachShader(program.programId, fragmentShader);
        GLES20.glBindAttribLocation(program.programId, 0, "aPos");
        GLES20.glBindAttribLocation(program.programId, 1, "aUv");
        GLES20.glLinkProgram(program.programId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program.programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            StringBuilder sb = new StringBuilder("shader link failed: ");
            sb.append(GLES20.glGetProgramInfoLog(program.programId));
            throw new RuntimeException(sb.toString());
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Uniforms a fragment source does not use come back as -1, and GL ignores uniform calls at
        // -1, so one lookup set serves every program.
        program.textureLocation = GLES20.glGetUniformLocation(program.programId, "uTex");
        program.matrixLocation = GLES20.glGetUniformLocation(program.programId, "uTexMatrix");
        program.sizeLocation = GLES20.glGetUniformLocation(program.programId, "uSize");
        program.rotationLocation = GLES20.glGetUniformLocation(program.programId, "uBufA");
        program.offsetLocation = GLES20.glGetUniformLocation(program.programId, "uBufB");
        program.scaledSizeLocation = GLES20.glGetUniformLocation(program.programId, "uUpSize");
        return program;
    }

    // Allocates an empty RGBA texture with linear filtering and edge clamping
    public static int createTexture(int width, int height) {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return textureIds[0];
    }

    public final void setup() {
        // Resamples the input by an affine map: vUv times uUpSize gives output pixels, uBufA and
        // uBufB map them into input pixels, and dividing by uSize normalizes with y flipped. With
        // uUpSize and uSize both (720,1280), identity uBufA and zero uBufB, the output centre
        // samples texture coordinate (0.5, 0.5). Alpha is forced to 1.
        this.scaleProgram = createProgram("#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 vUv;\nuniform sampler2D uTex;\nuniform vec2 uSize; uniform vec2 uUpSize;\nuniform mat2 uBufA; uniform vec2 uBufB;\nvoid main() {\n  vec2 up = vec2(vUv.x * uUpSize.x, vUv.y * uUpSize.y);\n  vec2 p = uBufA * up + uBufB;\n  gl_FragColor = vec4(texture2D(uTex, vec2(p.x / uSize.x, 1.0 - p.y / uSize.y)).rgb, 1.0);\n}\n");
        // Four interleaved vertices of x, y, u, v: bottom-left, bottom-right, top-left, top-right,
        // clip-space corners matched to texture corners 0..1.
        float[] quadVertices = {-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        // 16 floats × 4 bytes = 64 bytes; GL reads vertex data on Android only from direct buffers
        // in native order.
        FloatBuffer vertexData = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexData.put(quadVertices)).position(0);
        int[] bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        this.quadBuffer = bufferIds[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.quadBuffer);
        // Uploaded once; the 16-byte stride and 8-byte uv offset in use() follow
        // from this layout.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, vertexData, GLES20.GL_STATIC_DRAW);
        int[] framebufferIds = new int[1];
        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        this.framebuffer = framebufferIds[0];
        this.initialized = true;
    }

    /**
     * inputWidth and inputHeight are the input size, outputWidth and outputHeight the output size;
     * every texture and the pixel buffer are reallocated on each call, even when sizes are
     * unchanged.
     */
    public final void resize(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        int oldFullTexture = this.fullTexture;
        if (oldFullTexture != 0) {
            GLES20.glDeleteTextures(2, new int[]{oldFullTexture, this.scaledTexture}, 0);
            OutputTexture[] oldOutputs = this.outputs;
            int length = oldOutputs.length;
            for (int i = 0; i < length; i++) {
                OutputTexture output = oldOutputs[i];
                if (output != null) {
                    // Its texture is kept and the target parked in retiredOutputs rather than
                    // deleted.
                    if (output.inUse.get()) {
                        this.retiredOutputs.add(output);
                    } else {
                        int[] textureIds = new int[1];
                        textureIds[0] = output.textureId;
                        GLES20.glDeleteTextures(1, textureIds, 0);
                    }
                }
            }
            // A new array is needed because parked targets still refer to their old textures.
            this.outputs = new OutputTexture[this.outputs.length];
        }
        this.width = inputWidth;
        this.height = inputHeight;
        this.fullTexture = createTexture(inputWidth, inputHeight);
        this.scaledWidth = outputWidth;
        this.scaledHeight = outputHeight;
        this.scaledTexture = createTexture(outputWidth, outputHeight);
        int i = 0;
        while (true) {
            OutputTexture[] newOutputs = this.outputs;
            if (i >= newOutputs.length) {
                // A 720×1280 output gives 3,686,400 bytes.
                this.pixels = ByteBuffer.allocateDirect(this.scaledWidth * this.scaledHeight * 4).order(ByteOrder.nativeOrder());
                return;
            } else {
                newOutputs[i] = new OutputTexture(createTexture(this.width, this.height));
                i++;
            }
        }
    }

    /**
     * Rebinds the quad buffer because WarpMesh leaves buffer target GL_ARRAY_BUFFER at 0 after drawing.
     */
    public final void use(ShaderProgram program) {
        GLES20.glUseProgram(program.programId);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.quadBuffer);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
    }
}
