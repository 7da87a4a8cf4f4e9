/*
 * Release callback of the TextureBufferImpl that hands an output texture out of processGpuFrame:
 * kind 0 gives the OutputTexture back for reuse once the last reference to the buffer is gone.
 */
package com.velnorio.app.filters;

public final class OutputReleaser implements Runnable {
    public final OutputTexture target;
    public final int kind;

    public OutputReleaser(OutputTexture target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            target.inUse.set(false);
        }
    }
}
