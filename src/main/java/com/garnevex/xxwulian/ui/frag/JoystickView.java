/*
 * Turns a one-axis drag into channel values, sends them as frames over the shared socket, and
 * draws a base image with a knob that follows the finger. onSizeChanged fixes the centre, knob
 * size and travel. A touch clamps the knob into the travel, and axisValue maps the offset from mid
 * toward the end value for that side. Channel ranges come from the backend after setSerialNumber,
 * and until then the 1000..2000 defaults with mid 1500 apply. One heartbeat, run by the first
 * stick attached, also keeps sending centre frames for any stick not being held.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.SocketClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-axis car stick: VERTICAL is the throttle ("md#value"), HORIZONTAL the steering
 * ("sp#value"), sent as "+F+<topic>+<command>-" through the shared SocketClient. The throttle's
 * forward end is the limit the user set on the throttle slider ("VehicleSettings"/"throttleValue_max").
 */
public class JoystickView extends View {

    /**
     * A move is sent only after this gap and only if the value differs from the last sent by more
     * than 5.
     */
    private static final long MIN_SEND_INTERVAL = 50; // 最小发送间隔50ms

    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    private final Direction movementDirection;
    private final Drawable baseDrawable;
    private final Drawable knobDrawable;
    private final SocketClient client;
    private final ApiService apiService;
    private final Handler handler = new Handler();
    private String serial_number;
    private float centerX, centerY;
    private float knobX, knobY;
    /**
     * Largest offset of the knob centre from the view centre along the stick's axis, in pixels.
     */
    private float travel; // 摇杆可移动的半程
    private float knobRadius;
    private boolean isTouching = false;
    /**
     * True only in the instance that posted heartbeatRunnable; only that instance removes it.
     */
    private boolean ownsHeartbeat = false;
    /**
     * -1 after a release, so the next value is never mistaken for an unchanged one.
     */
    private int lastSentValue = -1;
    private long lastSendTime = 0;

    /**
     * After the settings reply a min can exceed its max, which makes that channel run the other
     * way.
     */
    private int throttleValue_min = 1000; // 油门通道最小值
    private int throttleValue_max = 2000; // 油门通道最大值
    private int directionValue_min = 1000; // 方向通道最小值
    private int directionValue_max = 2000; // 方向通道最大值
    private int on_throttleValue = 1500; // 油门通道中位值
    private int on_directionValue = 1500; // 方向通道中位值

