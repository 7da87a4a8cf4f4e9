/*
 * One face's contours as x,y pairs in upright picture coordinates of a source frame of
 * srcWidth × srcHeight turned by rotation; jawLine and foreheadLine are the outline's lower and
 * upper halves.
 */
package com.velnorio.app.filters;

public final class FaceInfo {
    public final int srcWidth;
    public final int srcHeight;
    public final int rotation;
    public final float[] faceOutline;
    public final float[] leftEye;
    public final float[] rightEye;
    public final float[] upperLipTop;
    public final float[] upperLipBottom;
    public final float[] lowerLipTop;
    public final float[] lowerLipBottom;
    public final float[] leftBrow;
    public final float[] rightBrow;
    public final float[] lipOutline;
    public float[] noseBottom;
    public float[] noseBridge;
    public float[] cheeks;
    public float[] jawLine;
    public float[] foreheadLine;

    public FaceInfo(int srcWidth, int srcHeight, int rotation, float[] faceOutline,
                    float[] leftEye, float[] rightEye, float[] upperLipTop, float[] upperLipBottom,
                    float[] lowerLipTop, float[] lowerLipBottom, float[] leftBrow, float[] rightBrow,
                    float[] lipOutline) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.rotation = rotation;
        this.faceOutline = faceOutline;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.upperLipTop = upperLipTop;
        this.upperLipBottom = upperLipBottom;
        this.lowerLipTop = lowerLipTop;
        this.lowerLipBottom = lowerLipBottom;
        this.leftBrow = leftBrow;
        this.rightBrow = rightBrow;
        this.lipOutline = lipOutline;
        refreshLandmarks();
    }

    /** Whether this face was found on a frame of the same size and rotation. */
    public final boolean fitsFrame(int w, int h, int rot) {
        return srcWidth == w && srcHeight == h && rotation == rot;
    }

    /**
     * Splits the outline at the middle of its height: points above go to foreheadLine, the rest
     * to jawLine. True when each half has at least three points.
     */
    public final boolean refreshLandmarks() {
        if (!ImageMath.hasPoints(faceOutline, 6)) {
            return false;
        }
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 1; i < faceOutline.length; i += 2) {
            y0 = Math.min(y0, faceOutline[i]);
            y1 = Math.max(y1, faceOutline[i]);
        }
        float mid = (y0 + y1) * 0.5f;
        float[] up = new float[faceOutline.length], down = new float[faceOutline.length];
        int upLength = 0, downLength = 0;
        for (int i = 0; i + 1 < faceOutline.length; i += 2) {
            if (faceOutline[i + 1] < mid) {
                up[upLength++] = faceOutline[i];
                up[upLength++] = faceOutline[i + 1];
            } else {
                down[downLength++] = faceOutline[i];
                down[downLength++] = faceOutline[i + 1];
            }
        }
        foreheadLine = java.util.Arrays.copyOf(up, upLength);
        jawLine = java.util.Arrays.copyOf(down, downLength);
        return upLength >= 6 && downLength >= 6;
    }
}
