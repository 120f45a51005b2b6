package com.garnevex.xxwulian.ui.wsvideo;

/**
 * Listener on AppData's signalling websocket.
 */
public interface WebSocketMsgCallback {
    void OnWebSocketMessage(String message);

    void OnWebSocketState(int state);//1 已连接 0 已断开
}
