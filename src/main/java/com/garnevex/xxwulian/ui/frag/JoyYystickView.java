/*
 * Renders an on-screen joystick and turns drags into control frames of the form +F+topic+command-
 * sent over the shared SocketClient. A VERTICAL stick maps its position to lf#throttle#direction,
 * and any other stick maps it to re#C3#C4, using ranges that setSerialNumber fetches from the
 * server. Touch down and move pass through updateJoystickPosition for drawing and sendMoveFrame
 * for sending; release snaps the hat back and sends one reset frame. Static touch counters are
 * shared by every instance, and the first attached instance runs a once-per-second heartbeat.
 * setSerialNumber should be called before any touch, since every frame embeds serial_number.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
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
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class JoyYystickView extends View {

    /**
     * The check is strictly greater than, so at least 51 ms separate two move frames.
     */
    private static final long MIN_SEND_INTERVAL = 50; // 最小发送间隔50ms
    /**
     * Shared by all instances: ACTIVE counts touched views of any direction, and the other two
     * count touched VERTICAL and HORIZONTAL views only. A BOTH view counts in ACTIVE alone. The
     * heartbeat reads these counts.
     */
    private static final AtomicInteger ACTIVE_TOUCHES = new AtomicInteger(0);
    private static final AtomicInteger VERTICAL_TOUCHES = new AtomicInteger(0);
    private static final AtomicInteger HORIZONTAL_TOUCHES = new AtomicInteger(0);



    private int car_category;
    private Paint paintBase, paintHat;
    private float baseCenterX, baseCenterY;
    private float hatCenterX, hatCenterY;
    private float baseRadius;
    private float hatRadius;
    private String serial_number;
    private boolean isBraking = false;
    private boolean isReversing = false;
    private boolean firstBrakeDone = false;
    private float deadZoneRadius = 20; // 死区半径
    private AtomicBoolean is_sp = new AtomicBoolean(true);
    private AtomicBoolean is_md = new AtomicBoolean(true);

    private ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    private long lastSendTime = 0;
    private int tlastSentDirectionValue = -1;
    private int lastSentDirectionValue = -1;
    /**
     * Defaults apply until server settings arrive. For a reversed channel
     * getVehicleControlSettings swaps them, so a _min value can be larger than its _max.
     */
    private int throttleValue_min = 1000; // 油门通道最小值
    private int throttleValue_max = 2000; // 油门通道最大值


    private int directionValue_max = 2000; // 方向通道最大值
    private int directionValue_min = 1000; // 方向通道最小值
    private int on_throttleValue = 1500; // 油门通道中位值
    private int on_directionValue = 1500; // 方向通道中位值
    private int lastDirectionValue = 1500; // 上一次方向值
    private int driver_type= 0;

    private int lastSentX = 1500; // 上次发送的X值
    private int lastSentY = 1500; // 上次发送的Y值
    private boolean hasSentReset = false; // 记录是否已发送重置消息
    private boolean isTouching = false; // 记录是否正在触摸
    private boolean shouldSendMd = true; // 是否应该发送md类消息
    private boolean shouldSendSp = true; // 是否应该发送sp类消息
    private int C2_max = 2000; // C2通道最大值
    private int C2_min = 1000; // C2通道最小值
    private int C2_stop = 1500; // C2通道停止值

    private int C3_max = 2000; // C3通道最大值
    private int C3_min = 1000; // C3通道最小值
    private int C3_stop = 1500; // C3通道停止值

    private int C4_max = 2000; // C4通道最大值
    private int C4_min = 1000; // C4通道最小值
    private int C4_stop = 1500; // C4通道停止值

    private int C5_max = 2000; // C5通道最大值
    private int C5_min = 1000; // C5通道最小值
    private int C5_stop = 1500; // C5通道停止值

    private int C6_max = 2000; // C6通道最大值
    private int C6_min = 1000; // C6通道最小值
    private int C6_stop = 1500;
    /**
     * VERTICAL sends lf frames and bumps VERTICAL_TOUCHES. HORIZONTAL and BOTH both send re
     * frames, but only HORIZONTAL bumps HORIZONTAL_TOUCHES.
     */
    private Direction movementDirection = Direction.BOTH;
    private int carType;
    private int isCenter;
    private ApiService apiService;
    private SocketClient client;
    private Handler handler = new Handler();
    private Thread messageSender;

    public enum Direction {
        VERTICAL,
        HORIZONTAL,
        BOTH
    }
    /**
     * Static, so only one view at a time runs the heartbeat. onAttachedToWindow claims it only
     * while it is null, and onDetachedFromWindow releases it.
     */
    private static JoyYystickView heartbeatOwner = null;

    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A view that no longer owns the heartbeat returns before rescheduling, which ends its
            // loop.
            if (heartbeatOwner != JoyYystickView.this) return;
            // While any joystick in the app is held, nothing is sent, but the loop keeps
            // rescheduling itself.
            boolean hasAnyTouch = ACTIVE_TOUCHES.get() > 0;
            if (!hasAnyTouch) {
                // carType 10 with isCenter 1 suppresses both the heartbeat and the centre frames,
                // the same case in which handleTouchUp skips its reset.
                if (carType == 10 && isCenter == 1) {
                    Log.d("checkAndComplete", "isCenter:1");
                } else {
                    long currentTime = System.currentTimeMillis();
                    String command = "heart#" + currentTime;
                    String topic = serial_number;
                    client.sendMessage("+F+" + topic + "+" + command + "-");
                    // These send the same centre values that sendResetFrame uses for the lf and re
                    // channels.
                    if (VERTICAL_TOUCHES.get() == 0) {
                        String throttleReset = "lf#" + on_throttleValue + "#" + on_directionValue;
                        client.sendMessage("+F+" + topic + "+" + throttleReset + "-");
                    }
                    if (HORIZONTAL_TOUCHES.get() == 0) {
                        String steerReset = "re#" + C3_stop + "#" + C4_stop;
                        client.sendMessage("+F+" + topic + "+" + steerReset + "-");
                    }
                }
            }
            // Reschedules every 1000 ms whether or not anything was sent.
            handler.postDelayed(this, 1000);
        }
    };
    private Drawable baseDrawable;
    private Drawable hatDrawable;

    /**
     * direction fixes the frame type and which counters touches update. The drawable ids pick the
     * base and hat images, and carType with isCenter selects the no-reset case.
     */
    public JoyYystickView(Context context, Direction direction, int baseDrawableId, int hatDrawableId, int carType, int isCenter) {
        super(context);
        this.movementDirection = direction;
        paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHat = new Paint(Paint.ANTI_ALIAS_FLAG);
        apiService = new ApiService(getContext());
        this.carType = carType;
        this.isCenter = isCenter;
        client = SocketClient.getInstance();
        // The socket is connected at construction, before the view is attached or a serial number
        // is set.
        client.ensureConnected();
        baseDrawable = ContextCompat.getDrawable(context, baseDrawableId);
        hatDrawable = ContextCompat.getDrawable(context, hatDrawableId);
        initView();
        // The sender thread starts here and is stopped only by the interrupt in
        // onDetachedFromWindow.
        startMessageSender();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first view to attach starts the heartbeat. Later views rely on it while it
        // stays attached.
        if (heartbeatOwner == null) {
            heartbeatOwner = this;
            handler.post(heartbeatRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ownership is released only by the owner, so a second view can claim the heartbeat on its
        // next attach.
        messageSender.interrupt();
        if (heartbeatOwner == this) {
            handler.removeCallbacks(heartbeatRunnable);
            heartbeatOwner = null;
        }
    }

    /**
     * On success this overwrites the mid points, ranges, car_category, driver_type and C2 to C6
     * channels. On a false success flag it shows the server's message, and on a parse or network
     * failure it shows a toast.
     */
    private void getVehicleControlSettings(String topic) {
        String url = "user/car/getVehicleControlSettings.php";
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);
        apiService.postRequest(url, params,  response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    on_directionValue = dataObject.getInt("direction_mid");
                    on_throttleValue = dataObject.getInt("throttle_mid");
                    boolean directionReversed = dataObject.getBoolean("direction");
                    boolean throttleReversed = dataObject.getBoolean("throttle");
                    // Example: with throttle_min 1000, throttle_max 2000 and throttle reversed,
                    // throttleValue_max becomes 1000. Pushing the stick fully up then sends 1000
                    // instead of 2000.
                    if(!throttleReversed){
                        throttleValue_max = dataObject.getInt("throttle_max");
                        throttleValue_min = dataObject.getInt("throttle_min");
                    }else{
                        throttleValue_max = dataObject.getInt("throttle_min");
                        throttleValue_min = dataObject.getInt("throttle_max");
                    }
                    if(!directionReversed){
                        directionValue_max = dataObject.getInt("direction_max");
                        directionValue_min = dataObject.getInt("direction_min");
                    }else{
                        directionValue_max = dataObject.getInt("direction_min");
                        directionValue_min = dataObject.getInt("direction_max");
                    }
                    car_category = dataObject.getInt("car_category");
                    driver_type = dataObject.getInt("driver_type");
                    // driver_type 1 removes heartbeat posts made on this view's handler and
                    // records that via PreferenceManager. heartbeatOwner itself is left unchanged.
                    if(driver_type==1){
                        handler.removeCallbacks(heartbeatRunnable);
                        PreferenceManager.setRunnablePosted(getContext(),false); // 标记心跳已停止
                        Log.e("driver_type: ", String.valueOf(driver_type));
                    }
                    // Fields are assigned one by one, so a missing key throws JSONException here
                    // and leaves the values read before it already applied.
                    String ch1 = dataObject.getString("ch1");
                    String ch2 = dataObject.getString("ch2");
                    String ch3 = dataObject.getString("ch3");
                    String ch4 = dataObject.getString("ch4");
                    String ch5 = dataObject.getString("ch5");
                    parseYyAndAssign("ch1", ch1);
                    parseYyAndAssign("ch2", ch2);
                    parseYyAndAssign("ch3", ch3);
                    parseYyAndAssign("ch4", ch4);
                    parseYyAndAssign("ch5", ch5);

                    // 保存到 SharedPreferences
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences("VehicleSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Only throttleValue_max is persisted. getThrottleValueMaxFromPref reads this
                    // same key.
                    editor.putInt("throttleValue_max", throttleValue_max); // 保存 throttleValue_max
                    editor.apply(); // 异步保存

                    Log.d("throttleValue_max", String.valueOf(throttleValue_max)); // 打印查看值

                } else {
                    String msg = jsonObject.getString("message");
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show());
    }



    /**
     * Returns the throttleValue_max persisted by getVehicleControlSettings, or 1900 if it was
     * never saved.
     */
    private int getThrottleValueMaxFromPref() {
        // 获取 SharedPreferences 对象
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("VehicleSettings", Context.MODE_PRIVATE);

        // 如果没有存储该值，返回一个默认值
        int defaultValue = 1900;  // 默认值

        // 从 SharedPreferences 中获取保存的值，如果没有找到则返回默认值
        int throttleValueMax = sharedPreferences.getInt("throttleValue_max", defaultValue);

        // 返回获取到的值
        return throttleValueMax;
    }

    /**
     * Background loop that drains messageQueue and wraps each entry with the serial number current
     * at send time. It sleeps 1 ms per pass and stops when interrupted, which
     * onDetachedFromWindow does.
     */
    private void startMessageSender() {
        messageSender = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                String msg = messageQueue.poll();
                if (msg != null) {
                    String topic = serial_number;
                    client.sendMessage("+F+" + topic + "+" + msg + "-");
                    Log.d("JoystickViewc","+F+" + topic + "+" + msg + "-");

                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        messageSender.start();
    }

    /**
     * Stores the topic that every later frame embeds and immediately requests that vehicle's
     * control settings.
     */
    public void setSerialNumber(String serial_number) {
        this.serial_number = serial_number;
        Log.d("setSerialNumber: ",serial_number);
        getVehicleControlSettings(serial_number);
    }

    /**
     * Draws two filled triangles whose tips touch the base rim, left and right or top and bottom.
     * Each is baseRadius/3 deep and 2·baseRadius/3 wide.
     */
    private void drawArrow(Canvas canvas, Paint paint, boolean isHorizontal) {
        float arrowSize = baseRadius / 3;
        float arrowWidth = baseRadius / 3;
        Path path = new Path();

        if (isHorizontal) {
            // Left arrow
            path.moveTo(baseCenterX - baseRadius, baseCenterY);
            path.lineTo(baseCenterX - baseRadius + arrowSize, baseCenterY - arrowWidth);
            path.lineTo(baseCenterX - baseRadius + arrowSize, baseCenterY + arrowWidth);
            path.close();
            canvas.drawPath(path, paint);

            // Right arrow
            path.reset();
            path.moveTo(baseCenterX + baseRadius, baseCenterY);
            path.lineTo(baseCenterX + baseRadius - arrowSize, baseCenterY - arrowWidth);
            path.lineTo(baseCenterX + baseRadius - arrowSize, baseCenterY + arrowWidth);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // Top arrow
            path.moveTo(baseCenterX, baseCenterY - baseRadius);
            path.lineTo(baseCenterX - arrowWidth, baseCenterY - baseRadius + arrowSize);
            path.lineTo(baseCenterX + arrowWidth, baseCenterY - baseRadius + arrowSize);
            path.close();
            canvas.drawPath(path, paint);

            // Bottom arrow
            path.reset();
            path.moveTo(baseCenterX, baseCenterY + baseRadius);
            path.lineTo(baseCenterX - arrowWidth, baseCenterY + baseRadius - arrowSize);
            path.lineTo(baseCenterX + arrowWidth, baseCenterY + baseRadius - arrowSize);
            path.close();
            canvas.drawPath(path, paint);
        }
    }


    /**
     * Gives first pixel sizes from dp: 90 dp base and 20 dp hat. onSizeChanged replaces both
     * before the first real layout is drawn.
     */
    private void initView() {
        float density = getResources().getDisplayMetrics().density;
        paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBase.setColor(Color.argb(128, 200, 200, 200));
        paintHat = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHat.setColor(Color.argb(158, 200, 200, 200));
        baseRadius = (int) (90 * density);
        hatRadius = (int) (20 * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 设置摇杆底座中心点坐标为VIew的中心点坐标
        baseCenterX = w / 2f;
        baseCenterY = h / 2f;
        // 取宽高中较小值的一半作为摇杆底座的半径
        baseRadius = Math.min(w, h) / 2f;
        hatCenterX = baseCenterX;
        hatCenterY = baseCenterY;

        // 根据baseRadius按比例缩放baseDrawable
        if (baseDrawable != null) {
            float maxDiameter = baseRadius * 2;
            int imgWidth = baseDrawable.getIntrinsicWidth();
            int imgHeight = baseDrawable.getIntrinsicHeight();
            // The longer image side is scaled to the base diameter, keeping aspect ratio. A
            // 600×400 image in a 300 px diameter gets scale 0.5 and 300×200 bounds centred on the
            // view.
            float baseScale = maxDiameter / Math.max(imgWidth, imgHeight);

            int scaledWidth = (int)(imgWidth * baseScale);
            int scaledHeight = (int)(imgHeight * baseScale);
            int left = (int)(baseCenterX - scaledWidth / 2);
            int top = (int)(baseCenterY - scaledHeight / 2);
            baseDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
        }

        // The hat is fixed at 25 dp regardless of view size.
        hatRadius = 25 * getResources().getDisplayMetrics().density;
    }

    /**
     * Runs on every onDraw, so the hat image follows hatCenterX/Y, scaled with its longer side
     * equal to 2·hatRadius.
     */
    private void updateHatDrawableBounds() {
        if (hatDrawable == null) return;

        int imgWidth = hatDrawable.getIntrinsicWidth();
        int imgHeight = hatDrawable.getIntrinsicHeight();

        // 目标大小：宽高由 hatRadius 决定，等比缩放
        float targetDiameter = hatRadius * 2;
        float scale = targetDiameter / Math.max(imgWidth, imgHeight);

        int scaledWidth = (int) (imgWidth * scale);
        int scaledHeight = (int) (imgHeight * scale);

        // 保持中心不变，更新边界
        int left = (int) (hatCenterX - scaledWidth / 2);
        int top = (int) (hatCenterY - scaledHeight / 2);
        hatDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
    }


    /**
     * Uses the images when present. Otherwise it draws a translucent filled circle with a darker
     * outline for the base and a plain circle for the hat.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画底座 (优先用图形底座)
        if (baseDrawable != null) {
            baseDrawable.draw(canvas);
        } else {
            // 默认风格
            paintBase.setStyle(Paint.Style.FILL);
            paintBase.setColor(Color.argb(128, 200, 200, 200));
            canvas.drawCircle(baseCenterX, baseCenterY, baseRadius, paintBase);

            paintBase.setStyle(Paint.Style.STROKE);
            paintBase.setColor(Color.argb(200, 100, 100, 100));
            paintBase.setStrokeWidth(2f);
            canvas.drawCircle(baseCenterX, baseCenterY, baseRadius, paintBase);
        }

        // 画hat (优先用图形)
        if (hatDrawable != null) {
            updateHatDrawableBounds();
            hatDrawable.draw(canvas);
        } else {
            canvas.drawCircle(hatCenterX, hatCenterY, hatRadius, paintHat);
        }
    }



    /**
     * Always consumes the event, so this view keeps receiving MOVE and UP after DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The isTouching guard keeps the shared counters balanced: a repeated DOWN is not
                // counted twice, and UP or CANCEL decrements only after a counted DOWN.
                if (!isTouching) {
                    isTouching = true;
                    ACTIVE_TOUCHES.incrementAndGet();
                    if (movementDirection == Direction.VERTICAL) {
                        VERTICAL_TOUCHES.incrementAndGet();
                    } else if (movementDirection == Direction.HORIZONTAL) {
                        HORIZONTAL_TOUCHES.incrementAndGet();
                    }
                }
                // Called even for a repeated DOWN, so the hat and frame follow the new position.
                handleTouchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    handleTouchMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL is treated like UP, so an interrupted gesture still re-centres the hat and
            // sends a reset.
            case MotionEvent.ACTION_CANCEL:
                if (isTouching) {
                    isTouching = false;
                    ACTIVE_TOUCHES.decrementAndGet();
                    if (movementDirection == Direction.VERTICAL) {
                        VERTICAL_TOUCHES.decrementAndGet();
                    } else if (movementDirection == Direction.HORIZONTAL) {
                        HORIZONTAL_TOUCHES.decrementAndGet();
                    }
                    handleTouchUp();
                }
                break;
        }
        return true;
    }

    /**
     * The first frame goes through sendMoveFrame, so it too is subject to the 5-unit deadband and
     * the 50 ms interval.
     */
    private void handleTouchDown(float x, float y) {
        isTouching = true;
        if (movementDirection == Direction.VERTICAL) {
            shouldSendMd = false;
        } else if (movementDirection == Direction.HORIZONTAL) {
            shouldSendSp = false;
        }
        updateJoystickPosition(x, y);
        sendMoveFrame(x, y);
        invalidate();
    }

    /**
     * Redraw happens on every move, even when no frame is sent.
     */
    private void handleTouchMove(float x, float y) {
        updateJoystickPosition(x, y);
        long currentTime = System.currentTimeMillis();
        // Early time filter. sendMoveFrame applies the interval again along with the value
        // deadband.
        if (currentTime - lastSendTime > MIN_SEND_INTERVAL) {
            sendMoveFrame(x, y);
        }
        invalidate();
    }

    /**
     * Example: baseRadius 100 and touch offset (120,160) gives distance 200 and ratio 0.5, so the
     * hat sits at offset (60,80) on the rim.
     */
    private void updateJoystickPosition(float touchX, float touchY) {
        float deltaX = touchX - baseCenterX;
        float deltaY = touchY - baseCenterY;
        float distance = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
        // 超出底座范围时将摇杆限制在底座边缘
        if (distance <= baseRadius) {
            hatCenterX = touchX;
            hatCenterY = touchY;
        } else {
            float ratio = baseRadius / distance;
            hatCenterX = baseCenterX + deltaX * ratio;
            hatCenterY = baseCenterY + deltaY * ratio;
        }
    }

    /**
     * Re-centres the hat and sends at most one reset per release.
     */
    private void handleTouchUp() {
        hatCenterX = baseCenterX;
        hatCenterY = baseCenterY;
        // hasSentReset stays true until sendMoveFrame sends a frame, so a tap that produced no
        // frame sends no second reset.
        if (!hasSentReset) {
            if (carType == 10 && isCenter == 1) {
                Log.d("onTouchEvent", "isCenter:1");
            } else {
                sendResetFrame();
            }
            hasSentReset = true;
        }

        // Reset sending flags after touch up
        isTouching = false;
        if (movementDirection == Direction.VERTICAL) {
            shouldSendMd = true;
        } else if (movementDirection == Direction.HORIZONTAL) {
            shouldSendSp = true;
        }

        invalidate();
    }

    /**
     * Values come from the raw touch offset, not the clamped hat position. mapValue then clamps
     * offsets beyond baseRadius to the channel limits.
     */
    private void sendMoveFrame(float touchX, float touchY) {
        float deltaX = touchX - baseCenterX;
        float deltaY = touchY - baseCenterY;

        int valueX, valueY;
        StringBuilder commandBuilder = new StringBuilder();

        if (movementDirection == Direction.VERTICAL) {
            valueX = (int) mapValue(deltaX, -baseRadius, baseRadius, directionValue_min, directionValue_max);
            // Output range is max to min, so screen-up (negative deltaY) gives throttleValue_max
            // and screen-down gives throttleValue_min.
            valueY = (int) mapValue(deltaY, -baseRadius, baseRadius, throttleValue_max, throttleValue_min);
            commandBuilder.append("lf#").append(valueY).append("#").append(valueX);
        } else {
            valueX = (int) mapValue(deltaX, -baseRadius, baseRadius, C3_max, C3_min);
            valueY = (int) mapValue(deltaY, -baseRadius, baseRadius, C4_min, C4_max);
            commandBuilder.append("re#").append(valueX).append("#").append(valueY);
        }

        String command = commandBuilder.toString();
        long currentTime = System.currentTimeMillis();

        // Example: last sent X=1500 and Y=1500, new X=1504 and Y=1500 is not sent, while X=1506 is
        // sent once more than 50 ms have passed.
        boolean shouldSend = Math.abs(valueX - lastSentX) > 5 || Math.abs(valueY - lastSentY) > 5;

        if (shouldSend && currentTime - lastSendTime > MIN_SEND_INTERVAL) {
            String topic = serial_number;
            client.sendMessage("+F+" + topic + "+" + command + "-");
            Log.d("JoystickView", "Message sent: " + command);
            lastSentX = valueX;
            lastSentY = valueY;
            lastSendTime = currentTime;
            // Clearing the flag makes the next release send a reset again.
            hasSentReset = false;
        }
    }

    /**
     * Linear map with clamping. Example: value -50 over -100..100 into 2000..1000 gives
     * 50·(-1000)/200 + 2000 = 1750.
     */
    private float mapValue(float value, float in_min, float in_max, float out_min, float out_max) {
        float result = (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
        // 添加边界检查
        float minBound = Math.min(out_min, out_max);
        float maxBound = Math.max(out_min, out_max);
        if (result < minBound) return minBound;
        if (result > maxBound) return maxBound;
        return result;
    }

    /**
     * The lf reset sends on_throttleValue and on_directionValue. The re reset uses C3_stop and
     * C4_stop.
     */
    private void sendResetFrame() {
        String command;
        if (movementDirection == Direction.VERTICAL) {

            command = "lf#" + on_throttleValue + "#" + on_directionValue;
            PreferenceManager.setis_md(getContext(),true);

        } else {
            command = "re#" + C3_stop + "#" + C4_stop;
            PreferenceManager.setis_sp(getContext(),true);

        }

        String topic = serial_number;
        client.sendMessage("+F+" + topic + "+" + command + "-");
        Log.d("JoystickView", "Reset message sent: " + command);
        // Sets the deadband baseline and send time, so a move within the next 50 ms is held back.
        lastSentX = movementDirection == Direction.VERTICAL ? on_throttleValue : on_directionValue;
        lastSentY = movementDirection == Direction.VERTICAL ? on_throttleValue : on_directionValue;
        lastSendTime = System.currentTimeMillis();
        hasSentReset = true;
    }

    /**
     * Expects four #-separated fields: channel name, a min-max range, an unread third field, and
     * the stop value. Any other field count only prints a message.
     */
    private void parseYyAndAssign(String channel, String value) {
        // 使用 # 来拆分字符串
        String[] parts = value.split("#");

        if (parts.length == 4) {
            // 解析通道名和范围
            String channelName = parts[0]; // 如 ch1

            String[] rangeParts = parts[1].split("-"); // 范围，如 1000-2000 转换成 1000 到 2000
            int min = Integer.parseInt(rangeParts[0]);
            int max = Integer.parseInt(rangeParts[1]);

            int stop = Integer.parseInt(parts[3]);

            // 根据通道名将值分配到对应的变量
            if (channelName.equals("ch1")) {
                C2_min = min;
                C2_max = max;
                C2_stop = stop;
            }
            if (channelName.equals("ch2")) {
                C3_min = min;
                C3_max = max;
                C3_stop = stop;
            }
            if (channelName.equals("ch3")) {
                C4_min = min;
                C4_max = max;
                C4_stop = stop;
            }
            if (channelName.equals("ch4")) {
                C5_min = min;
                C5_max = max;
                C5_stop = stop;
            }
            if (channelName.equals("ch5")) {
                C6_min = min;
                C6_max = max;
                C6_stop = stop;
            }

        } else {
            System.out.println("Invalid format for " + channel);
        }
    }

}
