// Stand-in for WebRTC's CameraVideoCapturer (org.webrtc).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
