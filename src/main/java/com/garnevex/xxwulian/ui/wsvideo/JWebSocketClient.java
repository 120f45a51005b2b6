package com.garnevex.xxwulian.ui.wsvideo;

import org.java_websocket.client.WebSocketClient;

import java.net.URI;

/**
 * Signalling websocket client; the owner supplies the event handlers.
 */
public abstract class JWebSocketClient extends WebSocketClient {
    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
