// Stand-in for WebRTC's RendererCommon (org.webrtc): how a frame is fitted into its view.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }
}