    /**
     * Every 1000 ms, while this view owns the heartbeat: a heartbeat frame plus a centre frame for
     * each stick that is at rest.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            String topic = serial_number;
            client.sendMessage("+F+" + topic + "+heart#" + System.currentTimeMillis() + "-");
            // The flag is false while a throttle stick is held, so centre frames do not fight the
            // live values.
            if (PreferenceManager.getis_md(getContext())) {
                client.sendMessage("+F+" + topic + "+md#" + on_throttleValue + "-");
            }
            if (PreferenceManager.getis_sp(getContext())) {
                client.sendMessage("+F+" + topic + "+sp#" + on_directionValue + "-");
            }
            // Reposts itself, so the heartbeat continues until removeCallbacks runs.
            handler.postDelayed(this, 1000);
        }
    };

    public JoystickView(Context context, Direction direction, int baseDrawableId, int knobDrawableId) {
        super(context);
        this.movementDirection = direction;
        baseDrawable = ContextCompat.getDrawable(context, baseDrawableId);
        knobDrawable = ContextCompat.getDrawable(context, knobDrawableId);
        apiService = new ApiService(context);
        client = SocketClient.getInstance();
        // Connects the shared client before any frame is sent.
        client.ensureConnected();
    }

    /**
     * Sets the topic the frames carry and loads this car's channel ranges.
     */
    public void setSerialNumber(String serial_number) {
        // Frames read serial_number when they are sent, so they carry the new topic at once; the
        // ranges change only when the reply arrives.
        this.serial_number = serial_number;
        getVehicleControlSettings(serial_number);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first stick attached runs the one heartbeat for all sticks.
        if (!PreferenceManager.isRunnablePosted(getContext())) {
            // The flag is set before posting, so sticks attached later see it and post nothing.
            // Both axis flags start true, so centre frames go out for both.
            PreferenceManager.setRunnablePosted(getContext(), true);
            PreferenceManager.setis_md(getContext(), true);
            PreferenceManager.setis_sp(getContext(), true);
            ownsHeartbeat = true;
            handler.post(heartbeatRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets the next stick that attaches take over the heartbeat.
        if (ownsHeartbeat) {
            handler.removeCallbacks(heartbeatRunnable);
            PreferenceManager.setRunnablePosted(getContext(), false);
            ownsHeartbeat = false;
        }
    }

    private void getVehicleControlSettings(String topic) {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);
        // Fields are set one at a time, so a missing key throws after the earlier assignments have
        // already taken effect.
        apiService.postRequest("user/car/getVehicleControlSettings.php", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("success")) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    on_directionValue = dataObject.getInt("direction_mid");
                    on_throttleValue = dataObject.getInt("throttle_mid");
                    // 反向时交换最大值和最小值
                    if (!dataObject.getBoolean("throttle")) {
                        throttleValue_max = dataObject.getInt("throttle_max");
                        throttleValue_min = dataObject.getInt("throttle_min");
                    } else {
                        // E.g. throttle_min 1000, throttle_max 2000 with "throttle" true: max
                        // becomes 1000 and min 2000.
                        throttleValue_max = dataObject.getInt("throttle_min");
                        throttleValue_min = dataObject.getInt("throttle_max");
                    }
                    if (!dataObject.getBoolean("direction")) {
                        directionValue_max = dataObject.getInt("direction_max");
                        directionValue_min = dataObject.getInt("direction_min");
                    } else {
                        directionValue_max = dataObject.getInt("direction_min");
                        directionValue_min = dataObject.getInt("direction_max");
                    }
                    // driver_type 1: the car is not driven from the app, so no heartbeat.
                    if (dataObject.getInt("driver_type") == 1 && ownsHeartbeat) {
                        // Only the owner can stop the heartbeat; the cleared flag lets a stick
                        // attached later start a new one.
                        handler.removeCallbacks(heartbeatRunnable);
                        PreferenceManager.setRunnablePosted(getContext(), false);
                        ownsHeartbeat = false;
                    }
                } else {
                    // On failure the server's message is shown and the ranges keep their current
                    // values.
                    Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show());
    }

