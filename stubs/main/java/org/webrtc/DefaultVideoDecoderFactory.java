// Stand-in for WebRTC's DefaultVideoDecoderFactory (org.webrtc). The stand-in engine's frames
// arrive already decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
