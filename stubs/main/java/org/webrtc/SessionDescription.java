// Stand-in for WebRTC's SessionDescription (org.webrtc): an SDP offer or answer.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    /**
     * Lacks WebRTC's PRANSWER and ROLLBACK types.
     */
    public enum Type {
        OFFER, ANSWER;

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
