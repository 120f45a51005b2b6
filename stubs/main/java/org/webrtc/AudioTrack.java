// Stand-in for WebRTC's AudioTrack (org.webrtc). The stand-in engine plays and records no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
