/*
 * Runs one remote-driving session for a vehicle in a full-screen landscape activity. It reads the
 * vehicle serial, session type and video-link details from the launching intent, asks the server
 * for the vehicle's control settings, posts status 1, and from those replies builds the joystick
 * and button overlay that fits the returned car type. Buttons and sliders send text frames shaped
 * "+F+" id "+" channel "#" value "-" through the shared SocketClient, using channel ranges that
 * the settings reply writes into fields. The main picture comes over a MiniNet2 RTC channel opened
 * on a worker thread and is drawn on the UI thread, while a rear view goes to one of two camera
 * managers picked by serial length. Timers and server replies drive the rest: a paid countdown or
 * a 2-second order poll, a status poll for the battery and speed widgets, optional MQTT lap
 * timing, and teardown paths that release players and connections and finish.
 */
package com.garnevex.xxwulian.ui.frag;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.SocketClient;
import com.garnevex.xxwulian.ui.dlg.WaitVoiceDlg;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.PcmPlayManager;
import com.garnevex.xxwulian.ui.service.PcmRecordManager;
import com.garnevex.xxwulian.ui.wsvideo.RearCameraManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements IRtcIceLis so that the RTC channel opened in connectVideoStream, which receives this
 * activity as its listener, delivers decoded frames to OnFrameData.
 */
public class CarVideo extends AppCompatActivity implements IRtcIceLis {
    /**
     * Request code passed to requestPermissions by the mic button and matched again in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private TextView btn_top;
    /**
     * The launch button's current sweep animator; startCoolDown cancels the previous one before it
     * creates a new one, so only one sweep is live at a time.
     */
    private ValueAnimator coolDownAnimator;
    private LinearLayout launchButtonLy;
    private SocketClient client;
    private FrameLayout map;
    /**
     * Overwritten from throttle_max in the settings reply; for car type 1 it is also written to
     * shared preferences, where addJoystick reads it back to set the throttle slider.
     */
    private int throttleValue_max = 2000; // 油门的最大值
    /**
     * Overwritten from direction_mid in the settings reply and sent once on the OM channel when
     * the type 1 or 8 overlay is built.
     */
    private int on_directionValue = 1500;
    /**
     * Low and high values used by the gear button on C1 and by the launch button's press and
     * release frames; for type 1 parseAndAssign can replace them from the hhh range.
     */
    private int HH_max = 2000;
    private int HH_min = 1000;
    /**
     * Range for the ch1 slider, which maps progress linearly onto C2_min to C2_max. C2_max and
     * C2_stop also drive the yy_fd buttons and the type 7 start frame; parseAndAssign sets min and
     * max, parseYyAndAssign also sets the stop value.
     */
    private int C2_max = 2500;
    private int C2_min = 500;
    private int C2_stop = 1500;
    /**
     * Range for the ch2 slider; either parser can fill it from the ch2 string.
     */
    private int C3_max = 2500;
    private int C3_min = 500;
    private int C3_stop = 1500;
    /**
     * Values sent by the front differential toggle (btn_qq); filled from the ch3 string.
     */
    private int C4_max = 2000;
    private int C4_min = 1000;
    private int C4_stop = 1500;
    /**
     * Values sent by the rear differential toggle (btn_hq); in the addYyJoystick overlay they also
     * drive the frames that the left button column sends on channel C6.
     */
    private int C5_max = 2000;
    private int C5_min = 1000;
    private int C5_stop = 1500;
    /**
     * Filled from the ch5 string only by parseYyAndAssign; in the addYyJoystick overlay the right
     * button column sends these values on channel C7.
     */
    private int C6_max = 2000;
    private int C6_min = 1000;
    private int C6_stop = 1500;
    /**
     * Launch cooldown in milliseconds from the settings reply, used as the animator duration; it
     * stays 0 until that reply arrives.
     */
    private int cooldown;
    /**
     * Elapsed counter shown by the order poll; it grows by two per run rather than being measured
     * from the clock.
     */
    private int seconds = 0;
    /**
     * Heartbeat runnables for channels C6 and C7, created only when addYyJoystick runs for car
     * type 9.
     */
    private Runnable c6HeartbeatRunnable;
    private Runnable c7HeartbeatRunnable;
    /**
     * Both handlers are built during field initialisation, so they use the looper of the thread
     * that constructs the activity.
     */
    private Handler c6HeartbeatHandler = new Handler();
    private Handler c7HeartbeatHandler = new Handler();
    /**
     * Set while a type 9 button for that channel is held, so its heartbeat skips the neutral 1500
     * frame and does not override the held value.
     */
    private boolean isC6Active = false;
    private boolean isC7Active = false;
    private FrameLayout frameLayout;
    private TextView btn_CH1;
    private TextView btn_CH2;
    private TextView btn_bk;
    private TextView btn_qq;
    private TextView btn_hq;
    private SeekBar seekBarCH1;
    private SeekBar seekBarCH2;
    private ImageView yy_fd_up;
    private ImageView yy_fd_down;
    private TextView btn_height;
    /**
     * True while the rear view should be on; toggled by btn_bk and set true by the status-1 reply
     * when it brings a rear serial.
     */
    boolean rearCameraOn = false;
    /**
     * True from a launch press until the cooldown animation ends; touches on the launch button are
     * swallowed while it is set.
     */
    private boolean isCooling = false;
    /**
     * Gate for raceTimeUpdateRunnable; clearing it stops the 100 ms repost at the runnable's next
     * run.
     */
    private boolean racing = false;
    /**
     * Holds the black-screen dialog first and later any dialog stored by setupDialogDismissLogic;
     * onPause ends the session if the dialog held here is showing.
     */
    private AlertDialog dialog;
    /**
     * Read from is_center in the settings reply and passed to both JoyYystickView instances.
     */
    private int isCenter;
    /**
     * Main player, set only by initMonitor after a device login succeeds, which is why every
     * teardown path checks it for null.
     */
    private MonitorManager mediaManager;
    /**
     * Rear player, replaced by initSecondMonitor on every call, including each tap of sec_screen.
     */
    private MonitorManager secondMediaManager;
    /**
     * Start of the current lap for the on-screen clock; startTime takes the same value and is used
     * for the submitted duration.
     */
    private long raceStartTime; // 比赛开始时间
    private ApiService apiService;
    private String type;
    private LinearLayout dev_video_new_ll_Wait; // 视频连接中的等待面板
    private ViewGroup videoContainer;
    private SurfaceView surfaceView;
    private String m_strDevId;
    private String m_strDevIdKey;
    /**
     * Speaker state, 0 or 1, toggled by btnSound; the worker thread re-reads it so that a quick
     * second tap stops playback from starting.
     */
    private int m_HasPlayDevAudio = 0;
    /**
     * Talk state, 0 or 1, toggled by the mic button.
     */
    private int m_nReqDevVoice = 0;
    private String m_strSeries;
    private VideoSurface mVideoSurface; // 视频显示
    private MiniNet2 mRtcSdk;
    /**
     * One RGB24 buffer reused for every frame; OnFrameData converts into it and the posted draw
     * reads it.
     */
    private byte[] mVideoBuffer;
    /**
     * Host and port joined by "|", split by connectVideoStream and also passed as the key to
     * Jni_IsConnectTurnOrDev.
     */
    private String m_strIpPort;
    private String authid;
    private String authcode;
    /**
     * Bound to the main looper so RTC worker threads can post widget updates and frame draws.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private String serialNumber;
    /**
     * Filled from the settings reply; in race mode it becomes the MQTT topic.
     */
    private String car_id;
    /**
     * From car_category in the settings reply; a value of 1 turns on the MQTT lap timer and the
     * race labels.
     */
    private int car_category;
    /**
     * "0" means no order exists: CompleteOrder then tears down without a request, and the order
     * poll skips the order check. CreateSharedVehicleOrder or payStatus replace it.
     */
    private String order_id;
    /**
     * Drops a lap submission made while an earlier one is still waiting; both the reply and the
     * error path clear it.
     */
    private boolean isSubmitting = false;
    /**
     * Runs checkAndCompleteOrderRunnable every 2 s once car type 1 starts it.
     */
    private Handler handler = new Handler();
    /**
     * Runs countdownRunnable for the paid session.
     */
    private Handler countdownHandler = new Handler();
    /**
     * Topic from the status-1 reply; the joystick views and the addwjJoystick and addYyJoystick
     * buttons use it as their frame id, and for types 1 and 8 it is also copied into frameId.
     */
    private String topic;
    /**
     * Channel name from bullet_channel that the launch button writes in its press and release
     * frames.
     */
    private String bulletChannel;
    /**
     * startTime is the lap start used by stopRace; endTime is the wall-clock deadline of the paid
     * countdown.
     */
    private long startTime;
    private long endTime;
    private long raceEndTime;
    private boolean is_sp = true;
    private boolean is_md = true;
    /**
     * Starts true and is cleared the first time the status poll sees start_status "false" outside
     * my_car; after that autoConfirmActions and the fault report skip status 2, and the completion
     * message names a takeover.
     */
    private boolean is_stop = true;
    /**
     * image_device_serial from the status-1 reply; the device that loginAndSetupMonitor logs in to
     * and the main player shows.
     */
    private String devId;
    /**
     * Rear camera serial from the status-1 reply; 26 characters select RearCameraManager and 12
     * select FrontCameraManager.
     */
    private String bk_image_device_serial;
    private FrameLayout rootLayout;

    /**
     * The second VideoSurface is driven by FrontCameraManager, while the WebRTC renderer further
     * down is driven by RearCameraManager.
     */
    private VideoSurface rearVideoSurface;
    private FrontCameraManager frontCameraManager;
    private int car_type;

    private TextView btn_spled;
    private TextView btn_led;
    /**
     * Id placed in most "+F+" frames built here; it starts as the serial and, for types 1 and 8,
     * becomes the server topic.
     */
    private String frameId;
    /**
     * Null while no MQTT session exists; disconnectMqttClient nulls it, so repeated teardown calls
     * do nothing.
     */
    private MqttHelper mqttHelper;
    /**
     * Default subscribe topic, replaced by car_id in race mode before the client connects.
     */
    private String mqttTopic = "CCDBA72E62F0";
    private TextView timerTextView;
    /**
     * Created for car types 3, 4 and 5 and passed to both ImageJoystickViews.
     */
    private JoystickHandler joystickHandler;
    private SurfaceViewRenderer rearVideoRenderer;
    private RearCameraManager rearCameraManager;
    private long CardTime=0;
    /**
     * Bound to the main looper so the lap clock updates run on the UI thread.
     */
    private final Handler raceHandler = new Handler(Looper.getMainLooper());
    private TextView btn_topname;
    /**
     * Whether a lap is being timed; the next "detected" message closes that lap and starts
     * another.
     */
    private boolean lapRunning=false;


