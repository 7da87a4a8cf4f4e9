/*
 * A linked GL program and the uniform locations GlFrameRenderer.createProgram looks up for it; a
 * uniform the fragment source does not declare stays at -1.
 */
package com.velnorio.app.filters;

public final class ShaderProgram {
    public int programId;
    // uTex
    public int textureLocation;
    // uTexMatrix
    public int matrixLocation;
    // uSize
    public int sizeLocation;
    // uBufA, the 2x2 part of the scale pass's pixel mapping
    public int rotationLocation;
    // uBufB, the offset of that mapping
    public int offsetLocation;
    // uUpSize
    public int scaledSizeLocation;
}
