// Stand-in for WebRTC's VideoDecoderFactory (org.webrtc): the decoders a factory may use.
package org.webrtc;

public interface VideoDecoderFactory {
}
