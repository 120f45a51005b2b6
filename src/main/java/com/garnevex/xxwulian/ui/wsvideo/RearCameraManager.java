/*
 * Each connect() starts a fresh session id and a new PeerConnectionClient. Websocket messages and
 * client events are moved onto the UI thread. There, handleMessage drops anything meant for
 * another session and drives the client from the _create, _offer and _ice_candidate messages.
 * Every outgoing message passes through send(), which wraps it in the same envelope. The EGL
 * context and the renderer setup last across sessions and are released only by cleanup().
 */
package com.garnevex.xxwulian.ui.wsvideo;

import android.app.Activity;
import android.util.Log;

import com.garnevex.xxwulian.ui.service.AppData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows a second camera of the vehicle, known by its peer id, in its own renderer. It runs its
 * own WebRTC session over AppData's signalling websocket with the same exchange as the main
 * video: __connectto, _create then __call, the device's _offer then __answer, ICE candidates both
 * ways. Video only: microphone and device sound stay off.
 */
public class RearCameraManager implements WebSocketMsgCallback, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "RearCameraManager";

    private final Activity activity;
    private final SurfaceViewRenderer renderer;
    private final AppData appData;
    private EglBase eglBase;
    private PeerConnectionClient peerConnectionClient;
    private String peerid;
    private String sessionId;
    /**
     * The ICE server text sent back to the device in __call. It is set when _create arrives.
     */
    private String iceserver;

    public RearCameraManager(Activity activity, SurfaceViewRenderer renderer) {
        this.activity = activity;
        this.renderer = renderer;
        this.appData = (AppData) activity.getApplication();
    }

    public void connect(String peerId) {
        // Ends any current session first, so calling connect again switches peers without leaving
        // the old client or listener behind.
        disconnect();
        peerid = peerId;
        // The EGL context is created and the renderer initialised only once. They survive
        // disconnect until cleanup releases them.
        if (eglBase == null) {
            eglBase = EglBase.create();
            renderer.init(eglBase.getEglBaseContext(), null);
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
        // A new id for each connect means late replies to an earlier session fail the session
        // check in handleMessage.
        sessionId = UUID.randomUUID().toString();
        // The constructor keeps only the first argument (no local video) and the maximum bitrate,
        // 1024 * 1024 = 1048576. The other arguments only fill its parameter list.
        PeerConnectionClient.PeerConnectionParameters parameters = new PeerConnectionClient.PeerConnectionParameters(
                false, true, true, false, 1024, 768, 30, 1024 * 1024, "H264 High", true, false, 0, "OPUS",
                false, false, false, false, false, false, false, false, false, null);
        peerConnectionClient = new PeerConnectionClient(activity.getApplicationContext(), eglBase, parameters, this);
        peerConnectionClient.createPeerConnectionFactory(new PeerConnectionFactory.Options());
        // These are queued before createPeerConnection, so the microphone track is created muted
        // and the device's audio track is disabled when it arrives.
        peerConnectionClient.setAudioEnabled(false);
        peerConnectionClient.setAudioSpeakEnabled(false);
        appData.AddWebSocketListener(this);
        // Otherwise __connectto goes out once the socket reports open.
        if (appData.WebSocketIsOpen()) {
            send("__connectto", new JSONObject());
        }
    }

    public void disconnect() {
        // The early return makes disconnect, and therefore cleanup, do nothing when no session is
        // running.
        if (peerConnectionClient == null) {
            return;
        }
        // Sent before anything is cleared, so the message still carries the ending session's id
        // and peer.
        send("__disconnected", new JSONObject());
        appData.RemoveWebSocketListener(this);
        peerConnectionClient.close();
        peerConnectionClient = null;
    }

    public void cleanup() {
        disconnect();
        if (eglBase != null) {
            // The renderer is released before the EGL context it was initialised with.
            renderer.release();
            eglBase.release();
            eglBase = null;
        }
    }

    private void send(String eventName, JSONObject data) {
        try {
            // The envelope fields are written into the caller's object. Every message therefore
            // carries the current session, a fresh messageId and the from and to ids, for example
            // {eventName:"__answer", data:{type, sdp, sessionId, sessionType, messageId, from,
            // to}}.
            data.put("sessionId", sessionId);
            data.put("sessionType", "app");
            data.put("messageId", UUID.randomUUID().toString());
            data.put("from", appData.ownid);
            data.put("to", peerid);
            JSONObject json = new JSONObject();
            json.put("eventName", eventName);
            json.put("data", data);
            Log.d(TAG, "C->WSS: " + json);
            appData.wsSend(json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSON error: " + e.getMessage());
        }
    }

    @Override
    public void OnWebSocketMessage(final String message) {
        // Handling each message on the UI thread keeps the reads of peerConnectionClient and
        // sessionId on the same thread as connect and disconnect.
        activity.runOnUiThread(() -> handleMessage(message));
    }

    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            // Messages that arrive before connect, after disconnect or for another session are
            // ignored. A message without a sessionId throws and is only logged.
            if (peerConnectionClient == null || !data.getString("sessionId").equals(sessionId)) {
                return;
            }
            if (eventName.equals("_create")) {
                String iceServers = data.getString("iceServers");
                String domainnameiceServers = data.optString("domainnameiceServers");
                // When non-empty, the domain-name variant is what goes back in __call. The peer
                // connection itself is always built from the plain iceServers text.
                iceserver = domainnameiceServers.length() > 0 ? domainnameiceServers : iceServers;
                peerConnectionClient.createPeerConnection(null, renderer, null,
                        new PeerConnectionClient.SignalingParameters(iceServersFromJson(iceServers), false, peerid, null, null));
                sendCall();
            } else if (eventName.equals("_offer")) {
                peerConnectionClient.setRemoteDescription(
                        new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
                // Both calls queue on the client's executor in this order, so the answer is built
                // after the offer has been applied.
                peerConnectionClient.createAnswer();
            } else if (eventName.equals("_ice_candidate")) {
                // The candidate field is itself a JSON string and is parsed a second time. Every
                // candidate is added with media id "0" and line index 0.
                JSONObject candidate = new JSONObject(data.getString("candidate"));
                peerConnectionClient.addRemoteIceCandidate(new IceCandidate("0", 0, candidate.getString("candidate")));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Message not handled: " + e.getMessage());
        }
    }

    private void sendCall() {
        try {
            JSONObject data = new JSONObject();
            // Requests the live main stream with video coming only from the device. Audio is
            // negotiated both ways, but connect has already disabled the local and remote tracks.
            data.put("mode", "live");
            data.put("source", "MainStream");
            data.put("iceservers", iceserver);
            data.put("user", "admin");
            data.put("pwd", "<device_password>");
            data.put("audio", "sendrecv");
            data.put("video", "recvonly");
            data.put("datachannel", "true");
            send("__call", data);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error: " + e.getMessage());
        }
    }

    // {"iceServers":[{"urls":<one url or a list>,"username":..,"credential":..}]}
    private static List<PeerConnection.IceServer> iceServersFromJson(String config) {
        List<PeerConnection.IceServer> ret = new ArrayList<>();
        try {
            // Example:
            // {"iceServers":[{"urls":["stun:a","turn:b"],"username":"u","credential":"p"}]} yields
            // two IceServer entries that share the same username and password.
            JSONArray servers = new JSONObject(config).getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                JSONArray urls = server.optJSONArray("urls");
                if (urls == null) {
                    // A single url given as a string is wrapped in a one-item array, so both forms
                    // go through the same loop.
                    urls = new JSONArray().put(server.getString("urls"));
                }
                for (int j = 0; j < urls.length(); j++) {
                    ret.add(PeerConnection.IceServer.builder(urls.getString(j))
                            .setUsername(server.optString("username"))
                            .setPassword(server.optString("credential"))
                            .createIceServer());
                }
            }
        } catch (JSONException e) {
            // On a parse error, the servers read so far are still returned, which may be none.
            Log.w(TAG, "ICE servers not read: " + e.getMessage());
        }
        return ret;
    }

    @Override
    public void OnWebSocketState(int state) {
        activity.runOnUiThread(() -> {
            // State 1 means connected. Each reopen during a session sends __connectto again, which
            // also covers a connect made while the socket was closed.
            if (state == 1 && peerConnectionClient != null) {
                send("__connectto", new JSONObject());
            }
        });
    }

    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject();
                // The type is always answer, because this manager only ever calls createAnswer.
                data.put("type", "answer");
                data.put("sdp", sdp.description);
                send("__answer", data);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error: " + e.getMessage());
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        activity.runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject();
                // label carries the m-line index and id carries the media id.
                data.put("label", candidate.sdpMLineIndex);
                data.put("id", candidate.sdpMid);
                data.put("candidate", candidate.sdp);
                send("__ice_candidate", data);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error: " + e.getMessage());
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "Connected to " + peerid);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(String description) {
        // Errors, including ICE or DTLS failure, are only logged, and the session is left as it
        // is.
        Log.e(TAG, "Peer connection error: " + description);
    }

    @Override
    public void onPeerConnectionCapture(ByteBuffer frame, int width, int height) {
    }

    @Override
    public void onDataChennelState(int state, String label) {
    }

    @Override
    public void onDataChennelRecvText(int id, String text) {
    }

    @Override
    public void onDataChennelRecvRaw(int id, byte[] data) {
    }
}
