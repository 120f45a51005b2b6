// Stand-in for WebRTC's MediaConstraints (org.webrtc): options for offers, answers and sources;
// the stand-in engine takes none.
package org.webrtc;

public class MediaConstraints {
}