    /**
     * The throttle's forward end: the slider's saved limit, or the server's maximum when none is saved.
     */
    private int getThrottleLimit() {
        SharedPreferences preferences = getContext().getSharedPreferences("VehicleSettings", Context.MODE_PRIVATE);
        // With no saved limit this falls back to throttleValue_max as it stands, including a
        // swapped value.
        return preferences.getInt("throttleValue_max", throttleValue_max);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        knobX = centerX;
        knobY = centerY;
        // 底座按比例缩放到视图内并居中
        float scale = Math.min((float) w / baseDrawable.getIntrinsicWidth(), (float) h / baseDrawable.getIntrinsicHeight());
        int scaledWidth = (int) (baseDrawable.getIntrinsicWidth() * scale);
        int scaledHeight = (int) (baseDrawable.getIntrinsicHeight() * scale);
        int left = (int) (centerX - scaledWidth / 2f);
        int top = (int) (centerY - scaledHeight / 2f);
        baseDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        // The knob's diameter is the base's shorter side; 150 gives radius 75.
        knobRadius = Math.min(scaledWidth, scaledHeight) / 2f;
        // Half the base along the axis minus the knob radius: vertical 300 / 2 - 75 = 75.
        travel = (movementDirection == Direction.VERTICAL ? scaledHeight : scaledWidth) / 2f - knobRadius;
        // A base that is square or narrower along the axis gives 0 or less; knobRadius is used
        // instead, so the knob can move and mapValue never divides by zero.
        if (travel <= 0) {
            travel = knobRadius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        baseDrawable.draw(canvas);
        knobDrawable.setBounds((int) (knobX - knobRadius), (int) (knobY - knobRadius),
                (int) (knobX + knobRadius), (int) (knobY + knobRadius));
        knobDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears this axis's flag so the heartbeat stops sending centre frames for it
                // while it is held.
                isTouching = true;
                if (movementDirection == Direction.VERTICAL) {
                    PreferenceManager.setis_md(getContext(), false);
                } else {
                    PreferenceManager.setis_sp(getContext(), false);
                }
                // force sends the press position at once, whatever the time or value gap.
                moveKnob(event.getX(), event.getY(), true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    moveKnob(event.getX(), event.getY(), false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTouching) {
                    isTouching = false;
                    knobX = centerX;
                    knobY = centerY;
                    sendReset();
                    invalidate();
                }
                break;
        }
        // Returning true for every event keeps the whole gesture coming to this view.
        return true;
    }

    private void moveKnob(float x, float y, boolean force) {
        int value;
        if (movementDirection == Direction.VERTICAL) {
            // Screen y grows downward, so a finger above centre gives a negative delta.
            float delta = Math.max(-travel, Math.min(travel, y - centerY));
            knobY = centerY + delta;
            // 向上推为前进
            value = axisValue(delta, on_throttleValue, getThrottleLimit(), throttleValue_min);
        } else {
            float delta = Math.max(-travel, Math.min(travel, x - centerX));
            knobX = centerX + delta;
            // Left of centre maps toward directionValue_min, right toward directionValue_max.
            value = axisValue(delta, on_directionValue, directionValue_min, directionValue_max);
        }
        long currentTime = System.currentTimeMillis();
        // E.g. last send 1600 at t=1000: 1604 is not sent (gap 4); 1610 at t=1030 is not sent (30
        // ms); 1610 at t=1060 is sent.
        if (force || (Math.abs(value - lastSentValue) > 5 && currentTime - lastSendTime > MIN_SEND_INTERVAL)) {
            send(value);
            lastSentValue = value;
            lastSendTime = currentTime;
        }
        invalidate();
    }

    private void sendReset() {
        if (movementDirection == Direction.VERTICAL) {
            send(on_throttleValue);
            // The flag is restored only after the mid value goes out, so the heartbeat resumes
            // centre frames from then on.
            PreferenceManager.setis_md(getContext(), true);
        } else {
            send(on_directionValue);
            PreferenceManager.setis_sp(getContext(), true);
        }
        lastSentValue = -1;
    }

    private void send(int value) {
        String command = (movementDirection == Direction.VERTICAL ? "md#" : "sp#") + value;
        // E.g. "+F+<serial>+md#1500-".
        client.sendMessage("+F+" + serial_number + "+" + command + "-");
        Log.d("JoystickView", "Message sent: " + command);
    }

    /**
     * Centre gives mid; each half of the travel runs linearly out to its own end value.
     */
    private int axisValue(float delta, int mid, int negativeEnd, int positiveEnd) {
        if (delta < 0) {
            // Both halves map from 0 at centre to mid, out to travel at the end; e.g. travel 75,
            // mid 1500, forward limit 1800, delta -37.5 gives 1650.
            return (int) mapValue(-delta, 0, travel, mid, negativeEnd);
        }
        return (int) mapValue(delta, 0, travel, mid, positiveEnd);
    }

    /**
     * Linear map clamped to the output range in either order.
     */
    private float mapValue(float value, float in_min, float in_max, float out_min, float out_max) {
        float result = (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
        float minBound = Math.min(out_min, out_max);
        float maxBound = Math.max(out_min, out_max);
        // E.g. a raw 2100 with ends 1500 and 2000 becomes 2000; reversed ends clamp the same way.
        return Math.max(minBound, Math.min(maxBound, result));
    }
}
