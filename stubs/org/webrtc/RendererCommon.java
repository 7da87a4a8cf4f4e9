/*
 * Stand-in for WebRTC's org.webrtc.RendererCommon: the one matrix helper the filter calls.
 */
package org.webrtc;

public class RendererCommon {
    /**
     * Turns a 3x3 android.graphics.Matrix acting on (x, y, 1) into the column-major 4x4 matrix
     * OpenGL uses on (x, y, 0, 1).
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(android.graphics.Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{
                values[0], values[3], 0, values[6],
                values[1], values[4], 0, values[7],
                0, 0, 1, 0,
                values[2], values[5], 0, values[8],
        };
    }
}
