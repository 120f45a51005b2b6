/*
 * Runs a landscape remote-driving screen for one vehicle: onCreate reads serial_number and type,
 * getVehicleControlSettings loads channel ranges and car_type, and its reply calls
 * updateVehicleStatus("1"), whose reply supplies the camera peer id, the topic and the control
 * layout. Video arrives over WebRTC, signalled as JSON over the application's WebSocket
 * (connectto, _create, call, offer or answer, ICE) and drawn through remoteProxyRenderer. Driving
 * commands are text frames "+F+<id>+<channel>#<value>-" sent through SocketClient. Billing depends
 * on type and uses polling, a countdown and dialogs. The exit paths share one teardown: stop the
 * players, close the socket and MQTT, then finish.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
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

import androidx.annotation.NonNull;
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
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.wsvideo.AppRTCAudioManager;
import com.garnevex.xxwulian.ui.wsvideo.PeerConnectionClient;
import com.garnevex.xxwulian.ui.wsvideo.RHYuvHelper;
import com.garnevex.xxwulian.ui.wsvideo.RearCameraManager;
import com.garnevex.xxwulian.ui.wsvideo.WebSocketMsgCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class WsCarVideo extends AppCompatActivity implements IRtcIceLis, WebSocketMsgCallback, PeerConnectionClient.PeerConnectionEvents {

    // 常量定义
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Request code for the combined request in checkPermission; onRequestPermissionsResult does
     * not react to it.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Request code for the microphone prompt shown by btn_mic; onRequestPermissionsResult shows a
     * toast only for this code.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;


    /**
     * While true, raceTimeUpdateRunnable keeps rescheduling itself; stopRace clears it so the next
     * run stops the loop.
     */
    private boolean racing = false; // 标记当前是否正在进行定时

    /**
     * Lap state driven by MQTT "detected" messages: false means the next detection starts timing,
     * true means it closes the current lap and opens a new one.
     */
    private boolean lapRunning= false; // 标记当前是否已开始计时
    /**
     * Set before the score request and cleared in both its success and error callbacks, so a
     * second Submitscores call made while one is in flight is dropped.
     */
    private boolean isSubmitting = false; // 防止重复提交成绩

    /**
     * Runs countdownRunnable; created during construction, so it posts to the main thread that
     * builds the activity.
     */
    private Handler countdownHandler = new Handler();
    // 属性定义
    private int cooldown;
    /**
     * Shared SocketClient that carries every "+F+...-" control command; closed by each teardown
     * path.
     */
    private SocketClient client;


    /**
     * Throttle upper limit from the settings reply; for car type 1 it is stored in
     * SharedPreferences, where addJoystick reads it back.
     */
    private int throttleValue_max=2000;
    /**
     * Steering midpoint from the settings reply, sent once as the OM command when car types 1 and
     * 8 set up their controls.
     */
    private int on_directionValue=1500;

    /**
     * Low and high values for the gear toggle on C1, also used as the fire and reset values of the
     * launch button's bullet channel.
     */
    private int HH_max = 2000;
    private int HH_min = 1000;
    /**
     * C2 range: seekBarCH1 maps onto it, and the yy_fd buttons send its ends on C1. parseAndAssign
     * and parseYyAndAssign overwrite it from the ch1 entry.
     */
    private int C2_max = 2500;
    private int C2_min = 500;
    /**
     * Value sent on C1 when a yy_fd button is released.
     */
    private int C2_stop=1500;
    /**
     * C3 range used by seekBarCH2, filled from the ch2 entry.
     */
    private int C3_max = 2500;
    private int C3_min = 500;
    private int C3_stop=1500;
    /**
     * C4 range: btn_qq sends C4_min or C4_max, filled from the ch3 entry.
     */
    private int C4_max = 2000;
    private int C4_min = 1000;
    private int C4_stop=1500;
    /**
     * C5 range, filled from the ch4 entry. btn_hq sends it on C5, while the left-hand yy buttons
     * send these values on channel C6.
     */
    private int C5_max = 2000;
    private int C5_min = 1000;
    private int C5_stop=1500;

    /**
     * C6 range, filled from the ch5 entry by parseYyAndAssign; the right-hand yy buttons send
     * these values on channel C7.
     */
    private int C6_max = 2000;
    private int C6_min = 1000;
    private int C6_stop=1500;
    /**
     * Local identity from AppData, written into the "from" field of every signalling message.
     */
    public String ownid;
    /**
     * A fresh random UUID on each initVideoComponents call. OnWebSocketMessage drops any message
     * carrying another sessionId, so replies addressed to an earlier connection are ignored after
     * a restart.
     */
    public String sessionId;

    /**
     * Channel name from the settings reply, used by the launch button. Commands built from it
     * before the reply arrives carry "null".
     */
    private String bulletChannel;

    /**
     * Set by stopRace; the lap duration itself is measured from startTime.
     */
    private long raceEndTime;
    private RearCameraManager rearCameraManager;
    private FrontCameraManager frontCameraManager;
    /**
     * Created for car types 3, 4 and 5 before addwjJoystick, which hands it to both
     * ImageJoystickView instances.
     */
    private JoystickHandler joystickHandler;
    /**
     * Waiting overlay over the video, hidden by callConnected once the WebRTC call is up.
     */
    private LinearLayout dev_video_new_ll_Wait;
    /**
     * Shared by the black-screen dialog and setupDialogDismissLogic; showing a result dialog first
     * dismisses whatever this holds.
     */
    private AlertDialog dialog;
    /**
     * rootLayout and videoContainer resolve to the same view id, so the generated joysticks are
     * added on top of the video container.
     */
    private FrameLayout rootLayout, map,frameLayout;
    /**
     * topic arrives in the status reply and is the id used by the joystick views and by the
     * generated buttons' commands.
     */
    private String type,topic;
    /**
     * Target id for all signalling messages; stays null until the status reply supplies
     * image_device_serial, which is why initVideoComponents only sends connectto when it is set.
     */
    public String peerid;
    public String peeridSecond;
    /**
     * Starts as "" so the isEmpty checks work before the status reply. Its length of 26 or 12
     * selects which extra-camera manager is used.
     */
    private String bk_image_device_serial = "";
    private String reservation_id;
    /**
     * ICE server string echoed to the peer in the __offer and __call messages; handleCreate
     * prefers the domain-name variant when it is non-empty.
     */
    private String iceserver;
    /**
     * is_center from the settings reply, passed to each JoyYystickView.
     */
    private int isCenter;
    /**
     * Device id used to log in and create the main monitor player; set from image_device_serial.
     */
    private String devId;

    /**
     * Native helper whose Jni_I420ToRgb24 converts incoming frames in OnFrameData.
     */
    private MiniNet2 mRtcSdk;
    private VideoSurface mVideoSurface;
    /**
     * Destination of the RGB24 conversion in OnFrameData, reused for every frame; its length is
     * passed to the converter as the capacity.
     */
    private byte[] mVideoBuffer;
    private SurfaceView surfaceView;
    /**
     * "0" means no order yet. payStatus or CreateSharedVehicleOrder replace it, and CompleteOrder
     * skips the network call and tears down directly while it is "0".
     */
    private String order_id;
    private LinearLayout launchButtonLy;

    private String serialNumber;
    /**
     * Vehicle model code from the settings reply; it chooses which control set the status reply
     * builds and which drawables are used.
     */
    private int car_type;
    /**
     * Value 1 switches on race timing: the MQTT client is started and the lap timer views are
     * shown.
     */
    private int car_category;

    /**
     * Becomes the MQTT topic when car_category is 1.
     */
    private String car_id;
    /**
     * Id placed after "+F+" in commands built with it. onCreate sets it to the serial number; the
     * status reply replaces it with topic for car types 1 and 8.
     */
    private String frameId;
    private int m_HasPlayDevAudio = 0; // 是否真正播放了音频数据，播放了就要提示
    private int m_nReqDevVoice = 0; // 设备端通知要采集音频数据，该音频数据是要发送到设备端

    private ApiService apiService;

    /**
     * When true, CreatePeerConnection builds DataChannelParameters so the peer connection gets a
     * data channel.
     */
    private boolean isUseDataChennel = true;

    /**
     * Requested mic and speaker states. The buttons toggle them, and onConnected applies both
     * again once the call is up.
     */
    private boolean micOn = false;
    private boolean speakerOn = false;

    private SurfaceViewRenderer rearVideoRenderer;
    /**
     * Tracks whether the extra camera is showing; the status reply sets it true when it connects
     * the camera automatically.
     */
    boolean rearCameraOn = false;

    private VideoSurface rearVideoSurface;

    /**
     * Default MQTT topic, replaced by car_id before initializeMqttClient subscribes.
     */
    private  String mqttTopic = "CCDBA72E62F0";


    private TextView btn_CH1, btn_CH2, btn_topname,btn_height, btn_led, btn_spled, btn_qq, btn_hq, btn_bk, btn_top, btn_map;

    /**
     * Null whenever MQTT is not connected; disconnectMqttClient clears it so repeated calls do
     * nothing.
     */
    private MqttHelper mqttHelper;

    private SeekBar seekBarCH1, seekBarCH2;

    /**
     * Hidden at start and made visible only for car type 8 by the status reply.
     */
    private ImageView yy_fd_up, yy_fd_down;

    /**
     * Elapsed-time counter shown by checkAndCompleteOrderRunnable, advanced by 2 per 2000 ms tick.
     * Local variables named seconds elsewhere shadow it.
     */
    private int seconds = 0;
    /**
     * True until a status poll reports start_status "false". Once false, teardown stops sending
     * status "2" and the completion message states that the vehicle was taken over.
     */
    private boolean is_stop = true;


    // 获取当前时间作为开始时间
    private long startTime;
    /**
     * Wall-clock deadline of the paid countdown, set by startCountdown.
     */
    private long endTime;

    // 主线程 Handler
    private final Handler handlers = new Handler(Looper.getMainLooper());

    /**
     * Player for the main camera, created by initMonitor; each teardown stops and destroys it if
     * present.
     */
    private MonitorManager mediaManager;

    /**
     * Player for the second container, replaced on every initSecondMonitor call.
     */
    private MonitorManager secondMediaManager;

    private boolean isRunning = false;

    /**
     * Becomes true once the black-screen dialog is resolved by a button or by its countdown; the
     * dismiss listener queries payment only while it is false.
     */
    private boolean ison = false;

    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, the launch button ignores touches; startCoolDown sets it and the animator's end
     * clears it.
     */
    private boolean isCooling = false; // 倒计时状态
    private ValueAnimator coolDownAnimator;

    private boolean isHighQuality = true; // 初始为高画质
    /**
     * Stream name sent as "source" in the __call message; btn_viodo switches it before restarting
     * WebRTC.
     */
    private String currentVideoSource = "MainStream"; // 默认主流
    /**
     * Container handed to createMonitorPlayer for the main camera.
     */
    private ViewGroup videoContainer;
    /**
     * Heartbeat handlers for car type 9, removed in onDestroy. While the matching button is held,
     * the active flag suppresses the idle heartbeat.
     */
    private Handler c6HeartbeatHandler = new Handler();
    private Handler c7HeartbeatHandler = new Handler();
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP of the button pair for each channel.
     */
    private boolean isC6Active = false;
    private boolean isC7Active = false;
    private Runnable c6HeartbeatRunnable;
    private Runnable c7HeartbeatRunnable;

    // 方法实现
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        // super.onCreate must run before the window, content view and orientation are configured.
        super.onCreate(savedInstanceState);
        // The singleton SocketClient is reused. allowReconnect and ensureConnected prepare it so
        // that the listeners below can send at once.
        client = SocketClient.getInstance();
        client.allowReconnect();
        client.ensureConnected();  // 检查并确保连接

        // apiService posts every HTTP request here; its callbacks update views directly.
        apiService = new ApiService(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Full screen, with the action bar hidden above, so the video and controls cover the whole
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_ws_car_video);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // "0" is the no-order sentinel tested by CompleteOrder and checkAndCompleteOrderRunnable,
        // and it is also sent in the status URL.
        order_id = "0";
        Intent intent = getIntent();
        serialNumber = intent.getStringExtra("serial_number");
        type = intent.getStringExtra("type");
        // Without a serial number nothing is fetched, so no video or controls are ever set up and
        // only the toast appears.
        if (serialNumber != null) {
            // share_a first shows the black-screen check, which decides whether the paid countdown
            // starts.
            if (Objects.equals(type, "share_a")) {
                Log.e("WsCarVideo", "进入场地付费模式");
                frameId = serialNumber;
                showBlackScreenDialog();
                // Starts the chain: the settings reply sets car_type and the ranges, then requests
                // status "1", whose reply builds the controls for that car_type.
                getVehicleControlSettings(serialNumber);
                // First status poll, sent with order_id "0"; car type 1 keeps polling through
                // checkAndCompleteOrderRunnable.
                VehicleStatusManager(serialNumber);
            } else {
                frameId = serialNumber;
                getVehicleControlSettings(frameId);
                VehicleStatusManager(serialNumber);
            }
        } else {
            Log.e("WsCarVideo", "未接收到serial_number参数");
            // 提示用户或采取其他措施
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }




        videoContainer = findViewById(R.id.fl_video_container);


        dev_video_new_ll_Wait=findViewById(R.id.dev_video_new_ll_Wait);

        // Same view as videoContainer, so controls added to rootLayout overlay the video.
        rootLayout = findViewById(R.id.fl_video_container);
        frameLayout = findViewById(R.id.second_video_container); // 初始化frameLayout
        frameLayout.setVisibility(View.GONE); // 一开始隐藏frameLayout


        TextView closeButton = findViewById(R.id.btn_close);
        // Icon font from assets; the buttons show glyphs from it, and the code switches them by
        // setting different text.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        closeButton.setTypeface(iconFont);
        seekBarCH1 = findViewById(R.id.seekBar_CH1);
        seekBarCH2 = findViewById(R.id.seekBar_CH2);


        TextView jb = findViewById(R.id.btn_jb);
        jb.setTypeface(iconFont);
        TextView btn_launch = findViewById(R.id.btn_launch);
        btn_launch.setTypeface(iconFont);


        // The channel sliders and labels stay hidden until parseAndAssign finds an enabled ch1 or
        // ch2 entry.
        btn_CH1 = findViewById(R.id.btn_CH1);
        btn_CH2 = findViewById(R.id.btn_CH2);
        btn_CH1.setVisibility(View.GONE);
        btn_CH2.setVisibility(View.GONE);

        seekBarCH2.setVisibility(View.GONE);
        seekBarCH1.setVisibility(View.GONE);

        // Hidden here; the status reply shows them only for car type 8.
        yy_fd_up = findViewById(R.id.yy_fd_up);
        yy_fd_down = findViewById(R.id.yy_fd_down);

        yy_fd_up.setVisibility(View.GONE);
        yy_fd_down.setVisibility(View.GONE);



        map = findViewById(R.id.map);




        // Shared by the paid countdown and the order-poll timer, so whichever runs last sets the
        // text.
        timerTextView = findViewById(R.id.btn_start_time);
        btn_top = findViewById(R.id.btn_top);
        btn_topname = findViewById(R.id.btn_topname);

        // Opens the report dialog for this serial number; the isMuted field is not read.
        jb.setOnClickListener(new View.OnClickListener() {
            boolean isMuted=true;

            @Override
            public void onClick(View view) {
                // 弹出举报对话框
                ReportDialogFragment dialogFragment = ReportDialogFragment.newInstance(serialNumber);
                dialogFragment.show(getSupportFragmentManager(), "report_dialog");
            }
        });

        // Maps the 0–100 slider onto the C2 range and sends it on C2 on every change, including
        // changes not made by the user.
        seekBarCH1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int range = C2_max - C2_min;
                // Multiplication comes before division so integer math keeps precision: with C2
                // 500..2500 and progress 50, 50*2000/100+500 = 1500.
                int scaledValue = (int) ((progress + 0) * range / 100 + C2_min);
                String s = "+F+" + frameId + "+C2#" + scaledValue + "-";
                // 当SeekBar的进度改变时调用
                client.sendMessage(s);
            }



            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 当用户开始触摸SeekBar时调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 当用户停止触摸SeekBar时调用
            }
        });
        // Same mapping as the CH1 slider, onto the C3 range on channel C3.
        seekBarCH2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int range = C3_max - C3_min;
                int scaledValue = (int) ((progress + 0) * range / 100 + C3_min);
                String s = "+F+" + frameId + "+C3#" + scaledValue + "-";
                // 当SeekBar的进度改变时调用
                client.sendMessage(s);
                Log.e("onProgressChanged: ", String.valueOf(scaledValue));

                // At the top of the default C3 range only extra log lines are written; nothing
                // else differs.
                if (scaledValue == 2500) {
                    Log.e("onProgressChanged: ", String.valueOf(scaledValue));
                    Log.e("onProgressChanged: ", "反转");

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 当用户开始触摸SeekBar时调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 当用户停止触摸SeekBar时调用
            }
        });
        // Exit depends on type: share completes the order with pay "b", share_password and my_car
        // release the vehicle and finish at once, share_a asks the user first. Any other type
        // makes the close button do nothing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Objects.equals(type, "share")) {
                    Log.e("onClicku:ssssss", "付费模式");
                    // While order_id is still "0", CompleteOrder skips the server and runs
                    // autoConfirmActions directly.
                    CompleteOrder(order_id, "b");
                } else if (Objects.equals(type, "share_password")||Objects.equals(type, "my_car")) {
                    Log.e("onClicku:ssssss", "密码模式或自驾模式");
                    // Sends status "2", the value every exit path sends before leaving.
                    updateVehicleStatus(serialNumber, "2");
                    if (mediaManager != null) {
                        mediaManager.stopPlay();
                        mediaManager.destroyPlay();
                    }
                    // Stops the 2000 ms status and order poll so it cannot fire after the activity
                    // finishes.
                    handler.removeCallbacks(checkAndCompleteOrderRunnable);
                    // 停止车尾摄像头播放
                    if (secondMediaManager != null) {
                        secondMediaManager.stopPlay();
                        secondMediaManager.destroyPlay();
                    }
                    // The control socket and MQTT are closed before finish so that no command is
                    // sent after leaving.
                    client.closeConnection();
                    disconnectMqttClient(); // 断开MQTT连接
                    finish();
                }
                if (Objects.equals(type, "share_a")) {
                    showCustomDialog();
                    Log.e("WsCarVideo", "场地付费模式");
                }
            }
        });
        // 初始化按钮
        TextView btn_sound = findViewById(R.id.btn_sound);
        TextView btn_mic = findViewById(R.id.btn_mic);
        TextView btn_viodo = findViewById(R.id.btn_viodo);
        btn_height = findViewById(R.id.btn_hight);
        btn_led = findViewById(R.id.btn_led);
        TextView btn_battery = findViewById(R.id.btn_battery);
        TextView btn_voltage = findViewById(R.id.btn_voltage);
        TextView btn_start = findViewById(R.id.btn_start);
        btn_spled = findViewById(R.id.btn_spled);
        btn_bk = findViewById(R.id.btn_bk);
        TextView btn_sf = findViewById(R.id.btn_sfff);
        btn_qq = findViewById(R.id.btn_qq);
        btn_hq = findViewById(R.id.btn_hq);

        // 设置图标字体
        btn_qq.setTypeface(iconFont);
        btn_hq.setTypeface(iconFont);
        btn_qq.setVisibility(View.GONE);
        btn_hq.setVisibility(View.GONE);

        btn_sound.setTypeface(iconFont);
        btn_mic.setTypeface(iconFont);
        btn_viodo.setTypeface(iconFont);
        btn_height.setTypeface(iconFont);
        btn_led.setTypeface(iconFont);
        btn_spled.setTypeface(iconFont);
        btn_voltage.setTypeface(iconFont);
        btn_battery.setTypeface(iconFont);
        btn_start.setTypeface(iconFont);
        btn_bk.setTypeface(iconFont);
        btn_sf.setTypeface(iconFont);
        map.setVisibility(View.GONE);

        btn_sf.setVisibility(View.GONE);
        btn_top.setVisibility(View.GONE);
        btn_topname.setVisibility(View.GONE);




        // Toggles the size of the second video container and rebuilds its player. At density 3 the
        // large size is 834 x 651 px with margins of -81 px top and 210 px end; the small size is
        // 534 x 351 px.
        btn_sf.setOnClickListener(new View.OnClickListener() {

            boolean isSmall = true;
            @Override
            public void onClick(View view) {
                isSmall = !isSmall; // 取反


                // The toggle has already flipped when this returns, so the next click applies the
                // other size.
                if (secondMediaManager == null) {
                    Toast.makeText(WsCarVideo.this, "未初始化", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isSmall == false) {
                    btn_sf.setTextColor(Color.parseColor("#FFFFFF"));
                    // 当 isSmall 为 false 时
                    FrameLayout frameLayout = findViewById(R.id.second_video_container);  // 获取 FrameLayout
                    float scale = getResources().getDisplayMetrics().density;  // 获取设备的密度
                    int width = (int) (278 * scale);  // 将 dp 转换为像素
                    int height = (int) (217 * scale);  // 将 dp 转换为像素

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);  // 设置新的宽度和高度
                    params.gravity = Gravity.TOP | Gravity.RIGHT;  // 设置靠上和靠右
                    params.topMargin = (int) (-27 * scale);  // 设置顶部外边距，单位dp
                    params.setMarginEnd((int) (70 * scale));  // 设置右边距，单位dp 70dp
                    frameLayout.setLayoutParams(params);  // 应用新的布局参数

                    // Each click creates a new player through initSecondMonitor and replaces
                    // secondMediaManager.
                    initSecondMonitor();
                } else {
                    btn_sf.setTextColor(Color.parseColor("#FF8247"));
                    // 当 isSmall 为 true 时
                    FrameLayout frameLayout = findViewById(R.id.second_video_container);  // 获取 FrameLayout
                    float scale = getResources().getDisplayMetrics().density;  // 获取设备的密度
                    int width = (int) (178 * scale);  // 将 dp 转换为像素
                    int height = (int) (117 * scale);  // 将 dp 转换为像素

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);  // 设置新的宽度和高度
                    params.gravity = Gravity.TOP | Gravity.RIGHT;  // 设置靠上和靠右
                    params.topMargin = (int) (-7 * scale);  // 设置顶部外边距，单位dp
                    params.setMarginEnd((int) (70 * scale));  // 设置右边距，单位dp 70dp
                    frameLayout.setLayoutParams(params);  // 应用新的布局参数
                    initSecondMonitor();
                }
            }
        });

        // 设置按钮点击事件
        btn_qq.setOnClickListener(new View.OnClickListener() {
            boolean diffOff = true;
            public void onClick(View view) {
                diffOff = !diffOff; // 取反
                if (diffOff == false) {
                    Toast.makeText(WsCarVideo.this, "前差速开启", Toast.LENGTH_SHORT).show();
                    String s="+F+"+frameId+"+C4#"+C4_min+"-";
                    client.sendMessage(s); // 发送开始命令
                } else {
                    Toast.makeText(WsCarVideo.this, "前差速关闭", Toast.LENGTH_SHORT).show();
                    String s="+F+"+frameId+"+C4#"+C4_max+"-";
                    client.sendMessage(s); // 发送开始命令
                }
            }
        });

        // Same toggle for C5: the first click sends C5_min.
        btn_hq.setOnClickListener(new View.OnClickListener() {
            boolean diffOff = true;
            public void onClick(View view) {
                diffOff = !diffOff; // 取反
                if (diffOff == false) {
                    Toast.makeText(WsCarVideo.this, "后差速开启", Toast.LENGTH_SHORT).show();
                    String s="+F+"+frameId+"+C5#"+C5_min+"-";
                    client.sendMessage(s); // 发送开始命令
                } else {
                    Toast.makeText(WsCarVideo.this, "后差速关闭", Toast.LENGTH_SHORT).show();
                    String s="+F+"+frameId+"+C5#"+C5_max+"-";
                    client.sendMessage(s); // 发送开始命令
                }
            }
        });


        // The renderer is used for the 26-character camera id through RearCameraManager; the
        // VideoSurface below is used for 12-character ids.
        rearVideoRenderer = findViewById(R.id.dev_video_second_VideoSurface);
        // 传递 WsCarVideo 的实例作为第一个参数
        rearCameraManager = new RearCameraManager(WsCarVideo.this, rearVideoRenderer);


        rearVideoSurface = findViewById(R.id.dev_video_second_VideoSurfaceo);

        frontCameraManager = new FrontCameraManager(WsCarVideo.this, rearVideoSurface);


        btn_bk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bk_image_device_serial is filled in by the status reply and is empty until then.
                // Its length selects the camera: 26 characters use RearCameraManager on the
                // SurfaceViewRenderer, 12 use FrontCameraManager on the VideoSurface, and any other
                // length only toggles the colour. rearCameraOn true means the extra camera is
                // showing.
                if (!bk_image_device_serial.isEmpty()) {
                    rearCameraOn = !rearCameraOn; // 取反

                    if (rearCameraOn == false) {
                        btn_bk.setTextColor(Color.parseColor("#FFFFFF"));
                        if (bk_image_device_serial.length()==26) {
                            rearVideoRenderer.setVisibility(View.GONE);
                            rearCameraManager.disconnect();
                        }
                        else if(bk_image_device_serial.length()==12)
                        {
                            rearVideoSurface.setVisibility(View.GONE);
                            frontCameraManager.disconnect();
                        }
                        btn_sf.setVisibility(View.GONE);
                        btn_sf.setVisibility(View.GONE);
                    } else {

                        btn_bk.setTextColor(Color.parseColor("#FF8247"));
                        if (bk_image_device_serial.length()==26) {
                            rearVideoRenderer.setVisibility(View.VISIBLE);
                            rearCameraManager.connect(bk_image_device_serial);
                        }
                        else if(bk_image_device_serial.length()==12)
                        {
                            rearVideoSurface.setVisibility(View.VISIBLE);
                            frontCameraManager.connect(bk_image_device_serial);
                        }
                    }
                } else {
                    Toast.makeText(WsCarVideo.this, "未配置后摄", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ledOff starts true, so the first click sends HO#1000 and colours the button orange; the
        // next sends HO#2000.
        btn_led.setOnClickListener(new View.OnClickListener() {
            boolean ledOff = true;
            public void onClick(View view) {
                ledOff = !ledOff; // 取反
                if (ledOff == false) {
                    btn_led.setTextColor(Color.parseColor("#FF8247"));
                    String s="+F+"+frameId+"+HO#1000-";
                    client.sendMessage(s); // 发送开始命令
                } else {
                    btn_led.setTextColor(Color.parseColor("#FFFFFF"));
                    String s = "+F+" + frameId + "+HO#2000-";
                    client.sendMessage(s); // 发送开始命令
                }
            }
        });
        // 设置按钮点击事件 btn_spled
        btn_spled.setOnClickListener(new View.OnClickListener() {
            boolean isGreen = true;
            public void onClick(View view) {
                isGreen = !isGreen; // 取反
                if (isGreen == true) {
                    btn_spled.setTextColor(Color.parseColor("#2aa515"));
                    String s="+F+"+frameId+"+HP#1000-";
                    client.sendMessage(s); // 发送开始命令
                } else {
                    btn_spled.setTextColor(Color.parseColor("#ff0000"));
                    String s = "+F+" + frameId + "+HP#2000-";
                    client.sendMessage(s); // 发送开始命令
                }
            }
        });

        // lowGear starts true, so the first click selects the high gear with HH_max on C1, and the
        // next returns to HH_min.
        btn_height.setOnClickListener(new View.OnClickListener() {
            boolean lowGear = true;
            public void onClick(View view) {
                lowGear = !lowGear; // 取反
                Toast.makeText(getApplicationContext(), lowGear ? "低档" : "高档", Toast.LENGTH_SHORT).show();
                if (lowGear) {
                    btn_height.setText("\ue8bd");
                    String s = "+F+" + frameId + "+C1#" + HH_min + "-";
                    client.sendMessage(s); // 发送开始命令
                } else {
                    btn_height.setText("\ue8be");
                    String s="+F+"+frameId+"+C1#"+HH_max+"-";
                    client.sendMessage(s); // 发送开始命令
                }
            }
        });
        CoolDownSweepView coolDownView = findViewById(R.id.coolDownView);

        launchButtonLy= findViewById(R.id.btn_launch_ly); // 确保与布局文件中的ID一致

        // 设置触摸监听器
        launchButtonLy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (isCooling) {
                    return true; // 处于冷却期间，忽略触摸事件
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 触摸开始时的逻辑，例如发送开始命令
                        v.setAlpha(0.7f);
                        // frameId and bulletChannel come from network replies. Until they
                        // arrive, string concatenation writes "null" in their place.
                        String s = "+F+" + frameId + "+" + bulletChannel + "#" + HH_max + "-";
                        client.sendMessage(s); // 发送开始命令
                        startCoolDown(launchButtonLy,coolDownView);
                        return true;

                    // Release and cancel are consumed but send nothing; the reset value comes only
                    // from the end of the cooldown animation.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return true;
                }
                return false;
            }
        });

