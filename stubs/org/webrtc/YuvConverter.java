/*
 * Stand-in for WebRTC's org.webrtc.YuvConverter (a GPU host): draws the texture through its
 * transform into an RGBA framebuffer with plain GLES20 calls, reads the pixels back and converts
 * them to I420 (BT.601 limited range) on the CPU. Under Robolectric the GL calls are no-ops, so
 * the read-back holds zeros.
 */
package org.webrtc;

import android.opengl.GLES20;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * WebRTC's converter has release() to delete its GL objects, but this stub never deletes its
 * framebuffer, texture or programs.
 */
public class YuvConverter {
    private static final String VERTEX =
            "attribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 tex_mat;\nvarying vec2 tc;\n"
            + "void main() {\n  gl_Position = in_pos;\n  tc = (tex_mat * in_tc).xy;\n}\n";
    private static final String FRAGMENT_RGB =
            "precision mediump float;\nvarying vec2 tc;\nuniform sampler2D tex;\n"
            + "void main() {\n  gl_FragColor = texture2D(tex, tc);\n}\n";
    private static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 tc;\n"
            + "uniform samplerExternalOES tex;\nvoid main() {\n  gl_FragColor = texture2D(tex, tc);\n}\n";
    private static final FloatBuffer QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEX = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    private final int[] programs = new int[2]; // RGB, OES
    private int framebuffer;
    private int texture;
    private int fbWidth;
    private int fbHeight;

    /**
     * No GL error is checked here, so a failed draw still returns a buffer, whereas WebRTC's
     * convert catches the GL exception and returns null.
     */
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        int w = buffer.getWidth(), h = buffer.getHeight();
        boolean oes = buffer.getType() == VideoFrame.TextureBuffer.Type.OES;
        int program = program(oes ? 1 : 0);
        prepareFramebuffer(w, h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(buffer.getType().getGlTarget(), buffer.getTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.getTransformMatrix()), 0);
        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(tc);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, TEX);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tc);
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindTexture(buffer.getType().getGlTarget(), 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return rgbaToI420(rgba, w, h);
    }

    /** Read-back rows run bottom-up; the I420 rows run top-down. */
    static JavaI420Buffer rgbaToI420(ByteBuffer rgba, int w, int h) {
        JavaI420Buffer out = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = out.getDataY(), u = out.getDataU(), v = out.getDataV();
        for (int row = 0; row < h; row++) {
            int src = (h - 1 - row) * w * 4;
            for (int col = 0; col < w; col++) {
                int p = src + col * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                y.put(row * out.getStrideY() + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int ci = (row / 2) * out.getStrideU() + col / 2;
                    u.put(ci, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put((row / 2) * out.getStrideV() + col / 2, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }

    private void prepareFramebuffer(int w, int h) {
        if (framebuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
        }
        if (w != fbWidth || h != fbHeight) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            fbWidth = w;
            fbHeight = h;
        }
    }

    private int program(int index) {
        if (programs[index] == 0) {
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, index == 1 ? FRAGMENT_OES : FRAGMENT_RGB));
            GLES20.glLinkProgram(program);
            programs[index] = program;
        }
        return programs[index];
    }

    /**
     * This stub does not check the compile result, so bad source gives an unusable shader without
     * any error, whereas WebRTC's shader helper throws on a compile error.
     */
    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
