/*
 * Stand-in for the flutter_webrtc plugin's FlutterWebRTCPlugin: the shared instance (set when the
 * plugin is created) and its local tracks by id. The capturer registry behind it
 * (methodCallHandler.getUserMediaImpl.getCapturerInfo, read by reflection in the camera frame-rate
 * task) is kept with the same field and method names.
 */
package com.cloudwebrtc.webrtc;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterWebRTCPlugin {
    public static FlutterWebRTCPlugin sharedSingleton;

    private final MethodCallHandlerImpl methodCallHandler = new MethodCallHandlerImpl();

    public FlutterWebRTCPlugin() {
        sharedSingleton = this;
    }

    public LocalVideoTrack getLocalTrack(String trackId) {
        return methodCallHandler.getUserMediaImpl.tracks.get(trackId);
    }

    /** Registers a local track (and the object capturing it, or null) under the track's id. */
    public void addLocalTrack(LocalVideoTrack track, Object capturer) {
        methodCallHandler.getUserMediaImpl.tracks.put(track.id(), track);
        if (capturer != null) {
            GetUserMediaImpl.VideoCapturerInfo info = new GetUserMediaImpl.VideoCapturerInfo();
            info.capturer = capturer;
            methodCallHandler.getUserMediaImpl.capturers.put(track.id(), info);
        }
    }

    static final class MethodCallHandlerImpl {
        final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();
    }

    public static final class GetUserMediaImpl {
        final Map<String, LocalVideoTrack> tracks = new ConcurrentHashMap<>();
        final Map<String, VideoCapturerInfo> capturers = new ConcurrentHashMap<>();

        public VideoCapturerInfo getCapturerInfo(String trackId) {
            return capturers.get(trackId);
        }

        public static final class VideoCapturerInfo {
            public Object capturer;
        }
    }
}
