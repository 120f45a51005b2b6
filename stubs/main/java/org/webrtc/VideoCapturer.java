// Stand-in for WebRTC's VideoCapturer (org.webrtc): a local camera source.
package org.webrtc;

public interface VideoCapturer {
}