    /**
     * Wires the whole screen: starts the socket, reads the intent, fires the settings and status
     * requests, hides optional controls until replies reveal them, attaches every listener and
     * starts the video link. Server replies arrive later, so the listeners read fields such as
     * frameId and the channel ranges at tap time and see whatever the replies have written by
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is a shared instance that teardown paths here close; reconnects are allowed
        // before ensureConnected each time the screen opens, ahead of any frame a listener can
        // send.
        client = SocketClient.getInstance();
        client.allowReconnect();

        client.ensureConnected();

        apiService = new ApiService(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide(); // 隐藏 ActionBar
        }
        // 设置全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_car_vido);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        order_id = "0";
        // Missing extras read as null; connectVideoStream returns early when m_strIpPort is null
        // or empty, and no video link is made.
        Intent intent = getIntent();
        serialNumber = intent.getStringExtra("serial_number");
        type = intent.getStringExtra("type");
        m_strDevIdKey = intent.getStringExtra("m_strDevIdKey");
        m_strDevId = intent.getStringExtra("m_strDevId");
        m_strSeries = intent.getStringExtra("m_strSeries");
        m_strIpPort = intent.getStringExtra("m_strIpPort");
        authid = intent.getStringExtra("authid");
        authcode = intent.getStringExtra("authcode");
        if (serialNumber != null) {
            // 使用 serial_number 参数
            if (Objects.equals(type, "share_a")) {
                // share_a shows the 15-second black-screen dialog before the same two requests;
                // paid time starts only when that dialog is dismissed or continued.
                Log.e("CarVideos", "进入场地付费模式");
                frameId = serialNumber;
                showBlackScreenDialog();
                // The serial is sent as the topic parameter of the settings request, whose reply
                // in turn posts status 1 and builds the overlay.
                getVehicleControlSettings(serialNumber);
                VehicleStatusManager(serialNumber);

            } else {
                frameId = serialNumber;

                getVehicleControlSettings(frameId);
                VehicleStatusManager(serialNumber);
            }

        } else {
            // 没有收到 serial_number 参数
            Log.e("CarVidos", "未接收到serial_number参数");
            // Without a serial no settings or status request is made, so no control overlay is
            // ever built.
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }
                //------------------------------视频开始------------------------------------

        videoContainer = findViewById(R.id.fl_video_container);
        dev_video_new_ll_Wait = findViewById(R.id.dev_video_new_ll_Wait);

        rootLayout = findViewById(R.id.fl_video_container);

        //---------------------画面对象初始化


        frameLayout = findViewById(R.id.second_video_container);
        // The second container stays hidden until initMonitor finds a rear serial.
        frameLayout.setVisibility(View.GONE);

        TextView btn_close = findViewById(R.id.btn_close);
        // Icon buttons draw their glyphs from this asset font; handlers below swap a glyph by
        // setting a private-use code point as the text.
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        btn_close.setTypeface(iconfont);

        //      SeekBar加载
        seekBarCH1 = findViewById(R.id.seekBar_CH1);


        seekBarCH2 = findViewById(R.id.seekBar_CH2);

        //      文本视图加载
        TextView btn_JB = findViewById(R.id.btn_jb);
        btn_JB.setTypeface(iconfont);

        btn_CH1 = findViewById(R.id.btn_CH1);
        btn_CH2 = findViewById(R.id.btn_CH2);

        //      通道控件默认不可见
        this.btn_CH1.setVisibility(View.GONE);
        this.btn_CH2.setVisibility(View.GONE);
        this.seekBarCH2.setVisibility(View.GONE);
        this.seekBarCH1.setVisibility(View.GONE);

        //        yy按钮加载
        yy_fd_up = findViewById(R.id.yy_fd_up);
        yy_fd_down = findViewById(R.id.yy_fd_down);
        // Shown only for car type 8, when the status-1 reply builds that overlay.
        yy_fd_up.setVisibility(View.GONE);
        yy_fd_down.setVisibility(View.GONE);

        map = findViewById(R.id.map);
        timerTextView = findViewById(R.id.btn_start_time);
        btn_top = findViewById(R.id.btn_top);
        btn_topname = findViewById(R.id.btn_topname);


        // Opens the report dialog for the serial in every session type.
        btn_JB.setOnClickListener(new View.OnClickListener() {

            boolean isMuted = true;
            @Override
            public void onClick(View view) {

                                ReportDialogFragment dialogFragment = ReportDialogFragment.newInstance(serialNumber);
                                dialogFragment.show(getSupportFragmentManager(), "report_dialog");

            }
        });

        seekBarCH1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Multiplies before the integer division and treats progress 100 as full scale:
                // with the defaults 500 to 2500, progress 25 gives 500 + 25 * 2000 / 100 = 1000.
                // Every progress change sends a frame, whether or not fromUser is set, so one drag
                // sends a stream of them.
                int C2_pwm = C2_min+  (progress  - 0) * ( C2_max - C2_min) / 100;
                client.sendMessage("+F+"  + frameId +"+C2#" + C2_pwm + "-");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        seekBarCH2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping on the C3 range; with the defaults only progress 100 reaches 2500,
                // the value that triggers the extra log lines.
                int C3_pwm = C3_min +  (progress  - 0) * ( C3_max - C3_min) / 100;
                client.sendMessage("+F+"  +frameId+"+C3#" + C3_pwm + "-");

                Log.e("onProgressChanged: ", String.valueOf(C3_pwm));
                if (C3_pwm == 2500){
                    Log.e("onProgressChanged: ", String.valueOf(C3_pwm));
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


        // share ends the order with pay flag b, which tears down at once if no order was created;
        // share_password and my_car post status 2 and tear down without touching an order; share_a
        // opens the end-or-switch dialog. Any other type, null included, makes the button do
        // nothing.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Objects.equals(type, "share")) {
                    Log.e("onClicku:ssssss", "付费模式");
                    CompleteOrder(order_id,"b");
                } else if (Objects.equals(type, "share_password") || Objects.equals(type, "my_car")) { // 对于这两种类型，点击按钮表示停用
                    Log.e("onClicku:ssssss", "密码模式或自驾模式");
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
        TextView btn_mic = findViewById(R.id.btn_mic);

        TextView btn_viodo = findViewById(R.id.btn_viodo);
        btn_height = findViewById(R.id.btn_hight);


        btn_led = findViewById(R.id.btn_led);
        TextView battery_icon = findViewById(R.id.btn_battery);
        TextView btn_voltage = findViewById(R.id.btn_voltage);
        TextView btn_start = findViewById(R.id.btn_start);
        btn_spled = findViewById(R.id.btn_spled);
        btn_bk = findViewById(R.id.btn_bk);
        TextView sec_screen = findViewById(R.id.btn_sfff);

        btn_qq = findViewById(R.id.btn_qq);
        btn_hq = findViewById(R.id.btn_hq);
        btn_qq.setTypeface(iconfont);
        btn_hq.setTypeface(iconfont);
        this.btn_qq.setVisibility(View.GONE);
        this.btn_hq.setVisibility(View.GONE);


        btnSound.setTypeface(iconfont);
        btn_mic.setTypeface(iconfont);
        btn_viodo.setTypeface(iconfont);

        btn_height.setTypeface(iconfont);
        btn_led.setTypeface(iconfont);
        btn_spled.setTypeface(iconfont);
        btn_voltage.setTypeface(iconfont);
        battery_icon.setTypeface(iconfont);
        btn_start.setTypeface(iconfont);
        btn_bk.setTypeface(iconfont);
        sec_screen.setTypeface(iconfont);
        map.setVisibility(View.GONE);
        sec_screen.setVisibility(View.GONE);
        btn_top.setVisibility(View.GONE);
        btn_topname.setVisibility(View.GONE);

        // Each tap flips isSmall, resizes the second container and calls initSecondMonitor, which
        // creates a fresh player. isSmall starts true, so the first tap gives the 278 by 217 dp
        // box; without a second player the tap still flips the flag but only shows a toast.
        sec_screen.setOnClickListener(new View.OnClickListener() {
            boolean isSmall = true;
            @Override
            public void onClick(View v) {
                isSmall = !isSmall;
                if(secondMediaManager==null){
                    Toast.makeText(CarVideo.this, "未初始化", Toast.LENGTH_SHORT).show();
                }
                else{
                    if(isSmall==false){
                        sec_screen.setTextColor(Color.parseColor( "#FFFFFF"));
                        FrameLayout frameLayout = findViewById(R.id.second_video_container);
                        float density = getResources().getDisplayMetrics().density;
                        // dp values are scaled by density: at density 3, 278 by 217 dp becomes 834
                        // by 651 px, and the -27 dp top margin (-81 px) pulls the box above the
                        // container's top edge.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (278 * density), (int) (217 * density));
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.topMargin = (int) (-27 * density);
                        params.setMarginEnd((int) (70 * density));
                        frameLayout.setLayoutParams(params);
                        initSecondMonitor();
                    }
                    else{
                        sec_screen.setTextColor(Color.parseColor( "#FF8247"));
                        FrameLayout frameLayout = findViewById(R.id.second_video_container);
                        float density = getResources().getDisplayMetrics().density;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (178 * density), (int) (117 * density));
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.topMargin = (int) (-7 * density);
                        params.setMarginEnd((int) (70 * density));
                        frameLayout.setLayoutParams(params);
                        initSecondMonitor();


                    }
                }


            }
        });

        // diffOff starts true, so the first tap sends C4_min with the on toast and the next sends
        // C4_max; the state lives in the listener, so nothing else can read or reset it.
        btn_qq.setOnClickListener(new View.OnClickListener() {
            boolean diffOff = true;
            @Override
            public void onClick(View v) {
                diffOff = !diffOff;
                if(diffOff==false){

                    Toast.makeText(CarVideo.this, "前差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ frameId + "+C4#" + C4_min + "-");
                }
                else{

                    Toast.makeText(CarVideo.this, "前差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ frameId + "+C4#" + C4_max + "-");

                }
            }
        });

        // Same two-state toggle for the C5 channel with the rear-differential toasts.
        btn_hq.setOnClickListener(new View.OnClickListener() {
            boolean diffOff = true;
            @Override
            public void onClick(View v) {
                diffOff = !diffOff;
                if(diffOff==false){

                    Toast.makeText(CarVideo.this, "后差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ frameId + "+C5#" + C5_min + "-");
                }
                else{

                    Toast.makeText(CarVideo.this, "后差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ frameId + "+C5#" + C5_max + "-");

                }
            }
        });


        // Which of the two rear players is used is chosen later, by the btn_bk handler and the
        // status-1 reply, from the length of bk_image_device_serial.
        rearVideoSurface = findViewById(R.id.dev_video_second_VideoSurface);
        frontCameraManager = new FrontCameraManager(this, rearVideoSurface);


        rearVideoRenderer = findViewById(R.id.dev_video_second_VideoSurfacen);
        rearCameraManager = new RearCameraManager(this, rearVideoRenderer);

        // With a rear serial set, each tap flips rearCameraOn and then either hides and
        // disconnects or shows and connects the matching player. A serial of any length but 26 or
        // 12 still flips the flag and colour but touches no player; without a serial only a toast
        // appears.
        btn_bk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bk_image_device_serial != null && !bk_image_device_serial.isEmpty()){


                rearCameraOn = !rearCameraOn;
                    if(rearCameraOn==false){
                        btn_bk.setTextColor(Color.parseColor( "#FFFFFF"));
                        if(bk_image_device_serial.length()==26){
                            rearVideoRenderer.setVisibility(View.GONE);
                            rearCameraManager.disconnect();
                        }
                        else if(bk_image_device_serial.length()==12){
                            rearVideoSurface.setVisibility(View.GONE);
                            frontCameraManager.disconnect();
                        }

                    }
                    else{
                        btn_bk.setTextColor(Color.parseColor( "#FF8247"));
                        if(bk_image_device_serial.length()==26){
                            rearVideoRenderer.setVisibility(View.VISIBLE);
                            rearCameraManager.connect(bk_image_device_serial);
                        }
                        else if(bk_image_device_serial.length()==12){
                            frontCameraManager.connect(bk_image_device_serial);
                            rearVideoSurface.setVisibility(View.VISIBLE);
                        }

                    }
                }
                else {
                    Toast.makeText(CarVideo.this, "未配置后摄", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ledOff starts true, so the first tap colours the button and sends HO#1000, and the next
        // restores white and sends HO#2000.
        btn_led.setOnClickListener(new View.OnClickListener() {
            boolean ledOff = true;
            @Override
            public void onClick(View v) {
                ledOff = !ledOff;
                if(ledOff==false){
                    btn_led.setTextColor(Color.parseColor( "#FF8247"));

                    client.sendMessage("+F+"+ frameId + "+HO#1000" + "-");
                }
                else{
                    btn_led.setTextColor(Color.parseColor("#FFFFFF"));
                    client.sendMessage("+F+"+ frameId + "+HO#2000" + "-");

                }
            }
        });

        // isGreen starts true, so the first tap turns the button red and sends HP#2000, and the
        // second turns it green and sends HP#1000.
        btn_spled.setOnClickListener(new View.OnClickListener() {
            boolean isGreen = true;
            @Override
            public void onClick(View v) {
                isGreen = !isGreen;
                if(isGreen==true){
                    btn_spled.setTextColor(Color.parseColor( "#2aa515"));

                    client.sendMessage("+F+"+ frameId + "+HP#1000" + "-");
                }
                else{
                    btn_spled.setTextColor(Color.RED);

                    client.sendMessage("+F+"+ frameId + "+HP#2000" + "-");

                }
            }
        });

        // lowGear starts true, so the first tap switches to the high gear and sends HH_max on C1,
        // and the next sends HH_min; for type 1 both values may come from the hhh range.
        btn_height.setOnClickListener(new View.OnClickListener() {
            boolean lowGear = true;
            @Override
            public void onClick(View v) {
                lowGear = !lowGear;
                if(lowGear){

                    Toast.makeText(getApplicationContext(), "低档", Toast.LENGTH_SHORT).show();
                    btn_height.setText("\uE8BD"); // 更新按钮文本
                    client.sendMessage("+F+" + frameId + "+C1#" + HH_min + "-");
                }
                else{
                    btn_height.setText("\uE8BE"); // 更新按钮文本

                    Toast.makeText(getApplicationContext(), "高档", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C1#" + HH_max + "-");

                }
            }
        });


        CoolDownSweepView coolDownView = findViewById(R.id.coolDownView);
        launchButtonLy = findViewById(R.id.btn_launch_ly);


        // A press sends HH_max on the server-given bullet channel and starts the cooldown. The
        // matching HH_min frame is sent when the cooldown animation ends, not when the finger
        // lifts, so the on value lasts for the cooldown duration.
        launchButtonLy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While cooling every touch is consumed, so a new press cannot send another frame
                // before the release frame has gone out.
                if (isCooling) {
                    return true; // 消费点击事件，禁用按钮
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.7f); // 按下时稍微透明
                        client.sendMessage("+F+"+ frameId + "+" + bulletChannel + "#" + HH_max + "-");
                        startCoolDown(launchButtonLy,coolDownView);
                        return true;
                    // ACTION_UP falls through to ACTION_CANCEL; both are consumed without sending
                    // a frame.
                    case MotionEvent.ACTION_UP:

                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return false;
            }
        });




        // lowQuality starts true, so the first tap asks for quality 2 and the next for 1, on the
        // connection looked up by m_strIpPort. mRtcSdk is set because initVideoComponents runs at
        // the end of onCreate, before any tap can arrive.
        btn_viodo.setOnClickListener(new View.OnClickListener() {
            boolean lowQuality = true;
            @Override
            public void onClick(View v) {
                lowQuality = !lowQuality;
                if(lowQuality){


                    ExtendSdk.SetVideoQuali(mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort),m_strDevId,1);
                    btn_viodo.setText("\uE624"); // 更新按钮文本
                }
                else{

                    ExtendSdk.SetVideoQuali(mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort),m_strDevId,2);

                    btn_viodo.setText("\uE634"); // 更新按钮文本

                }
            }
        });


        //声音播放
        btnSound.setOnClickListener(new View.OnClickListener() {
            boolean isMuted = true;
            @Override
            public void onClick(View v) {


                    // Series whose audio encoding type is 0 only get a toast. A connection id
                    // under 100 counts as not connected, the same threshold connectVideoStream
                    // uses, and the tap does nothing. Otherwise the flag is set first so
                    // IsNeedPreVoice can see both speaker and talk, and a worker loads audio on
                    // the video channel and starts playback.
                    Log.d("tag", "nDev_Audio ");
                    long conid = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                    Log.d("conidttt--->", "" + conid);
                    int nEnType = mRtcSdk.Jni_GetDevAudioEnType(m_strSeries);
                    if (nEnType == 0) {
                        Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                    } else {
                        if (m_HasPlayDevAudio == 0) {
                            if (conid < 100) {
                                Log.d("tag", "connected err " + m_strIpPort);
                                return;
                            }
                            m_HasPlayDevAudio = 1;
                            IsNeedPreVoice(v.getContext());
                            new Thread("OpenRtc") {
                                public void run() {
                                    // The flag is read again on the worker thread before and after
                                    // the blocking load, so a second tap that clears it in between
                                    // keeps playback from starting.
                                    if (m_HasPlayDevAudio == 0) {
                                        return;
                                    }
                                    long conid = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                                    MiniNet2 tempRTCSdk = new MiniNet2();
                                    int m_hasAudio = 1;
                                    tempRTCSdk.Jni_RtcVideoChnLoadAudio(conid, m_strDevId, m_strDevIdKey, m_hasAudio, nEnType);
                                    if (m_HasPlayDevAudio == 0) {
                                        return;
                                    }
                                    PcmPlayManager.getInstance().startPlay();
                                }
                            }.start();
                            btnSound.setText("\uE8B8"); // 更新按钮文本
                            Log.d("Sound condition：", "Non-mute ");

                        } else if (m_HasPlayDevAudio == 1) {
                            // Muting clears the flag and stops local playback; nothing in this
                            // branch closes the audio channel that the worker loaded.
                            m_HasPlayDevAudio = 0;
                            PcmPlayManager.getInstance().stopPlay();
                            btnSound.setText("\uECA9"); // 更新按钮文本
                            Log.d("Sound condition：", "mute ");
                        }
                    }



            }
        });




        // 开启麦克风
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without RECORD_AUDIO an explanation dialog appears first and only its confirm
                // button requests the permission; a grant does not start talk, so the user must
                // tap again.
                if (ContextCompat.checkSelfPermission(CarVideo.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 请求权限
                    new AlertDialog.Builder(CarVideo.this)
                            .setTitle("需要麦克风权限")
                            .setMessage("此功能需要麦克风权限来进行语音对讲。请允许权限以使用此功能。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(CarVideo.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            REQUEST_RECORD_AUDIO_PERMISSION);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create()
                            .show();
                } else {
                    // Mirrors the speaker toggle: state 0 starts a worker that opens the
                    // send-audio path on the video channel and starts recording, and state 1 stops
                    // recording.
                    int nEnType = mRtcSdk.Jni_GetDevAudioEnType(m_strSeries);
                    if (nEnType == 0) {
                        Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                    } else {
                        if (m_nReqDevVoice == 0) {
                            m_nReqDevVoice = 1;
                            IsNeedPreVoice(v.getContext());
                            new Thread("OpenRtc") {
                                public void run() {
                                    long conid = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                                    MiniNet2 tempRTCSdk = new MiniNet2();
                                    tempRTCSdk.Jni_RtcSendAudioToDevByVideoChn(conid, m_strDevId, m_strDevIdKey, nEnType);
                                    PcmRecordManager pcmRecordManager = PcmRecordManager.getInstance();
                                    pcmRecordManager.startRecording();
                                }
                            }.start();
                            btn_mic.setText("\uE697"); // 更新按钮文本
                        } else if (m_nReqDevVoice == 1) {
                            m_nReqDevVoice = 0;
                            btn_mic.setText("\uE698"); // 更新按钮文本
                            PcmRecordManager pcmRecordManager = PcmRecordManager.getInstance();
                            pcmRecordManager.stopRecording();
                        } else {
                            btn_mic.setText("\uE698"); // 更新按钮文本
                        }
                    }
                }
            }
        });

        // Video setup starts after every listener is attached; the connection itself runs on a
        // worker thread.
        initVideoComponents();

        // Holding sends C2_max on the C1 channel and lifting sends C2_stop, values that
        // parseYyAndAssign sets for type 8, the only type that shows these buttons. Returning true
        // keeps the rest of the gesture coming here; only down and up send frames.
        yy_fd_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮被按下
                        Log.d("ButtonEvent", "1");
                        client.sendMessage("+F+"+ frameId + "+C1#" + C2_max + "-");
                        break;
                    case MotionEvent.ACTION_UP:
                        // 按钮被抬起
                        Log.d("ButtonEvent", "2");
                        client.sendMessage("+F+"+ frameId + "+C1#" + C2_stop + "-");
                        break;
                }
                return true;
            }
        });

        // Same as the up button but holding sends C2_min.
        yy_fd_down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮被按下
                        Log.d("ButtonEvent", "1");
                        client.sendMessage("+F+"+ frameId + "+C1#" + C2_min + "-");
                        break;
                    case MotionEvent.ACTION_UP:
                        // 按钮被抬起
                        Log.d("ButtonEvent", "2");
                        client.sendMessage("+F+"+ frameId + "+C1#" + C2_stop + "-");
                        break;
                }
                return true;
            }
        });


    }

    /**
     * Creates the RTC object and the frame buffer, then connects off the UI thread because
     * connectVideoStream sleeps between attempts.
     */
    private void initVideoComponents() {
        mVideoSurface = findViewById(R.id.dev_video_new_VideoSurface);
        mRtcSdk = new MiniNet2();
        // 1920 * 1080 * 3 = 6,220,800 bytes, one byte per colour channel; OnFrameData passes this
        // length to the converter as the buffer size.
        try{
            // 按照1920 * 1080 RGB24 的最大字节分配
            mVideoBuffer = new byte[1920 * 1080 * 3];
        }catch (OutOfMemoryError e){
            // Without the buffer no frame can be drawn, so the activity finishes before any
            // connect thread starts.
            finish();
            return;
        }
        new Thread(this::connectVideoStream).start();
    }

