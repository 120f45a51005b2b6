// Stand-in for WebRTC's MediaStreamTrack (org.webrtc): an audio or video track that can be
// switched on and off.
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
