/*
 * One output texture of GlFrameRenderer. inUse is claimed by processGpuFrame and cleared by the
 * OutputReleaser of the TextureBufferImpl the texture is handed out in.
 */
package com.velnorio.app.filters;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OutputTexture {
    public final AtomicBoolean inUse = new AtomicBoolean(false);
    public final int textureId;

    public OutputTexture(int textureId) {
        this.textureId = textureId;
    }
}
