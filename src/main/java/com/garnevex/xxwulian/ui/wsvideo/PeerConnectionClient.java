/*
 * Runs one WebRTC session that answers a remote offer, sends a local audio track and routes the
 * incoming video to a sink. Every public call and every WebRTC callback is queued onto one shared
 * single-thread executor. The factory, connection, track and SDP fields are therefore touched only
 * on that thread, and tasks run in submission order. The expected order of calls is
 * createPeerConnectionFactory, createPeerConnection, setRemoteDescription, then createAnswer. The
 * SDP observer then applies the answer as the local description and passes it to
 * PeerConnectionEvents. ICE candidates leave through the events and arrive through
 * addRemoteIceCandidate, and close() disposes everything before signalling onPeerConnectionClosed.
 */
package com.garnevex.xxwulian.ui.wsvideo;

import android.content.Context;
import android.util.Log;

import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One WebRTC call with a device: this side answers the device's offer, sends its microphone and
 * shows the device's video. All work runs on one background thread, and the results come back
 * through PeerConnectionEvents.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    /**
     * IDs under which the local microphone track and its stream are added to the connection.
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";

    /**
     * The executor is static, so every client instance shares this one thread and their tasks
     * interleave in submission order. The thread is a daemon, so it does not keep the process
     * alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnectionClient");
        thread.setDaemon(true);
        return thread;
    });

    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionEvents events;
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    /**
     * Set by the createPeerConnectionFactory task and read by later tasks. Because both run on the
     * executor, a createPeerConnection queued after it always sees the factory.
     */
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoSink remoteSink;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private SessionDescription localSdp;
    /**
     * Marks that localSdp has just been passed to setLocalDescription, so the next onSetSuccess
     * belongs to that local description and not to a setRemoteDescription.
     */
    private boolean localSdpPending;
    /**
     * Kept as fields so that a setting made before a track exists is applied when the track is
     * created or arrives.
     */
    private boolean enableAudio = true;
    private boolean enableSpeak = true;
    private boolean recording;
    private Timer statsTimer;

    /**
     * The signalling state of a call: ICE servers, who makes the offer, and what the room gave.
     */
    public static class SignalingParameters {
        public List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   String clientId, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Data channel settings as the screens pass them. No data channel is opened: the screens
     * handle none of its events.
     */
    public static class DataChannelParameters {
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
        }
    }

    /**
     * Call settings in the order the screens pass them; only the ones this client uses are kept.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoMaxBitrate;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        boolean videoRecord, int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                                        boolean enableRtcEventLog, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(final SessionDescription sdp);

        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final StatsReport[] reports);

        void onPeerConnectionError(final String description);

        void onPeerConnectionCapture(ByteBuffer frame, int width, int height);

        void onDataChennelState(int state, String label);

        void onDataChennelRecvText(int id, String text);

        void onDataChennelRecvRaw(int id, byte[] data);
    }

    public PeerConnectionClient(Context appContext, EglBase eglBase,
                                PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        executor.execute(() -> {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions());
            // The decoder factory gets the EGL context supplied by the caller, which is the same
            // one the caller initialises its renderers with.
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
        });
    }

    /**
     * The device's video goes to remoteSink. No local video is sent (the call asks for video
     * "recvonly"), so localRender and videoCapturer are not used.
     */
    public void createPeerConnection(VideoSink localRender, VideoSink remoteSink,
                                     VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
        executor.execute(() -> {
            // Reached when no factory task ran before this one, or when close has already disposed
            // the factory. The problem is reported through onPeerConnectionError instead of
            // throwing on the executor.
            if (factory == null) {
                reportError("PeerConnectionFactory is not created");
                return;
            }
            this.remoteSink = remoteSink;
            // Only the ICE servers from the signalling parameters are used, and the connection
            // reports back through pcObserver.
            peerConnection = factory.createPeerConnection(
                    new PeerConnection.RTCConfiguration(signalingParameters.iceServers), pcObserver);
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(new MediaConstraints()));
            // The track takes the current enableAudio value, so a setAudioEnabled(false) queued
            // earlier keeps the microphone muted from the start.
            localAudioTrack.setEnabled(enableAudio);
            peerConnection.addTrack(localAudioTrack, Collections.singletonList(STREAM_ID));
        });
    }

    public void createOffer() {
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.createOffer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void createAnswer() {
        executor.execute(() -> {
            if (peerConnection != null) {
                // Both createOffer and createAnswer report through sdpObserver, whose
                // onCreateSuccess then applies the result as the local description.
                peerConnection.createAnswer(sdpObserver, new MediaConstraints());
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection != null) {
                // The offer must be applied before an answer can be created. Queuing
                // setRemoteDescription before createAnswer keeps that order on the executor.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(() -> {
            // A candidate the connection rejects is only logged. Candidates that arrive while
            // there is no connection are dropped without any log.
            if (peerConnection != null && !peerConnection.addIceCandidate(candidate)) {
                Log.w(TAG, "Remote ICE candidate dropped: " + candidate.sdp);
            }
        });
    }

    /**
     * No video is sent from this side, so there is no sender whose bitrate could be capped.
     */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        Log.d(TAG, "No local video sender for a maximum bitrate of " + maxBitrateKbps);
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Any earlier timer is cancelled first, so repeated calls never leave two timers polling.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable) {
            return;
        }
        // Example: a periodMs of 1000 gives one poll at once and then one every second.
        // java.util.Timer rejects a period of zero or less, so enabling needs a positive period.
        statsTimer = new Timer("PeerConnectionStats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only queues the request. getStats runs on the executor, and
                // each result goes straight to onPeerConnectionStatsReady.
                executor.execute(() -> {
                    if (peerConnection != null) {
                        peerConnection.getStats(events::onPeerConnectionStatsReady, null);
                    }
                });
            }
        }, 0, periodMs);
    }

    /** Microphone on or off. */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(() -> {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enableAudio);
            }
        });
    }

    /** Playback of the device's sound on or off. */
    public void setAudioSpeakEnabled(final boolean enable) {
        executor.execute(() -> {
            enableSpeak = enable;
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enableSpeak);
            }
        });
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecord() {
        recording = false;
    }

    public void close() {
        // Stats stop at once on the calling thread, while disposal is queued behind any tasks
        // already waiting.
        enableStatsEvents(false, 0);
        executor.execute(() -> {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (factory != null) {
                factory.dispose();
                factory = null;
            }
            localAudioTrack = null;
            remoteAudioTrack = null;
            remoteSink = null;
            // Called on the executor thread, after every task that was queued before close.
            events.onPeerConnectionClosed();
        });
    }

    /**
     * Called both from executor tasks and directly from the SDP failure callbacks, so listeners
     * may receive errors on either thread.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        events.onPeerConnectionError(errorMessage);
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each observer callback is re-posted to the executor so that it runs in order with
            // the client's other tasks and touches fields only on that thread.
            executor.execute(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> {
                // Only CONNECTED, DISCONNECTED and FAILED are forwarded. Other ICE states, such as
                // CHECKING or CLOSED, are ignored.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            executor.execute(() -> {
                // The overall connection state is forwarded the same way, with FAILED reported as
                // a DTLS error.
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected();
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected();
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    reportError("DTLS connection failed.");
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            executor.execute(() -> {
                // A stream that arrives after close has cleared the connection is ignored.
                if (peerConnection == null) {
                    return;
                }
                // Only the first video track is shown, and only when a sink was given to
                // createPeerConnection.
                if (!stream.videoTracks.isEmpty() && remoteSink != null) {
                    stream.videoTracks.get(0).addSink(remoteSink);
                }
                if (!stream.audioTracks.isEmpty()) {
                    remoteAudioTrack = stream.audioTracks.get(0);
                    // The remote track takes the stored enableSpeak value, so a mute set before
                    // the track arrived still holds.
                    remoteAudioTrack.setEnabled(enableSpeak);
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(() -> {
                if (peerConnection != null) {
                    // Holds the created offer or answer until its setLocalDescription succeeds.
                    localSdp = sdp;
                    localSdpPending = true;
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                // onSetSuccess also fires after setRemoteDescription. With the flag clear, that
                // call is ignored, so onLocalDescription is raised once for each created
                // description.
                if (peerConnection != null && localSdpPending) {
                    localSdpPending = false;
                    events.onLocalDescription(localSdp);
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
