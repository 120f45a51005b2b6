/*
 * Runs a remote-driving screen for one vehicle: it shows a main and an optional rear camera feed,
 * sends control commands over a socket client as "+F+<id>+<key>#<value>-" strings, polls vehicle
 * status and order state over HTTP, and for race-category vehicles times laps from MQTT messages.
 * onCreate reads serial_number and type from the intent and calls getVehicleControlSettings. That
 * call stores the channel ranges and car_type, then calls updateVehicleStatus with "1", whose
 * response supplies the camera serials and topic, logs into the camera and builds the joysticks.
 * The type value decides how a session ends: completing an order, marking the vehicle idle, or
 * offering a choice dialog. The exit paths repeat one sequence: mark idle, release both players,
 * stop the poll, close socket and MQTT, then finish.
 */
package com.garnevex.xxwulian.ui.frag;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.manager.device.DeviceManager;
import com.manager.device.media.monitor.MonitorManager;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.SocketClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CarVido extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions by the mic button and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * rootLayout and videoContainer are bound to the same fl_video_container view; joysticks and
     * the throttle bar are added to rootLayout over the video, and frameLayout is the rear-camera
     * container.
     */
    private FrameLayout rootLayout, frameLayout, map;
    private ViewGroup videoContainer; // 添加视频容器变量
    /**
     * Set from the image_device_serial field of the status "1" response, and only when that field
     * is not empty; loginAndSetupMonitor and initMonitor both read it.
     */
    private String devId; // 用于存储获取到的 image_device_serial
    /**
     * Also set by the status "1" response. The joystick views and the excavator buttons address
     * their commands with it, and for car_type 1 it replaces frameId.
     */
    private String topic; // 用于存储获取到的 topic
    /**
     * onCreate sets this to "0", which means no order: the poll skips the order check,
     * CompleteOrder goes straight to autoConfirmActions, and the status URL carries the same
     * value.
     */
    private String order_id; // 用于存储获取到的 order_id
    private String car_id; //车辆ID
    /**
     * An empty string here means there is no rear camera, and initMonitor then leaves the rear
     * container hidden.
     */
    private String bk_image_device_serial; // 用于存储获取到的 bk_image_device_serial
    private TextView btn_qq, btn_CH1, btn_hq, btn_CH2, btn_led, btn_height, btn_spled, btn_map, timerTextView, btn_top, btn_topname;
    private SeekBar seekBarCH1, seekBarCH2; // 添加SeekBar变量
    private SocketClient client;
    /**
     * racing keeps raceTimeUpdateRunnable reposting; lapRunning tells handleMqttMessage whether a
     * "detected" message starts the first lap or closes the current one.
     */
    private boolean racing = false;
    private boolean lapRunning = false;
    /**
     * Set before a lap-time POST and cleared in both of its callbacks, so a lap that ends while
     * the previous submit is pending is dropped.
     */
    private boolean isSubmitting = false; // 用于防止重复提交

    private ApiService apiService; // 声明 apiService

    private int countdownSeconds;
    /**
     * Drives countdownRunnable for the paid-time countdown; startCountdown, autoConfirmActions,
     * executeCommand and onDestroy post or remove it.
     */
    private Handler countdownHandler = new Handler();

    /**
     * frameId starts equal to serialNumber and becomes topic for car_type 1; every seek bar and
     * toggle command embeds it.
     */
    private String serialNumber, frameId; // 存储序列号和发送控制命令用的标识
    /**
     * These defaults apply until getVehicleControlSettings replaces car_type, the throttle maximum
     * and direction mid, and parseAndAssign replaces a channel's min and max when that channel is
     * enabled.
     */
    private int car_type, throttleValue_max = 2000, on_directionValue = 1500, HH_max = 2000, HH_min = 1000, C2_max = 2500, C2_min = 500, C3_max = 2500, C3_min = 500, C4_max = 2000, C4_min = 1000, C5_max = 2000, C5_min = 1000, car_category;

    private MonitorManager mediaManager; // 主监控管理器
    private MonitorManager secondMediaManager; // 第二个监控窗口的管理器
    /**
     * Elapsed session time shown by the poll. It is not measured: each 2-second poll tick adds 2.
     */
    private int seconds = 0; // 计时的秒数，使用格式为时分秒
    private long CardTime = 0;
    /**
     * Carries checkAndCompleteOrderRunnable; getVehicleControlSettings starts it only for car_type
     * 1.
     */
    private Handler handler = new Handler();
    // 定时刷新车辆状态，并检查订单是否已结束
    private Runnable checkAndCompleteOrderRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick refreshes the status first. That refresh can detect a takeover and
            // complete the order on its own.
            VehicleStatusManager(serialNumber);
            // The order check and the timer run only outside share_a and only once a real order id
            // exists. For example, at seconds = 3725 the label shows 01:02:05 and the counter
            // moves to 3727.
            if (!Objects.equals(type, "share_a") && order_id != null && !order_id.equals("0")) {
                CheckAndCompleteOrder(order_id);
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secondsLeft = seconds % 60;
                String formattedTime = String.format("%02d:%02d:%02d", hours, minutes, secondsLeft);
                timerTextView.setText(formattedTime);
                seconds += 2;
            }
            // Reposts on every tick, with or without an order, so only removeCallbacks in a
            // teardown path or an ended order stops it.
            handler.postDelayed(this, 2000);
        }
    };
    /**
     * Of these, only is_stop is read. It stays true until the status poll reports start_status
     * "false"; after that the exit paths no longer mark the vehicle idle, and the completion
     * dialog uses the takeover wording.
     */
    private boolean is_sp = true, is_md = true, is_stop = true;
    /**
     * Written by startRace and read by stopRace to measure the lap that is submitted;
     * raceStartTime drives only the on-screen clock.
     */
    private long startTime;

    private String type; // 模式类型，如 'my_car', 'share', 'share_a', 'share_password'

    /**
     * Holds the black-screen dialog at first, and later whichever dialog setupDialogDismissLogic
     * created; onPause hands this member to safeDismissDialog.
     */
    private AlertDialog dialog;

    private final Handler handlers = new Handler(Looper.getMainLooper());

    private MqttHelper mqttHelper;
    /**
     * Created only for car_type 3, 4 or 5, just before addwjJoystick passes it to both
     * ImageJoystickView instances.
     */
    private JoystickHandler joystickHandler;
    private boolean isRunning = false;
    /**
     * Becomes true once the black-screen dialog has been dealt with (timeout, report, continue or
     * teardown); while it is false, closing that dialog starts payment.
     */
    private boolean ison = false;


    /**
     * For race-category vehicles, getVehicleControlSettings replaces this with car_id before
     * subscribing.
     */
    private String mqttTopic = "CCDBA72E62F0"; // 车辆订阅的MQTT主题

    private final Handler raceHandler = new Handler(Looper.getMainLooper());
    private long raceStartTime;
    /**
     * Refreshes the race clock about every 100 ms. For example, an elapsed time of 75 432 ms shows
     * as 01:15:432.
     */
    private final Runnable raceTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // After racing turns false the runnable stops reposting itself; stopRace still removes
            // any pending post so that no extra frame is drawn.
            if (racing) {
                long elapsed = System.currentTimeMillis() - raceStartTime;
                int minutes = (int) (elapsed / 60000);
                int seconds = (int) ((elapsed % 60000) / 1000);
                int milliseconds = (int) (elapsed % 1000);
                String timeFormatted = String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
                btn_top.setText(timeFormatted);
                raceHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Wall-clock deadline of the paid countdown. Computing remaining time against it keeps the
     * display correct even when ticks run late.
     */
    private long endTime;

    /**
     * Sets up a full-screen video page, starts the settings and status requests, and wires each
     * control to a socket command or a player action. Until those responses arrive, the joysticks
     * and optional channels are absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The socket client is a shared instance that every exit path closes with closeConnection;
        // here it is reopened for this session before any command is sent.
        client = SocketClient.getInstance();
        client.allowReconnect();
        client.ensureConnected();
        apiService = new ApiService(this); // 初始化 apiService

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_car_vido_monitor);
        // Reset to the "0" sentinel before any request runs, because VehicleStatusManager puts
        // order_id into its URL right away.
        order_id = "0";
        Intent intent = getIntent();
        serialNumber = intent.getStringExtra("serial_number"); // 获取传递过来的serial_number
        type = intent.getStringExtra("type"); // 获取传递过来的type值

        // Without a serial number no settings or status request is made, so the page never gets
        // video, joysticks or an order.
        if (serialNumber != null) {
            // 根据 'type' 分导向不同逻辑

            if (Objects.equals(type, "share_a")) {
                Log.e("CarVidos", "进入场地付费模式"); //场地付费模式
                frameId = serialNumber;
                showBlackScreenDialog();
                getVehicleControlSettings(serialNumber);
                VehicleStatusManager(serialNumber);
            } else {
                frameId = serialNumber;
                getVehicleControlSettings(frameId); //车辆控制设置
                VehicleStatusManager(serialNumber);
            }

        } else {
            Log.e("CarVidos", "未接收到serial_number参数");
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }
        videoContainer = findViewById(R.id.fl_video_container);
        rootLayout = findViewById(R.id.fl_video_container);
        frameLayout = findViewById(R.id.second_video_container);
        // The rear container stays hidden until initMonitor finds a non-empty rear-camera serial.
        frameLayout.setVisibility(View.GONE);

        TextView btnClose = findViewById(R.id.btn_close);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        btnClose.setTypeface(typeface);
        seekBarCH1 = findViewById(R.id.seekBar_CH1);
        seekBarCH2 = findViewById(R.id.seekBar_CH2);

        TextView btnReport = findViewById(R.id.btn_jb);
        btnReport.setTypeface(typeface);

        btn_CH1 = findViewById(R.id.btn_CH1);
        btn_CH2 = findViewById(R.id.btn_CH2);
        // The channel sliders and the differential buttons stay hidden unless parseAndAssign
        // reports their channel as enabled.
        btn_CH1.setVisibility(View.GONE);
        btn_CH2.setVisibility(View.GONE);
        seekBarCH2.setVisibility(View.GONE);
        seekBarCH1.setVisibility(View.GONE);
        map = findViewById(R.id.map);
        timerTextView = findViewById(R.id.btn_start_time);
        btn_top = findViewById(R.id.btn_top);
        btn_topname= findViewById(R.id.btn_topname);


        btnReport.setOnClickListener(new View.OnClickListener() {

            boolean isMuted = true;
            @Override
            public void onClick(View v) {

                // 显示对话框，并传递当前序列号
                ReportDialogFragment dialog = ReportDialogFragment.newInstance(serialNumber);
                dialog.show(getSupportFragmentManager(), "report_dialog");
            }
        });


        seekBarCH1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 将进度映射到实际范围
                int adjustedProgress = (progress * (C2_max - C2_min) / 100) + C2_min;
                // Sent on every progress change, whether the user made it or not, so dragging
                // produces a stream of C2 commands.
                client.sendMessage("+F+" + frameId + "+C2#" + adjustedProgress + "-");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarCH2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 将进度映射到实际范围
                int adjustedProgress = (progress * (C3_max - C3_min) / 100) + C3_min;
                client.sendMessage("+F+" + frameId + "+C3#" + adjustedProgress + "-");
                Log.e("onProgressChanged: ", String.valueOf(adjustedProgress));
                if(adjustedProgress == 2500){
                    Log.e("onProgressChanged: ", String.valueOf(adjustedProgress));
                    Log.e("onProgressChanged: ", "反转");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Exit depends on the mode. share completes the order with pay "b", and with order
                // "0" that goes straight to autoConfirmActions. share_password and my_car tear
                // down here. share_a opens the choice dialog. Any other type, including null, does
                // nothing.
                if (Objects.equals(type, "share")) {
                    Log.e("onClicku:ssssss", "付费模式"); //付费模式
                    CompleteOrder(order_id, "b");
                } else if (Objects.equals(type, "share_password") || Objects.equals(type, "my_car")) {
                    Log.e("onClicku:ssssss", "密码模式或自驾模式"); //密码模式或自驾模式
                    // This path marks the vehicle idle before releasing the players. The countdown
                    // is not removed here, but onDestroy removes it after finish.
                    updateVehicleStatus(serialNumber, "2");

                    if (mediaManager != null) {

                        mediaManager.stopPlay();
                        mediaManager.destroyPlay();

                    }
                    handler.removeCallbacks(checkAndCompleteOrderRunnable);
                    if (secondMediaManager != null) {
                        secondMediaManager.stopPlay();
                        secondMediaManager.destroyPlay();
                    }
                    client.closeConnection();
                    disconnectMqttClient();
                    finish();
                }
                if (Objects.equals(type, "share_a")) {

                    showCustomDialog();
                    Log.e("CarVidos", "场地付费模式");
                }



            }
        });

        TextView btnSound = findViewById(R.id.btn_sound);
        TextView btnMic = findViewById(R.id.btn_mic);
        TextView btn_viodo = findViewById(R.id.btn_viodo);
        btn_height = findViewById(R.id.btn_hight);
        btn_led = findViewById(R.id.btn_led);
        TextView btnBattery = findViewById(R.id.btn_battery);
        TextView btnVoltage = findViewById(R.id.btn_voltage);
        TextView btnStart = findViewById(R.id.btn_start);
        btn_spled = findViewById(R.id.btn_spled);
        TextView btn_bk = findViewById(R.id.btn_bk);
        TextView btn_sf = findViewById(R.id.btn_sfff);
        btn_qq = findViewById(R.id.btn_qq);
        btn_hq = findViewById(R.id.btn_hq);
        btn_qq.setTypeface(typeface);
        btn_hq.setTypeface(typeface);
        btn_qq.setVisibility(View.GONE);
        btn_hq.setVisibility(View.GONE);

        btnSound.setTypeface(typeface);
        btnMic.setTypeface(typeface);
        btn_viodo.setTypeface(typeface);
        btn_height.setTypeface(typeface);
        btn_led.setTypeface(typeface);
        btn_spled.setTypeface(typeface);
        btnVoltage.setTypeface(typeface);
        btnBattery.setTypeface(typeface);
        btnStart.setTypeface(typeface);
        btn_bk.setTypeface(typeface);
        btn_sf.setTypeface(typeface);
        map.setVisibility(View.GONE);
        btn_sf.setVisibility(View.GONE);
        btn_top.setVisibility(View.GONE);
        btn_topname.setVisibility(View.GONE);

        btn_sf.setOnClickListener(new View.OnClickListener() {
            // isSmall starts true and is flipped before use, so the first tap selects the large
            // 278×217 dp window.
            boolean isSmall = true;

            @Override
            public void onClick(View v) {
                isSmall = !isSmall; // 切换窗口大小状态
                if (secondMediaManager == null) {
                    Toast.makeText(CarVido.this, "未初始化", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The rear player is rebuilt for the new size, so the old one is released first.
                secondMediaManager.stopPlay();
                secondMediaManager.destroyPlay();

                if (!isSmall) {

                    btn_sf.setTextColor(Color.parseColor("#FFFFFF"));
                    FrameLayout frameLayout = findViewById(R.id.second_video_container);
                    float scale = getResources().getDisplayMetrics().density;
                    // dp values become pixels through density; for example, 278 dp at density 2.0
                    // gives 556 px.
                    int widthInDp = (int) (278 * scale);
                    int heightInDp = (int) (217 * scale);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthInDp, heightInDp);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    // A negative top margin pulls the rear window upward, by 27 dp here and by 7
                    // dp in the small layout.
                    params.topMargin = (int) (-27 * scale); // 减少的高度
                    params.setMarginEnd((int) (70 * scale)); // 设置右边的偏移

                    frameLayout.setLayoutParams(params);
                    initSecondMonitor();
                } else {
                    btn_sf.setTextColor(Color.parseColor("#FF8247"));
                    FrameLayout frameLayout = findViewById(R.id.second_video_container);
                    float scale = getResources().getDisplayMetrics().density;
                    int widthInDp = (int) (178 * scale);
                    int heightInDp = (int) (117 * scale);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthInDp, heightInDp);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    params.topMargin = (int) (-7 * scale); // 减少的高度
                    params.setMarginEnd((int) (70 * scale)); // 设置右边的偏移

                    frameLayout.setLayoutParams(params);
                    initSecondMonitor();
                }
            }
        });


        btn_qq.setOnClickListener(new View.OnClickListener() {
            // The first tap sets diffOff false and sends C4_min; the next tap sends C4_max. The C4
            // range comes from the "ch3" setting.
            boolean diffOff = true;

            @Override
            public void onClick(View v) {
                diffOff = !diffOff; // 每次点击切换状态
                if (!diffOff) {
                    Toast.makeText(CarVido.this, "前差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C4#" + C4_min + "-");
                } else {
                    Toast.makeText(CarVido.this, "前差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C4#" + C4_max + "-");

                }
            }
        });

        btn_hq.setOnClickListener(new View.OnClickListener() {
            // Same toggle for the rear differential on C5, whose range comes from the "ch4"
            // setting.
            boolean diffOff = true;

            @Override
            public void onClick(View v) {
                diffOff = !diffOff; // 每次点击切换状态
                if (!diffOff) {
                    Toast.makeText(CarVido.this, "后差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C5#" + C5_min + "-");
                } else {
                    Toast.makeText(CarVido.this, "后差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C5#" + C5_max + "-");
                }
            }
        });



        btn_bk.setOnClickListener(new View.OnClickListener() {

            // Starts true because initMonitor shows the rear feed whenever a rear serial exists,
            // so the first tap hides the feed and destroys its player. Showing it again builds a
            // new player through initSecondMonitor.
            boolean rearShown = true;

            @Override
            public void onClick(View v) {
                rearShown = !rearShown; // 切换第二画面显示状态
                if (secondMediaManager == null) {
                    Toast.makeText(CarVido.this, "未初始化", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!rearShown) {
                    btn_bk.setTextColor(Color.parseColor("#FFFFFF"));
                    frameLayout.setVisibility(View.GONE);
                    btn_sf.setVisibility(View.GONE);
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                    btn_sf.setVisibility(View.GONE);
                } else {

                    btn_bk.setTextColor(Color.parseColor("#FF8247"));
                    frameLayout.setVisibility(View.VISIBLE);
                    btn_sf.setVisibility(View.VISIBLE);

                    initSecondMonitor();
                    btn_sf.setVisibility(View.VISIBLE);

                }
            }
        });



        btn_led.setOnClickListener(new View.OnClickListener() {
            // The first tap sends HO#1000 and turns the icon orange; the second sends HO#2000 and
            // turns it white.
            boolean ledOff = true;

            @Override
            public void onClick(View v) {
                ledOff = !ledOff; // 切换灯光状态
                if (!ledOff) {
                    btn_led.setTextColor(Color.parseColor("#FF8247"));
                    client.sendMessage("+F+" + frameId + "+HO#1000-");
                } else {
                    btn_led.setTextColor(Color.parseColor("#FFFFFF"));
                    client.sendMessage("+F+" + frameId + "+HO#2000-");
                }
            }
        });

        btn_spled.setOnClickListener(new View.OnClickListener() {
            // This toggle runs the other way round: the first tap sets isGreen false, turns the
            // button red and sends HP#2000.
            boolean isGreen = true;

            @Override
            public void onClick(View v) {
                isGreen = !isGreen;
                if (isGreen) {
                    btn_spled.setTextColor(Color.parseColor("#2aa515"));
                    client.sendMessage("+F+" + frameId + "+HP#1000-");
                } else {
                    btn_spled.setTextColor(Color.RED);
                    client.sendMessage("+F+" + frameId + "+HP#2000-");
                }
            }
        });



        btn_height.setOnClickListener(new View.OnClickListener() {
            // The first tap switches to high gear and sends C1 with HH_max. The HH range comes
            // from the "hhh" setting.
            boolean lowGear = true;

            @Override
            public void onClick(View v) {
                lowGear = !lowGear; // 切换状态
                Toast.makeText(getApplicationContext(), lowGear ? "低档" : "高档", Toast.LENGTH_SHORT).show();

                if (lowGear) {
                    btn_height.setText("\ue8bd");
                    client.sendMessage("+F+" + frameId + "+C1#" + HH_min + "-");
                } else {
                    btn_height.setText("\ue8be");
                    client.sendMessage("+F+" + frameId + "+C1#" + HH_max + "-");
                }
            }
        });
        btn_viodo.setOnClickListener(new View.OnClickListener() {
            // The first tap selects stream type 0. Every switch stops talk and playback before
            // restarting the monitor, because the stream type is applied when playback starts.
            boolean subStream = true;

            @Override
            public void onClick(View v) {
                subStream = !subStream; // 切换状态
                if (mediaManager == null) {
                    Toast.makeText(CarVido.this, "未初始化", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (subStream) {
                    mediaManager.stopTalkByDoubleDirection(); // 停止语音通话

                    mediaManager.stopPlay(); // 停止播放
                    mediaManager.setStreamType(1); // 设置流类型
                    mediaManager.startMonitor(); // 重新开始监控
                    btn_viodo.setText("\ue624");
                } else {
                    mediaManager.stopTalkByDoubleDirection(); // 停止语音通话

                    mediaManager.stopPlay(); // 停止播放
                    mediaManager.setStreamType(0); // 设置流类型
                    mediaManager.startMonitor(); // 重新开始监控
                    btn_viodo.setText("\ue640");
                }
            }
        });


        btnSound.setOnClickListener(new View.OnClickListener() { // 匿名内部类
            // Starts muted, so the first tap opens sound.
            boolean isMuted = true; // 初始状态为静音

            @Override
            public void onClick(View view) {
                isMuted = !isMuted; // 切换静音状态
                if (mediaManager == null) {
                    Toast.makeText(CarVido.this, "音频管理器未初始化", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isMuted) {
                    btnSound.setText("\ueca9");
                    mediaManager.closeVoiceBySound();
                } else {
                    mediaManager.openVoiceBySound();
                    btnSound.setText("\ue8b8");
                }
                Toast.makeText(getApplicationContext(), isMuted ? "声音关闭" : "声音打开", Toast.LENGTH_SHORT).show();

            }
        });



        btnMic.setOnClickListener(new View.OnClickListener() {
            boolean isMuted = true; // 初始状态为静音

            @Override
            public void onClick(View v) {
                // When permission is missing, the tap only requests it and does not flip isMuted,
                // so the first tap after the grant starts talking.
                if (ContextCompat.checkSelfPermission(CarVido.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 请求录音权限
                    ActivityCompat.requestPermissions(CarVido.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    // 已经获得录音权限，处理按钮点击事件
                    if (mediaManager != null) {
                        isMuted = !isMuted; // 切换状态

                        // Ending a talk also reopens playback sound, so the speaker stays on after
                        // the mic turns off.
                        if (isMuted) {
                            mediaManager.stopTalkByDoubleDirection();
                            mediaManager.openVoiceBySound();
                            btnMic.setText("\ue698");
                        } else {
                            mediaManager.startTalkByHalfDuplex(CarVido.this);
                            btnMic.setText("\ue697");
                        }

                        Toast.makeText(CarVido.this, isMuted ? "麦克风关闭" : "麦克风打开", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(CarVido.this, "音频管理器未初始化", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Measures the lap from startTime, submits it formatted, and cancels the pending clock update.
     */
    public void stopRace() {
        racing = false;
        long endTimes = System.currentTimeMillis();
        long duration = endTimes - startTime;

        // 计算分钟、秒和毫秒
        String formattedDuration = formatDuration(duration);

        Submitscores(formattedDuration);


        // 停止UI更新
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
    }

    /**
     * Formats a duration as mm:ss:mmm. For example, 83 045 ms gives 01:23:045. Minutes do not wrap
     * at 60: 3 700 000 ms gives 61:40:000.
     */
    private String formatDuration(long duration) {
        long totalSeconds = duration / 1000;
        long minutes = totalSeconds / 60;
        int seconds = (int) (totalSeconds % 60);
        int milliseconds = (int) (duration % 1000);
        return String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
    }

    /**
     * startTime and raceStartTime are read from two separate clock calls, so they can differ by a
     * millisecond.
     */
    public void startRace() {
        racing = true;
        startTime = System.currentTimeMillis();
        // 开始UI更新
        raceStartTime = System.currentTimeMillis();
        raceHandler.post(raceTimeUpdateRunnable);

    }

    /**
     * Runs only for race-category vehicles. It subscribes right after connect, with
     * handleMqttMessage as the callback.
     */
    private void initializeMqttClient() {
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.connect();

        mqttHelper.subscribe(mqttTopic, this::handleMqttMessage);
    }

    /**
     * Clearing the reference lets repeated teardown calls skip the disconnect.
     */
    private void disconnectMqttClient() {
        if (mqttHelper != null) {
            mqttHelper.disconnect();
            mqttHelper = null;
        }
    }

    /**
     * The payload is matched case-insensitively, and handling runs on the UI thread because it
     * touches views and toasts. The first "detected" starts a lap. Each later one ends the current
     * lap, submitting its time, and starts the next at once, so lapRunning stays true after the first.
     */
    private void handleMqttMessage(Mqtt5Publish publish) {
        // The payload is decoded on the callback thread and then captured by the UI-thread lambda.
        final String payload = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            Log.d("mqtt", payload.toLowerCase());
            switch (payload.toLowerCase()) {
                case "detected":
                    // 车辆检测到时的动作
                    // 启动或停止竞速的动作
                    if (!lapRunning) {
                        startRace(); // 开始计时
                        lapRunning = true;
                        Toast.makeText(this, "竞速开始", Toast.LENGTH_SHORT).show();
                    } else {
                        // Ending a lap submits it through stopRace, and the next lap starts at
                        // once. If a previous submit is still pending, this lap time is dropped by
                        // Submitscores.
                        stopRace(); // 停止计时
                        lapRunning = false;
                        startRace(); // 开始计时
                        lapRunning = true;
                    }

                    break;

                // Any payload other than "detected" is only shown as a toast.
                default:
                    // 处理其他类型的消息
                    Toast.makeText(this, "官方消息: " + payload, Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }

    /**
     * Shows a 15-second camera check before paid driving in share_a mode. Timeout ends the
     * session, the report button files a fault and tears down, and continue starts payment through
     * payStatus.
     */
    private void showBlackScreenDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_black_screen, null);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView countdown = dialogView.findViewById(R.id.dialog_countdown);
        Button btnReportFault = dialogView.findViewById(R.id.btn_report_fault);
        Button btnContinueTest = dialogView.findViewById(R.id.btn_continue_test);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setView(dialogView);

        dialog = builder.create(); // 初始化成员变量
        dialog.setCanceledOnTouchOutside(false); // 同样可以设置不能通过点击外部区域关闭对话框
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 处理 Dialog 被关闭时的逻辑
                Log.d("Dialog1111111111", "Dialog was dismissed.");
                // ison is still false only when something other than the timeout, the report
                // button or a teardown closed the dialog, and that path starts the paid session.
                if (!ison) {
                    payStatus(serialNumber);
                }
            }
        });

        // A one-element array lets the anonymous runnable change the count. The local Handler
        // belongs to the thread that created the dialog.
        final int[] seconds = {15};
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows 15 down to 1, once per second, then times out on the next run. If a button
                // already closed the dialog, safeDismissDialog finds it not showing and only logs.
                if (seconds[0] > 0) {
                    countdown.setText(String.valueOf(seconds[0]));
                    seconds[0]--;
                    handler.postDelayed(this, 1000);
                } else {
                    ison = true;

                    safeDismissDialog(dialog); // 使用新的方法关闭对话框

                }
            }
        });




        // The dialog stays open until the fault request returns. Its response, or a failure, then
        // finishes the activity.
        btnReportFault.setOnClickListener(v -> {
            SubmitFaultReport(serialNumber);
            ison = true;
        });

        // payStatus starts the paid countdown and order here; ison marks the dialog as handled.
        btnContinueTest.setOnClickListener(v -> {
            dialog.dismiss();
            payStatus(serialNumber); // 继续测试

            ison = true;
        });
    }



    // 创建一个方法来安全地关闭对话框
    private void safeDismissDialog(AlertDialog dialogInstance) {
        // Acts only on a dialog that is still showing, so an onPause after the dialog has closed
        // only logs.
        if (dialogInstance != null && dialogInstance.isShowing()) {
            try {
                // The session ends here, so the black-screen dismiss listener must not start payment.
                ison = true;
                dialogInstance.dismiss();
                Log.e("DialogDismiss", "关闭对话框");
                // The remaining steps are the shared teardown: mark idle, release both players,
                // stop the poll, close socket and MQTT, finish.
                updateVehicleStatus(serialNumber, "2");

                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection(); // 停止语音通话
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();

                }
                handler.removeCallbacks(checkAndCompleteOrderRunnable);
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }

                client.closeConnection();
                disconnectMqttClient();
                finish();

            } catch (IllegalArgumentException e) {
                Log.e("DialogDismiss", "Error dismissing dialog", e);
            }
        } else {
            Log.e("DialogDismiss", "Error");
        }
    }

    /**
     * Leaving the page while a tracked dialog is still up ends the session; with no dialog
     * showing, pausing has no effect.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 对话框仍在显示时关闭它并结束当前页面
        safeDismissDialog(dialog);
    }

    /**
     * Posts one lap time, formatted mm:ss:mmm, for this vehicle and shows the server's msg field
     * as a toast.
     */
    private void Submitscores(String formattedDuration) {
        if (isSubmitting) return; // 防止重复提交
        isSubmitting = true;

        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("lap_time", formattedDuration);

        apiService.postRequest("user/top/Submitscores.php", params,
                response -> {
                    // 无论请求成功还是失败，都重置标志
                    isSubmitting = false;
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                         String msg = jsonResponse.getString("msg");
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // 无论请求成功还是失败，都重置标志
                    isSubmitting = false;
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                }
        );
    }

    /**
     * Reports a black-screen fault. On a parsed response it marks the vehicle idle (unless taken
     * over) and tears down. A parse error or network error goes through autoConfirmActions, which
     * also stops the poll and countdown.
     */
    private void SubmitFaultReport(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("fault_reason", "画面黑屏");

        apiService.postRequest("user/FaultReport/SubmitFaultReport.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                        String msg = jsonResponse.getString("msg");
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                        if (is_stop) {
                            updateVehicleStatus(serialNumber, "2"); // 设置为空闲

                        }

                        if (mediaManager != null) {
                            mediaManager.stopTalkByDoubleDirection(); // 停止语音通话
                            mediaManager.stopPlay();
                            mediaManager.destroyPlay();
                        }

                        if (secondMediaManager != null) {
                            secondMediaManager.stopPlay();
                            secondMediaManager.destroyPlay();
                        }

                        client.closeConnection();
                        disconnectMqttClient();
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        autoConfirmActions();

                    }
                },
                error -> {

                    autoConfirmActions();
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 如果权限被授予，可以处理一些逻辑
                Toast.makeText(this, "已同意授予，在次点击既可以语音操作", Toast.LENGTH_SHORT).show();
            } else {
                // 如果权限被拒绝，可以显示一些提示信息
                Toast.makeText(this, "麦克风权限被拒绝，无法进行语音操作", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Status "1" claims the vehicle and configures the page from the response. Status "2" returns
     * it to idle and only logs. Callers pass the serial number as the first argument.
     */
    private void updateVehicleStatus(String serialNumber, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("status", status);

        apiService.postRequest("user/car/UpdateVehicleStatus.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        if (Objects.equals(status, "1")) {
                            // data must carry image_device_serial, topic and
                            // bk_image_device_serial; if any is missing, the JSONException branch
                            // skips camera login and joystick setup.
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONObject data = jsonResponse.getJSONObject("data");
                            String imageDeviceSerial = data.getString("image_device_serial");
                            topic = data.getString("topic");
                            bk_image_device_serial = data.getString("bk_image_device_serial");
                            if (!imageDeviceSerial.isEmpty()) {
                                devId = imageDeviceSerial; // 更新全局变量
                                Log.d("UpdateStatus", "Received image_device_serial: " + devId);
                                if (Objects.equals(status, "1")) {
                                    loginAndSetupMonitor();
                                }
                            }
                            // car_type was set by getVehicleControlSettings before it called this
                            // method, so the branch sees the fetched type.
                            if (car_type == 1) {
                                // From here on, seek bar and toggle commands address the vehicle
                                // by topic. The first command sets direction mid; with the default
                                // that is "+F+<topic>+OM#1500-".
                                frameId = topic;

                                client.sendMessage("+F+" + frameId + "+OM#" + on_directionValue + "-");
                                Log.d("getVehicleControlSettings: ","发送数据"+ "+F+" + frameId + "+OM#" + on_directionValue + "-");
                                addJoystick();
                            }

                            // 初始化 JoystickHandler
                            if (car_type == 3 ||car_type == 5||car_type == 4) {
                                joystickHandler = new JoystickHandler();
                                addwjJoystick();
                                if (btn_map != null) {
                                    btn_map.setVisibility(View.GONE);
                                }
                                btn_height.setVisibility(View.GONE);
                                btn_led.setVisibility(View.GONE);
                                btn_spled.setVisibility(View.GONE);
                            }
                        } else if (Objects.equals(status, "2")) {
                            Log.d("UpdateStatus", "Response: " + response);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                    }
                }
        );
    }

    /**
     * Starts paid driving. On code 200 it begins a countdown of expireTime seconds and stores
     * order_number as order_id. data and expireTime are read before the code check, so a reply
     * without them goes to the JSONException branch instead of showing msg.
     */
    private void payStatus(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/car/DriveReservationManager.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {

                        JSONObject jsonResponse = new JSONObject(response);

                        int code = jsonResponse.getInt("code");
                        JSONObject data = jsonResponse.getJSONObject("data");

                        String expireTime = data.getString("expireTime");
                        if (code == 200) {

                            // expireTime arrives as a string of seconds; for example, "1800" gives
                            // a 30-minute countdown.
                            startCountdown(Integer.parseInt(expireTime));

                            order_id = data.getString("order_number");
                        } else {
                            String msg = jsonResponse.getString("msg");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                },
                error -> {

                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                    }
                }
        );
    }

    /**
     * Called after the camera login succeeds in share mode. On code 200, order_id comes from the
     * top-level order_id field; any failure (other code, bad JSON, network error) ends the session
     * through autoConfirmActions.
     */
    private void CreateSharedVehicleOrder(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        Log.d("UpdateStatuss", "Response: " + serialNumber);
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/Order/CreateSharedVehicleOrder.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                        if (code == 200) {
                            order_id = jsonResponse.getString("order_id");
                        } else {
                            String msg = jsonResponse.getString("msg");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                            autoConfirmActions();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        autoConfirmActions();
                    }
                },
                error -> {
                    autoConfirmActions();
                }
        );
    }

    /**
     * Completes the order with a pay flag: "a" from the countdown, takeover and share_a paths, "b"
     * from the close button in share mode. With order "0" there is nothing to complete, and it
     * tears down at once. A network error only logs and leaves the page open.
     */
    private void CompleteOrder(String order_id, String pay) {
        if (!Objects.equals(order_id, "0")) {
            Map<String, String> params = new HashMap<>();
            params.put("order_id", order_id);
            params.put("pay", pay);

            apiService.postRequest("user/Order/CompleteOrder.php", params,
                    response -> {
                        Log.d("UpdateStatus", "结束订单Response: " + response);
                        // The result dialog is built on the UI thread whichever thread delivered
                        // the response.
                        runOnUiThread(() -> {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                int code = jsonResponse.getInt("code");
                                if (code == 200) {
                                    handleSuccessResponse(jsonResponse,pay);
                                } else {
                                    handleErrorResponse(jsonResponse.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                            }
                        });
                    },
                    error -> {
                        Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                        if (error.networkResponse != null) {
                            Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                        }
                    }
            );
        } else {
            autoConfirmActions();
        }
    }

    /**
     * Both outcomes show the server message in the same confirm dialog, titled for success here or
     * for error in handleErrorResponse.
     */
    private void handleSuccessResponse(JSONObject jsonResponse, String pay) throws JSONException {
        // 获取API响应中的消息
        String apiMessage = jsonResponse.getString("msg");

        // 无论pay的值如何，都使用ifActivityActiveShowDialog来显示对话框
        ifActivityActiveShowDialog("驾驶完成", apiMessage);
    }

    private void handleErrorResponse(String errorMsg) {
        ifActivityActiveShowDialog("错误", errorMsg);
    }

    private void ifActivityActiveShowDialog(String title, String message) {
        // A finishing or destroyed activity cannot show a dialog, so the message is dropped in
        // that case.
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", (dialog, which) -> {
                        autoConfirmActions();
                    })
                    .setCancelable(false);
            setupDialogDismissLogic(builder);
        }
    }


    /**
     * Replaces the tracked dialog, first closing any that is still showing. autoConfirmActions
     * runs after 10 seconds unless the dialog is dismissed earlier. Pressing confirm tears down at
     * once and dismisses the dialog, which cancels the timer.
     */
    private void setupDialogDismissLogic(AlertDialog.Builder builder) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A fresh handler for each dialog, so the dismiss listener removes only this dialog's
        // task.
        Handler autoConfirmHandler = new Handler(Looper.getMainLooper());
        Runnable autoConfirmTask = this::autoConfirmActions;
        autoConfirmHandler.postDelayed(autoConfirmTask, 10000);

        if (!isFinishing() && !isDestroyed()) {
            // Stored in the dialog member, so onPause passes it to safeDismissDialog and tears
            // down while it is still showing.
            dialog = builder.create();
            dialog.setOnDismissListener(dialog -> {
                autoConfirmHandler.removeCallbacks(autoConfirmTask);
            });
            dialog.show();
        } else {
            Log.e("DialogError", "Attempt to show dialog after activity not valid");
        }
    }

    /**
     * Asks the server whether the order has ended. Code 400 means it has: the response's duration
     * in minutes and msg are shown, and the session ends on confirm or after 10 seconds. Any other
     * code is read and ignored.
     */
    private void CheckAndCompleteOrder(String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);

        apiService.postRequest("user/Order/CheckAndCompleteOrder.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                        if (code == 400) {
                            int duration = jsonResponse.getInt("duration");
                            String message = jsonResponse.getString("msg");
                            // is_stop false means the status poll saw the takeover, so the
                            // takeover wording is used.
                            String detailMessage = is_stop ?
                                    "本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg") :
                                    "车辆已被车主接管，已自动停止驾驶。本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg");

                            // The order has ended, so the poll stops here.
                            handler.removeCallbacks(checkAndCompleteOrderRunnable);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            AlertDialog doneDialog = builder.setTitle("驾驶完成")
                                    .setMessage(detailMessage)
                                    .setPositiveButton("确定", (dialogInterface, i) -> {
                                        autoConfirmActions();
                                    })
                                    .setCancelable(false)
                                    .show();
                            // 设置 Handler 在特定时间后自动触发 "确定" 按钮逻辑
                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable autoConfirmTask = this::autoConfirmActions;

                            // 在 10 秒后自动执行 autoConfirmTask
                            handler.postDelayed(autoConfirmTask, 10000); // 10000 毫秒 = 10 秒

                            doneDialog.setOnDismissListener(dialog -> {
                                // 当对话框关闭时，取消 Handler 中的任务
                                handler.removeCallbacks(autoConfirmTask);
                            });
                        } else {
                            String errorMsg = jsonResponse.getString("msg");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                    }
                }
        );
    }

    /**
     * Shared end-of-session teardown. The poll and countdown are removed first so that no tick
     * sends a request after the connections close. The vehicle is marked idle only when is_stop is
     * true, that is, when no takeover was seen.
     */
    private void autoConfirmActions() {
        handler.removeCallbacks(checkAndCompleteOrderRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);
        if (is_stop) {
            updateVehicleStatus(serialNumber, "2");
        }


        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection(); // 停止语音通话
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }

        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }

        client.closeConnection();
        disconnectMqttClient();
        finish();
    }

    /**
     * Sets the deadline and the first tick one second later. For example, 1800 seconds gives now +
     * 1 800 000 ms. The int product seconds * 1000 overflows above 2 147 483 seconds.
     */
    private void startCountdown(int seconds) {
        endTime = System.currentTimeMillis() + (seconds * 1000);
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long remainingTime = endTime - currentTime;
            if (remainingTime > 0) {
                // 倒计时未结束
                int totalSeconds = (int)(remainingTime / 1000);
                int hours = totalSeconds / 3600;
                int minutes = (totalSeconds % 3600) / 60;
                int secondsLeft = totalSeconds % 60;

                // 格式化时间为“小时:分钟:秒”
                String formattedTime = String.format("%02d:%02d:%02d", hours, minutes, secondsLeft);
                timerTextView.setText(formattedTime);
                Log.d("Countdown", "Remaining Time: " + totalSeconds + " minutes");
                countdownHandler.postDelayed(this, 1000);
            } else {
                // 倒计时结束，执行命令
                executeCommand();
            }
        }
    };

    /**
     * Runs once the deadline passes and completes the order with pay "a". The runnable did not
     * repost, so the removal only clears any stray post.
     */
    private void executeCommand() {
        Log.d("Countdown", "倒计时结束，执行命令！");
        CompleteOrder(order_id, "a");
        // 停止倒计时
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Exit choice for share_a. Ending the order completes it with pay "a" and leaves teardown to
     * the result dialog. Changing vehicle marks this one idle and tears down without completing
     * the order.
     */
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView message = dialogView.findViewById(R.id.dialog_message);
        Button btnEndOrder = dialogView.findViewById(R.id.btn_end_order);
        Button btnChangeVehicle = dialogView.findViewById(R.id.btn_change_vehicle);

        title.setText("选择操作");
        message.setText("请选择您要进行的操作");

        AlertDialog dialog = builder.create();
        dialog.show();

        btnEndOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompleteOrder(order_id, "a");
                dialog.dismiss();
            }
        });

        btnChangeVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updateVehicleStatus(serialNumber, "2"); // 更新车辆状态为空闲

                // 释放媒体资源
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection(); // 停止语音通话
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }

                // 移除检查并完成订单的 Runnable
                handler.removeCallbacks(checkAndCompleteOrderRunnable);

                // 释放第二个媒体资源
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }

                // 关闭连接
                client.closeConnection();
                disconnectMqttClient();

                // 结束当前活动
                finish();
            }
        });
    }

    /**
     * Fetches live status by GET, with the serial and current order_id placed directly into the
     * query string. It updates speed, voltage and battery, and ends the order on takeover. Request
     * errors are ignored.
     */
    private void VehicleStatusManager(String serialNumber) {

        String url = "user/car/VehicleStatusManager.php?serial_number=" + serialNumber +"&order_id=" +order_id;

        apiService.getRequest(url, response -> {

            Log.d("showBillingRuleDialog: ", response);

            try {
                Log.d("show: ", response);
                // 假设response是从API返回的JSON字符串
                JSONObject jsonResponse = new JSONObject(response);

                // 直接从jsonResponse中获取数据，而不是从"data"对象中
                String status = jsonResponse.getString("status");
                // Every field must be present. Missing keys jump to the catch, and the views keep
                // their previous values.
                String voltage = jsonResponse.getString("voltage");
                String longitude = jsonResponse.getString("longitude");
                String latitude = jsonResponse.getString("latitude");
                String start_status = jsonResponse.getString("start_status");
                String speed = jsonResponse.getString("speed");
                int batteryLevel = jsonResponse.getInt("batteryLevel");

                // 获取各个TextView的引用
                TextView btnStartName = findViewById(R.id.btn_start_name);
                TextView btnVoltageName = findViewById(R.id.btn_voltage_name);
                TextView btnBatteryName = findViewById(R.id.btn_battery_name);
                TextView btnBattery = findViewById(R.id.btn_battery);
                TextView btnStart = findViewById(R.id.btn_start);
                TextView btnVoltage = findViewById(R.id.btn_voltage);
                TextView speedText = findViewById(R.id.speed);

                // 检查所有TextView都不为null
                if (btnStartName == null || btnVoltageName == null || btnBatteryName == null || btnBattery == null || btnStart == null || btnVoltage == null || speedText == null) {
                    Log.e("VehicleStatusManager", "One or more views are null.");
                    return;
                }
                // 填充数据到TextView
                speedText.setText(speed);
                btnBatteryName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));

                // Takeover is acted on only once, because is_stop becomes false here. my_car
                // sessions never check it.
                if (is_stop) {
                    if (!Objects.equals(type, "my_car")) {
                        if (start_status.equals("false")) {
                            is_stop = false;
                            Toast.makeText(this, "车辆已被接管", Toast.LENGTH_SHORT).show();
                            CompleteOrder(order_id, "a");
                        }

                    }
                }

                // The disconnected status text greys the indicators; any other status colours them
                // and picks a battery icon.
                if(status.equals("未连接")){
                    btnStart.setTextColor(Color.parseColor("#BEBEBE"));

                    btnVoltage.setTextColor(Color.parseColor("#BEBEBE"));
                    btnBattery.setTextColor(Color.parseColor("#BEBEBE"));


                }else{
                    btnStart.setTextColor(Color.parseColor("#2aa515"));
                    btnBattery.setTextColor(Color.parseColor("#3F51B5")); // Blue color for battery

// Update battery icon and set text color based on the battery level
                    String batteryIcon;
                    // Level bands: 80 and above green, 20–79 orange in three icon steps, below 20
                    // red. For example, 65 gives the second icon in orange.
                    if (batteryLevel >= 80) {
                        batteryIcon = "\ue689"; // Full battery icon
                        btnBattery.setTextColor(Color.GREEN); // Green color
                    } else if (batteryLevel >= 60) {
                        batteryIcon = "\ue688";
                        btnBattery.setTextColor(Color.parseColor("#FFA500")); // Orange color
                    } else if (batteryLevel >= 40) {
                        batteryIcon = "\ue687";
                        btnBattery.setTextColor(Color.parseColor("#FFA500")); // Orange color
                    } else if (batteryLevel >= 20) {
                        batteryIcon = "\ue686";
                        btnBattery.setTextColor(Color.parseColor("#FFA500")); // Orange color
                    } else {
                        batteryIcon = "\ue685"; // Very low battery icon
                        btnBattery.setTextColor(Color.RED);
                    }

// Set the battery icon in the TextView
                    btnBattery.setText(batteryIcon);

                }



                // The text fields update in both branches, so a disconnected vehicle still shows
                // its last reported values.
                btnStartName.setText(status);
                btnVoltageName.setText(voltage + " V");
                btnBatteryName.setText(String.valueOf(batteryLevel) + " %");



            } catch (JSONException e) {
                // 处理JSON解析异常
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
        });
    }

    /**
     * The parameter is named topic but receives the serial number, and it is sent as "topic". The
     * response sets car_type, the throttle maximum, direction mid, car_category and car_id. A race
     * category starts MQTT, and car_type 1 starts the poll and applies channel ranges. Finally it
     * claims the vehicle with status "1".
     */
    private void getVehicleControlSettings(String topic) {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);

        apiService.postRequest("user/car/getVehicleControlSettings.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONObject data = jsonResponse.getJSONObject("data");
                        boolean throttle = data.getBoolean("throttle");
                        car_type = data.getInt("car_type");
                        throttleValue_max = data.getInt("throttle_max");
                        on_directionValue = data.getInt("direction_mid");
                        car_category =  data.getInt("car_category");
                        car_id = data.getString("car_id");
                        String hhh = data.getString("hhh");
                        String ch1 = data.getString("ch1");
                        String ch2 = data.getString("ch2");
                        String ch3 = data.getString("ch3");
                        String ch4 = data.getString("ch4");
                        String ch5 = data.getString("ch5");
                        if(car_category == 1){
                            // 输出特定内容到日志
                            Log.d("getVehicleControlSettings: ", "竞速模式-");
                            Log.d("getVehicleControlSettings: ", String.valueOf(car_id));
                            // 输出特定内容到日志
                            mqttTopic = car_id;
                            Log.d("getVehicleControlSettings: ", mqttTopic);
                            initializeMqttClient();
                            btn_top.setVisibility(View.VISIBLE);
                            btn_topname.setVisibility(View.VISIBLE);

                        }


                        if(car_type== 3){
                            Log.d("getVehicleControlSettings: ", "挖机-");
                        }else if(car_type == 1){
                            // Only car_type 1 gets the poll, so the other types never get the
                            // order check or the elapsed timer.
                            handler.post(checkAndCompleteOrderRunnable);

                            // Persists the throttle maximum under the key that addJoystick reads
                            // when it builds the throttle bar.
                            SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("throttleValue_max", throttleValue_max);
                            editor.apply();
                            // 解析并配置
                            parseAndAssign("hhh", hhh);
                            parseAndAssign("ch1", ch1);
                            parseAndAssign("ch2", ch2);
                            parseAndAssign("ch3", ch3);
                            parseAndAssign("ch4", ch4);
                            parseAndAssign("ch5", ch5);

                        }
                        updateVehicleStatus(topic, "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                    }
                }
        );
    }

    /**
     * Parses "<channel>#<min>-<max>#<flag>"; for example, "ch1#600-2400#true" sets C2 to 600–2400
     * and shows the CH1 slider. The channel name inside the string picks the target, and key is
     * used only in the format message. Any other part count keeps the defaults.
     */
    private void parseAndAssign(String key, String data) {
        String[] parts = data.split("#");
        if (parts.length == 3) {

            String channel = parts[0];
            String [] range = parts[1].split("-");

            int min = Integer.parseInt(range[0]);
            int max = Integer.parseInt(range[1]);

            // parseBoolean treats only "true", in any letter case, as true, so any other flag
            // leaves the channel disabled.
            boolean enabled = Boolean.parseBoolean(parts[2]);

            if (enabled) {
                System.out.println(channel + " is enabled.");
                if(channel.equals("hhh")){
                    HH_min = min;
                    HH_max = max;
                }
                if(channel.equals("ch1")){
                    btn_CH1.setVisibility(View.VISIBLE);
                    seekBarCH1.setVisibility(View.VISIBLE);
                    C2_min = min;
                    C2_max = max;
                }
                if(channel.equals("ch2")){
                    seekBarCH2.setVisibility(View.VISIBLE);
                    btn_CH2.setVisibility(View.VISIBLE);

                    C3_min = min;
                    C3_max = max;
                }

                if(channel.equals("ch3")){
                    btn_qq.setVisibility(View.VISIBLE);
                    C4_min = min;
                    C4_max = max;
                }

                if(channel.equals("ch4")){
                    btn_hq.setVisibility(View.VISIBLE);
                    C5_min = min;
                    C5_max = max;
                }

            } else {
                System.out.println(channel + " is disabled.");
            }
        } else {
            System.out.println("Invalid format for " + key);
        }
    }

    /**
     * Builds the car_type 1 controls: a vertical left joystick, a horizontal right joystick and a
     * throttle-limit bar. For example, at a width of 2400 px and density 3, joystickSize is
     * max(600, 300) = 600, so the left stick is 300 px wide.
     */
    private void addJoystick() {
        // 获取屏幕的宽度和高度
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = (int) (displayMetrics.heightPixels * 0.67); // 屏幕高度的67%

        // 计算遥感的尺寸，设置为屏幕尺寸的25%，但不小于100dp
        int joystickSize = Math.max((int) (screenWidth * 0.25), (int) (100 * getResources().getDisplayMetrics().density));

        // 创建左侧的JoystickView
        JoystickView joystickLeft = new JoystickView(this,
                JoystickView.Direction.VERTICAL,
                R.drawable.qc_joystick_base,
                R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                joystickSize / 2,
                screenHeight); // 宽度减半
        leftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
// 设置左遥感左边距
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        leftParams.setMargins(leftMargin, 0, 0, 0);
        joystickLeft.setLayoutParams(leftParams);
        joystickLeft.setBackgroundColor(Color.TRANSPARENT); // 确保背景是透明的

        JoystickView joystickRight = new JoystickView(this,
                JoystickView.Direction.HORIZONTAL,
                R.drawable.qc_joystick_bases,
                R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                joystickSize,
                screenHeight / 2); // 高度减半
        rightParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(Color.TRANSPARENT);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);
        rightParams.setMargins(0, 0, rightMargin,0);

        // 设置右边的JoystickView
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(Color.TRANSPARENT); // 确保背景是透明的

        // 创建新的TextView来显示SeekBar的数值
        TextView seekBarValueTextView = new TextView(this);
        seekBarValueTextView.setId(View.generateViewId());  // 确保使用生成的ID来设置LayoutParams的约束
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.LEFT | Gravity.BOTTOM;  // 使用左下角对齐

        int leftMargin2 = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        int textColor = Color.WHITE;

        // 应用边距到底部TextView，左边距和底部间距都应用
        textViewParams.setMargins(leftMargin2, 0, 0, bottomMargin);  // 左边距和底部间距都应用
        seekBarValueTextView.setLayoutParams(textViewParams);
        seekBarValueTextView.setTextColor(textColor);
        SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        int throttleValue = preferences.getInt("throttleValue_max", 0); // 从SharedPreferences获取保存的值

        // Maps the stored throttle maximum onto percent of the 1500–2000 span; for example, 1800
        // gives 60 and 2000 gives 100. On this path getVehicleControlSettings has just stored the
        // value.
        int progressPercentage = (throttleValue - 1500) * 100 / (2000 - 1500); // 计算进度百分比

        SeekBar seekBar = new SeekBar(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth2 = displayMetrics.widthPixels; // 获取屏幕宽度

        int seekBarWidth = screenWidth / 3; // 宽度为屏幕的三分之一

        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(
                seekBarWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekBarParams.gravity = Gravity.LEFT | Gravity.BOTTOM;  // 使用左下角对齐
        seekBarParams.setMargins(leftMargin2+18, 0, 0, bottomMargin);  // 可能需要根据实际情况调整边距

        seekBar.setLayoutParams(seekBarParams);
        int progress = progressPercentage;
        seekBar.setProgress(progress);

// 设置SeekBar的最大值为计算出的进度，这样就只能增加到这个进度
        if(Objects.equals(type, "share") || Objects.equals(type, "share_a")){
            seekBar.setMax(progress);
        }else{
            seekBar.setMax(100);
        }

// 设置SeekBarValueTextView显示当前进度
        seekBarValueTextView.setText(String.valueOf(progress));

// 在代码中为SeekBar设置进度变化监听器
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 根据滑动条的进度更新 TextView 上的数值
                seekBarValueTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 当用户停止触摸滑动条时，保存当前进度

                int newThrottleValue = 1500 + seekBar.getProgress() * 5;
                Log.d("SeekBarFinal", "用户停止触摸，当前进度: " + newThrottleValue);

                SharedPreferences preferences = seekBar.getContext().getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("throttleValue_max", newThrottleValue);
                editor.apply();
            }
        });

        // topic was set by the status "1" response before this method was called.
        joystickLeft.setSerialNumber(topic);
        joystickRight.setSerialNumber(topic);
        PreferenceManager.setRunnablePosted(this, false);

        // 将遥感视图添加到根布局
        rootLayout.addView(seekBarValueTextView);
        rootLayout.addView(seekBar);
        rootLayout.addView(joystickLeft);
        rootLayout.addView(joystickRight);
    }
    /**
     * Builds the excavator-style controls for car_type 3, 4 or 5. Drawables are chosen per type,
     * and an unknown type falls back to the type 3 set. The four press-and-hold buttons are built
     * every time but added to the layout only for car_type 3.
     */
    private void addwjJoystick() {
        // 获取屏幕的尺寸
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = (int) (displayMetrics.heightPixels * 0.5);

        // 基于屏幕宽度计算遥感大小
        int joystickSize = Math.max((int) (screenWidth * 0.2), (int) (100 * getResources().getDisplayMetrics().density)); // 遥感直径为屏幕宽度的20%，但不小于100dp

        // 定义资源ID
        int newIconBackgroundId1, newIconCircleId1, newIconBackgroundId2, newIconCircleId2;

        // switch 语句根据车辆类型选择图像资源
        switch (car_type) {
            case 4:
                newIconBackgroundId1 = R.drawable.joystick_base_a;
                newIconCircleId1 = R.drawable.joystick_knob_a;
                newIconBackgroundId2 = R.drawable.joystick_base_as;
                newIconCircleId2 = R.drawable.joystick_knob_a;
                break;
            case 5:
                newIconBackgroundId1 = R.drawable.joystick_base_b;
                newIconCircleId1 = R.drawable.joystick_knob_b;
                newIconBackgroundId2 = R.drawable.joystick_base_bs;
                newIconCircleId2 = R.drawable.joystick_knob_b;
                break;
            case 3:
            default:
                newIconBackgroundId1 = R.drawable.joystick_base;
                newIconCircleId1 = R.drawable.joystick_knob;
                newIconBackgroundId2 = R.drawable.joystick_bases;
                newIconCircleId2 = R.drawable.joystick_knob;
                break;
        }

        // 设置左边的遥感
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(joystickSize, screenHeight);
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        // 从 dimens.xml 获取边距
        int leftMargin1 = getResources().getDimensionPixelSize(R.dimen.LeftMargin);

        // Left and right sticks share joystickHandler and topic, and are told apart by the index
        // argument, 1 or 2.
        ImageJoystickView joystickView = new ImageJoystickView(this, null, newIconBackgroundId1, newIconCircleId1, joystickHandler, 1, topic);
        params.setMargins(leftMargin1, 0, 0, 0); // 只在左边设置边距
        joystickView.setLayoutParams(params);


        // 设置右边的遥感
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(joystickSize, screenHeight);
        params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        ImageJoystickView joystickView2 = new ImageJoystickView(this, null, newIconBackgroundId2, newIconCircleId2, joystickHandler, 2, topic);
        params2.setMargins(0, 0, rightMargin, 0); // Apply right margin here
        joystickView2.setLayoutParams(params2);

// Add the JoystickViews to the root layout
        rootLayout.addView(joystickView);
         rootLayout.addView(joystickView2); // 将右边的遥感也添加到布局中


        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;  // 更新为底部中间对齐
        buttonLayout.setLayoutParams(layoutParams);

        // 设置按钮的大小和边距
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);


        // 创建上部按钮组
        LinearLayout topButtonLayout = new LinearLayout(this);
        topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topButtonLayout.setLayoutParams(topLayoutParams);

        Button btn1 = new Button(this);
        btn1.setBackgroundResource(R.drawable.up);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        // These margins are raw pixels, while the button size comes from dimension resources.
        buttonLayoutParams.setMargins(170, 10, 170, 50);  // 设置按钮之间的水平间隙
        btn1.setLayoutParams(buttonLayoutParams);

        Button btn2 = new Button(this);
        btn2.setBackgroundResource(R.drawable.up);
        btn2.setLayoutParams(buttonLayoutParams);


        topButtonLayout.addView(btn1);
        topButtonLayout.addView(btn2);

        // 创建下部按钮组
        LinearLayout bottomButtonLayout = new LinearLayout(this);
        bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomButtonLayout.setLayoutParams(topLayoutParams); // 使用相同的 layout 参数

        Button btn3 = new Button(this);
        btn3.setBackgroundResource(R.drawable.down);
        btn3.setLayoutParams(buttonLayoutParams);

        Button btn4 = new Button(this);
        btn4.setBackgroundResource(R.drawable.down);
        btn4.setLayoutParams(buttonLayoutParams);

        bottomButtonLayout.addView(btn3);
        bottomButtonLayout.addView(btn4);

        // 绑定按钮的触摸事件
        btn1.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 1 Pressed");
                    client.sendMessage("+F+" + topic + "+ql#1-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 1 Released");
                    client.sendMessage("+F+" + topic + "+ql#0-");
                    v.performClick();
                    return true;
            }
            return false;
        });

        btn2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    client.sendMessage("+F+" + topic + "+qr#1-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 2 Released");
                    client.sendMessage("+F+" + topic + "+qr#0-");
                    v.performClick();
                    return true;
            }
            return false;
        });
        btn3.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    client.sendMessage("+F+" + topic + "+ql#2-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 3 Released");
                    client.sendMessage("+F+" + topic + "+ql#0-");
                    v.performClick();
                    return true;
            }
            return false;
        });
        btn4.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    client.sendMessage("+F+" + topic + "+qr#2-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 4 Released");
                    client.sendMessage("+F+" + topic + "+qr#0-");
                    v.performClick();
                    return true;
            }
            return false;
        });

        // 将上部和下部按钮组布局添加到主布局中
        buttonLayout.addView(topButtonLayout);
        buttonLayout.addView(bottomButtonLayout);
        if (car_type == 3) {
            rootLayout.addView(buttonLayout);
        }

    }

    /**
     * Builds mono 16-bit little-endian PCM of a sine wave. For example, 1 second at 8000 Hz gives
     * 8000 samples and 16 000 bytes. frequency is a double, so sampleRate / frequency is a
     * fractional period in samples.
     */
    private byte[] generateTestAudioData(int durationSeconds, int sampleRate, double frequency) {
        int numSamples = durationSeconds * sampleRate;
        double[] samples = new double[numSamples];
        byte[] buffer = new byte[numSamples * 2]; // 2 bytes per sample (16-bit PCM)
        int index = 0;

        // Generate a sine wave at the given frequency
        for (int i = 0; i < numSamples; i++) {
            samples[i] = Math.sin(2 * Math.PI * i / (sampleRate / frequency));
        }

        for (double sample : samples) {
            // The short cast keeps the sample in 16 bits; the int is sign-extended, and masking
            // with 0xFF00 then shifting keeps just the high byte.
            int sampleInt = (short) (sample * Short.MAX_VALUE); // Convert to 16-bit PCM
            buffer[index++] = (byte) (sampleInt & 0xFF);
            buffer[index++] = (byte) ((sampleInt & 0xFF00) >>> 8);
        }

        return buffer;
    }

    /**
     * Logs into the camera with devId and starts playback on success. In share mode the order is
     * created only after this login succeeds, so a failed login creates no order and the session
     * continues without video.
     */
    private void loginAndSetupMonitor() {
        DeviceManager.getInstance().loginDev(devId, new DeviceManager.OnDevManagerListener() { // 使用devId进行登录
            @Override
            public void onSuccess(String devId, int msgId, Object result) {
                runOnUiThread(() -> {
                    Toast.makeText(CarVido.this, "视频加载成功", Toast.LENGTH_SHORT).show();

                });
                initMonitor();
                if (Objects.equals(type, "share")) {
                    CreateSharedVehicleOrder(serialNumber);
                    Log.e("onClicku:ssssss", "付费模式"); //付费模式

                }

            }

            @Override
            public void onFailed(String devId, int msgId, String jsonName, int errorId) {
                runOnUiThread(() -> Toast.makeText(CarVido.this, "视频加载失败" + errorId, Toast.LENGTH_SHORT).show());
                Log.e("CarVido", "视频加载失败: Error ID = " + errorId + ", Message ID = " + msgId + ", JSON Name = " + jsonName);
            }
        });
    }

    /**
     * Each call creates a new rear player, so the toggle handlers destroy the previous one before
     * calling here.
     */
    private void initSecondMonitor() {
        ViewGroup secondVideoContainer = findViewById(R.id.second_video_container);

        secondMediaManager = DeviceManager.getInstance().createMonitorPlayer(secondVideoContainer, bk_image_device_serial);
        secondMediaManager.setStreamType(1);  // 根据需要设置流类型
        startSecondMonitor();  // 启动监控

    }

    private void startSecondMonitor() {
        if (secondMediaManager != null) {
            secondMediaManager.startMonitor();  // 启动监控
        }
    }

    /**
     * Plays the main feed in videoContainer, then shows the rear feed when the rear serial is not
     * the empty string, marking its button as on.
     */
    private void initMonitor() {

        mediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, devId);
        mediaManager.setStreamType(1); // 设置流类型
        mediaManager.setVideoFullScreen(false);
        startMonitor();
        mediaManager.setRealTimeEnable(true);
        if (!Objects.equals(bk_image_device_serial, "")) {
            frameLayout = findViewById(R.id.second_video_container);
            frameLayout.setVisibility(View.VISIBLE);

            TextView btn_bk = findViewById(R.id.btn_bk);
            btn_bk.setTextColor(Color.parseColor("#FF8247"));
            initSecondMonitor();
        }
    }

    /**
     * Returns -1 while there is no main player.
     */
    public int getCurrentStreamType() {
        if (mediaManager != null) {
            return mediaManager.getStreamType();  // 获取当前流类型
        }
        return -1;  // 如果mediaManager未初始化，返回一个不可能的值或错误代码
    }

    private void startMonitor() {
        if (mediaManager != null) {
            mediaManager.startMonitor();  // 开始监控（视频播放）
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the players and stops the poll, the paid countdown and the race clock. Socket
        // and MQTT are closed by the teardown paths before finish.
        super.onDestroy();  // 调用父类方法
        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection(); // 停止语音通话
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        handler.removeCallbacks(checkAndCompleteOrderRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        Log.d("onClicku:ssssss ", "cscssdsdsd准备销毁播放器");
    }

    /**
     * Back is ignored, so the close button and the dialogs are the only ways to leave.
     */
    @Override
    public void onBackPressed() {
        // Do nothing - disabling the back press here
    }


}
