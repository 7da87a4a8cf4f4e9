/*
 * Mutable holder for a snapshot of five engine metrics in public fields. The no-argument
 * constructor leaves every field zero, while the five-argument one assigns each field in order.
 */
package net.evnenex.facebetter;

/** Engine stats snapshot. */
public class EngineStats {
    public double fps;
    public double avgProcessTimeMs;
    public double sessionTimeS;
    public int gpuLiveTextures;
    public int gpuLiveMeshes;

    public EngineStats() {}

    public EngineStats(double fps,
                       double avgProcessTimeMs,
                       double sessionTimeS,
                       int gpuLiveTextures,
                       int gpuLiveMeshes) {
        this.fps = fps;
        this.avgProcessTimeMs = avgProcessTimeMs;
        this.sessionTimeS = sessionTimeS;
        this.gpuLiveTextures = gpuLiveTextures;
        this.gpuLiveMeshes = gpuLiveMeshes;
    }
}
