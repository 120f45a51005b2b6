// Stand-in for WebRTC's EglBase (org.webrtc): the shared rendering context. The stand-in
// renderer draws on the view's canvas, so the context carries nothing.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