//VIDEO SOURCE
        btn_viodo.setOnClickListener(new View.OnClickListener() {
            boolean subStream = true;

            @Override
            public void onClick(View view) {
                subStream = !subStream; // 取反
                if (subStream == true) {
                    btn_viodo.setText("\ue624"); // 设置为一种图标
                    currentVideoSource = "SubStream";
                } else {
                    btn_viodo.setText("\ue634"); // 设置为另一种图标
                    currentVideoSource = "MainStream";
                }
                // 调用此方法重新建立WebRTC连接以切换流
                restartWebRTCConnection();
            }
        });




        // 设置按钮点击事件
        btn_sound.setOnClickListener(new View.OnClickListener() {
            // Toggles speaker output only after the peer connection client exists; the isMuted
            // field is not read.
            boolean isMuted = true;

            @Override
            public void onClick(View view) {
                /*
                 * 播放设备端音频
                 */
                if (peerConnectionClient != null) {
                    // Only takes effect once the peer connection client exists. onConnected
                    // applies speakerOn again when the call connects.
                    speakerOn = !speakerOn;
                    peerConnectionClient.setAudioSpeakEnabled(speakerOn);
                    if(speakerOn){
                        btn_sound.setText("\ue8b8");
                    } else {
                        btn_sound.setText("\ueca9"); // 设置为另一种图标
                    }
                }

            }
        });
        // Without RECORD_AUDIO it explains and requests the permission, and the user must click
        // again after granting. With it, micOn is flipped on the peer connection client.
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查麦克风权限
                if (ContextCompat.checkSelfPermission(WsCarVideo.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 权限未授予，请求权限
                    new AlertDialog.Builder(WsCarVideo.this)
                            .setTitle("需要麦克风权限")
                            .setMessage("此功能需要麦克风权限来进行语音对讲。请允许权限以使用此功能。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(WsCarVideo.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            REQUEST_RECORD_AUDIO_PERMISSION);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create()
                            .show();
                } else {
                    // 权限已授予，切换本地麦克风
                    if (peerConnectionClient != null) {
                        // onConnected applies micOn again when the call connects.
                        micOn = !micOn;
                        peerConnectionClient.setAudioEnabled(micOn);
                        if(micOn){
                            btn_mic.setText("\ue697");
                        } else {
                            btn_mic.setText("\ue698"); // 设置为另一种图标
                        }
                    }

                }
            }
        });




        // Runs after every view lookup because it needs pipRenderer, and it registers this
        // activity for WebSocket messages.
        initVideoComponents();

        // Hold-to-move on channel C1: press sends C2_max and release sends C2_stop. Returning true
        // keeps the gesture so ACTION_UP arrives.
        yy_fd_up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "1");
                        String s1 = "+F+" + frameId + "+C1#" + C2_max + "-";
                        client.sendMessage(s1);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("ButtonEvent", "2");
                        String s = "+F+" + frameId + "+C1#" + C2_stop + "-";
                        client.sendMessage(s);
                        break;
                }
                return true;
            }
        });

        // Mirror of the up button: press sends C2_min on C1 and release sends C2_stop.
        yy_fd_down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "1");
                        String s1 = "+F+" + frameId + "+C1#" + C2_min + "-";
                        client.sendMessage(s1);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("ButtonEvent", "2");
                        String s = "+F+" + frameId + "+C1#" + C2_stop + "-";
                        client.sendMessage(s);
                        break;
                }
                return true;
            }
        });
    }

    private void initVideoComponents() {
         // Also called by restartWebRTCConnection, so every object created here is rebuilt on each
         // stream switch.
         pipRenderer = findViewById(R.id.dev_video_new_VideoSurface);

        // 初始化 EglBase
        eglBase = EglBase.create();

        // 初始化 SurfaceViewRenderer
        pipRenderer.init(eglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // 初始化渲染器
        remoteProxyRenderer.setTarget(pipRenderer);


        AppData appData = (AppData)getApplication();
        ownid = appData.ownid;
        // The new sessionId makes OnWebSocketMessage ignore messages meant for a previous
        // connection.
        sessionId =UUID.randomUUID().toString();
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        List<IceCandidate> iceCandidates = new ArrayList<>();
        // The signalling parameters start with no ICE servers and no offer. handleCreate fills the
        // ICE servers from the _create message, and the flag given here decides offer or answer.
        signalingParameters = new PeerConnectionClient.SignalingParameters(iceServers, false, peerid, null, iceCandidates);
        CreatePeerConnection();
        appData.AddWebSocketListener(WsCarVideo.this);
        // connectto needs peerid. On first start peerid is usually still null, and
        // updateVehicleStatus sends connectto once it learns the id.
        if(appData.WebSocketIsOpen()&&peerid!=null)
        {
            Singlesendconnectto();
        }

    }


    /**
     * Collects every missing permission and asks for them in one request under REQUEST_CODE.
     */
    private void checkPermission() {
        // 检查权限
        List<String> permsRequest = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d("WsCarVideo","没有相机权限，申请中。。。");
            permsRequest.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d("WsCarVideo","没有Audio权限，申请中。。。");
            permsRequest.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("WsCarVideo","没有Local权限，申请中。。。");
            permsRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("WsCarVideo","没有Local权限，申请中。。。");
            permsRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.d("WsCarVideo","没有Local权限，申请中。。。");
            permsRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (permsRequest.size() > 0) {
            ActivityCompat.requestPermissions(this, permsRequest.toArray(new String[0]), REQUEST_CODE);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 发送connectto
    //////////////////////////////////////////////////////////////////////
    private void Singlesendconnectto () {
        // First signalling step: __connectto addressed to peerid. The server is expected to reply
        // with _create for this sessionId, which OnWebSocketMessage passes to handleCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                JSONObject jsonObject = new JSONObject();
                final String localId = UUID.randomUUID().toString();
                try {
                    jsonObject.put("eventName", "__connectto");
                    JSONObject data = new JSONObject();
                    data.put("sessionId", sessionId);
                    data.put("sessionType", "app");
                    data.put("messageId", localId);
                    data.put("from", ownid);
                    data.put("to", peerid);
                    jsonObject.put("data", data);
                    Log.d("C->WSS: ", jsonObject.toString());
                    appData.wsSend(jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    // ---------------------------------------------------------------------
    // Peer connection interfaces
    // ---------------------------------------------------------------------
    void CreatePeerConnection() {
        // Data channel settings are built only when isUseDataChennel is set; otherwise null is
        // passed to the parameters.
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (isUseDataChennel) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1, 30, "", false, 0);
        }

        // Fixed media settings. handleCreate reads videoCallEnabled from this object and
        // onLocalDescription reads videoMaxBitrate.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        false,
                        true,
                        true,
                        false,
                        1024,
                        768,
                        30,
                        1024 * 1024,
                        "H264 High",
                        true,
                        false,
                        0,
                        "OPUS",
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        false,
                        dataChannelParameters);

        // This activity is the event listener, so SDP, ICE and connection events come back through
        // the PeerConnectionEvents methods.
        peerConnectionClient =
                new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, WsCarVideo.this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if (peerConnectionClient != null) {
            peerConnectionClient.createPeerConnectionFactory(options);
        }

        // Create the audio manager and start managing the audio
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        // Device changes are only logged through onAudioManagerDevicesChanged.
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                WsCarVideo.this.onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("TAG", "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }


    //////////////////////////////////////////////////////////////////////
    // WebSocket layer
    //////////////////////////////////////////////////////////////////////
    @Override
    public void OnWebSocketMessage(final String message) {
        // Dispatches signalling for this session: _create builds the peer connection, _offer and
        // _answer set the remote SDP, and _ice_candidate adds a candidate. Other events are
        // accepted without action, and a JSONException, such as a missing field, drops the
        // message.
        try {
            JSONObject json = new JSONObject(message);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            String sessionId = data.getString("sessionId");
            // The shadowing local sessionId holds the incoming value; the comparison is with the
            // field.
            if(sessionId.equals(this.sessionId)) {
                if (eventName.equals("_create")) {
                    String iceServers = data.getString("iceServers");
                    String domainnameiceServers = data.getString("domainnameiceServers");
                    handleCreate(iceServers, domainnameiceServers);
                } else if (eventName.equals("_offer")) {

                    String sdp = data.getString("sdp");
                    Log.d("OFFER SDP : ", sdp);
                    onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), data.getString("sdp")));
                } else if (eventName.equals("_answer")) {
                    onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), data.getString("sdp")));
                } else if (eventName.equals("_ice_candidate")) {
                    String candidate = data.getString("candidate");
                    // The candidate field is itself a JSON string that toJavaCandidate unwraps;
                    // null or empty values are skipped.
                    if (candidate != null && candidate.length() > 0) {
                        IceCandidate iceCandidate = toJavaCandidate(candidate);
                        if (iceCandidate != null)
                            onRemoteIceCandidate(iceCandidate);
                    }
                } else if (eventName.equals("_session_disconnected")) {
                } else if (eventName.equals("_post_message")) {
                } else if (eventName.equals("_connectinfo")) {
                } else if (eventName.equals("_session_failed")) {
                } else if (eventName.equals("_ping")) {
                }
                Log.e("WsCarVideo", "WSS->C: " + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------
    // Properties
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager;

    private SurfaceViewRenderer pipRenderer;
    public EglBase eglBase = null;
    private long callStartedTimeMs;

    //////////////////////////////////////////////////////////////////////
    // PeerConnectionClient.PeerConnectionEvents
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // Sends the local SDP as __offer when initiator is set and as __answer otherwise, then
        // applies the bitrate cap from the parameters.
        Log.d("WsCarVideo", "onLocalDescription:-------------------------------- sdptyppe = " + sdp.type.toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                // Only the offer branch records callStartedTimeMs; for answers, SinglesendCall has
                // already set it.
                if (signalingParameters.initiator) {
                    JSONObject jsonObject1 = new JSONObject();
                    callStartedTimeMs = System.currentTimeMillis();
                    String localId = UUID.randomUUID().toString();
                    try {
                        jsonObject1.put("eventName", "__offer");
                        JSONObject data = new JSONObject();
                        data.put("sessionId", sessionId);
                        data.put("sessionType", "app");
                        data.put("messageId", localId);
                        data.put("from", ownid);
                        data.put("to", peerid);
                        data.put("type", "offer");
                        data.put("sdp", sdp.description);
                        data.put("iceservers", iceserver);
                        jsonObject1.put("data", data);
                        Log.d("WsCarVideo", "C->WSS: " + jsonObject1.toString());
                        appData.wsSend(jsonObject1.toString());
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    }
                } else {
                    JSONObject jsonObject1 = new JSONObject();
                    String localId = UUID.randomUUID().toString();
                    try {
                        jsonObject1.put("eventName", "__answer");
                        JSONObject data = new JSONObject();
                        data.put("sessionId", sessionId);
                        data.put("sessionType", "app");
                        data.put("messageId", localId);
                        data.put("from", ownid);
                        data.put("to", peerid);
                        data.put("type", "answer");
                        data.put("sdp", sdp.description);
                        jsonObject1.put("data", data);
                        Log.d("WsCarVideo", "C->WSS: " + jsonObject1.toString());
                        appData.wsSend(jsonObject1.toString());
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    }
                }

                // Applied after the local description exists; a value of 0 or less leaves the
                // bitrate uncapped.
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    Log.d("WsCarVideo", "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.d("WsCarVideo", "onIceCandidate: " + candidate.sdp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                JSONObject jsonObject1 = new JSONObject();
                String localId = UUID.randomUUID().toString();
                try {
                    jsonObject1.put("eventName", "__ice_candidate");
                    JSONObject data = new JSONObject();
                    data.put("sessionId", sessionId);
                    data.put("sessionType", "app");
                    data.put("messageId", localId);
                    data.put("from", ownid);
                    data.put("to", peerid);
                    data.put("label", candidate.sdpMLineIndex);
                    data.put("id", candidate.sdpMid);
                    data.put("candidate", candidate.sdp);
                    jsonObject1.put("data", data);
                    Log.d("WsCarVideo", "C->WSS: " + jsonObject1.toString());
                    appData.wsSend(jsonObject1.toString());
                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onIceDisconnected() {

    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

    }

    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onConnected() {
        // Runs the rest on the UI thread because callConnected changes views.
        Log.e("WsCarVideo", "onConnected: ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) {


                    // Reapplies toggles made before the call connected.
                    peerConnectionClient.setAudioEnabled(micOn);


                    /*
                     *
                     * 设备端音频--外放 通话音效
                     * */
                    peerConnectionClient.setAudioSpeakEnabled(speakerOn);
                }

                callConnected();
            }
        });
    }

    /**
     * The logged delay is measured from callStartedTimeMs, set by SinglesendCall or the offer
     * branch. Stats events start every STAT_CALLBACK_PERIOD and the waiting overlay is hidden.
     */
    private void callConnected() {
        Log.i("WsCarVideo", "Call connected: delay=" + (System.currentTimeMillis() - callStartedTimeMs) + "ms");
        if (peerConnectionClient == null) {
            Log.w("WsCarVideo", "Call is connected in closed or error state");
            return;
        }
        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);

        dev_video_new_ll_Wait.setVisibility(View.GONE);
    }

    @Override
    public void onDisconnected() {
        Log.e("WsCarVideo", "onDisconnected: ");
        // Tells the peer through signalling that the connection dropped; onDestroy sends the same
        // message.
        SinglesendDisconnect();
    }


    /**
     * Builds the __disconnected message on the UI thread with the current session and peer ids.
     */
    private void SinglesendDisconnect () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                JSONObject jsonObject = new JSONObject();
                final String localId = UUID.randomUUID().toString();
                try {
                    jsonObject.put("eventName", "__disconnected");
                    JSONObject data = new JSONObject();
                    data.put("sessionId", sessionId);
                    data.put("sessionType", "app");
                    data.put("messageId", localId);
                    data.put("from", ownid);
                    data.put("to", peerid);
                    jsonObject.put("data", data);
                    Log.d("WsCarVideo", "C->WSS: " + jsonObject.toString());
                    appData.wsSend(jsonObject.toString());
                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }





    //////////////////////////////////////////////////////////////////////
    // PeerConnection layer
    /////////////////////////////////////////////////////////////////////
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        // Candidates arriving before the peer connection client exists are logged and dropped.
        Log.d("WsCarVideo", "Received ICE candidate " + candidate.sdp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("WsCarVideo", "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onPeerConnectionCapture(ByteBuffer frame, int width, int height) {
        byte[] nv21Yuv = frame.array();
        Bitmap bitmap = RHYuvHelper.NV21ToBitmap(this, nv21Yuv, width, height);
        if (bitmap != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateStr = format.format(new Date());
            // creating file which store the image
            saveBitmap(bitmap, dateStr + ".JPEG");

            WsCarVideo.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WsCarVideo.this, "Save sucessed", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The brand check only changes the folder under external storage. An existing file with the
     * same name is deleted first, and the media-scan broadcast is sent even if writing failed.
     */
    public void saveBitmap(Bitmap bm, String fileName) {
        String filePath = null;
        if (Build.BRAND.equals("Xiaomi")) {//小米手机
            filePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + fileName;
        } else {
            filePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + fileName;
        }
        File fileImage = new File(filePath);
        if (fileImage.exists()) {
            fileImage.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(fileImage);
            // The stream is flushed, closed and inserted into MediaStore only when JPEG
            // compression at quality 100 succeeds.
            if (bm.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
                // 保存图片后，写入系统相册
                MediaStore.Images.Media.insertImage(this.getContentResolver(), fileImage.getAbsolutePath(), fileName, null);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    //需要转化
    IceCandidate toJavaCandidate(final String candidate) {
        // The payload is JSON with a "candidate" key; sdpMid "0" and m-line index 0 are fixed. A
        // parse error returns null, which the caller skips.
        try {
            JSONObject jsonFile = new JSONObject(candidate);
            return new IceCandidate("0", 0, jsonFile.getString("candidate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sets the remote SDP on the UI thread; when this side is not the initiator, an answer is
     * created at once and sent from onLocalDescription.
     */
    public void onRemoteDescription(final SessionDescription sdp) {
        Log.d("WsCarVideo", "Received remote SDP  sdp =" + sdp.type.toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("WsCarVideo", "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }




    /**
     * Called on _create. The string echoed to the peer is the domain-name list when it is
     * non-empty, but the servers used by the connection are always parsed from iceServers.
     */
    private void handleCreate(String iceServers, String domainnameiceServers) throws JSONException {


        if (domainnameiceServers.length() > 0) {
            Log.e("domainnameiceServers", domainnameiceServers);
            iceserver = domainnameiceServers;
        } else {
            Log.e("iceServers", iceServers);
            iceserver = iceServers;
        }

        List<PeerConnection.IceServer> pcIceServers = IceServersFromPCConfigJSON(iceServers);
        signalingParameters.iceServers = pcIceServers;
        // Create video capturer.
        final VideoCapturer videoCapturer;
        // A local camera capturer is created only when the parameters enable video calling.
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        } else {
            videoCapturer = null;
        }
        // No local sink; remote video goes to remoteProxyRenderer, which forwards it to
        // pipRenderer.
        peerConnectionClient.createPeerConnection(null, remoteProxyRenderer, videoCapturer, signalingParameters);

        // An initiator sends an offer. Otherwise a stored offer is answered, and without one
        // __call asks the peer to start, whose reply comes back as _offer.
        if (signalingParameters.initiator) {
            Log.e("WsCarVideo", "Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
        } else {
            if (signalingParameters.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
                // Create answer. Answer SDP will be sent to offering client in PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            } else {
                SinglesendCall();
            }
            // Queued candidates come from signalingParameters; the list built in
            // initVideoComponents starts empty.
            if (signalingParameters.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : signalingParameters.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Asks the peer for a live stream of currentVideoSource with two-way audio, receive-only video
     * and a data channel. The time is recorded for the delay logged by callConnected.
     */
    private void SinglesendCall () {
        Log.d("WsCarVideo", " SinglesendCall");
        callStartedTimeMs = System.currentTimeMillis();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                JSONObject jsonObject1 = new JSONObject();
                String localId = UUID.randomUUID().toString();
                try {
                    jsonObject1.put("eventName", "__call");
                    JSONObject data = new JSONObject();
                    data.put("sessionId", sessionId);
                    data.put("sessionType", "app");
                    data.put("messageId", localId);
                    data.put("from", ownid);
                    data.put("to", peerid);
                    data.put("mode", "live");
                    data.put("source", currentVideoSource);
                    data.put("iceservers", iceserver);
                    data.put("user", "admin");
                    data.put("pwd", "<device_password>");
                    data.put("audio", "sendrecv");
                    data.put("video", "recvonly");
                    data.put("datachannel", "true");
                    jsonObject1.put("data", data);
                    Log.d("WsCarVideo", "C->WSS: " + jsonObject1.toString());
                    appData.wsSend(jsonObject1.toString());
                } catch (JSONException e) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Uses Camera1 enumeration; the result is null when no camera can be opened.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        videoCapturer = createCameraCapturer(new Camera1Enumerator(true));

        if (videoCapturer == null) {
            Log.d("WsCarVideo", "Failed to open camera");
            videoCapturer = null;
        }

        return videoCapturer;
    }

    // Cycle through likely device names for the camera and return the first
    // capturer that works, or null if none do.
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Tries front-facing devices first, then the others, returning the first capturer that
        // createCapturer produces.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Log.d("WsCarVideo", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d("WsCarVideo", "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Log.d("WsCarVideo", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d("WsCarVideo", "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    // Return the list of ICE servers described by a WebSocket PCConfig string.
    protected List<PeerConnection.IceServer> IceServersFromPCConfigJSON(String pcConfig) {

        // Expects {"iceServers":[{"urls":...,"username":...,"credential":...}]}. A missing
        // username or credential becomes "". A urls string, and each string entry of a urls array,
        // becomes one server; other entries are skipped. On a JSON error, the servers parsed so
        // far are returned.
        List<PeerConnection.IceServer> ret = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(pcConfig);
            JSONArray servers = json.getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject server = servers.getJSONObject(i);
                String credential = server.has("credential") ? server.getString("credential") : "";
                String username = server.has("username") ? server.getString("username") : "";
                Object urls = server.get("urls");
                if(urls instanceof String) {
                    ret.add(PeerConnection.IceServer.builder(server.getString("urls"))
                            .setUsername(username)
                            .setPassword(credential)
                            .createIceServer());
                } else if(urls instanceof JSONArray) {

                    // For example, {"urls":["a","b"],"username":"u"} adds two servers with
                    // username "u" and password "".
                    JSONArray urlsArray = (JSONArray) urls;
                    if (urlsArray.length() > 0) {
                        for (int j = 0; j < urlsArray.length(); j++) {
                            Object url = urlsArray.get(j);
                            if(url instanceof String) {
                                ret.add(PeerConnection.IceServer.builder(url.toString())
                                .setUsername(username)
                                .setPassword(credential)
                                .createIceServer());
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Converts each I420 frame into mVideoBuffer as RGB24 through the native helper, then posts a
     * redraw of mVideoSurface on the main thread with the same buffer.
     */
    @Override
    public void OnFrameData(String param1, int param2, int width, int height, byte[] yData, int yStride, byte[] uData, int uStride, byte[] vData, int vStride) {
        //I420
        mRtcSdk.Jni_I420ToRgb24(yData, yStride, uData, uStride, vData, vStride, mVideoBuffer, mVideoBuffer.length, width, height);


        mUiHandler.post(() -> {
            if (mVideoSurface != null)
                mVideoSurface.update(mVideoBuffer,
                        width, height);
        });
    }


    /**
     * The ICE status, error, pre-decode and data-channel callbacks below do nothing; OnPreDeFrame
     * returns 0.
     */
    @Override
    public void OnIceStatus(String status, int param2) {

    }

    @Override
    public void onPeerConnectionError(String description) {

    }

    @Override
    public int OnPreDeFrame(String param1, int param2, byte[] param3, int param4, int param5) {
        return 0;
    }

    @Override
    public void onDataChennelState(int param1, String param2) {

    }

    @Override
    public void onDataChennelRecvText(int param1, String param2) {
    }

    @Override
    public void onDataChennelRecvRaw(int param1, byte[] param2) {

    }

    /**
     * Lets the remote track keep one sink while the renderer behind it is swapped or cleared. Both
     * methods are synchronized so a frame is never forwarded while the target changes, and a null
     * target drops frames.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Created once with the activity and kept across WebRTC restarts; initVideoComponents only
     * changes its target.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Shows the wait dialog only when both audio flags are non-zero.
     */
    void IsNeedPreVoice(Context context) {
        if (m_HasPlayDevAudio != 0) {
            if (m_nReqDevVoice != 0) {
                WaitVoiceDlg dlg = new WaitVoiceDlg(context);
                dlg.show();
            }
        }
    }

    @Override
    public void OnWebSocketState(int state) {
    }

    /**
     * Overriding without calling super disables the back key; the activity is left through the
     * close button or one of the teardown paths.
     */
    @Override
    public void onBackPressed() {
    }

//    时间相关
    private Handler handler = new Handler();
    /**
     * Shows both the paid countdown and the order-poll timer.
     */
    private TextView timerTextView;

    private long raceStartTime;
    /**
     * Posts raceTimeUpdateRunnable on the main looper, where it redraws btn_top every 100 ms while
     * racing is true.
     */
    private final Handler raceHandler = new Handler(Looper.getMainLooper());


    // 定义一个 Runnable 用于更新定时显示
    private final Runnable raceTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Formats the elapsed time as MM:SS:mmm: 83456 ms gives 83456/60000 = 1 minute,
            // 23456/1000 = 23 seconds and 456 ms, so "01:23:456".
            if (racing) {
                long currentTime = System.currentTimeMillis();
                long timeElapsed = currentTime - raceStartTime;

                // 将时间转换为 MM:SS:MS
                int minutes = (int) (timeElapsed / 60000);
                int seconds = (int) (timeElapsed % 60000 / 1000);
                int milliseconds = (int) (timeElapsed % 1000);

                // 显示定时，包括毫秒
                String time = String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
                btn_top.setText(time);

                // 每100毫秒更新定时
                raceHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Ends a lap, submits its duration measured from startTime, and removes any pending redraw so
     * the display freezes.
     */
    public void stopRace() {
        racing = false;
        raceEndTime = System.currentTimeMillis();
        long timeElapsed = raceEndTime - startTime;
        String duration = formatDuration(timeElapsed);

        Submitscores(duration);

        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
    }

    /**
     * Example: 125030 ms gives 30 ms, 125 % 60 = 5 s and 2 min, so "02:05:030". Minutes are not
     * capped at 59.
     */
    private String formatDuration(long timeElapsed) {
        long milliseconds = timeElapsed % 1000; // 毫秒部分
        long seconds = (timeElapsed / 1000) % 60; // 秒部分
        long minutes = (timeElapsed / 1000) / 60; // 分钟部分

        // 格式化为 MM:SS:MS 形式
        return String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
    }
    // 开始定时
    public void startRace() {
        // startTime feeds the submitted duration and raceStartTime the live display; both take the
        // same moment.
        racing = true;

        startTime = System.currentTimeMillis();

        raceStartTime = System.currentTimeMillis();
        raceHandler.post(raceTimeUpdateRunnable);
    }

    // 初始化 MQTT 客户端
    private void initializeMqttClient() {
        // Called only when car_category is 1, after mqttTopic has been set to car_id.
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.connect();
        mqttHelper.subscribe(mqttTopic, this::handleMqttMessage);
    }

    // 断开 MQTT 客户端
    private void disconnectMqttClient() {
        // Clearing the field makes repeated calls from several teardown paths do nothing after the
        // first.
        if (mqttHelper != null) {
            mqttHelper.disconnect();
            mqttHelper = null;
        }
    }

    // 处理收到的 MQTT 消息
    private void handleMqttMessage(Mqtt5Publish message) {
        // The payload is decoded as UTF-8 and matched in lower case on the UI thread. Any text
        // other than "detected" is shown as a toast.
        String messageText= new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8);
        // UI更新逻辑
        runOnUiThread(() -> {
            Log.d("mqtt" , messageText.toLowerCase());

            switch (messageText.toLowerCase()) {

                case "detected":
                    //单击 竞速开始计时 再单击 计时结束 再 单击 开始计时
                    if(!lapRunning){
                        startRace();
                        lapRunning=true;

                        Toast.makeText(this, "竞速开始", Toast.LENGTH_SHORT).show();
                    }else{
                        // A detection during a lap closes it (submitting the time) and starts the
                        // next lap at once, so timing continues from lap to lap.
                        stopRace();
                        lapRunning=false;

                        startRace();
                        lapRunning=true;

                    }
                    break;

                default:
                    Toast.makeText(this, "官方消息: " + messageText, Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * 显示黑屏提示的对话框
     */
    private void showBlackScreenDialog() {
        // Gate for share_a. Continue queries payment and starts the paid countdown, report submits
        // a fault and leaves, and a 15 s countdown that expires ends the session through
        // safeDismissDialog.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_black_screen, null);

        // 绑定对话框中的视图
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogCountdown = dialogView.findViewById(R.id.dialog_countdown);
        Button btnReportFault = dialogView.findViewById(R.id.btn_report_fault);
        Button btnContinueTest = dialogView.findViewById(R.id.btn_continue_test);

        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setView(dialogView);
        dialog = builder.create();

        // 设置对话框点击外部不消失
        dialog.setCanceledOnTouchOutside(false);

        // 显示对话框
        dialog.show();

        // 当对话框被关闭且未做选择时，查询预约支付状态
        dialog.setOnDismissListener(dialogInterface -> {
            Log.d("Dialog1111111111", "Dialog was dismissed.");
            if (!ison) {
                payStatus(serialNumber);
            }
        });

        // 启动 15 秒倒计时，然后关闭对话框
        final int[] countdown = {15};
        // The countdown keeps running after a button is used; its last tick then finds the dialog
        // not showing, so safeDismissDialog only logs.
        Handler handler = new Handler();

        Runnable countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (countdown[0] > 0) {
                    dialogCountdown.setText(String.valueOf(countdown[0]));
                    countdown[0]--;
                    handler.postDelayed(this, 1000);
                } else {
                    ison = true;
                    safeDismissDialog(dialog);
                }
            }
        };
        handler.post(countdownRunnable);

        // 处理按钮点击事件
        btnReportFault.setOnClickListener(view -> {
            // 提交故障报告
            SubmitFaultReport(serialNumber);
            ison = true;
        });

        btnContinueTest.setOnClickListener(view -> {
            // 关闭对话框并继续后续操作
            dialog.dismiss();
            payStatus(serialNumber);
            ison = true;
        });
    }
    /**
     * Dismissing through this path is treated as no answer: the vehicle is released with status
     * "2", the players and connections are stopped, and the activity finishes.
     */
    private void safeDismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                Log.e("DialogDismiss", "关闭对话框");
                // Perform additional necessary actions here.

                updateVehicleStatus(serialNumber, "2");



                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                handler.removeCallbacks(checkAndCompleteOrderRunnable);
                // 停止车尾摄像头播放
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient(); // 断开MQTT连接
                WsCarVideo.this.finish();

            } catch (IllegalArgumentException e) {
                Log.e("DialogDismiss", "Error dismissing dialog", e);
            }
        } else {
            Log.e("DialogDismiss", "Error");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    // 提交成绩逻辑
    private void Submitscores(String duration) {
        // 防止重复提交
        if (isSubmitting) {
            // A lap finishing while an earlier score is still being sent is dropped, not queued.
            return;
        }

        isSubmitting = true;

        // Sends the serial number and the formatted MM:SS:mmm lap time; the server's msg is shown
        // as a toast.
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("lap_time", duration);
        String url = "user/top/Submitscores.php";

        apiService.postRequest(url, params, response -> {
            isSubmitting = false;
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");

                Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }, error -> {
            isSubmitting = false;
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());

        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled: a grant prompts the user to press the mic button
        // again, and a denial is reported.
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予
                Toast.makeText(this, "已同意授予，在次点击既可以语音操作", Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝
                Toast.makeText(this, "麦克风权限被拒绝，无法进行语音操作", Toast.LENGTH_SHORT).show();
            }
        }
    }


    //获取车辆信息信息
    private void updateVehicleStatus(String serialNumber,String status) {
        // Status "1" claims the vehicle and its reply configures the session; status "2" releases
        // it, and its reply is only logged.
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("status", status);
        String url = "user/car/UpdateVehicleStatus.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                if (Objects.equals(status, "1")) {
                    JSONObject jsonResponse = new JSONObject(response);

                    JSONObject data = jsonResponse.getJSONObject("data");
                    String image_device_serial = data.getString("image_device_serial");
                    int driverType = data.getInt("driver_type");

                    topic = data.getString("topic");

                    bk_image_device_serial = data.getString("bk_image_device_serial");

                    // The camera id becomes both devId and peerid, and WebRTC signalling begins
                    // here because peerid was unknown when initVideoComponents ran.
                    if (!image_device_serial.isEmpty()) {
                        devId = image_device_serial;
                        peerid = image_device_serial;
                        Singlesendconnectto();
                        Log.d("UpdateStatus", "Received image_device_serial: " + devId);
                        if (Objects.equals(status, "1")) {
                        }

                    }

                    // The extra camera starts connected here, so rearCameraOn is set true to
                    // match.
                    if (!bk_image_device_serial.isEmpty()) {
                        rearCameraOn=true;
                        btn_bk.setTextColor(Color.parseColor("#FF8247"));
                        if (bk_image_device_serial.length()==26) {
                            rearCameraManager.connect(bk_image_device_serial);
                            rearVideoRenderer.setVisibility(View.VISIBLE);
                        }
                        else if(bk_image_device_serial.length()==12)
                        {
                            frontCameraManager.connect(bk_image_device_serial);
                            rearVideoSurface.setVisibility(View.VISIBLE);
                        }

                    }

                    // Controls are built only when driver_type is 0; otherwise the control socket
                    // and MQTT are closed and the screen shows video only.
                    if (driverType == 0) {


                        // Car types 1 and 8 switch frameId to topic, send the steering midpoint on
                        // OM and add the joystick pair; type 8 also shows the yy_fd buttons and
                        // hides gear, LED and light buttons.
                        if (car_type == 1||car_type==8) {
                            if(car_type==8)
                            {
                                yy_fd_up.setVisibility(View.VISIBLE);
                                yy_fd_down.setVisibility(View.VISIBLE);
                                if (btn_map != null) {
                                    btn_map.setVisibility(View.GONE);
                                }
                                // 高度控制按钮
                                btn_height.setVisibility(View.GONE);
                                // led
                                btn_led.setVisibility(View.GONE);
                                // 倒灯按钮
                                btn_spled.setVisibility(View.GONE);
                            }

                            frameId=topic;
                            String s = "+F+" + frameId + "+OM#" + on_directionValue + "-";
                            client.sendMessage(s);
                            Log.d("getVehicleControls: ", "发送数据" + s);

                            addJoystick();

                        }
                        // Car types 3, 4 and 5 need joystickHandler before addwjJoystick, because
                        // the views receive it in their constructors.
                        if (car_type == 3||car_type==5||car_type==4) {
                            joystickHandler = new JoystickHandler();
                            addwjJoystick();
                            // 高度控制按钮
                            btn_height.setVisibility(View.GONE);
                            // led
                            btn_led.setVisibility(View.GONE);
                            // 倒灯按钮
                            btn_spled.setVisibility(View.GONE);
                        }
                        // Car types 7, 9 and 10 use addYyJoystick; which of its parts appear
                        // depends on the type again.
                        if (car_type ==7||car_type ==9||car_type ==10) {
                            addYyJoystick();
                            // 高度控制按钮
                            btn_height.setVisibility(View.GONE);
                            // led
                            btn_led.setVisibility(View.GONE);
                            // 倒灯按钮
                            btn_spled.setVisibility(View.GONE);
                        }
                    }else{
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
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            // networkResponse is null for errors with no HTTP reply, such as timeouts, so only the
            // message is logged.
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    //获取预约支付状态
    private void payStatus(String serialNumber) {
        // On code 200 it starts the paid countdown from expireTime (seconds) and stores
        // order_number as the order id. expireTime is read before the code is checked, so a reply
        // without it is treated as a parse error.
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        String url = "user/car/DriveReservationManager.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {


                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                JSONObject data = jsonResponse.getJSONObject("data");
                String expireTime = data.getString("expireTime");

                if (code == 200) {
                    startCountdown(Integer.parseInt(expireTime));
                    order_id = data.getString("order_number");
                } else {


                    Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }



    /**
     * Reports a black screen; once the reply parses, the session ends. A parse or network failure
     * also ends it, through autoConfirmActions.
     */
    private void SubmitFaultReport(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("fault_reason","画面黑屏");
        String url = "user/FaultReport/SubmitFaultReport.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");

                Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

                // Status "2" is sent only while the vehicle has not been taken over.
                if (is_stop == true) {
                    updateVehicleStatus(serialNumber, "2");
                }


                if (mediaManager != null) {

                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                // 停止车尾摄像头播放
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient(); // 断开MQTT连接
                WsCarVideo.this.finish();



            } catch (JSONException e) {
                e.printStackTrace();
                autoConfirmActions();
            }
        }, error -> autoConfirmActions());
    }

    // 获取车辆设置的方法
    private void getVehicleControlSettings(String serialNumber) {
        // The serial number is sent as the "topic" parameter. Values are read with getInt and
        // getString, so a missing key aborts the rest, including the status request at the end.
        Map<String, String> params = new HashMap<>();
        params.put("topic", serialNumber);
        String url = "user/car/getVehicleControlSettings.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject data = jsonResponse.getJSONObject("data");

                car_type = data.getInt("car_type");
                isCenter= data.getInt("is_center");


                throttleValue_max=data.getInt("throttle_max");

                on_directionValue=data.getInt("direction_mid");

                car_category=data.getInt("car_category");

                car_id=data.getString("car_id");

                String hhhValue = data.getString("hhh");
                String ch1Value = data.getString("ch1");
                String ch2Value = data.getString("ch2");
                String ch3Value = data.getString("ch3");
                String ch4Value = data.getString("ch4");

                String ch5Value = data.getString("ch5");
                // Cooldown duration in milliseconds for the launch button animation.
                cooldown = data.getInt("cooldown");

                bulletChannel = data.getString("bullet_channel");



                int is_display = data.getInt("is_display");

                // The launch button is shown only when is_display is 1; the layout provides its
                // initial visibility.
                if (is_display == 1) {
                    launchButtonLy.setVisibility(View.VISIBLE);

                }
                // Car types 7, 8 and 9 use the four-part channel format with stop values.
                // parseAndAssign also handles ch1–ch4 for car type 1.
                if (car_type == 7||car_type == 9||car_type == 8) {
                    parseYyAndAssign("ch1", ch1Value);
                    parseYyAndAssign("ch2", ch2Value);
                    parseYyAndAssign("ch3", ch3Value);
                    parseYyAndAssign("ch4", ch4Value);
                    parseYyAndAssign("ch5", ch5Value);



                    // frameId still holds whatever onCreate set (nothing in share_a),
                    // because topic only arrives with the later status reply.
                    if (car_type == 7) {
                        //发送 C1 向前
                        String s = "+F+" + frameId + "+C1#" + C2_max + "-";
                        client.sendMessage(s);
                    }
                }
                // Race mode: subscribes to car_id over MQTT, and detections drive the lap timer
                // shown in btn_top.
                if(car_category==1)
                {
                    Log.d("getVehicleControls: ","竞速模式-");
                    Log.d("getVehicleControls: ",String.valueOf(car_id));

                    mqttTopic =car_id;


                    Log.d("getVehicleControls: ",mqttTopic);
                    initializeMqttClient();

                    btn_top.setVisibility(View.VISIBLE);
                    btn_topname.setVisibility(View.VISIBLE);


                }


                if (car_type == 3) {
                    // 处理 car_type 为 3

                    Log.d("getVehicleControls: ","挖机-");

                }
                // Car type 1 starts the 2000 ms poll. It also saves throttle_max for addJoystick
                // and applies the three-part channel entries, which can reveal sliders and
                // differential buttons.
                if (car_type == 1) {
                    handler.post(checkAndCompleteOrderRunnable);

                    // 存储油门最大值
                    SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("throttleValue_max", throttleValue_max);
                    editor.apply();


                    parseAndAssign("hhh", hhhValue);
                    parseAndAssign("ch1", ch1Value);
                    parseAndAssign("ch2", ch2Value);
                    parseAndAssign("ch3", ch3Value);
                    parseAndAssign("ch4", ch4Value);
                    parseAndAssign("ch5", ch5Value);
                }


                // Requested last so car_type and the channel ranges are already set when the
                // status reply builds the controls.
                updateVehicleStatus(serialNumber, "1");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    /**
     * Parses "name#start-end#flag". For example "ch1#500-2500#true" sets C2 to 500..2500 and shows
     * the CH1 slider. The name comes from the value; key is used only in the log.
     */
    private void parseAndAssign(String key, String value) {
        String[] parts = value.split("#");
        if (parts.length == 3) {
            String name = parts[0];  // "hhh"
            String[] angles = parts[1].split("-");
            int start = Integer.parseInt(angles[0]);
            int end = Integer.parseInt(angles[1]);
            boolean enabled = Boolean.parseBoolean(parts[2]);

            // Disabled entries keep the default ranges and leave their controls hidden; only hhh
            // and ch1–ch4 are recognised.
            if (enabled) {
                System.out.println(name + " is enabled.");


                if(name.equals("hhh"))
                {
                    HH_min=start;
                    HH_max=end;
                }
                if(name.equals("ch1"))
                {
                    btn_CH1.setVisibility(View.VISIBLE);
                    seekBarCH1.setVisibility(View.VISIBLE);

                    C2_min=start;
                    C2_max=end;


                }
                if(name.equals("ch2"))
                {


                    seekBarCH2.setVisibility(View.VISIBLE);
                    btn_CH2.setVisibility(View.VISIBLE);
                    C3_min=start;
                    C3_max=end;
                }
                if(name.equals("ch3"))
                {


                    btn_qq.setVisibility(View.VISIBLE);
                    C4_min=start;
                    C4_max=end;
                }
                if(name.equals("ch4"))
                {

                    btn_hq.setVisibility(View.VISIBLE);
                    C5_min=start;
                    C5_max=end;
                }
            } else {
                System.out.println(name + " is disabled.");
            }
        } else {
            System.out.println("Invalid format for " + key);
        }
    }
    /**
     * Adds the car-type 1 and 8 controls: a vertical stick on the left, a horizontal stick on the
     * right, and a throttle-cap slider with its label at the bottom left.
     */
    private void addJoystick() {


        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int leftMargin = 0;
        int rightMargin = 0;

// 设置高度为屏幕高度的67%
        int joystickHeight = (int) (screenHeight * 0.67);
        int joystickWidth = (int) (screenWidth * 0.25); // 调整宽度为屏幕的25%

// 确保摇杆的大小不小于某个最小阈值
        int minSize = (int) (100 * getResources().getDisplayMetrics().density); // 避免过小，最小为100dp
        // Example on a 2340 x 1080 px screen at density 3: joystickHeight is 723 and joystickWidth
        // 585, above the 300 px minimum. The vertical stick gets 292 x 723 px and the horizontal
        // one 605 x 361 px.
        joystickWidth = Math.max(joystickWidth, minSize);

// 定义图片资源ID
        int vertical_base = R.drawable.qc_joystick_base;

        int vertical_knob = R.drawable.qc_joystick_knob;

        int horizontal_base = R.drawable.qc_joystick_bases;

        int horizontal_knob = R.drawable.qc_joystick_knob;

// 创建垂直摇杆
        JoystickView joystickVertical = new JoystickView(this,JoystickView.Direction.VERTICAL, vertical_base,vertical_knob);
        FrameLayout.LayoutParams layoutParamsVertical = new FrameLayout.LayoutParams(joystickWidth / 2, joystickHeight);
        layoutParamsVertical.gravity = Gravity.CENTER_VERTICAL  | Gravity.LEFT;

// 设置 Margin
        layoutParamsVertical.setMargins(getResources().getDimensionPixelSize(R.dimen.LeftMargin), leftMargin, 0, 0);
        joystickVertical.setLayoutParams(layoutParamsVertical);

// 设置背景为透明
        joystickVertical.setBackgroundColor(Color.TRANSPARENT);

// 创建水平摇杆
        JoystickView joystickHorizontal = new JoystickView(this,JoystickView.Direction.HORIZONTAL, horizontal_base,horizontal_knob);
        FrameLayout.LayoutParams layoutParamsHorizontal = new FrameLayout.LayoutParams(joystickWidth + 20, joystickHeight / 2);

        layoutParamsHorizontal.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // 设置 Margin
        layoutParamsHorizontal.setMargins(0, rightMargin, getResources().getDimensionPixelSize(R.dimen.right_margin), 0);
        joystickHorizontal.setLayoutParams(layoutParamsHorizontal);
        joystickHorizontal.setBackgroundColor(Color.TRANSPARENT);




// 在 rootLayout 中创建 TextView 以显示 SeekBar 的进度值
        TextView seekBarValueTextView = new TextView(this);
        seekBarValueTextView.setId(View.generateViewId());
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        tvParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        int leftMarginText = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int bottomMarginText = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValueTextView.setTextColor(Color.WHITE);
        tvParams.setMargins(leftMarginText, 0, 0, bottomMarginText);
        seekBarValueTextView.setLayoutParams(tvParams);
        SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
// 读取 throttleMax，默认值为 0
        int throttleMax = preferences.getInt("throttleValue_max", 0);
        int desiredMax = 2000;     // 期望的最大值
        // Maps the stored cap from 1500..2000 onto 0..100: 1800 gives (1800-1500)*100/500 = 60.
        int newProgress = (throttleMax - 1500) * 100 / (desiredMax - 1500);

// 创建 SeekBar
        SeekBar throttleSeekBar = new SeekBar(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // 计算 SeekBar 的宽度为全屏宽度的三分之一
        int seekBarWidth = screenWidth / 3;

// 设置 SeekBar 的参数
        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(
                seekBarWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        seekBarParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        seekBarParams.setMargins(leftMarginText + 18, 0, 0, bottomMarginText);
        throttleSeekBar.setLayoutParams(seekBarParams);

// 根据初始的 throttleValue_max 值计算初始进度
// 设置 SeekBar 的进度范围和初始值
        throttleSeekBar.setProgress(newProgress);
        // For share and share_a the maximum equals the starting progress, so the user can only
        // lower the cap; other types may use the full 0..100.
        if (Objects.equals(type, "share")||Objects.equals(type, "share_a")) {
            throttleSeekBar.setMax(newProgress);
        }else{
            throttleSeekBar.setMax(100); // 设定 SeekBar 的最大值
        }
// 设置初始时 TextView 显示的值为当前的 progress
        seekBarValueTextView.setText(String.valueOf(newProgress));
        throttleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValueTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 可选：在用户开始触摸 SeekBar 时执行操作
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 根据进度值线性映射到新的范围
                int desiredMax = 2000;     // 期望的最大值
                int desiredMin = 1500;     // 期望的最小值

                // 线性映射公式
                int newMax = (seekBar.getProgress() * (desiredMax - desiredMin) / 100) + desiredMin;

                // 输出新的最大值
                Log.d("SeekBarFinal", "用户停止触摸，当前进度: " + newMax);
                // 使用 SharedPreferences 存储新值
                SharedPreferences preferences = seekBar.getContext().getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("throttleValue_max", newMax);
                editor.apply(); // 异步保存


            }
        });



        // topic is already set because this runs from the status reply that supplies it.
        joystickVertical.setSerialNumber(topic);  // 通过 setter 方法传入 topic
        joystickHorizontal.setSerialNumber(topic);  // 通过 setter 方法传入 topic
        PreferenceManager.setRunnablePosted(this, false);
        rootLayout.addView(seekBarValueTextView);
        rootLayout.addView(throttleSeekBar);
        rootLayout.addView(joystickVertical);

        rootLayout.addView(joystickHorizontal);

    }


    private void addwjJoystick() {

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // joystickWidth is 20% of the width and joystickHeight 48% of the height. On 2340 x 1080
        // px each stick is 468 x 518 px.
        int joystickWidth = (int) (screenWidth * 0.2);
// 设置高度
        int joystickHeight = (int) (screenHeight * 0.48);


// 确保摇杆的大小不小于某个最小阈值
        int minSize = (int) (100 * getResources().getDisplayMetrics().density); // 避免过小，最小为100dp
        joystickWidth = Math.max(joystickWidth, minSize);

// 定义摇杆资源ID

        int vertical_base;
        int vertical_knob;
        int horizontal_base;
        int horizontal_knob;
        int down_background;
        int up_background;
        if(car_type==4){
            vertical_base = R.drawable.joystick_base_a;
            vertical_knob = R.drawable.joystick_knob_a;
            down_background = R.drawable.down;
            horizontal_base = R.drawable.joystick_base_as;
            horizontal_knob =  R.drawable.joystick_knob_a;
            up_background =  R.drawable.up;
        }else if(car_type==5) {

            vertical_base = R.drawable.joystick_base_b;
            vertical_knob = R.drawable.joystick_knob_b;
            down_background = R.drawable.down;
            horizontal_base = R.drawable.joystick_base_bs;
            horizontal_knob =  R.drawable.joystick_knob_b;
            up_background =  R.drawable.up;
        }
        else {

            vertical_base = R.drawable.joystick_base_new;
            vertical_knob = R.drawable.joystick_knob_new;
            down_background = R.drawable.down_new;
            horizontal_base = R.drawable.joystick_bases_new;
            horizontal_knob =  R.drawable.joystick_knob_new;
            up_background =  R.drawable.up_new;
        }
// 创建垂直摇杆 (左侧)
        FrameLayout.LayoutParams layoutParamsVertical = new FrameLayout.LayoutParams(
                joystickWidth, // 宽度
                joystickHeight // 高度
        );
        layoutParamsVertical.gravity = Gravity.LEFT | Gravity.BOTTOM;

// 定义 LeftMargin
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);

        // Both sticks share joystickHandler and topic; the integers 1 and 2 tell the two instances
        // apart.
        ImageJoystickView joystickVerticals = new ImageJoystickView(this, null, vertical_base, vertical_knob, joystickHandler,1,topic);

// 设置 Margin
        layoutParamsVertical.setMargins(leftMargin, 0, 0, 0);
        joystickVerticals.setLayoutParams(layoutParamsVertical);


// 创建水平摇杆 (右侧)
        FrameLayout.LayoutParams layoutParamsHorizontals = new FrameLayout.LayoutParams(
                joystickWidth, // 宽度
                joystickHeight // 高度
        );
        layoutParamsHorizontals.gravity = Gravity.RIGHT | Gravity.BOTTOM;

// 定义 RightMargin
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);

        ImageJoystickView joystickHorizontals = new ImageJoystickView(this, null, horizontal_base, horizontal_knob, joystickHandler,2,topic);

// 设置 Margin
        layoutParamsHorizontals.setMargins(0, 0, rightMargin, 0);
        joystickHorizontals.setLayoutParams(layoutParamsHorizontals);

        // 将摇杆添加到根布局
        rootLayout.addView(joystickVerticals);
        rootLayout.addView(joystickHorizontals);


// 四个按钮的布局和属性
        LinearLayout controlButtonLayout = new LinearLayout(this);
        controlButtonLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // 底部水平居中
        controlLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        controlButtonLayout.setLayoutParams(controlLayoutParams);
// 定义按钮的大小
        int controlButtonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth); // 例如，定义在 dimens.xml 中
        int controlButtonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);

// 创建第一行按钮的水平布局
        LinearLayout topButtonLayout = new LinearLayout(this);
        topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        topButtonLayout.setLayoutParams(topLayoutParams);

// 创建第一个按钮
        Button btnUp1 = new Button(this);
        btnUp1.setBackgroundResource(up_background); // 使用您提供的图标
        LinearLayout.LayoutParams up1Params = new LinearLayout.LayoutParams(
                controlButtonWidth,
                controlButtonHeight
        );
        // The margins are raw pixels, not dp, and the four buttons share this one LayoutParams
        // object.
        up1Params.setMargins(100, 10, 170, 50);
        btnUp1.setLayoutParams(up1Params);

// 创建第二个按钮
        Button btnUp2 = new Button(this);
        btnUp2.setBackgroundResource(up_background); // 使用相同的图标或其他图标
        btnUp2.setLayoutParams(up1Params);

// 添加按钮到顶部布局
        topButtonLayout.addView(btnUp1);
        topButtonLayout.addView(btnUp2);

// 创建第二行按钮的水平布局
        LinearLayout bottomButtonLayout = new LinearLayout(this);
        bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomButtonLayout.setLayoutParams(topLayoutParams);

// 创建第三个按钮
        Button btnDown1 = new Button(this);
        btnDown1.setBackgroundResource(down_background); // 使用您提供的图标
        btnDown1.setLayoutParams(up1Params);

// 创建第四个按钮
        Button btnDown2 = new Button(this);
        btnDown2.setBackgroundResource(down_background); // 使用相同的图标或其他图标
        btnDown2.setLayoutParams(up1Params);

// 添加按钮到底部布局
        bottomButtonLayout.addView(btnDown1);
        bottomButtonLayout.addView(btnDown2);

        // Each button sends its channel (ql or qr) with 1 or 2 on press and 0 on release.
        // performClick on release keeps accessibility services informed.
        btnUp1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按下按钮时发送开始命令
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        String s = "+F+" + topic + "+ql#1-";
                        client.sendMessage(s);
                        return true; // 事件已处理

                    case MotionEvent.ACTION_UP:
                        // 松开按钮时发送停止命令
                        String s1 = "+F+" + topic + "+ql#0-";
                        client.sendMessage(s1);
                        Log.d("ButtonEvent", "Button 1 Released");


                        // 触发点击事件，以确保无障碍服务能够识别
                        v.performClick();

                        return true; // 事件已处理

                    default:
                        return false;
                }
            }
        });

// 为 btnUp2 设置类似的逻辑
        btnUp2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    String s = "+F+" + topic + "+qr#1-";
                    client.sendMessage(s);
                    return true;

                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 2 Released");
                    String e = "+F+" + topic + "+qr#0-";
                    client.sendMessage(e);



                    // 触发点击事件，以确保无障碍服务能够识别
                    v.performClick();

                    return true;

                default:
                    return false;
            }
        });

// 同理，为 btnDown1 和 btnDown2 设置触摸监听器（按下和松开事件）
        btnDown1.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    String s = "+F+" + topic + "+ql#2-";
                    client.sendMessage(s);
                    return true;

                case MotionEvent.ACTION_UP:
                    Log.d("ButtonEvent", "Button 3 Released");
                    String e = "+F+" + topic + "+ql#0-";
                    client.sendMessage(e);



                    // 触发点击事件，以确保无障碍服务能够识别
                    v.performClick();
                    return true;

                default:
                    return false;
            }
        });

        btnDown2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    String s = "+F+" + topic + "+qr#2-";
                    client.sendMessage(s);
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    return true;

                case MotionEvent.ACTION_UP:
                    String e = "+F+" + topic + "+qr#0-";
                    client.sendMessage(e);
                    Log.d("ButtonEvent", "Button 4 Released");



                    // 触发点击事件，以确保无障碍服务能够识别
                    v.performClick();
                    return true;

                default:
                    return false;
            }
        });
// 将顶部和底部按钮布局添加到主布局
        controlButtonLayout.addView(topButtonLayout);
        controlButtonLayout.addView(bottomButtonLayout);

// 将主布局添加到 rootLayout
        if(car_type==3){
            rootLayout.addView(controlButtonLayout);
        }


    }



    /**
     * Builds the car-type 7, 9 and 10 controls. The stick side is 40% of the shorter screen side
     * with a 100 dp floor: on 2340 x 1080 at density 3 that is 432 px.
     */
    private void addYyJoystick() {
        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // 选择较小的尺寸来适应两边的摇杆
        int minScreenDimension = Math.min(screenWidth, screenHeight);

        int baseJoystickSize = (int) (minScreenDimension * 0.4); // 缩小摇杆尺寸到屏幕最小边的40%

        // 应用最小尺寸限制（100dp）
        int joystickSize = Math.max(baseJoystickSize, (int) (100 * getResources().getDisplayMetrics().density));

        // 定义摇杆资源ID
        int vertical_base;
        int vertical_knob;
        int horizontal_base;
        int horizontal_knob;
        // Car type 9 uses its own drawables; types 7 and 10 share the other set.
        if (car_type==9) {
            vertical_base = R.drawable.yy_wj_joystick_bases;
            vertical_knob = R.drawable.yy_wj_joystick_knob;
            horizontal_base = R.drawable.yy_wj_joystick_base;
            horizontal_knob = R.drawable.yy_wj_joystick_knob;
        } else {
            vertical_base = R.drawable.yy_joystick_base_a;
            vertical_knob = R.drawable.yy_joystick_knob;
            horizontal_base = R.drawable.yy_joystick_base_as;
            horizontal_knob = R.drawable.yy_joystick_knob;
        }

        // 创建垂直摇杆 (左侧)
        JoyYystickView joystickVertical = new JoyYystickView(this, JoyYystickView.Direction.VERTICAL, vertical_base, vertical_knob,car_type,isCenter);
        FrameLayout.LayoutParams layoutParamsVertical = new FrameLayout.LayoutParams(
                joystickSize,  // 使用缩小后的摇杆大小
                joystickSize
        );
        layoutParamsVertical.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        // 定义左摇杆的 LeftMargin
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);  // 从资源获取
        int topMargin = getResources().getDimensionPixelSize(R.dimen.joystick_top_margin);  // 从资源获取
        layoutParamsVertical.setMargins(leftMargin, topMargin, 0, 0);
        joystickVertical.setLayoutParams(layoutParamsVertical);
        joystickVertical.setBackgroundColor(Color.TRANSPARENT);

        // 创建水平摇杆 (右侧)
        JoyYystickView joystickHorizontal = new JoyYystickView(this, JoyYystickView.Direction.HORIZONTAL, horizontal_base, horizontal_knob, car_type,isCenter);
        FrameLayout.LayoutParams layoutParamsHorizontal = new FrameLayout.LayoutParams(
                joystickSize,  // 使用缩小后的摇杆大小
                joystickSize
        );
        layoutParamsHorizontal.gravity = Gravity.CENTER_VERTICAL  | Gravity.RIGHT;
        joystickHorizontal.setLayoutParams(layoutParamsHorizontal);
        joystickHorizontal.setBackgroundColor(Color.TRANSPARENT);

        // 定义右摇杆的 RightMargin
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin);  // 从资源获取
        layoutParamsHorizontal.setMargins(0, topMargin, rightMargin, 0);
        joystickHorizontal.setLayoutParams(layoutParamsHorizontal);

        // 创建显示油门进度值的 TextView
        TextView seekBarValueTextView = new TextView(this);
        seekBarValueTextView.setId(View.generateViewId());
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        tvParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        int leftMarginText = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int bottomMarginText = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValueTextView.setTextColor(Color.WHITE);
        tvParams.setMargins(leftMarginText, 0, 0, bottomMarginText);
        seekBarValueTextView.setLayoutParams(tvParams);
        SharedPreferences preferences = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        // 读取 throttleMax，默认值为 0
        int throttleMax = preferences.getInt("throttleValue_max", 0);
        int desiredMax = 2000;     // 期望的最大值
        int newProgress = (throttleMax - 1500) * 100 / (desiredMax - 1500);

        joystickVertical.setSerialNumber(topic);  // 通过 setter 方法传入 topic
        joystickHorizontal.setSerialNumber(topic);  // 通过 setter 方法传入 topic
        // 将摇杆添加到 rootLayout
        PreferenceManager.setRunnablePosted(this, false);
        // The vertical stick is always added; the horizontal one only for car types 7 and 9, so
        // type 10 has a single stick.
        rootLayout.addView(joystickVertical);

        if (car_type == 7||car_type == 9) {
            rootLayout.addView(joystickHorizontal);
        }


        // 按钮布局
        LinearLayout controlButtonLayout = new LinearLayout(this);
        controlButtonLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        controlLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        controlButtonLayout.setLayoutParams(controlLayoutParams);

        // 按钮的大小
        int controlButtonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int controlButtonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);

        // 顶部按钮的布局
        LinearLayout topButtonLayout = new LinearLayout(this);
        topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        topButtonLayout.setLayoutParams(topLayoutParams);

        // 第一个按钮
        Button btnUpLeft = new Button(this);
        btnUpLeft.setBackgroundResource(R.drawable.yy_up_new); // 使用合适的图标
        LinearLayout.LayoutParams upLeftParams = new LinearLayout.LayoutParams(
                controlButtonWidth,
                controlButtonHeight
        );
        upLeftParams.setMargins(170, 10, 170, 50);
        btnUpLeft.setLayoutParams(upLeftParams);

        // 第二个按钮
        Button btnUpRight = new Button(this);
        btnUpRight.setBackgroundResource(R.drawable.yy_up_new); // 使用相同的图标或其他图标
        btnUpRight.setLayoutParams(upLeftParams);

        // 添加按钮到顶部布局
        topButtonLayout.addView(btnUpLeft);
        topButtonLayout.addView(btnUpRight);

        // 底部按钮的布局
        LinearLayout bottomButtonLayout = new LinearLayout(this);
        bottomButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomButtonLayout.setLayoutParams(topLayoutParams);

        // 第三个按钮
        Button btnDownLeft = new Button(this);
        btnDownLeft.setBackgroundResource(R.drawable.yy_down_new); // 使用合适的图标
        btnDownLeft.setLayoutParams(upLeftParams);

        // 第四个按钮
        Button btnDownRight = new Button(this);
        btnDownRight.setBackgroundResource(R.drawable.yy_down_new); // 使用相同的图标或其他图标
        btnDownRight.setLayoutParams(upLeftParams);

        // 添加按钮到底部布局
        bottomButtonLayout.addView(btnDownLeft);
        bottomButtonLayout.addView(btnDownRight);
        // For car type 9, C6 and C7 each receive 1500 every second, starting after 1 s, while
        // their button pair is not held. onDestroy removes both loops.
        if (car_type == 9) {
            // 1000ms 后开始，每隔1000ms发送一次心跳
            c6HeartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // 按钮未按下时发送心跳包
                    if (!isC6Active) {
                        // 发送心跳包
                        String s6 = "+F+" + topic + "+C6#" + "1500" + "-";
                        client.sendMessage(s6);
                    }
                    // 继续调用自己，每隔1000ms发送一次
                    c6HeartbeatHandler.postDelayed(this, 1000);
                }
            };

            c7HeartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // 按钮未按下时发送心跳包
                    if (!isC7Active) {
                        // 发送心跳包
                        String s7 = "+F+" + topic + "+C7#" + "1500" + "-";
                        client.sendMessage(s7);
                    }
                    // 继续调用自己，每隔1000ms发送一次
                    c7HeartbeatHandler.postDelayed(this, 1000);
                }
            };

            // 启动心跳包
            c6HeartbeatHandler.postDelayed(c6HeartbeatRunnable, 1000);
            c7HeartbeatHandler.postDelayed(c7HeartbeatRunnable, 1000);
        }



// 为 btnUpLeft 设置触摸监听器
        btnUpLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // 按下按钮时发送开始命令
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        // The left buttons drive channel C6 with the C5 range: C5_max up, C5_min
                        // down and C5_stop on release.
                        String s = "+F+" + topic + "+C6#" + C5_max + "-";
                        client.sendMessage(s);
                        isC6Active = true; // 表示按钮被按下
                        return true;

                    case MotionEvent.ACTION_UP:
                        // 松开按钮时发送停止命令
                        String s1 = "+F+" + topic + "+C6#" + C5_stop + "-";
                        client.sendMessage(s1);
                        isC6Active = false; // 表示按钮被松开
                        Log.d("ButtonEvent", "Button 1 Released");

                        // 触发点击事件，以确保无障碍服务能够识别
                        v.performClick();
                        return true;

                    default:
                        return false;
                }
            }
        });

        // 为 btnUpRight 设置触摸监听器
        btnUpRight.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // 按下按钮时发送开始命令
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    // The right buttons drive channel C7 with the C6 range and C6_stop on release.
                    String s = "+F+" + topic + "+C7#" + C6_max + "-";
                    client.sendMessage(s);
                    isC7Active = true; // 表示按钮被按下
                    return true;

                case MotionEvent.ACTION_UP:
                    // 松开按钮时发送停止命令
                    Log.d("ButtonEvent", "Button 2 Released");
                    String e = "+F+" + topic + "+C7#" + C6_stop + "-";
                    client.sendMessage(e);
                    isC7Active = false; // 表示按钮被松开

                    v.performClick();
                    return true;

                default:
                    return false;
            }
        });

        // 为 btnDownLeft 设置触摸监听器
        btnDownLeft.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // 按下按钮时发送开始命令
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    String s = "+F+" + topic + "+C6#" + C5_min + "-";
                    client.sendMessage(s);
                    isC6Active = true; // 表示按钮被按下
                    return true;

                case MotionEvent.ACTION_UP:
                    // 松开按钮时发送停止命令
                    Log.d("ButtonEvent", "Button 3 Released");
                    String e = "+F+" + topic + "+C6#" + C5_stop + "-";
                    client.sendMessage(e);
                    isC6Active = false; // 表示按钮被松开
                    v.performClick();
                    return true;

                default:
                    return false;
            }
        });

        // 为 btnDownRight 设置触摸监听器
        btnDownRight.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // 按下按钮时发送开始命令
                    String s = "+F+" + topic + "+C7#" + C6_min + "-";
                    client.sendMessage(s);
                    isC7Active = true; // 表示按钮被按下
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    return true;

                case MotionEvent.ACTION_UP:
                    // 松开按钮时发送停止命令
                    String e = "+F+" + topic + "+C7#" + C6_stop + "-";
                    client.sendMessage(e);
                    isC7Active = false; // 表示按钮被松开
                    Log.d("ButtonEvent", "Button 4 Released");

                    v.performClick();
                    return true;

                default:
                    return false;
            }
        });

        // 将顶部和底部按钮布局添加到主布局
        controlButtonLayout.addView(topButtonLayout);
        controlButtonLayout.addView(bottomButtonLayout);

        // 将主布局添加到 rootLayout
        if (car_type == 9) {
            rootLayout.addView(controlButtonLayout);
        }
    }




    // 提供一个方法来生成音频数据 测试
    private byte[] generateTestAudioData(int durationInSeconds, int sampleRate, double frequency) {
        // One second at 8000 Hz gives 8000 samples and 16000 bytes; a 440 Hz tone repeats every
        // 8000/440 ≈ 18.2 samples.
        int numSamples = durationInSeconds * sampleRate;
        double[] samples = new double[numSamples];
        byte[] pcmData = new byte[2 * numSamples]; // 16-bit samples

        // 生成正弦波
        for (int i = 0; i < numSamples; i++) {
            samples[i] = Math.sin((2 * Math.PI * i) / (sampleRate / frequency));
        }

        // 转换为16-bit PCM
        int idx = 0;
        for (int i = 0; i < numSamples; i++) {
            // Scales the sine to the 16-bit range and writes each sample low byte first, so the
            // PCM is little-endian.
            short val = (short) (samples[i] * Short.MAX_VALUE);
            pcmData[idx++] = (byte) (val & 0x00ff);          // 低字节
            pcmData[idx++] = (byte) ((val & 0xff00) >>> 8);  // 高字节
        }

        return pcmData;
    }


    /*
     * 登录设备，获取视频信息
     */
    private void loginAndSetupMonitor() {


        // 登录设备，设置登录监听回调
        DeviceManager.getInstance().loginDev(devId, new DeviceManager.OnDevManagerListener() {
            // Login is asynchronous. On success, initMonitor builds the players, and for type
            // share the billing order is created only after the video has loaded.
            @Override
            public void onSuccess(String devId, int messageId, Object object) {

                // 因为 loginDev 登录接口是异步操作, 所以这里用到了 runOnUiThread 方法
                runOnUiThread(() -> Toast.makeText(WsCarVideo.this, "视频加载成功", Toast.LENGTH_SHORT).show());
                initMonitor();


                if (Objects.equals(type, "share")) {
                    CreateSharedVehicleOrder(serialNumber);
                    Log.e("onClicku:ssssss", "付费模式");
                }



            }

            @Override
            public void onFailed(String devId, int messageId, String msgName, int resultCode) {
                Log.e("CarVido", "视频加载失败: Error ID = " + resultCode + ", Message ID = " + messageId + ", JSON Name = " + msgName);
            }
        });
    }



    /**
     * Creates a player for bk_image_device_serial in the second container on the sub stream (type
     * 1) and starts it, replacing any earlier player held in secondMediaManager.
     */
    private void initSecondMonitor() {
        // 获取视频展示的控件
        ViewGroup second_monitorLayout = findViewById(R.id.second_video_container);  // 假设该控件用于显示后车视频
        secondMediaManager = DeviceManager.getInstance().createMonitorPlayer(second_monitorLayout, bk_image_device_serial);

        // 设置流类型为子码流
        secondMediaManager.setStreamType(1);  // 1 为子码流
        startSecondMonitor();
    }

    private void startSecondMonitor() {
        if (secondMediaManager != null) {
            secondMediaManager.startMonitor();  // 启动监控
        }
    }
    /*
     * 初始化视频控件相关内容
     */
    private void initMonitor() {
        // The main player shows devId in videoContainer on the sub stream, windowed; real-time
        // mode is enabled after monitoring starts.
        mediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, devId);

        // 设置流类型为子码流
        mediaManager.setStreamType(1);  // 0 为主码流，1 为子码流

        // 默认窗口播放模式
        mediaManager.setVideoFullScreen(false);  // 默认展示

        startMonitor();

        mediaManager.setRealTimeEnable(true);

        // With an extra camera id configured, the second container is shown and its player is
        // started.
        if (!Objects.equals(bk_image_device_serial, "")) {

            frameLayout = findViewById(R.id.second_video_container);
            frameLayout.setVisibility(View.VISIBLE);

            TextView bkButton = findViewById(R.id.btn_bk);
            bkButton.setTextColor(Color.parseColor("#FF8247"));
            initSecondMonitor();
        }
    }

    /**
     * 获取当前播放流类型，默认 0 高清流，1 标清流；
     */
    public int getCurrentStreamType() {
        // Returns -1 before the main player exists; otherwise the player's current type, where 0
        // is main and 1 is sub.
        if (mediaManager != null) {
            return mediaManager.getStreamType();
        }
        return -1;
    }

    /*
     * 开启监控相关内容
     */
    private void startMonitor() {
        if (mediaManager != null) {
            mediaManager.startMonitor();
        }
    }

    /**
     * Teardown order matters: the heartbeats stop first, the proxy target is cleared before the
     * peer connection closes and the renderer is released, and the WebSocket listener is removed
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        // 清理资源
        if (c6HeartbeatHandler != null) {
            c6HeartbeatHandler.removeCallbacks(c6HeartbeatRunnable);
        }
        if (c7HeartbeatHandler != null) {
            c7HeartbeatHandler.removeCallbacks(c7HeartbeatRunnable);
        }

        if (mVideoSurface != null) {
            mVideoSurface.surfaceDestroyed(null);
            mVideoSurface = null;
        }

        // Posts __disconnected through runOnUiThread; it still reads sessionId and peerid, which
        // are not cleared here.
        SinglesendDisconnect();
        if (rearCameraManager != null) {
            rearCameraManager.cleanup();
        }
        if (frontCameraManager != null) {
            frontCameraManager.disconnect();
        }

        if (rearVideoRenderer != null) {

            rearVideoRenderer.release();
            rearVideoRenderer = null;
        }


        remoteProxyRenderer.setTarget(null);
        if (peerConnectionClient != null) {
            if (peerConnectionClient.isRecording()) {
                peerConnectionClient.stopRecord();
            }
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        // Clearing the parameters means later signalling callbacks that read them cannot be
        // served.
        signalingParameters = null;

        AppData appData = (AppData) getApplication();

        appData.RemoveWebSocketListener(WsCarVideo.this);
        super.onDestroy();

        if (mediaManager != null) {

            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        // Removes the order poll and the race redraw so neither handler calls into the destroyed
        // activity.
        handler.removeCallbacks(checkAndCompleteOrderRunnable);
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
        // 在 WsCarVideo Activity 销毁时停止车尾摄像头播放
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        Log.d("onClicku:ssssss ", "cscssdsdsd准备销毁播放器");

    }



    /**
     * share_a exit choice: end order completes it with pay "a" and shows the result dialog; change
     * vehicle releases the vehicle and leaves without completing the order.
     */
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 使用 LayoutInflater 获取自定义对话框的布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        // 设置标题和消息
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        dialogTitle.setText(R.string.select_action);
        dialogMessage.setText(R.string.select_you_action);

        // 创建对话框
        final AlertDialog dialog = builder.create();
        dialog.show();

        // 设置结束订单按钮的点击事件
        Button btnEndOrder = dialogView.findViewById(R.id.btn_end_order);
        btnEndOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompleteOrder(order_id, "a");
                dialog.dismiss();
            }
        });

        // 设置更换车辆按钮的点击事件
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
                // 停止车尾摄像头播放
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient(); // 断开MQTT连接
                WsCarVideo.this.finish();
            }
        });
    }
    /**
     * Posted only for car type 1 and repeated every 2000 ms until an exit path removes it. Each
     * tick refreshes the status. Outside share_a, once an order exists, a tick also checks the
     * order and advances the elapsed counter by the tick's two seconds.
     */
    private Runnable checkAndCompleteOrderRunnable = new Runnable() {
        // Repeats every 2000 ms once posted for car type 1, refreshing status on each run.
        @Override
        public void run() {
            // 刷新车辆状态
            VehicleStatusManager(serialNumber);

            if (Objects.equals(type, "share_a")) {

            }else if (order_id != null && !order_id.equals("0")) {
                CheckAndCompleteOrder(order_id);
                // Shows the elapsed counter as HH:MM:SS: 3725 seconds gives 01:02:05.
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int remainingSeconds = seconds % 60;
                String time = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
                timerTextView.setText(time);
                seconds += 2;
            }

            // 再次调度这个 Runnable，延迟2000ms
            handler.postDelayed(this, 2000);
        }
    };
    /**
     * Requested for type share after the video loads. code 200 stores order_id from the top level
     * of the reply; any other outcome ends the session.
     */
    private void CreateSharedVehicleOrder(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        Log.d("UpdateStatuss", "Response: " + serialNumber);
        params.put("serial_number", serialNumber);

        String url = "user/Order/CreateSharedVehicleOrder.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);

                int code = jsonResponse.getInt("code");

                if (code == 200) {
                    order_id = jsonResponse.getString("order_id");
                } else {
                    Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

                    autoConfirmActions();

                }
            } catch (JSONException e) {
                e.printStackTrace();
                autoConfirmActions();
            }
        }, error -> autoConfirmActions());
    }
    /**
     * With no order ("0") it tears down at once. Otherwise code 200 or an error message leads to a
     * dialog whose OK, or a 10 s timer, tears down. A network failure is only logged and the
     * screen stays open.
     */
    private void CompleteOrder(String order_id, String pay) {
        if (!Objects.equals(order_id, "0")) {
            Map<String, String> params = new HashMap<>();
            params.put("order_id", order_id);
            params.put("pay", pay);
            String url = "user/Order/CompleteOrder.php";

            apiService.postRequest(url, params, response -> {
                Log.d("UpdateStatus", "结束订单Response: " + response);

                // The dialog is built on the UI thread because it is shown from the network
                // callback.
                runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("code") == 200) {
                            handleSuccessResponse(jsonResponse, pay);
                        } else {
                            handleErrorResponse(jsonResponse.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                });
            }, error -> {
                Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                if (error.networkResponse != null) {
                    Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                }
            });
        } else {
            autoConfirmActions();
        }
    }

    private void handleSuccessResponse(JSONObject response, String pay) throws JSONException {
        String message = response.getString("msg");
        ifActivityActiveShowDialog(getString(R.string.drive_complete), message);
    }

    private void handleErrorResponse(String msg) {
        ifActivityActiveShowDialog("错误", msg);
    }
        /**
         * Shows no dialog when the activity is finishing or destroyed.
         */
        private void ifActivityActiveShowDialog(String title, String message) {
            if (!this.isFinishing() && !this.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WsCarVideo.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.sure, (dialog, which) -> autoConfirmActions())
                        .setCancelable(false);
                setupDialogDismissLogic(builder);
            }
        }
    /**
     * Dismisses the dialog held in the field first, then posts autoConfirmActions after 10 s;
     * dismissing the new dialog removes that timer. The timer is posted even when the dialog
     * cannot be shown, so teardown still happens.
     */
    private void setupDialogDismissLogic(AlertDialog.Builder builder) {
        // Ensure any previous dialog is closed to prevent overlap issues
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Create a handler to manage automatic dismissal of the dialog
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable dismissRunnable = this::autoConfirmActions;

        // Post a delayed action to automatically confirm after 10 seconds
        handler.postDelayed(dismissRunnable, 10000);

        // Check activity lifecycle state before showing a dialog
        if (!isFinishing() && !isDestroyed()) {
            dialog = builder.create();
            dialog.setOnDismissListener(d -> handler.removeCallbacks(dismissRunnable));
            dialog.show();
        } else {
            Log.e("DialogError", "Attempt to show dialog after activity not valid");
        }
    }

    /**
     * Asks whether the order has ended. Only code 400 acts: the poll stops, the duration in
     * minutes is shown, and OK or a 10 s timer tears down.
     */
    private void CheckAndCompleteOrder(String order_id) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order_id);
        String url = "user/Order/CheckAndCompleteOrder.php";

        apiService.postRequest(url, params, response -> {
            Log.d("UpdateStatus", "Response: " + response);

            try {
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.getInt("code") == 400) {
                    // The order is over: the poll stops, so one completion dialog is shown.
                    handler.removeCallbacks(checkAndCompleteOrderRunnable);
                    int duration = jsonResponse.getInt("duration");  // 从响应中获取驾驶时长
                    String msg = jsonResponse.getString("msg");
                    String message = "";
                    // 根据 is_stop 的值融合不同的消息文本，并附上服务器返回的消息
                    if (is_stop) {
                        message = "本次驾驶时长: " + duration + " 分钟" + "  " + jsonResponse.getString("msg");
                    } else {
                        message = "车辆已被车主接管，已自动停止驾驶。本次驾驶时长: " + duration + " 分钟" + "  " + jsonResponse.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog completeDialog = builder.setTitle("驾驶完成")
                            .setMessage(message)  // 使用合并后的消息文本
                            .setPositiveButton("确定", (dialog, which) -> autoConfirmActions())
                            .setCancelable(false)
                            .show();


                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable dismissRunnable = this::autoConfirmActions;
                    handler.postDelayed(dismissRunnable, 10000);

                    completeDialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(dismissRunnable));
                } else {
                    String msg = jsonResponse.getString("msg");

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }

        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    /**
     * Common teardown: stop both timers, release the vehicle with status "2" unless it was taken
     * over, stop both players, close the socket and MQTT, finish.
     */
    private void autoConfirmActions() {
        handler.removeCallbacks(checkAndCompleteOrderRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);
        if (is_stop) {
            updateVehicleStatus(serialNumber, "2");
        }
        if (mediaManager != null) {

            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        // 停止车尾摄像头播放
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        client.closeConnection();
        disconnectMqttClient(); // 断开MQTT连接
        WsCarVideo.this.finish();
    }

    /**
     * expireTime is in seconds: 1800 sets the deadline 30 minutes ahead, and the first tick runs
     * after 1 s.
     */
    private void startCountdown(int expireTime) {
        endTime = System.currentTimeMillis() + expireTime * 1000;
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            // Recomputes the remaining time from the deadline on each tick, so delayed ticks do
            // not make the display drift.
            long currentTime = System.currentTimeMillis();
            long remainingTime = endTime - currentTime;

            if (remainingTime > 0) {
                // 3725400 ms left gives 3725 s, shown as 01:02:05.
                int seconds = (int)(remainingTime / 1000);
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                seconds = seconds % 60;
                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timerTextView.setText(time);
                Log.d("Countdown", "Remaining Time: " + (int)(remainingTime / 1000) + " minutes");
                countdownHandler.postDelayed(this, 1000);
            } else {
                // At or past the deadline the countdown stops rescheduling and completes the
                // order.
                executeCommand();
            }
        }
    };

    /**
     * Completes the order with pay "a", the same value used by the end-order button.
     */
    private void executeCommand() {
        Log.d("Countdown", "倒计时结束，执行命令！");
        CompleteOrder(order_id, "a");
        countdownHandler.removeCallbacks(countdownRunnable);
    }

    //获取车辆信息信息
    private void VehicleStatusManager(String serialNumber) {
        // order_id is encoded into the URL; the first poll from onCreate sends "0".
        String url = "user/car/VehicleStatusManager.php?serial_number=" + Uri.encode(serialNumber)+"&order_id="+Uri.encode(order_id);

        apiService.getRequest(url, response -> {
            Log.d("showBillingRuleDialog: ", response);

            try {
                Log.d("show: ", response);
                JSONObject jsonResponse = new JSONObject(response);
                String connectionStatus = jsonResponse.getString("status");
                String voltage = jsonResponse.getString("voltage");
                String longitude = jsonResponse.getString("longitude");
                String latitude = jsonResponse.getString("latitude");
                String start_status = jsonResponse.getString("start_status");
                String speed = jsonResponse.getString("speed");
                int batteryLevel = jsonResponse.getInt("batteryLevel"); // 获取电量百分比

                // 绑定UI组件
                TextView statusNameTextView = findViewById(R.id.btn_start_name);
                TextView voltageNameTextView = findViewById(R.id.btn_voltage_name);
                TextView batteryNameTextView = findViewById(R.id.btn_battery_name);
                TextView batteryTextView = findViewById(R.id.btn_battery);
                TextView statusTextView = findViewById(R.id.btn_start);
                TextView voltageTextView = findViewById(R.id.btn_voltage);
                TextView start = findViewById(R.id.speed);

                // The UI is updated only when every status view is found; otherwise the reply is
                // only logged.
                if (statusNameTextView != null && voltageNameTextView != null && batteryNameTextView != null && batteryTextView != null && statusTextView != null && voltageTextView != null&& start != null) {
                    // 更新UI
                    start.setText(speed);
                    batteryNameTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf")); // 根据需要加载字体
                    // 非自驾模式下车辆被接管时结束订单
                    if (is_stop&&!Objects.equals(type, "my_car")&&start_status.equals("false")) {
                        is_stop = false;

                        Toast.makeText(this, "车辆已被接管", Toast.LENGTH_SHORT).show();
                        CompleteOrder(order_id, "a");
                    }


                    // The not-connected text greys out the status, voltage and battery views and
                    // leaves the battery glyph unchanged.
                    if (connectionStatus.equals("未连接")) {
                        statusTextView.setTextColor(Color.parseColor("#BEBEBE")); // 恢复颜色
                        voltageTextView.setTextColor(Color.parseColor("#BEBEBE")); // 恢复颜色
                        batteryTextView.setTextColor(Color.parseColor("#BEBEBE")); // 恢复颜色
                    }else{
                        String batteryIcon = "\ue685"; // 电池图标的Unicode值

                        statusTextView.setTextColor(Color.parseColor("#2aa515"));

                        batteryTextView.setTextColor(Color.parseColor("#3F51B5")); // 恢复颜色
                        // 根据电量百分比设置电池图标
                        if (batteryLevel >= 80) {

                            batteryIcon = "\ue689";
                            batteryTextView.setTextColor(Color.GREEN); // 根据需要更改颜色

                        } else if (batteryLevel >= 60) {

                            batteryIcon = "\ue688";
                            batteryTextView.setTextColor(Color.parseColor("#FFA500")); // 根据需要更改颜色
                        } else if (batteryLevel >= 40) {

                            batteryIcon = "\ue687";
                            batteryTextView.setTextColor(Color.parseColor("#FFA500")); // 根据需要更改颜色
                        } else if (batteryLevel >= 20) {

                            batteryIcon = "\ue686";
                            batteryTextView.setTextColor(Color.parseColor("#FFA500")); // 根据需要更改颜色
                        } else {

                            batteryIcon = "\ue685";
                            batteryTextView.setTextColor(Color.RED); // 根据需要更改颜色
                        }
                        batteryTextView.setText(batteryIcon); // 设置电池图标

                    }
                    statusNameTextView.setText(connectionStatus);
                    voltageNameTextView.setText(voltage + " V");
                    batteryNameTextView.setText(String.valueOf(batteryLevel)+" %");

                } else {
                    Log.e("VehicleStatusManager", "One or more views are null.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", response);
            }

        }, error -> {
        });
    }

    // 发射按钮冷却动画，结束后发送复位命令
    private void startCoolDown(LinearLayout button, CoolDownSweepView coolDownView) {
        // Cancelling a running animator also fires its onAnimationEnd, which sends the reset
        // command before the new cycle starts.
        if (coolDownAnimator != null) {
            coolDownAnimator.cancel();
        }
        isCooling = true;
        coolDownView.setSweepAngle(360f);
        coolDownView.setVisibility(View.VISIBLE);
        button.setEnabled(false);

        coolDownAnimator = ValueAnimator.ofFloat(360f, 0f);
        // The sweep runs from 360 to 0 degrees over cooldown milliseconds, and the button stays
        // disabled meanwhile.
        coolDownAnimator.setDuration(cooldown);
        coolDownAnimator.setInterpolator(new LinearInterpolator());
        coolDownAnimator.addUpdateListener(animation -> coolDownView.setSweepAngle((Float) animation.getAnimatedValue()));
        coolDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isCooling = false;
                coolDownView.setVisibility(View.GONE);
                button.setEnabled(true);
                button.setAlpha(1.0f);
                // The reset value HH_min on the bullet channel is sent when the sweep ends or is
                // cancelled.
                String s = "+F+" + frameId + "+" + bulletChannel + "#" + HH_min + "-";
                client.sendMessage(s);
            }
        });
        coolDownAnimator.start();
    }

    // 关闭当前连接并重新建立WebRTC连接
    private void restartWebRTCConnection() {
        // Closes the peer connection and releases the renderer, then initVideoComponents rebuilds
        // them with a new sessionId and sends connectto again if peerid is known.
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        initVideoComponents();
    }

    // 解析 "名称#最小-最大#标志#停止值" 格式的通道配置
    private void parseYyAndAssign(String key, String value) {
        // For example "ch5#1000-2000#true#1500" sets C6 to 1000..2000 with stop 1500. The third
        // field is not read, and ch1–ch5 map to C2–C6.
        String[] parts = value.split("#");
        if (parts.length == 4) {
            String name = parts[0];
            String[] angles = parts[1].split("-");
            int start = Integer.parseInt(angles[0]);
            int end = Integer.parseInt(angles[1]);
            int stop = Integer.parseInt(parts[3]);

            if(name.equals("ch1"))
            {
                C2_min=start;
                C2_max=end;
                C2_stop=stop;
            }
            if(name.equals("ch2"))
            {
                C3_min=start;
                C3_max=end;
                C3_stop=stop;
            }
            if(name.equals("ch3"))
            {
                C4_min=start;
                C4_max=end;
                C4_stop=stop;
            }
            if(name.equals("ch4"))
            {
                C5_min=start;
                C5_max=end;
                C5_stop=stop;
            }
            if(name.equals("ch5"))
            {
                C6_min=start;
                C6_max=end;
                C6_stop=stop;
            }
        } else {
            System.out.println("Invalid format for " + key);
        }
    }

}
