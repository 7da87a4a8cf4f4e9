/*
 * A frame's face for BeautyProcessor: the face (or null), the fade scaling the face strengths,
 * and the frame's rotation.
 */
package com.velnorio.app.filters;

public final class FaceResult {
    public final FaceInfo face;
    public final float scale;
    public final int rotation;

    public FaceResult(FaceInfo face, float scale, int rotation) {
        this.face = face;
        this.scale = scale;
        this.rotation = rotation;
    }
}
