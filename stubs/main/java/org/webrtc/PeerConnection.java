// Stand-in for WebRTC's PeerConnection (org.webrtc). The stand-in engine sends no media: the
// remote side is taken to be connected as soon as both descriptions are set, and each video
// section of the remote description becomes a track that shows a solid-colour picture, five
// frames a second.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 180;

    private final Observer observer;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private Timer frameTimer;

    PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
        this.observer = observer;
    }

    /**
     * Ignores the track and stream ids and returns nothing, where WebRTC adds the track and
     * returns an RtpSender.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    }

    /**
     * Answers at once with a fixed audio and video offer, ignoring constraints and tracks, where
     * WebRTC builds it asynchronously from the added tracks.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                sdpHead() + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            return;
        }
        StringBuilder sdp = new StringBuilder(sdpHead());
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sdp.append(line).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    private static String sdpHead() {
        return "v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Reports one fixed loopback candidate at once, instead of the candidates WebRTC gathers
        // from the network.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        if (remoteStream == null) {
            remoteStream = new MediaStream();
            if (sdp.description.contains("m=audio")) {
                remoteStream.audioTracks.add(new AudioTrack());
            }
            if (sdp.description.contains("m=video")) {
                remoteStream.videoTracks.add(new VideoTrack());
            }
            observer.onAddStream(remoteStream);
        }
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /**
     * Drops the candidate and only reports whether a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    private void connectIfReady() {
        // No ICE checks run: having both descriptions counts as connected.
        if (frameTimer != null || localDescription == null || remoteDescription == null) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        JavaI420Buffer buffer = JavaI420Buffer.allocate(FRAME_WIDTH, FRAME_HEIGHT);
        fill(buffer.getDataY(), 100);
        fill(buffer.getDataU(), 150);
        fill(buffer.getDataV(), 90);
        VideoFrame frame = new VideoFrame(buffer, 0, 0);
        MediaStream stream = remoteStream;
        frameTimer = new Timer("PeerConnection-frames", true);
        frameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (VideoTrack track : stream.videoTracks) {
                    track.deliver(frame);
                }
            }
        }, 0, 200);
    }

    private static void fill(ByteBuffer plane, int value) {
        while (plane.hasRemaining()) {
            plane.put((byte) value);
        }
        plane.rewind();
    }

    public void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        for (int i = 0; remoteStream != null && i < remoteStream.videoTracks.size(); i++) {
            reports.add(new StatsReport("video_recv_" + i, "ssrc", now));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    }

    /**
     * Only stops the frame timer, where WebRTC also closes the connection and frees its native
     * resources.
     */
    public void dispose() {
        if (frameTimer != null) {
            frameTimer.cancel();
        }
    }
}
