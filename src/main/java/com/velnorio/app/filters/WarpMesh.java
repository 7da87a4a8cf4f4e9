/*
 * Draws a textured grid whose texture coordinates are bent by a chain of local warps, giving
 * smooth deformations of the source image. Grid geometry and indices are rebuilt only when width
 * or height changes; texture coordinates are recomputed on every draw by mapping each grid point
 * through toSource, applying every builder warp in order, then mapping through toTexture and
 * normalizing. Attributes 0 and 1 are fed from client memory, so a program must already be in use
 * with both enabled, as GlFrameRenderer.use leaves them.
 */
package com.velnorio.app.filters;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class WarpMesh {

    public int width;

    public int height;

    /**
     * Cells across (and rows down): size/9 clamped to 8..180, so 720×1280 gives 80×142.
     */
    public int columns;

    public int rows;

    public FloatBuffer positions;

    public FloatBuffer texCoords;

    /**
     * Six shorts per cell; at the 180×180 cap there are 181×181 = 32,761 vertices, still within
     * the signed short range.
     */
    public ShortBuffer indices;

    // Builds (when the size changes) a grid mesh, warps its texture coordinates and draws it
    public final void draw(WarpMeshBuilder builder, int width, int height, int[] toSource, int[] toTexture) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            this.columns = Math.min(180, Math.max(8, width / 9));
            this.rows = Math.min(180, Math.max(8, height / 9));
            // Two floats (8 bytes) per vertex for (columns+1)×(rows+1) vertices.
            int size = (this.rows + 1) * (this.columns + 1) * 8;
            this.positions = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.texCoords = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.indices = ByteBuffer.allocateDirect(this.columns * this.rows * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int row = 0; row <= this.rows; row++) {
                for (int col = 0; col <= this.columns; col++) {
                    // x runs -1 to 1 left to right and y from 1 at row 0 down to -1, so row 0 is
                    // the top edge.
                    this.positions.put(col * 2.0f / this.columns - 1.0f).put(1.0f - row * 2.0f / this.rows);
                }
            }
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.columns; col++) {
                    int topLeft = (this.columns + 1) * row + col;
                    // Rows hold columns+1 vertices, so below+1 is the vertex under topLeft and
                    // below+2 the one under topRight; each cell gives triangles (topLeft,
                    // bottomLeft, topRight) and (topRight, bottomLeft, bottom-right).
                    int below = this.columns + topLeft;
                    short bottomLeft = (short) (below + 1);
                    short topRight = (short) (topLeft + 1);
                    this.indices.put((short) topLeft).put(bottomLeft).put(topRight).put(topRight).put(bottomLeft).put((short) (below + 2));
                }
            }
            ((Buffer) this.indices).position(0);
        }
        ((Buffer) this.texCoords).clear();
        for (int row = 0; row <= this.rows; row++) {
            float h = height;
            float y = row * h / this.rows;
            for (int col = 0; col <= this.columns; col++) {
                float w = width;
                float x = col * w / this.columns;
                // toSource is a 2×3 affine matrix from output pixel position to source position.
                float px = toSource[1] * y + toSource[0] * x + toSource[2];
                float py = toSource[4] * y + toSource[3] * x + toSource[5];
                // Each warp acts on the point left by the previous one and only on points strictly
                // inside its radius p[2].
                for (int k = 0; k < builder.count; k++) {
                    float[] p = builder.entries[k];
                    float cx = p[0];
                    float dx = px - cx;
                    float cy = p[1];
                    float dy = py - cy;
                    float dist2 = dy * dy + dx * dx;
                    float radius = p[2];
                    float radius2 = radius * radius;
                    int type = builder.types[k];
                    if (type == 4) {
                        float proj = p[6] * dy + p[5] * dx;
                        // Adds three times the squared projection on (p[5], p[6]), shrinking the
                        // reach along that direction into an ellipse; type 4 then shares the shift
                        // at the end.
                        dist2 = 3.0f * proj * proj + dist2;
                    }
                    if (!(dist2 >= radius2)) {
                        float falloff = 1.0f - dist2 / radius2;
                        // Weight (1 - d²/r²)² is 1 at the centre, 0 at the edge and 0.5625 at half
                        // the radius.
                        float weight = falloff * falloff;
                        if (type != 0) {
                            if (type == 1) {
                                // Scales the offset from the centre by 1 - p[3]·weight; positive
                                // p[3] pulls samples inward, which enlarges content near the
                                // centre.
                                float factor = 1.0f - p[3] * weight;
                                py = dy * factor + cy;
                                px = dx * factor + cx;
                                continue;
                            }
                            if (type == 2) {
                                float nx = p[4];
                                float ny = p[5];
                                // Moves the point against direction (p[4], p[5]) by its projection
                                // on that direction times p[3]·weight.
                                float push = (dy * ny + dx * nx) * p[3] * weight;
                                px -= nx * push;
                                py -= ny * push;
                                continue;
                            }
                            if (type != 4) {
                                if (type == 5) {
                                    float ax = p[5];
                                    float ay = p[6];
                                    // Splits the offset into parts along and across axis (p[5],
                                    // p[6]), scales them by 1 - p[3]·weight and 1 - p[4]·weight,
                                    // and rebuilds the point.
                                    float along = (1.0f - p[3] * weight) * (dy * ay + dx * ax);
                                    float across = (1.0f - p[4] * weight) * (dy * ax + -dx * ay);
                                    py = across * ax + (along * ay + cy);
                                    px = along * ax + cx - across * ay;
                                    continue;
                                }
                                // Any other type rotates around the center
                                double angle = -p[3] * weight;
                                float cos = (float) Math.cos(angle);
                                float sin = (float) Math.sin(angle);
                                px = dx * cos + p[0] - dy * sin;
                                py = dy * cos + (dx * sin + p[1]);
                                continue;
                            }
                        }
                        // Types 0 and 4 shift the sample point by (p[3], p[4]) times the weight.
                        px -= p[3] * weight;
                        py -= p[4] * weight;
                    }
                }
                // toTexture maps the warped point to texture pixels; dividing by width and height
                // and flipping v gives 0..1 coordinates.
                float u = toTexture[1] * py + toTexture[0] * px + toTexture[2];
                float v = toTexture[4] * py + toTexture[3] * px + toTexture[5];
                this.texCoords.put(u / w).put(1.0f - v / h);
            }
        }
        ((Buffer) this.positions).position(0);
        ((Buffer) this.texCoords).position(0);
        int[] boundElements = new int[1];
        // The binding read here is rebound after the draw; both targets are zeroed first so the
        // pointers and indices come from these client buffers, and GL_ARRAY_BUFFER stays 0
        // afterwards.
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, boundElements, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, this.positions);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);
        ((Buffer) this.indices).position(0);
        // Six indices per cell from the short index buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.columns * this.rows * 6, GLES20.GL_UNSIGNED_SHORT, this.indices);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, boundElements[0]);
    }
}
