// Stand-in for WebRTC's AudioSource (org.webrtc): the microphone source of a local audio track.
package org.webrtc;

public class AudioSource {
}
