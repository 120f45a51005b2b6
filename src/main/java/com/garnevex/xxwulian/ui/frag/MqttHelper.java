/*
 * Wraps one asynchronous MQTT 5 client per instance, built for SERVER_HOST and SERVER_PORT as they
 * are at construction. connect stores the connection future. subscribe chains on that future, so a
 * subscription made before the broker answers is sent once it connects, and a failed connection
 * makes every chained subscription log a failure instead. Outcomes are only logged, never returned
 * to callers.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.util.Log;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * MQTT 5 connection to the race broker (HiveMQ client). Messages arrive on the client's own
 * threads, so callers move to the UI thread themselves.
 */
public class MqttHelper {
    private static final String TAG = "MqttHelper";
    /**
     * Static and mutable; a change affects only clients built afterwards.
     */
    public static String SERVER_HOST = "mqtt-host.example";
    public static int SERVER_PORT = 1883;

    private final Mqtt5AsyncClient client;
    /**
     * Null until connect runs; subscribe chains on it.
     */
    private CompletableFuture<Mqtt5ConnAck> connectFuture;

    public MqttHelper(Context context) {
        client = MqttClient.builder()
                .useMqttVersion5()
                .serverHost(SERVER_HOST)
                .serverPort(SERVER_PORT)
                .buildAsync();
    }

    public void connect() {
        connectFuture = client.connect();
        connectFuture.whenComplete((connAck, throwable) -> {
            if (throwable != null) {
                Log.e(TAG, "连接失败: " + throwable.getMessage());
            } else {
                Log.d(TAG, "已连接 " + SERVER_HOST + ":" + SERVER_PORT);
            }
        });
    }

    /**
     * Subscribes once the connection is up; connect() must have been called first.
     */
    public void subscribe(String topic, Consumer<Mqtt5Publish> callback) {
        // The callback gets every publish matching the filter, on the client's threads.
        connectFuture.thenCompose(connAck -> client.subscribeWith()
                .topicFilter(topic)
                .callback(callback)
                .send())
                .whenComplete((subAck, throwable) -> {
                    if (throwable != null) {
                        Log.e(TAG, "订阅失败: " + topic + " " + throwable.getMessage());
                    } else {
                        Log.d(TAG, "已订阅: " + topic);
                    }
                });
    }

    public void disconnect() {
        // The same line is logged whether or not the disconnect failed.
        client.disconnect().whenComplete((v, throwable) -> Log.d(TAG, "已断开"));
    }
}