    private void connectVideoStream() {
        // 检查 m_strIpPort 字段是否为空
        if (m_strIpPort == null || m_strIpPort.isEmpty()) {
            // A connection id under 100 means not connected. An existing connection skips straight
            // to opening video; otherwise auth is set and up to five connects are tried two
            // seconds apart, about ten seconds at most. Any positive id, even one under 100 left
            // after five tries, goes on to Jni_OpenDevRtcVideo.
            Log.e("VideoConnect3", "连接失败，错误码: null");
            return;
        }

        long nRet = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);

        if (nRet < 100) {
            // Auth is set on a separate MiniNet2 instance before any connect; authid must parse as
            // an int.
            new MiniNet2().Jni_SetAuthInfo(Integer.parseInt(authid), authcode);
            // For example "h|8000" splits into the host "h" and the port 8000; at least two parts
            // are needed for the connect call.
            String[] ips = m_strIpPort.split("\\|");
            int tryNum = 0;
            // 最多尝试连接5次
            while (nRet < 100 && tryNum < 5) {
                tryNum++;
                mRtcSdk.Jni_ConnectTurnOrDev(ips[0], Integer.parseInt(ips[1]));
                try {
                    // The pause gives the connect time before its state is polled again; an
                    // interrupt is only logged and the loop goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nRet = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
            }
        }

        if (nRet > 0) {
            // This activity is passed as the frame listener, so decoded frames arrive in
            // OnFrameData; the open result replaces nRet.
            nRet = mRtcSdk.Jni_OpenDevRtcVideo(nRet, m_strDevId, 0, m_strDevIdKey, CarVideo.this);
            // Copied into an effectively final local so the posted lambda can read it.
            int finalNRet = (int) nRet;
            Log.e("VideoConnect1", "连接失败，错误码: " + nRet);
            Log.e("VideoConnect2", "连接失败，错误码: " + m_strDevIdKey );

            // Widget updates are posted to the main looper because this method runs on the worker
            // thread; a result of 1 hides the wait panel and anything else shows the code.
            mUiHandler.post(() -> {
                Log.e("VideoConnect2", "连接 " + finalNRet);
                if (finalNRet != 1) {
                    Toast.makeText(CarVideo.this, "视频连接失败，错误码：" + finalNRet, Toast.LENGTH_LONG).show();
                } else {
                    dev_video_new_ll_Wait.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Called right after one of the two flags is set, so the dialog appears when speaker and talk
     * are both on, whichever was turned on second.
     */
    void IsNeedPreVoice(Context context) {
        // 设备声音与本地对讲同时开启时弹出提示
        if (m_HasPlayDevAudio != 0 && m_nReqDevVoice != 0) {
            new WaitVoiceDlg(context).show();
        }
    }

    /**
     * Ends the current lap: the time since startTime is formatted and submitted, and the pending
     * clock update is removed, so the display keeps its last value.
     */
    public void stopRace() {
        racing = false;

        raceEndTime = System.currentTimeMillis(); // 结束时间
        String duration = formatDuration(raceEndTime - startTime);
        Submitscores(duration);

        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
    }
    /**
     * Pads minutes, seconds and milliseconds to 2, 2 and 3 digits: 83,456 ms is 83 whole seconds,
     * so 01:23:456. Minutes are not capped at 59, so 3,723,000 ms gives 62:03:000.
     */
    private String formatDuration(long durationMillis) {
        // 将毫秒转换为分钟、秒和毫秒
        long totalSeconds = durationMillis / 1000;
        long minutes = totalSeconds / 60;
        int seconds = (int) (totalSeconds % 60);
        int milliseconds = (int) (durationMillis % 1000);

        // 格式化为分:秒:毫秒
        return String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
    }

    /**
     * startTime and raceStartTime get the same value; stopRace measures from the first and the
     * on-screen clock from the second.
     */
    public void startRace() {
        racing = true;
        startTime = System.currentTimeMillis(); // 记录开始时间
        raceStartTime = System.currentTimeMillis(); // 记录开始时间

        raceHandler.post(raceTimeUpdateRunnable);
    }

    /**
     * Redraws the lap clock every 100 ms while racing is set: 65,250 ms elapsed shows 01:05:250.
     * Once racing is false the next run neither draws nor reposts.
     */
    private final Runnable raceTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (racing) { // 确保只在比赛进行时更新
                long elapsedTime = System.currentTimeMillis() - raceStartTime;

                int minutes = (int) (elapsedTime / 60000);
                int seconds = (int) ((elapsedTime % 60000) / 1000);
                int milliseconds = (int) (elapsedTime % 1000);

                String timeText = String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
                btn_top.setText(timeText); // 更新显示时间

                raceHandler.postDelayed(this, 100); // 每100毫秒更新一次
            }
        }
    };

    /**
     * Creates a new helper, connects it and subscribes to mqttTopic, which the settings reply sets
     * to car_id just before calling this; each message goes to handleMqttMessage.
     */
    private void initializeMqttClient() {
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.connect();
        mqttHelper.subscribe(mqttTopic, CarVideo.this::handleMqttMessage);
    }

    private void disconnectMqttClient() {
        if (mqttHelper != null) {
            mqttHelper.disconnect();
            mqttHelper = null; // 释放资源
        }
    }

    /**
     * The payload is decoded as UTF-8 and matched in lower case on the UI thread. The first
     * "detected" starts a lap; each later one submits the running lap and starts the next at once,
     * so laps run back to back. Any other payload becomes a toast. If the previous submission is
     * still waiting, Submitscores returns early and that lap is not sent.
     */
    private void handleMqttMessage(Mqtt5Publish message) {
        String payload = new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8);


        runOnUiThread(() -> {

            Log.d("mqtt", payload.toLowerCase());
            switch (payload.toLowerCase()) {
                case "detected" :
                    if(!lapRunning){
                        startRace();
                        lapRunning = true;
                        Toast.makeText(this, "竞速开始", Toast.LENGTH_SHORT).show();
                    }

                    else{
                        stopRace();
                        lapRunning = false;
                        startRace();
                        lapRunning = true;
                    }
                        break;

                default:
                    Toast.makeText(this, "官方消息: " + payload, Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }

    /**
     * Gates paid time in share_a mode behind a 15-second countdown. Reaching zero ends the session
     * without starting payment; report fault submits a black-screen report whose reply ends the
     * session; continue starts payment. A dismissal by any other route calls payStatus through the
     * listener while ison is still false.
     */
    private void showBlackScreenDialog() {
        // 使用自定义布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_black_screen, null);

        // 初始化控件
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogCountdown = dialogView.findViewById(R.id.dialog_countdown);
        Button btnReportFault = dialogView.findViewById(R.id.btn_report_fault);
        Button btnContinueTest = dialogView.findViewById(R.id.btn_continue_test);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(CarVideo.this, R.style.CustomDialog);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 禁止点击对话框外部关闭
        dialog.show();
        // Every dismissal reaches this listener, including the one in setupDialogDismissLogic,
        // which does not set ison, so a still-showing dialog closed there starts payment too.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("Dialog1111111111", "Dialog was dismissed.");
                if(!ison){
                payStatus(serialNumber);}
            }
        });

        // 倒计时逻辑
        final int[] countdown = {15};
        // The one-element array lets the posted runnable change the count: it shows 15 down to 1,
        // one second apart, then sets ison and calls safeDismissDialog with the current value of
        // the dialog field, which ends the session only if the dialog held there is showing at
        // that moment.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (countdown[0] > 0) {
                    dialogCountdown.setText(String.valueOf(countdown[0]));
                    countdown[0]--;
                    handler.postDelayed(this, 1000);
                } else {
                    ison=true;
                    safeDismissDialog(dialog); // 使用方法安全地关闭对话框
                }
            }
        });
        // The report's reply ends the session; ison keeps a later dismissal from starting payment.
        btnReportFault.setOnClickListener(v -> {
            SubmitFaultReport(serialNumber);
            ison=true;
        });

