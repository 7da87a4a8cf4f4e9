/*
 * Stand-in for the flutter_webrtc plugin's LocalVideoTrack: a local camera track whose captured
 * frames pass through the added ExternalVideoFrameProcessing processors in order. The capturer is
 * a host, so frames are pushed in with processFrame.
 */
package com.cloudwebrtc.webrtc.video;

import java.util.concurrent.CopyOnWriteArrayList;
import org.webrtc.VideoFrame;

public class LocalVideoTrack {
    public interface ExternalVideoFrameProcessing {
        /** Returns the frame to send on: the one given, or a new one. */
        VideoFrame onFrame(VideoFrame frame);
    }

    private final String trackId;
    private final CopyOnWriteArrayList<ExternalVideoFrameProcessing> processors = new CopyOnWriteArrayList<>();

    public LocalVideoTrack(String trackId) {
        this.trackId = trackId;
    }

    public String id() {
        return trackId;
    }

    public void addProcessor(ExternalVideoFrameProcessing processor) {
        processors.add(processor);
    }

    public void removeProcessor(ExternalVideoFrameProcessing processor) {
        processors.remove(processor);
    }

    /**
     * Runs a captured frame through the processors and returns what would be sent on. The caller
     * keeps its reference to the given frame; a frame made by one processor and replaced by the
     * next is released here, and a returned new frame belongs to the caller.
     */
    public VideoFrame processFrame(VideoFrame frame) {
        VideoFrame out = frame;
        for (ExternalVideoFrameProcessing processor : processors) {
            VideoFrame next = processor.onFrame(out);
            if (out != frame && next != out) out.release();
            out = next;
        }
        return out;
    }
}
