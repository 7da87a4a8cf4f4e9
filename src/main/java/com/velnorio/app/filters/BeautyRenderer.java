/*
 * Built-in GPU beauty of processGpuFrame (GlFrameRenderer.beautyShader). render draws the
 * full-size frame texture into an output texture through the framebuffer the caller has bound:
 * when face data fits the frame, a WarpMesh pass first bends the frame into warpTexture with the
 * CPU path's eye and slim warps (built by WarpMeshBuilder), then one quad pass applies the CPU
 * path's skin smoothing, sharpening, whitening and colour matrix. Programs and the warp texture are
 * made on the first call, so it must run on the thread whose GL context owns the textures.
 */
package com.velnorio.app.filters;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BeautyRenderer {
    // Plain copy, used with WarpMesh.draw for the warp pass.
    static final String COPY_SHADER = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nvarying vec2 vUv;\nuniform sampler2D uTex;\nvoid main() { gl_FragColor = texture2D(uTex, vUv); }\n";

    /*
     * The CPU stage 3 on the GPU, on 0..255 BT.601 luma: a 5x5 box blur at two-pixel steps (the
     * CPU's radius-2 box on half-resolution luma) gives blur; smoothing pulls luma toward blur by
     * uSmooth (smoothing * 0.92) at luma differences up to 6, fading to 0 at 30; sharpening adds
     * (luma - blur) * uSharpen (sharpen * 0.75); whitening lifts by (1 - luma/255) * uWhiten
     * (whitening * 46); luma is kept in 16..235. The luma change goes back into RGB (1.164 per
     * step) and the RGB rows of the colour matrix with its 0..255 offsets are applied last.
     */
    static final String BEAUTY_SHADER = "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
            + "varying vec2 vUv;\nuniform sampler2D uTex;\nuniform vec2 uSize;\n"
            + "uniform float uSmooth; uniform float uSharpen; uniform float uWhiten;\n"
            + "uniform mat3 uColor; uniform vec3 uOffset;\n"
            + "float luma(vec3 c) { return dot(c, vec3(0.257, 0.504, 0.098)) * 255.0 + 16.0; }\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(uTex, vUv).rgb;\n"
            + "  float y = luma(c);\n"
            + "  vec2 stepUv = 2.0 / uSize;\n"
            + "  float sum = 0.0;\n"
            + "  for (int i = -2; i <= 2; i++) {\n"
            + "    for (int j = -2; j <= 2; j++) {\n"
            + "      sum += luma(texture2D(uTex, vUv + vec2(float(i), float(j)) * stepUv).rgb);\n"
            + "    }\n"
            + "  }\n"
            + "  float blur = sum / 25.0;\n"
            + "  float d = abs(y - blur);\n"
            + "  float k = uSmooth * (d <= 6.0 ? 1.0 : (d >= 30.0 ? 0.0 : (30.0 - d) / 24.0));\n"
            + "  float ny = y + (blur - y) * k + (y - blur) * uSharpen;\n"
            + "  ny = clamp(ny + (1.0 - ny / 255.0) * uWhiten, 16.0, 235.0);\n"
            + "  vec3 rgb = c + (ny - y) * 1.164 / 255.0;\n"
            + "  gl_FragColor = vec4(clamp(uColor * rgb + uOffset / 255.0, 0.0, 1.0), 1.0);\n"
            + "}\n";

    /**
     * 0..1 from FrameFilter: 0 for a face of 0.22 of the frame or more, 1 for 0.05 or less. Face
     * warps are scaled by 1 - faceFade, so they fade out as the face gets too small to place them.
     */
    public float faceFade;

    public ShaderProgram copyProgram;
    public ShaderProgram beautyProgram;
    public final WarpMesh mesh = new WarpMesh();
    public final WarpMeshBuilder builder = new WarpMeshBuilder();
    // Frame-sized texture the warp pass draws into; rebuilt when the frame size changes.
    public int warpTexture;
    public int warpWidth;
    public int warpHeight;
    // The same x, y, u, v strip as GlFrameRenderer's quad, fed from client memory.
    public FloatBuffer quad;

    public final void render(int full, int out, int w, int h, int rotation, FaceInfo face,
                             float blend, FilterParams params) {
        if (beautyProgram == null) {
            copyProgram = GlFrameRenderer.createProgram(COPY_SHADER);
            beautyProgram = GlFrameRenderer.createProgram(BEAUTY_SHADER);
            quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(new float[]{-1.0f, -1.0f, 0.0f, 0.0f, 1.0f, -1.0f, 1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f});
        }
        int source = full;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (buildWarp(w, h, rotation, face, blend * (1.0f - faceFade), params)) {
            if (warpTexture == 0 || warpWidth != w || warpHeight != h) {
                if (warpTexture != 0) {
                    GLES20.glDeleteTextures(1, new int[]{warpTexture}, 0);
                }
                warpTexture = GlFrameRenderer.createTexture(w, h);
                warpWidth = w;
                warpHeight = h;
            }
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, warpTexture, 0);
            GLES20.glViewport(0, 0, w, h);
            GLES20.glUseProgram(copyProgram.programId);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, full);
            GLES20.glUniform1i(copyProgram.textureLocation, 0);
            // Frame pixels to face (upright) pixels and back, as BeautyProcessor's mainMatrix and
            // fallbackMatrix; the face's own rotation is the one its points are in.
            int r = face.rotation;
            int[] toFace = r == 90 ? new int[]{0, -1, h - 1, 1, 0, 0}
                    : r == 180 ? new int[]{-1, 0, w - 1, 0, -1, h - 1}
                    : r == 270 ? new int[]{0, 1, 0, -1, 0, w - 1}
                    : new int[]{1, 0, 0, 0, 1, 0};
            int[] toFrame = r == 90 ? new int[]{0, 1, 0, -1, 0, h - 1}
                    : r == 180 ? new int[]{-1, 0, w - 1, 0, -1, h - 1}
                    : r == 270 ? new int[]{0, -1, w - 1, 1, 0, 0}
                    : new int[]{1, 0, 0, 0, 1, 0};
            mesh.draw(builder, w, h, toFace, toFrame);
            source = warpTexture;
        }

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, out, 0);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glUseProgram(beautyProgram.programId);
        // Client-memory pointers need array buffer 0; use() rebinds the quad buffer next frame.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        ((Buffer) quad).position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, quad);
        ((Buffer) quad).position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source);
        int program = beautyProgram.programId;
        GLES20.glUniform1i(beautyProgram.textureLocation, 0);
        GLES20.glUniform2f(beautyProgram.sizeLocation, w, h);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSmooth"), params.smoothing * 0.92f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSharpen"), params.sharpness * 0.75f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWhiten"), params.whitening * 46.0f);
        // The channel's brightness is folded into the matrix as for the CPU path; no matrix is
        // the identity with zero offsets.
        float[] m = FrameFilterChannel.applyBrightnessMatrix(params.colors, params.brightness);
        float[] color = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        float[] offset = {0, 0, 0};
        if (m != null && m.length >= 15) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // mat3 uniforms are column-major.
                    color[col * 3 + row] = m[row * 5 + col];
                }
                offset[row] = m[row * 5 + 4];
            }
        }
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uColor"), 1, false, color, 0);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uOffset"), offset[0], offset[1], offset[2]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Fills builder with the face warps in face (upright) pixels and says whether there is any:
     * each eye is enlarged around its centre with radius 1.45 × its larger box side and amount
     * 0.3 × eyeEnlarge (the CPU LiquifyWarper pull); the cheeks are pulled in at 45% and 80% of
     * the way from the eye line to the chin by 0.08 × faceSlim of the face width, reaching 0.225 of
     * it (the CPU slim band); chinLength moves the chin by up to 10% of that height. All are scaled
     * by amount, and nothing is built for a face that does not fit this frame and rotation.
     */
    public final boolean buildWarp(int w, int h, int rotation, FaceInfo face, float amount, FilterParams params) {
        builder.count = 0;
        if (face == null || amount <= 0.001f || !face.fitsFrame(w, h, rotation)
                || !WarpMeshBuilder.hasThreePoints(face.faceOutline)) {
            return false;
        }
        AffineMapper mapper = WarpMeshBuilder.fitTransform(new float[][]{face.faceOutline, face.leftEye, face.rightEye});
        float eye = 0.3f * params.eyeEnlarge * amount;
        if (eye > 0.001f) {
            for (float[] pts : new float[][]{face.leftEye, face.rightEye}) {
                if (WarpMeshBuilder.hasThreePoints(pts)) {
                    float[] c = WarpMeshBuilder.centroidOf(pts);
                    float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
                    for (int i = 0; i + 1 < pts.length; i += 2) {
                        x0 = Math.min(x0, pts[i]);
                        x1 = Math.max(x1, pts[i]);
                        y0 = Math.min(y0, pts[i + 1]);
                        y1 = Math.max(y1, pts[i + 1]);
                    }
                    builder.addEntry(1, c[0], c[1], Math.max(x1 - x0, y1 - y0) * 1.45f, eye, 0.0f);
                }
            }
        }
        float slim = 0.08f * params.faceSlim * amount;
        builder.addCrossings(mapper, face.faceOutline, 0.45f, 1.0f, 0.0f, 0.225f, slim);
        builder.addCrossings(mapper, face.faceOutline, 0.8f, 1.0f, 0.0f, 0.225f, slim);
        float chin = 0.1f * params.chinLength * amount * mapper.spanY;
        if (Math.abs(chin) > 0.001f) {
            builder.addPoint(mapper, 0.0f, mapper.spanY, mapper.spanX * 0.35f, chin);
        }
        return builder.count > 0;
    }
}
