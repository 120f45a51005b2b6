package com.garnevex.xxwulian.ui;

import android.util.Log;

import com.garnevex.xxwulian.ui.service.AppData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that holds one socket with its writer and reader. All socket work runs in
 * order on one background thread, so public calls return without blocking and frames keep their order.
 */
public class SocketClient {
    private String serverAddress = "control.example"; // 服务器地址
    private int serverPort = 6363; // 服务器端口
    private Socket socket;
    private PrintWriter writer;
    private BufferedReader reader;
    private ExecutorService executor;
    private static SocketClient instance;
    private static final int MAX_ATTEMPTS = 3; // 最大连接尝试次数
    private ConnectionListener connectionListener;
    private volatile boolean allowReconnect = true;
    private volatile boolean isConnecting = false;
    public interface ConnectionListener {
        void onConnected();
        void onConnectionFailed(String errorMessage);
    }

    private SocketClient() {
        executor = Executors.newSingleThreadExecutor();
        // The first getInstance() call already starts a connection attempt in the background.
        connect();
    }

    public static synchronized SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    private void connect() {
        // A new attempt is skipped while one is in flight; the flag is cleared in finally whether
        // the attempt succeeds or throws, so a retry queues its connect() to run after that.
        if (isConnecting) {
            return; // 如果已经在连接中，则直接返回
        }
        isConnecting = true;
        executor.submit(() -> {
            try {
                initializeSocket();
                Log.d("SocketClient", "Socket connected");
                if (connectionListener != null) {
                    connectionListener.onConnected();
                }
            } catch (IOException e) {
                handleConnectionFailure(e);
            } finally {
                isConnecting = false;
            }
        });
    }

    private void initializeSocket() throws IOException {
        // An open socket is reused. A new one is made only when none exists or it was closed, and
        // AppData's control host and port take precedence over the defaults.
        if (socket == null || socket.isClosed()) {
            AppData appData = AppData.GetAppData();
            if (appData != null) {
                socket = new Socket(appData.controlDomain, appData.controlPort);
            } else {
                socket = new Socket(serverAddress, serverPort);
            }
            // Autoflush is on, so each println is sent at once.
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }
    }

    private void handleConnectionFailure(IOException e) {
        Log.e("SocketClient", "Connection failed", e);
        if (connectionListener != null) {
            connectionListener.onConnectionFailed("Connection failed: " + e.getMessage());
        }
        retryConnection();
    }

    private void retryConnection() {
        int attempt = 0;
        while (attempt < MAX_ATTEMPTS && allowReconnect) {
            attempt++;
            // The wait is attempt × 5000 ms, i.e. 5000, 10000, 15000. The sleep holds the socket
            // thread that ran the failed attempt.
            long backoffTime = attempt * 5000; // 增加延迟时间
            try {
                Thread.sleep(backoffTime);
                executor.submit(this::connect);
                return; // 已发起重连，退出循环
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The check runs on the socket thread, so this returns at once. After closeConnection() nothing is
     * queued until allowReconnect() is called.
     */
    public void ensureConnected() {
        if (allowReconnect) {
            executor.submit(() -> {
                if (socket == null || !socket.isConnected() || socket.isClosed()) {
                    connect();
                }
            });
        }
    }

    /**
     * The message is only queued here, and errors are logged, never reported to the caller.
     */
    public void sendMessage(String message) {
        ensureConnected();
        executor.submit(() -> {
            try {
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    Log.d("SocketClient", "Socket is connected");
                } else {
                    Log.e("SocketClient", "Socket is not connected");
                }

                // 再次检查连接状态,避免竞态条件
                // ensureConnected() queues its connect behind this task, so connect here first.
                if ((socket == null || socket.isClosed()) && allowReconnect) {
                    initializeSocket();
                }
                if (socket != null && !socket.isClosed()) {
                    // println appends a line separator, so the peer sees one line per message.
                    writer.println(message);
                    if (writer.checkError() && allowReconnect) {
                        // PrintWriter keeps a write error to itself (peer closed): send again on a new socket.
                        socket.close();
                        initializeSocket();
                        writer.println(message);
                    }
                    if (writer.checkError()) {
                        Log.e("SocketClient", "Failed to send message: " + message);
                    } else {
                        Log.d("SocketClient", "Message sent: " + message);
                    }
                } else {
                    Log.e("SocketClient", "Failed to send message. Socket is not connected.");
                }
            } catch (Exception e) {
                Log.e("SocketClient", "Error in sending message", e);
            }
        });
    }

    public void closeConnection() {
        // This is set before the close is queued, so ensureConnected() calls made afterwards queue
        // no new connect.
        allowReconnect = false; // 防止重新连接
        executor.submit(() -> {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("SocketClient", "Error closing the connection", e);
            } finally {
                // The fields are nulled even when a close threw, so the next initializeSocket()
                // opens a fresh socket.
                resetResources();
            }
        });
    }

    private void resetResources() {
        socket = null;
        writer = null;
        reader = null;
        Log.d("SocketClient", "All connection resources reset to null");
    }

    public void allowReconnect() {
        allowReconnect = true;
    }
}