        // Continue closes the dialog and starts paid time directly with payStatus.
        btnContinueTest.setOnClickListener(v -> {
            dialog.dismiss();
            payStatus(serialNumber);
            ison=true;

        });
    }

    /**
     * Set once the black-screen dialog has been resolved by timeout, fault report, continue or a
     * teardown.
     */
    private boolean ison=false;
    /**
     * Ends the session only when the given dialog is showing; a null or closed dialog only logs.
     * Unlike autoConfirmActions it posts status 2 whatever is_stop holds and leaves the paid
     * countdown to onDestroy.
     */
    private void safeDismissDialog(AlertDialog dialog) {
        // 检查对话框是否正在显示
        if (dialog != null && dialog.isShowing()) {
            try {
                // The session ends here, so the black-screen dismiss listener must not start payment.
                ison = true;
                // 安全地关闭对话框
                dialog.dismiss();
                Log.e("DialogDismiss", "关闭对话框");
                updateVehicleStatus(serialNumber, "2");
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();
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
                // 捕获并处理异常
                Log.e("DialogDismiss", "Error dismissing dialog", e);
            }
        } else {
            // 如果对话框为空或者不显示，记录日志
            Log.e("DialogDismiss", "Error");
        }
    }


    @Override
    protected void onPause() {

        super.onPause();

        // Leaving the screen while the dialog held in `dialog` is showing ends the session. That
        // dialog is the black-screen one or the result dialog stored by setupDialogDismissLogic.
        safeDismissDialog(dialog);
    }


    // 竞速成绩
    private void Submitscores(String lap_time) {
        // Posts the lap time from formatDuration for this serial and toasts the server message; a
        // call made while a request is in flight is dropped.
        if (isSubmitting) {
            return;
        }
        isSubmitting = true;

        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("lap_time", lap_time);

        apiService.postRequest("user/top/Submitscores.php", params,
                response -> {
                    isSubmitting = false;
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(CarVideo.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    isSubmitting = false;
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                });
    }
    // 提交故障
    private void SubmitFaultReport(String serialNumber) {
        // A parsed reply ends the session through an inline teardown that, like
        // autoConfirmActions, posts status 2 only while is_stop holds; a reply that is not JSON,
        // or a network error, falls back to autoConfirmActions.
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("fault_reason", "画面黑屏");

        apiService.postRequest("user/FaultReport/SubmitFaultReport.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(CarVideo.this, msg, Toast.LENGTH_SHORT).show();
                        if(is_stop){
                        updateVehicleStatus(serialNumber, "2");}
                        if (mediaManager != null) {
                            mediaManager.stopTalkByDoubleDirection();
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
                });
    }

    /**
     * Handles only the mic request code; a grant just shows a toast, so talk starts on the next
     * tap of the mic button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，可以继续进行语音操作
                Toast.makeText(this, "已同意授予，在次点击既可以语音操作", Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝，提示用户
                Toast.makeText(this, "麦克风权限被拒绝，无法进行语音操作", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Status 1 is sent from the settings reply, and its response supplies the camera serials,
     * topic and driver_type that build the control overlay; status 2 replies are only logged. A
     * status-1 reply missing any of those keys throws before the overlay is built, leaving the
     * screen without controls.
     */
    private void updateVehicleStatus(String serialNumber, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("status", status);


        apiService.postRequest("user/car/UpdateVehicleStatus.php", params,
                response -> {
                    Log.d("UpdateStatust", "Response: " + response);
                    try {
                        // 将响应字符串转换为 JSONObject
                        if (Objects.equals(status, "1")) {

                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            String imageDeviceSerial = dataObject.getString("image_device_serial");
                            int driverType = dataObject.getInt("driver_type");
                            topic = dataObject.getString("topic");
                            bk_image_device_serial = dataObject.getString("bk_image_device_serial");
                            // An empty image serial leaves devId unchanged, which is null unless
                            // set before.
                            if (!imageDeviceSerial.isEmpty()) {
                                devId = imageDeviceSerial;
                                Log.d("UpdateStatus", "Received image_device_serial: " + devId);
                            }
                            if( !bk_image_device_serial.isEmpty()){
                                rearCameraOn=true;
                                btn_bk.setTextColor(Color.parseColor( "#FF8247"));

                                // The length of the rear serial selects the player. 26 characters
                                // go to the WebRTC renderer and 12 to FrontCameraManager. Any
                                // other length shows nothing. This mirrors the btn_bk handler, and
                                // rearCameraOn is set true so the first tap there turns the view
                                // off.
                                if(bk_image_device_serial.length()==26){
                                    rearVideoRenderer.setVisibility(View.VISIBLE);
                                    rearCameraManager.connect(bk_image_device_serial);
                                }
                                else if(bk_image_device_serial.length()==12){
                                    rearVideoSurface.setVisibility(View.VISIBLE);
                                    frontCameraManager.connect(bk_image_device_serial);
                                }


                            }

                            // driver_type 0 builds controls for car types 1 and 8 with
                            // addJoystick, 3, 4 and 5 with addwjJoystick, and 7, 9 and 10 with
                            // addYyJoystick; other types get none. Any other driver_type closes
                            // the socket and MQTT but leaves the screen open.
                            if (driverType == 0 ) {
                                if (car_type == 1 || car_type == 8) {
                                    if(car_type == 8){
                                        yy_fd_up.setVisibility(View.VISIBLE);
                                        yy_fd_down.setVisibility(View.VISIBLE);
                                        btn_height.setVisibility(View.GONE);
                                        btn_led.setVisibility(View.GONE);
                                        btn_spled.setVisibility(View.GONE);
                                    }
                                    // From here on, every "+F+" frame built with frameId
                                    // uses the topic returned by the server rather than the serial
                                    // number.
                                    frameId = topic;

                                    // Sends the direction midpoint once on OM, already using the
                                    // new frameId, before the sticks are added.
                                    client.sendMessage("+F+"+ frameId + "+OM#" + on_directionValue + "-");

                                    Log.d("getVehicleControl: ","发送数据"+"+F+"+ frameId + "+OM#" + on_directionValue + "-");
                                    addJoystick();

                                }
                                if (car_type == 3 || car_type == 5 || car_type == 4) {
                                    // Created first because both ImageJoystickViews take the
                                    // handler in their constructors.
                                    joystickHandler = new JoystickHandler();
                                    addwjJoystick();
                                    btn_height.setVisibility(View.GONE);
                                    btn_led.setVisibility(View.GONE);
                                    btn_spled.setVisibility(View.GONE);

                                }
                                if (car_type == 7||car_type == 9 || car_type == 10) {
                                    addYyJoystick();
                                    btn_height.setVisibility(View.GONE);
                                    btn_led.setVisibility(View.GONE);
                                    btn_spled.setVisibility(View.GONE);

                                }
                            } else {
                                client.closeConnection();
                                disconnectMqttClient();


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
                });
    }

    /**
     * A 200 reply starts the countdown from expireTime seconds and stores order_number as
     * order_id. expireTime is read before the code check, so a reply without data or expireTime
     * throws, is only logged, and no countdown starts.
     */
    private void payStatus(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);


        apiService.postRequest("user/car/DriveReservationManager.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        // 将响应字符串转换为 JSONObject
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");

                        JSONObject responseObject = jsonObject.getJSONObject("data");
                        String expireTime= responseObject.getString("expireTime");

                        if (code == 200) {

                            startCountdown(Integer.parseInt(expireTime));

                            order_id = responseObject.getString("order_number");

                        } else {
                            Toast.makeText(CarVideo.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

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
                });
    }

    // 创建共享车辆订单
    private void CreateSharedVehicleOrder(String serialNumber) {
        // Creates the order for share mode after the device login succeeds. A 200 reply stores
        // order_id; any other code, a reply that is not JSON, or a network error ends the session
        // through autoConfirmActions.
        Map<String, String> params = new HashMap<>();
        Log.d("UpdateStatuss", "Response: " +serialNumber);

        params.put("serial_number", serialNumber);


        apiService.postRequest("user/Order/CreateSharedVehicleOrder.php", params,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            order_id = jsonObject.getString("order_id");
                        } else {
                            Toast.makeText(CarVideo.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            autoConfirmActions();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        autoConfirmActions();
                    }
                },
                error -> {
                    autoConfirmActions();
                });
    }

    // 结束订单
    private void CompleteOrder(String orderNumber, String d) {
        // Order id "0" means none was created, so the session ends at once with no request.
        // Otherwise d is sent as the pay flag: the close button passes b, while the countdown, the
        // end-order button and a takeover pass a. A 200 reply shows the completion dialog, another
        // code an error dialog, and both confirm on their own after 10 s; a network error is only
        // logged and the screen stays.
        if (!Objects.equals(orderNumber, "0")) {

            Map<String, String> params = new HashMap<>();
            params.put("order_id", orderNumber);
            params.put("pay", d);

            apiService.postRequest("user/Order/CompleteOrder.php", params,
                    response -> {
                        Log.d("UpdateStatus", "结束订单Response: " + response);
                        // The reply is parsed on the UI thread because it leads straight to
                        // building a dialog.
                        runOnUiThread(() -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");

                                if (code == 200) {
                                    handleSuccessResponse(jsonObject, d);
                                } else {
                                    handleErrorResponse(jsonObject.getString("msg"));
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
                    });
        } else {
            autoConfirmActions();
        }
    }

    /**
     * msg must be present even on success; a missing one throws JSONException, which the caller
     * logs, and no dialog appears.
     */
    private void handleSuccessResponse(JSONObject jsonObject, String d) throws JSONException {
        String msg = jsonObject.getString("msg");
        ifActivityActiveShowDialog(getString(R.string.drive_complete), msg);
    }

    private void handleErrorResponse(String msg) {
        ifActivityActiveShowDialog("错误", msg);
    }

    private void ifActivityActiveShowDialog(String title, String message) {
        // A reply that arrives after the activity started finishing or was destroyed shows
        // nothing.
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CarVideo.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.sure, (dialog, which) -> autoConfirmActions())
                    .setCancelable(false);

            setupDialogDismissLogic(builder);
        }
    }

    private void setupDialogDismissLogic(AlertDialog.Builder builder) {
        // The dialog field holds one dialog at a time: a showing one is dismissed before the new
        // one is stored, so onPause afterwards ends the session only if the new dialog is up.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The 10-second timer runs autoConfirmActions unless the dialog is dismissed first. The
        // confirm button calls autoConfirmActions and the button's dismissal then removes the
        // timer, so teardown runs once. If the activity became invalid between the two checks, the
        // timer is still posted and fires.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable dismissRunnable = this::autoConfirmActions;
        handler.postDelayed(dismissRunnable, 10_000);

        if (!isFinishing() && !isDestroyed()) {
            dialog = builder.create();
            dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(dismissRunnable));
            dialog.show();
        } else {
            Log.e("DialogError", "Attempt to show dialog after activity not valid");
        }
    }

    /**
     * Code 400 means the order has ended and carries its duration in minutes; when is_stop was
     * cleared the message names a takeover. The done dialog must be confirmed or confirms itself
     * after 10 s, and both routes end in autoConfirmActions. Other codes only read msg.
     */
    private void CheckAndCompleteOrder(String orderNumber) {

        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderNumber);

        apiService.postRequest("user/Order/CheckAndCompleteOrder.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        // 解析响应字符串
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");

                        if (code == 400) {
                            int duration = jsonObject.getInt("duration");


                            String msg = jsonObject.getString("msg");
                            if(is_stop){
                            msg = "本次驾驶时长: " + duration + " 分钟 " + " " + jsonObject.getString("msg");
                            }
                            else{
                                msg = "车辆已被车主接管，已自动停止驾驶。"+"本次驾驶时长: " + duration + " 分钟 " + " " + jsonObject.getString("msg");

                            }
                            // The order has ended, so the poll stops here.
                            handler.removeCallbacks(checkAndCompleteOrderRunnable);
                            // This dialog is local and not stored in the dialog field, so onPause
                            // does not end the session because of it; its timer uses a separate
                            // handler from the order poll's.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            AlertDialog doneDialog = builder.setTitle("驾驶完成")
                                    .setMessage(msg)
                                    .setPositiveButton("确定", (dialog, which) -> autoConfirmActions())
                                    .setCancelable(false)
                                    .show();

                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable dismissRunnable = () -> {

                                autoConfirmActions();
                            };

                    handler.postDelayed(dismissRunnable, 10000); // 10秒后自动确认

                    doneDialog.setOnDismissListener(dialog -> handler.removeCallbacks(dismissRunnable));
                } else {String msg= jsonObject.getString("msg");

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
                });

    }


    /**
     * The common teardown: removes the order poll and the paid countdown, posts status 2 only
     * while is_stop holds, stops both players, closes the socket and MQTT, and finishes. Both
     * auto-confirm timers and several server failures end here.
     */
    private void autoConfirmActions() {
        handler.removeCallbacks(checkAndCompleteOrderRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);

        // 更新车辆状态
        if(is_stop){
        updateVehicleStatus(serialNumber, "2");}

        // 停止和销毁媒体

        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }

        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }

        // 关闭连接和 MQTT
        client.closeConnection();
        disconnectMqttClient();
        finish();
    }

    /**
     * Measures the time left from the clock on each run, so a late tick does not slow the count:
     * 3,725,400 ms left gives 3725 s, shown as 01:02:05. When no time remains it calls
     * executeCommand and stops reposting.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long remainingTime = endTime - currentTime;

            if (remainingTime > 0) {
                int remainingSeconds = (int) (remainingTime / 1000);
                int hours = remainingSeconds / 3600;
                int minutes = (remainingSeconds % 3600) / 60;
                int seconds = remainingSeconds % 60;

                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timerTextView.setText(time);

                Log.d("Countdown", "Remaining Time: " + remainingSeconds + " minutes");
                countdownHandler.postDelayed(this, 1000);  // Check every second
            } else {
                executeCommand();  // Execute the command once time is up
            }
        }
    };


    /**
     * expireTime * 1000 is computed in int and then widened, so 1800 becomes 1,800,000 ms, while
     * values above 2,147,483 s wrap before the addition. The first tick runs one second after the
     * deadline is set.
     */
    private void startCountdown(int expireTime) {

        endTime = System.currentTimeMillis() + expireTime * 1000;

        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Runs once when paid time is up and completes the order with pay flag a.
     */
    private void executeCommand() {
        Log.d("Countdown", "倒计时结束，执行命令！");
        CompleteOrder(order_id, "a");

        countdownHandler.removeCallbacks(countdownRunnable);
    }

    /**
     * Every 2 s this polls the vehicle status. For a non-share_a session with a real order it also
     * polls the order and advances the elapsed counter by two seconds per run. It reposts itself
     * until a teardown or an ended order removes it.
     */
    private Runnable checkAndCompleteOrderRunnable = new Runnable() {
        @Override
        public void run() {
            // Only car type 1 posts this runnable, so the vehicle status poll repeats only for
            // that type; other types get the single call from onCreate.
            VehicleStatusManager(serialNumber);
            if (!Objects.equals(type, "share_a") && order_id != null && !order_id.equals("0")) {
                CheckAndCompleteOrder(order_id);
                // The counter is shown before two is added, so the first run shows 00:00:00 and a
                // count of 3600 shows 01:00:00.
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int seconds_s = seconds % 60;

                // 格式化为 00:00:00
                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds_s);
                timerTextView.setText(time);
                seconds += 2;

            }

            // 重新运行以处理下一次检查
            handler.postDelayed(this, 2000); // 每次运行间隔 2000ms
        }
    };

    /**
     * Offered by the close button in share_a mode. End order completes it with pay flag a; change
     * vehicle posts status 2 and ends the session without completing the order. The dialog is
     * local, so onPause ignores it.
     */
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        title.setText(R.string.select_action);

        TextView selectAction = dialogView.findViewById(R.id.dialog_message);
        selectAction.setText(R.string.select_you_action);

        AlertDialog dialog = builder.create();
        dialog.show();

        Button btnEndOrder = dialogView.findViewById(R.id.btn_end_order);
        btnEndOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompleteOrder(order_id,"a");
                dialog.dismiss();
            }
        });

        Button btnChangeVehicle = dialogView.findViewById(R.id.btn_change_vehicle);
        btnChangeVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVehicleStatus(serialNumber, "2");
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();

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
        });
    }

    /**
     * Fills the speed, voltage, battery and connection widgets. A reply missing any key throws and
     * the whole update is skipped with only a log line; network errors are ignored. It also
     * watches for a takeover, where the first start_status "false" outside my_car completes the
     * order with pay flag a.
     */
    private void VehicleStatusManager(String serialNumber) {
        // order_id is "0" until an order exists; both values go into the query string as they are.
        String url = "user/car/VehicleStatusManager.php?serial_number=" + serialNumber + "&order_id=" + order_id;


        apiService.getRequest(url,
                response -> {

                    Log.d("showBillingRuleDialog: ", response);
                    try {
                        Log.d("show: ", response);

                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");
                        String voltage = jsonResponse.getString("voltage");
                        String longitude = jsonResponse.getString("longitude");
                        String latitude = jsonResponse.getString("latitude");
                        String start_status = jsonResponse.getString("start_status");
                        String speed = jsonResponse.getString("speed");
                        int batteryLevel = jsonResponse.getInt("batteryLevel");


                        // 更新 UI
                        TextView btnStartName = findViewById(R.id.btn_start_name);
                        TextView btnVoltageName = findViewById(R.id.btn_voltage_name);
                        TextView btnBatteryName = findViewById(R.id.btn_battery_name);
                        TextView btnBattery = findViewById(R.id.btn_battery);
                        TextView btnStart = findViewById(R.id.btn_start);
                        TextView btnVoltage = findViewById(R.id.btn_voltage);
                        TextView speedText = findViewById(R.id.speed);

                        // Log to check if views are null
                        if (btnStartName == null || btnVoltageName == null || btnBatteryName == null || btnBattery == null || btnStart == null || btnVoltage == null || speedText == null   ) {
                            Log.e("VehicleStatusManager", "One or more views are null.");
                            return;
                        }
                        speedText.setText(speed);
                        btnBatteryName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));


                        // is_stop is cleared before CompleteOrder, so this branch runs once even
                        // though the poll keeps going until teardown.
                        if (is_stop && !Objects.equals(type, "my_car")&& start_status.equals("false")) {
                            is_stop = false;
                            Toast.makeText(CarVideo.this, "车辆已被接管", Toast.LENGTH_SHORT).show();
                            CompleteOrder( order_id,"a");
                        }


                        // Only this exact status string greys the icons; any other status counts
                        // as connected and gets the battery icon.
                        if (status.equals("未连接")) {
                            btnStart.setTextColor(Color.parseColor( "#BEBEBE"));
                            btnVoltage.setTextColor(Color.parseColor("#BEBEBE"));
                            btnBattery.setTextColor(Color.parseColor( "#BEBEBE"));
                        } else {
                            btnStart.setTextColor(Color.parseColor( "#2aa515"));
                            btnBattery.setTextColor(Color.parseColor("#3F51B5"));
                            String battery;
                            // Bands are tested from the top, so 65 falls in the at-least-60 band
                            // and exactly 20 in the at-least-20 band; anything below 20, negatives
                            // included, shows the last icon in red.
                            if (batteryLevel >= 80) {
                                battery  = "\uE689"; // 电池图标，满电
                                btnBattery.setTextColor(Color.parseColor("#00FF00"));
                            } else if (batteryLevel >= 60) {
                                battery  = "\uE688"; // 电池图标，80%电量
                                btnBattery.setTextColor(Color.parseColor("#FFA500"));
                            } else if (batteryLevel >= 40) {
                                battery  = "\uE687"; // 电池图标，60%电量
                                btnBattery.setTextColor(Color.parseColor("#FFA500"));

                            } else if (batteryLevel >= 20) {
                                battery  = "\uE686"; // 电池图标，40%电量
                                btnBattery.setTextColor(Color.parseColor("#FFA500"));
                            } else {
                                battery  = "\uE685"; // 电池图标，低电量
                                btnBattery.setTextColor(Color.RED);
                            }

                            btnBattery.setText(battery );

                        }
                        // 设置 UI 组件的实际内容
                        btnStartName.setText(status);
                        btnVoltageName.setText(voltage +" V");
                        btnBatteryName.setText(String.valueOf(batteryLevel) +" %");



                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("showBillingRuleDialog: ", response);
                    }
                },
                error -> {
                });

    }


    /**
     * The parameter topic shadows the field and carries the serial here. The reply must hold every
     * key read below, since a missing one throws and neither the overlay nor status 1 follows.
     * Ranges are parsed before status 1 is posted, so the overlay builders and button handlers see
     * the server values.
     */
    private void getVehicleControlSettings(String topic) {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);

        apiService.postRequest("user/car/getVehicleControlSettings.php", params,
                response -> {
                    Log.d("UpdateStatus", "Response: " + response);
                    try {
                        // 将响应字符串转换为 JSONObject
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject responseObject = jsonObject.getJSONObject("data");

                        // 解析具体字段
                        boolean throttle = responseObject.getBoolean("throttle");

                        car_type = responseObject.getInt("car_type");

                        isCenter = responseObject.getInt("is_center");

                        // 将油门最大值保存为全局变量
                        throttleValue_max = responseObject.getInt("throttle_max");

                        // 方向中位值
                        int directionValue = responseObject.getInt("direction_mid");
                        on_directionValue = directionValue;

                        car_category = responseObject.getInt("car_category");
                        car_id = responseObject.getString("car_id");



                        // 解析 HH, C1, C2, C3, C4, C5 的范围
                        String hhh = responseObject.getString("hhh");
                        String ch1 = responseObject.getString("ch1");
                        String ch2 = responseObject.getString("ch2");
                        String ch3 = responseObject.getString("ch3");
                        String ch4 = responseObject.getString("ch4");
                        String ch5 = responseObject.getString("ch5");


                        cooldown = responseObject.getInt("cooldown");
                        // bullet_channel becomes the channel name in both launch frames.
                        bulletChannel = responseObject.getString("bullet_channel");


                        // The launch button is shown only when is_display is 1; nothing here hides
                        // it again.
                        int is_display = responseObject.getInt("is_display");


                        // 根据is_display的值来决定是否显示ButtonLy
                        if (is_display == 1) {
                            launchButtonLy.setVisibility(View.VISIBLE);
                        }

                        // Types 7, 8 and 9 use the four-field range format with a neutral value.
                        // Type 1 uses the three-field parseAndAssign. The two parsers map the
                        // names to different fields.
                        if (car_type == 7 || car_type == 9 || car_type == 8) {
                            // 解析 HH, C1, C2, C3, C4, C5 的范围
                            parseYyAndAssign("ch1", ch1);
                            parseYyAndAssign("ch2", ch2);
                            parseYyAndAssign("ch3", ch3);
                            parseYyAndAssign("ch4", ch4);
                            parseYyAndAssign("ch5", ch5);
                            // Type 7 gets a C2_max frame on C1 as soon as the ranges are known,
                            // sent while frameId is still the serial.
                            if (car_type == 7) {
                                client.sendMessage("+F+" + frameId + "+C1#" + C2_max + "-");
                            }
                        }

                        if (car_category == 1) {

                            Log.d("getVehicleControl: ","竞速模式"+"-");
                            Log.d("getVehicleControl: ", String.valueOf(car_id));
                            // mqttTopic is assigned inside this Log.d argument and
                            // initializeMqttClient depends on it; removing the log call would
                            // leave the default topic in place.
                            Log.d("getVehicleControl: ", mqttTopic = car_id);
                            initializeMqttClient();

                            btn_top.setVisibility(View.VISIBLE);
                            btn_topname.setVisibility(View.VISIBLE);

                        }




                        // Type 3 only logs here; its controls come from the status-1 reply.
                        if (car_type == 3) {
                            Log.d("getVehicleControl: ","挖机"+"-");
                        }

                        else if (car_type == 1) {
                            // 设置定时检查订单状态
                                handler.post(checkAndCompleteOrderRunnable);

                            // The server's throttle_max is written to the key that addJoystick
                            // reads. This happens before updateVehicleStatus("1"), so the slider
                            // starts from the server value. A value saved by the user's slider is
                            // overwritten on every open.
                            SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("throttleValue_max", throttleValue_max); // 保存油门最大值
                            editor.apply();


                            // 解析并赋值给相应变量
                            parseAndAssign("hhh", hhh);
                            parseAndAssign("ch1", ch1);
                            parseAndAssign("ch2", ch2);
                            parseAndAssign("ch3", ch3);
                            parseAndAssign("ch4", ch4);
                            parseAndAssign("ch5", ch5);

                        }
                        // Status 1 is posted for every car type once the settings are parsed; its
                        // reply builds the overlay.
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
                });
    }

    // 方法：判断是否启用某一功能，并赋值给对应的变量
    private void parseAndAssign(String name, String rangeStatus) {
        // 分割字符串，提取范围和状态
        String[] parts = rangeStatus.split("#");
        // Reads name#min-max#enabled: "ch1#500-2500#true" sets C2_min 500 and C2_max 2500 and
        // shows the ch1 slider. The channel comes from the string itself and name only appears in
        // the invalid-format message. Fields change only when the flag parses as true; ch5 has no
        // branch, and anything but three parts leaves the defaults.
        if (parts.length == 3) {

            String channel =  parts[0];
            String[] range = parts[1].split("-");
            int min = Integer.parseInt(range[0]);   // 最小值
            int max =  Integer.parseInt(range[1]);// 最大值
            boolean enabled = Boolean.parseBoolean(parts[2]);

            if (enabled) {
                System.out.println(channel + " is enabled.");

                if(channel .equals("hhh")) {

                    HH_min = min;
                    HH_max = max;
                }

                if(channel .equals("ch1")) {

                    btn_CH1.setVisibility(View.VISIBLE);

                    seekBarCH1.setVisibility(View.VISIBLE);
                    C2_min = min;
                    C2_max = max;
                }
                if(channel .equals("ch2")) {
                    seekBarCH2.setVisibility(View.VISIBLE);
                    btn_CH2.setVisibility(View.VISIBLE);
                    C3_min = min;
                    C3_max = max;
                }
                if(channel .equals("ch3")) {
                    btn_qq.setVisibility(View.VISIBLE);
                    C4_min = min;
                    C4_max = max;
                }

                if(channel .equals("ch4")) {
                    btn_hq.setVisibility(View.VISIBLE);
                    C5_min = min;
                    C5_max = max;
                }
            } else {
                System.out.println(channel + " is disabled.");
            }
        } else {
            System.out.println("Invalid format for " + name);
        }

    }


    /**
     * Builds the type 1 and 8 overlay: a vertical throttle stick on the left, a horizontal
     * steering stick on the right, and a throttle-limit slider at the bottom left.
     */
    private void addJoystick() {
        // 屏幕尺寸确定
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Both sticks are sized from 67% of the screen height: the left stick takes all of it and
        // the right stick half.
        int screenHeight = (int) (displayMetrics.heightPixels * 0.67);

        // At least 100 dp. For example a width of 2400 px at density 3 gives max(600, 300) = 600
        // px. The left (throttle) stick uses half of that as its width.
        int joystickSize = Math.max((int) (screenWidth * 0.25), (int) (100 * getResources().getDisplayMetrics().density));

        // 创建左侧纵向摇操杆
        JoystickView joystickLeft = new JoystickView(this, JoystickView.Direction.VERTICAL, R.drawable.qc_joystick_base, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(joystickSize / 2, screenHeight);
        leftParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        leftParams.setMargins(leftMargin, 0, 0, 0);
        joystickLeft.setLayoutParams(leftParams);
        joystickLeft.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // 创建右侧横向摇操杆
        JoystickView joystickRight = new JoystickView(this, JoystickView.Direction.HORIZONTAL, R.drawable.qc_joystick_bases, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(joystickSize, screenHeight / 2);
        rightParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);
        rightParams.setMargins(0, 0, rightMargin, 0);
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // 创建 SeekBar 数值显示
        TextView seekBarValue = new TextView(this);
        seekBarValue.setId(View.generateViewId()); // 动态生成ID
        FrameLayout.LayoutParams seekBarValueParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        seekBarValueParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        int seekBarTextLeftMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int seekBarBottomMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValue.setTextColor(Color.WHITE);
        seekBarValueParams.setMargins(seekBarTextLeftMargin, 0, 0, seekBarBottomMargin);
        seekBarValue.setLayoutParams(seekBarValueParams);



        int throttlePercentage;
        SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        int savedThrottleValueMax = preferences.getInt("throttleValue_max", 0);
        // Maps a saved pulse value back to slider percent, the inverse of the save below. For example 2000
        // gives 100 and 1750 gives 50. A missing key reads as 0.
        throttlePercentage = (int) ((savedThrottleValueMax - 1500) * 100 / 500 );

        SeekBar seekBar = new SeekBar(this);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int windowWidth  = displayMetrics.widthPixels;
        int seekBarWidth = screenWidth/3;

        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(seekBarWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        seekBarParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        seekBarParams.setMargins(seekBarTextLeftMargin + 18, 0, 0, seekBarBottomMargin);  // 让 SeekBar 位于 TextView 的右侧
        seekBar.setLayoutParams(seekBarParams);
        seekBar.setProgress(throttlePercentage);
        // In share and share_a sessions the slider's maximum is the saved percentage, so the user
        // can only lower the limit; other sessions get 0 to 100.
        if( Objects.equals(type, "share") ||  Objects.equals(type, "share_a")){
            seekBar.setMax(throttlePercentage);
        }
        else{

            seekBar.setMax(100); // 设置SeekBar的最大值为100
        }
        seekBarValue.setText(String.valueOf(throttlePercentage));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText(String.valueOf(progress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Each percent adds 5 to a base of 1500, so 60 saves 1800 and 100 saves 2000; the
                // value is only written to preferences and no frame is sent from here.
                int finalValue = 1500 + progress * 5;
                Log.d("SeekBarFinal", "用户停止触摸，当前进度: " + finalValue);
                SharedPreferences preferences = seekBar.getContext().getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("throttleValue_max", finalValue); // 保存油门最大值
                editor.apply();
            }
        });


        // Both sticks get topic, which the status-1 reply sets just before calling this.
        joystickLeft.setSerialNumber(topic);
        joystickRight.setSerialNumber(topic);
        PreferenceManager.setRunnablePosted(CarVideo.this,false);

        rootLayout.addView(seekBarValue);
        rootLayout.addView(seekBar);
        rootLayout.addView(joystickLeft);
        rootLayout.addView(joystickRight);
    }

    /**
     * Builds the overlay for types 3, 4 and 5: two ImageJoystickViews indexed 1 and 2 that share
     * joystickHandler, plus four buttons. Types 4 and 5 get their own drawables; every other type
     * uses the _new set.
     */
    private void addwjJoystick() {
        // 屏幕尺寸确定
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = (int) (displayMetrics.heightPixels * 0.5);

        // Sticks are 20% of the screen width with 100 dp as the floor, over half the screen
        // height, anchored to the bottom corners.
        int joystickSize = Math.max((int) (screenWidth * 0.2), (int) (100 * getResources().getDisplayMetrics().density));
        int leftBase;
        int leftKnob;
        int downIcon;
        int rightBase;
        int upIcon;
        int rightKnob;

        if( car_type==4){
            leftBase = R.drawable.joystick_base_a;
            leftKnob = R.drawable.joystick_knob_a;
            downIcon = R.drawable.down;
            rightBase = R.drawable.joystick_base_as;
            upIcon =  R.drawable.up;
            rightKnob = R.drawable.joystick_knob_a;
        }
        else if(car_type==5){
            leftBase = R.drawable.joystick_base_b;
            leftKnob = R.drawable.joystick_knob_b;
            downIcon = R.drawable.down;
            rightBase = R.drawable.joystick_base_bs;
            upIcon =  R.drawable.up;
            rightKnob = R.drawable.joystick_knob_b;
        }
        else{
            leftBase = R.drawable.joystick_base_new;
            leftKnob = R.drawable.joystick_knob_new;
            downIcon = R.drawable.down_new;
            rightBase = R.drawable.joystick_bases_new;
            upIcon =  R.drawable.up_new;
            rightKnob = R.drawable.joystick_knob_new;
        }



        // 创建左侧纵向摇操杆
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(joystickSize, screenHeight);
        leftParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        ImageJoystickView joystickLeft = new ImageJoystickView(this, null, leftBase, leftKnob,joystickHandler, 1,topic);
        leftParams.setMargins(leftMargin, 0, 0, 0);
        joystickLeft.setLayoutParams(leftParams);

        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);

        // 创建右侧横向摇操杆
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(joystickSize, screenHeight);
        rightParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        ImageJoystickView joystickRight = new ImageJoystickView(this, null, rightBase, rightKnob, joystickHandler, 2,topic);
        rightParams.setMargins(0, 0, rightMargin, 0);
        joystickRight.setLayoutParams(rightParams);

        // 添加到界面
        rootLayout.addView(joystickLeft);
        rootLayout.addView(joystickRight);

        // 创建布局用于放置按钮
        LinearLayout ll_buttons = new LinearLayout(this);
        ll_buttons.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // 置于屏幕底部
        ll_buttons.setLayoutParams(buttonsParams);

        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);

        // 第一行按钮
        LinearLayout ll_firstRow = new LinearLayout(this);
        ll_firstRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll_firstRow.setLayoutParams(firstRowParams);

        Button btn_square1 = new Button(this);
        btn_square1.setBackgroundResource(upIcon);
        LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(
                buttonWidth, // 宽度
                buttonHeight // 高度
        );
        // These margins are raw pixels, not dp, and all four buttons share this one params object.
        squareParams.setMargins(100, 10, 170, 50); // 设置按钮之间的间距
        btn_square1.setLayoutParams(squareParams);

        Button btn_square2 = new Button(this);
        btn_square2.setBackgroundResource(upIcon); // 使用与第一个按钮相同的图片
        btn_square2.setLayoutParams(squareParams);

        ll_firstRow.addView(btn_square1);
        ll_firstRow.addView(btn_square2);

        // 第二行按钮
        LinearLayout ll_secondRow = new LinearLayout(this);
        ll_secondRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams secondRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll_secondRow.setLayoutParams(secondRowParams);

        Button btn_triangle1 = new Button(this);
        btn_triangle1.setBackgroundResource(downIcon);
        btn_triangle1.setLayoutParams(squareParams);

        Button btn_triangle2 = new Button(this);
        btn_triangle2.setBackgroundResource(downIcon);
        btn_triangle2.setLayoutParams(squareParams);

        ll_secondRow.addView(btn_triangle1);
        ll_secondRow.addView(btn_triangle2);

        // 给按钮添加触摸监听器
        btn_square1.setOnTouchListener(new View.OnTouchListener() {
            // Each button sends 1 (up icon) or 2 (down icon) on ql or qr while pressed and 0 on
            // release, using topic rather than frameId as the frame id.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        client.sendMessage("+F+" + topic + "+ql#1" + "-");
                        return true;
                    case MotionEvent.ACTION_UP:
                        client.sendMessage("+F+" + topic + "+ql#0" + "-");
                        Log.d("ButtonEvent", "Button 1 Released");
                        v.performClick(); // 处理点击无障碍
                        return true;
                }
                return false;
            }
        });

        btn_square2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    client.sendMessage("+F+" + topic + "+qr#1" + "-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 2 Released");
                    client.sendMessage("+F+" + topic + "+qr#0" + "-");
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });

        btn_triangle1.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    client.sendMessage("+F+" + topic + "+ql#2" + "-");
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 3 Released");
                    client.sendMessage("+F+" + topic + "+ql#0" + "-");
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });

        btn_triangle2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    client.sendMessage("+F+" + topic + "+qr#2" + "-");
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    return true;
                case MotionEvent.ACTION_UP:
                    client.sendMessage("+F+" + topic + "+qr#0" + "-");
                    Log.d("ButtonEvent", "Button 4 Released");
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });
        ll_buttons.addView(ll_firstRow);
        ll_buttons.addView(ll_secondRow);
        // The button panel is built for all three types but attached only for type 3.
        if(car_type == 3){
        rootLayout.addView(ll_buttons);}
    }

    /**
     * Builds the overlay for types 7, 9 and 10 from JoyYystickView, which also receives car_type
     * and isCenter. Sticks are square at 40% of the shorter screen side, so 1080 px gives 432 px,
     * with 100 dp as the floor.
     */
    private void addYyJoystick() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // 计算摇操杆尺寸
        int joystickSize = (int) (Math.min(screenWidth, screenHeight) * 0.40);

        int leftBase, leftKnob, rightBase, rightKnob;
        // Type 9 gets its own drawable set; types 7 and 10 share the other one.
        if (car_type == 9) {
            leftBase = R.drawable.yy_wj_joystick_bases;
            leftKnob = R.drawable.yy_wj_joystick_knob;
            rightBase = R.drawable.yy_wj_joystick_base;
            rightKnob = R.drawable.yy_wj_joystick_knob;
        } else {
            leftBase = R.drawable.yy_joystick_base_a;
            leftKnob = R.drawable.yy_joystick_knob;
            rightBase = R.drawable.yy_joystick_base_as;
            rightKnob = R.drawable.yy_joystick_knob;
        }

        joystickSize = Math.max(joystickSize, (int) (100 * getResources().getDisplayMetrics().density));

        // 创建左侧纵向摇操杆
        JoyYystickView joystickLeft = new JoyYystickView(this, JoyYystickView.Direction.VERTICAL, leftBase, leftKnob, car_type, isCenter);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(joystickSize, joystickSize);
        leftParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        int leftMarginValue = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        int topMarginValue = getResources().getDimensionPixelSize(R.dimen.joystick_top_margin);
        leftParams.setMargins(leftMarginValue, topMarginValue, 0, 0);
        joystickLeft.setLayoutParams(leftParams);
        joystickLeft.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // 创建右侧横向摇操杆
        JoyYystickView joystickRight = new JoyYystickView(this, JoyYystickView.Direction.HORIZONTAL, rightBase, rightKnob, car_type, isCenter);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(joystickSize, joystickSize);
        rightParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        int rightMarginValue = getResources().getDimensionPixelSize(R.dimen.right_margin);
        rightParams.setMargins(0, topMarginValue, rightMarginValue, 0);
        joystickRight.setLayoutParams(rightParams);
        joystickRight.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // 创建 SeekBar 数值显示
        TextView seekBarValue = new TextView(this);
        seekBarValue.setId(View.generateViewId()); // 动态生成ID
        FrameLayout.LayoutParams seekBarValueParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        seekBarValueParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        int seekBarTextLeftMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int seekBarBottomMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValue.setTextColor(Color.WHITE);
        seekBarValueParams.setMargins(seekBarTextLeftMargin, 0, 0, seekBarBottomMargin);
        seekBarValue.setLayoutParams(seekBarValueParams);

        // 计算油门百分比
        int throttlePercentage;
        SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        int savedThrottleValueMax = preferences.getInt("throttleValue_max", 0);
        throttlePercentage = (int) ((savedThrottleValueMax - 1500) * 100 / 500 );

        joystickLeft.setSerialNumber(topic);
        joystickRight.setSerialNumber(topic);
        PreferenceManager.setRunnablePosted(CarVideo.this, false);

        rootLayout.addView(joystickLeft);
        // The right stick is added only for types 9 and 7. Types 8 and 10 get the left stick alone.
        if (car_type == 9 || car_type == 7) {
            rootLayout.addView(joystickRight);
        }

        // 创建布局用于放置按钮
        LinearLayout ll_buttons = new LinearLayout(this);
        ll_buttons.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // 置于屏幕底部
        ll_buttons.setLayoutParams(buttonsParams);

        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);

        // 第一行按钮
        LinearLayout ll_firstRow = new LinearLayout(this);
        ll_firstRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams firstRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll_firstRow.setLayoutParams(firstRowParams);

        Button btn_square1 = new Button(this);
        btn_square1.setBackgroundResource(R.drawable.yy_up_new); // Using the drawable
        LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(
                buttonWidth, // 宽度
                buttonHeight // 高度
        );
        squareParams.setMargins(170, 10, 170, 50); // 设置按钮之间的间距
        btn_square1.setLayoutParams(squareParams);

        Button btn_square2 = new Button(this);
        btn_square2.setBackgroundResource(R.drawable.yy_up_new); // Using the same drawable
        btn_square2.setLayoutParams(squareParams);

        ll_firstRow.addView(btn_square1);
        ll_firstRow.addView(btn_square2);

        // 第二行按钮
        LinearLayout ll_secondRow = new LinearLayout(this);
        ll_secondRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams secondRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        ll_secondRow.setLayoutParams(secondRowParams);

        Button btn_triangle1 = new Button(this);
        btn_triangle1.setBackgroundResource(R.drawable.yy_down_new);
        btn_triangle1.setLayoutParams(squareParams);

        Button btn_triangle2 = new Button(this);
        btn_triangle2.setBackgroundResource(R.drawable.yy_down_new);
        btn_triangle2.setLayoutParams(squareParams);

        ll_secondRow.addView(btn_triangle1);
        ll_secondRow.addView(btn_triangle2);

        // 心跳：按钮未按下时每秒发送中位值
        if (car_type == 9) {
            // For type 9, C6 and C7 each get 1500 every second unless their button is held; the
            // first beats go out one second after the overlay is built. The beat is always 1500,
            // while a release sends C5_stop or C6_stop, which parseYyAndAssign may have set
            // differently.
            c6HeartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isC6Active) {
                        client.sendMessage("+F+" + topic + "+C6#1500-");
                    }
                    c6HeartbeatHandler.postDelayed(this, 1000); // 每秒检查一次
                }
            };

            c7HeartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isC7Active) {
                        client.sendMessage("+F+" + topic + "+C7#1500-");
                    }
                    c7HeartbeatHandler.postDelayed(this, 1000); // 每秒检查一次
                }
            };
            // 启动心跳
            c6HeartbeatHandler.postDelayed(c6HeartbeatRunnable, 1000);
            c7HeartbeatHandler.postDelayed(c7HeartbeatRunnable, 1000);
        }

        // The left column drives C6 with the C5 values from ch4 and the right column drives C7
        // with the C6 values from ch5: press sends max or min, release sends stop, and the active
        // flag pauses that channel's heartbeat while held.
        btn_square1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        client.sendMessage("+F+" + topic + "+C6#" + C5_max + "-");
                        isC6Active = true;

                        return true;
                    case MotionEvent.ACTION_UP:
                        client.sendMessage("+F+" + topic + "+C6#" + C5_stop + "-");
                        isC6Active = false;
                        Log.d("ButtonEvent", "Button 1 Released");

                        v.performClick(); // 处理点击无障碍
                        return true;
                }
                return false;
            }
        });

        btn_square2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    client.sendMessage("+F+" + topic + "+C7#" + C6_max + "-");
                    isC7Active = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 2 Released");
                    client.sendMessage("+F+" + topic + "+C7#" + C6_stop + "-");
                    isC7Active = false;
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });

        btn_triangle1.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    client.sendMessage("+F+" + topic + "+C6#" + C5_min + "-");
                    isC6Active = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 3 Released");
                    client.sendMessage("+F+" + topic + "+C6#" + C5_stop + "-");
                    isC6Active = false;
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });

        btn_triangle2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    client.sendMessage("+F+" + topic + "+C7#" + C6_min + "-");
                    isC7Active = true;
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    return true;
                case MotionEvent.ACTION_UP:
                    client.sendMessage("+F+" + topic + "+C7#" + C6_stop + "-");
                    isC7Active = false;
                    Log.d("ButtonEvent", "Button 4 Released");
                    v.performClick(); // 处理点击无障碍
                    return true;
            }
            return false;
        });

        ll_buttons.addView(ll_firstRow);
        ll_buttons.addView(ll_secondRow);
        // The panel is built for types 7, 9 and 10 but attached only for type 9.
        if(car_type == 9){
        rootLayout.addView(ll_buttons);}
    }

    /**
     * Builds a sine tone as 16-bit little-endian PCM: 1 s at 8000 Hz and 440 Hz makes 8000 samples
     * in 16,000 bytes, each cycle spanning 8000 / 440, about 18.2 samples.
     */
    private byte[] generateTestAudioData(int durationSeconds, int sampleRate, double frequency) {
        int numSamples = durationSeconds * sampleRate;
        double[] samples = new double[numSamples];
        byte[] audioData = new byte[numSamples * 2];  // 每个采样点占2字节

        // 生成正弦波数据
        for (int i = 0; i < numSamples; i++) {
            samples[i] = Math.sin(2 * Math.PI * i / (sampleRate / frequency));
        }

        // 将采样点转换为16位PCM格式
        int idx = 0;
        for (int i = 0; i < numSamples; i++) {
            // Scaling by Short.MAX_VALUE keeps the peak in range; the low byte is written before
            // the high byte.
            short val = (short) (samples[i] * Short.MAX_VALUE);
            audioData[idx++] = (byte) (val & 0xFF);
            audioData[idx++] = (byte) ((val & 0xFF00) >>> 8);
        }

        return audioData;
    }

    /**
     * Logs in to the device named by devId. On success the toast is posted to the UI thread while
     * initMonitor runs on the thread that delivers the callback, and share mode then creates the
     * order; failure is only logged.
     */
    private void loginAndSetupMonitor() {
        DeviceManager.getInstance().loginDev(devId, new DeviceManager.OnDevManagerListener() {
            @Override
            public void onSuccess(String devId, int msgId, Object result) {
                runOnUiThread(() -> {
                    Toast.makeText(CarVideo.this, "视频加载成功", Toast.LENGTH_SHORT).show();
                });
                initMonitor();
                if (Objects.equals(type, "share")) {
                    CreateSharedVehicleOrder(serialNumber);
                    Log.e("onClicku:ssssss", "付费模式");
                }
            }

            @Override
            public void onFailed(String devId, int msgId, String jsonName, int errorId) {
                Log.e("CarVido", "视频加载失败: Error ID = " + errorId + ", Message ID = " + msgId + ", JSON Name = " + jsonName);
            }
        });
    }

    /**
     * Creates a player for the rear serial on every call, stores it in secondMediaManager in place
     * of any earlier one, and starts it.
     */
    private void initSecondMonitor() {
        ViewGroup container = findViewById(R.id.second_video_container);
        secondMediaManager = DeviceManager.getInstance().createMonitorPlayer(container, bk_image_device_serial);
        secondMediaManager.setStreamType(1);
        startSecondMonitor();
    }

    private void startSecondMonitor() {
        if (secondMediaManager != null) {
            secondMediaManager.startMonitor();
        }
    }

    /**
     * Creates and starts the main player for devId with stream type 1, windowed and with real-time
     * mode on.
     */
    private void initMonitor() {
        mediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, devId);
        mediaManager.setStreamType(1);

        mediaManager.setVideoFullScreen(false);// 设置是否全屏

        startMonitor();
        mediaManager.setRealTimeEnable(true);
        // The rear view is shown whenever the serial is not the empty string, so a null serial
        // passes this check as well.
        if (!Objects.equals(bk_image_device_serial, "")){

            frameLayout = findViewById(R.id.second_video_container);
            frameLayout.setVisibility(View.VISIBLE);

            TextView btn_bk = findViewById(R.id.btn_bk);
            btn_bk.setTextColor(Color.parseColor( "#FF8247"));
            initSecondMonitor();
        }
    }

    /**
     * Returns -1 until a main player exists.
     */
    public int getCurrentStreamType() {
        if (mediaManager != null) {
            return mediaManager.getStreamType();
        } else {
            return -1;
        }
    }

    private void startMonitor() {
        if (mediaManager != null) {
            mediaManager.startMonitor();
        }
    }





    /**
     * Back is swallowed, so the session ends only through the close button, the dialogs, the
     * timers or server replies.
     */
    @Override
    public void onBackPressed() {
        // 什么都不做，禁用返回键
    }

    /**
     * Heartbeats, the RTC channel, both camera managers, the paid countdown and the race clock are
     * released before super.onDestroy. The players and the order poll are released after it.
     */
    @Override
    protected void onDestroy() {
        // 停止所有的心跳 Handler
        if (c6HeartbeatHandler != null) {
            c6HeartbeatHandler.removeCallbacks(c6HeartbeatRunnable);
        }
        if (c7HeartbeatHandler != null) {
            c7HeartbeatHandler.removeCallbacks(c7HeartbeatRunnable);
        }
        if (mRtcSdk != null){
            mRtcSdk.Jni_CloseDevRtcAV(m_strDevIdKey);
        }
        // Nulling the surface makes frame draws still queued on mUiHandler skip drawing.
        if (mVideoSurface != null) {
            mVideoSurface.surfaceDestroyed(null);
            mVideoSurface = null; // 释放资源
        }
        if (rearCameraManager != null) {

            rearCameraManager.cleanup();
        }
        if (frontCameraManager != null) {
            frontCameraManager.disconnect();
        }
        countdownHandler.removeCallbacks(countdownRunnable);
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);

        super.onDestroy();
        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }

        handler.removeCallbacks(checkAndCompleteOrderRunnable);

        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        Log.d("onClicku:ssssss ", "cscssdsdsd准备销毁播放器");
    }

    /**
     * Called with each decoded I420 frame; it converts into the single shared RGB buffer and posts
     * the draw. Because the buffer is reused, a draw shows whatever the latest conversion wrote,
     * which may be a later frame than the one that posted it.
     */
    @Override
    public void OnFrameData(String conId, int vChn, int video_width, int video_height,
                            byte[] y, int y_rowbytes, byte[] u, int u_rowbytes,
                            byte[] v, int v_rowbytes) {
        mRtcSdk.Jni_I420ToRgb24(y, y_rowbytes, u, u_rowbytes, v, v_rowbytes,
                mVideoBuffer, mVideoBuffer.length, video_width, video_height);
        mUiHandler.post(() -> {
            if (mVideoSurface != null) {
                mVideoSurface.update(mVideoBuffer, video_width, video_height);
            }
        });
    }

    @Override
    public void OnIceStatus(String devId, int nState) {


    }

    /**
     * Returns 0 for every frame without reading the buffer.
     */
    @Override
    public int OnPreDeFrame(String devId, int nFrmType, byte[] buf, int nLen, int nOutLen) {
        return 0;
    }

    /**
     * Sweeps the overlay from 360 to 0 degrees linearly over cooldown ms, so with 3000 it shows
     * 180 at 1500 ms; at the end it clears isCooling, restores the button and sends the HH_min
     * release frame. Cancelling a running earlier animator fires its end listener, which sends
     * that release frame first.
     */
    private void startCoolDown(LinearLayout launchButtonLy, CoolDownSweepView coolDownView) {
        if (coolDownAnimator != null) {
            coolDownAnimator.cancel();
        }

        isCooling = true;
        coolDownView.setSweepAngle(360);
        coolDownView.setVisibility(View.VISIBLE);
        launchButtonLy.setEnabled(false);

        coolDownAnimator = ValueAnimator.ofFloat(360, 0);
        coolDownAnimator.setDuration(cooldown);
        coolDownAnimator.setInterpolator(new LinearInterpolator());
        coolDownAnimator.addUpdateListener(animation -> {
            float angle = (float) animation.getAnimatedValue();
            coolDownView.setSweepAngle(angle);
        });

        coolDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isCooling = false;
                coolDownView.setVisibility(View.GONE);
                launchButtonLy.setEnabled(true);
                launchButtonLy.setAlpha(1f);
                client.sendMessage("+F+" + frameId + "+" + bulletChannel + "#" + HH_min + "-");

            }
        });

        coolDownAnimator.start();
    }

    /**
     * Reads name#min-max#unused#stop: "ch4#1000-2000#x#1500" sets C5_min 1000, C5_max 2000 and
     * C5_stop 1500, and the third part is never read. ch1 to ch5 map to C2 to C6; unlike
     * parseAndAssign there is no enabled flag and no widget visibility change.
     */
    private void parseYyAndAssign(String name, String rangeStatus) {
        // 分割字符串，提取范围和停止值
        String[] parts = rangeStatus.split("#");
        if (parts.length == 4) {

            String channel =  parts[0];
            String[] range = parts[1].split("-");
            int min = Integer.parseInt(range[0]);   // 最小值
            int max =  Integer.parseInt(range[1]);// 最大值
            int stop = Integer.parseInt(parts[3]);




            if(channel .equals("ch1")) {

                C2_min = min;
                C2_max = max;
                C2_stop = stop;
            }
            if(channel .equals("ch2")) {

                C3_min = min;
                C3_max = max;
                C3_stop = stop;
            }
            if(channel .equals("ch3")) {

                C4_min = min;
                C4_max = max;
                C4_stop = stop;
            }
            if(channel .equals("ch4")) {

                C5_min = min;
                C5_max = max;
                C5_stop = stop;
            }
            if(channel .equals("ch5")) {

                C6_min = min;
                C6_max = max;
                C6_stop = stop;
            }
        } else {
            System.out.println("Invalid format for " + name);
        }

    }


}
