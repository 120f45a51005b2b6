/*
 * Runs a fullscreen landscape remote-driving screen. It shows live vehicle video, turns button,
 * slider and joystick input into "+F+<id>+<key>#<value>-" strings sent over the shared
 * SocketClient, and tracks the drive against backend endpoints reached through ApiService. Video
 * comes from a native MiniNet2 session when deviceType is "ch", converted to RGB and drawn on a
 * VideoSurface; otherwise it comes from a WebRTC peer connection negotiated over the WebSocket
 * held by AppData. onCreate asks for the vehicle's control settings, and that response marks the
 * vehicle in use with status "1"; the status response supplies the video device id, the command
 * topic and the joysticks for the car type. Billing follows the type extra: order_id stays "0"
 * until an order exists, and a 2 s poll or a payment countdown decides when the drive ends, with
 * autoConfirmActions as the shared teardown.
 */
package com.garnevex.xxwulian.ui.frag;

import android.Manifest;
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
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.SocketClient;
import com.garnevex.xxwulian.ui.dlg.WaitVoiceDlg;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.PcmPlayManager;
import com.garnevex.xxwulian.ui.service.PcmRecordManager;
import com.garnevex.xxwulian.ui.wsvideo.AppRTCAudioManager;
import com.garnevex.xxwulian.ui.wsvideo.PeerConnectionClient;
import com.garnevex.xxwulian.ui.wsvideo.WebSocketMsgCallback;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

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
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Receives three kinds of callback on one object. It is passed as the listener to
 * Jni_OpenDevRtcVideo for native frames, to AppData.AddWebSocketListener for signalling text, and
 * to the PeerConnectionClient constructor for peer-connection events. All three paths write into
 * fields of this activity, so their callbacks share its state.
 */
public class AllCarVideo extends AppCompatActivity implements IRtcIceLis,WebSocketMsgCallback, PeerConnectionClient.PeerConnectionEvents {
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * racing keeps raceTimeUpdateRunnable rescheduling itself while it is true. lapRunning records
     * whether an MQTT "detected" message has opened a lap that the next detection must close and
     * submit.
     */
    private boolean racing = false;
    private boolean lapRunning = false;
    private String authid;
    private String authcode;
    private String deviceType;
    private String serialNumber;
    private String m_strDevIdKey;
    private String m_strDevId;
    private String m_strSeries;
    private FrameLayout map;
    private String m_strIpPort;
    private String order_id;
    private String iceserver;
    /**
     * startTime is the base for the lap time that gets submitted. raceStartTime is set at the same
     * instant and drives only the live 100 ms display, so the two agree for each lap.
     */
    private long startTime;
    private long raceEndTime;
    /**
     * Only one lap-time request may be in flight at a time. A lap that closes while a submission
     * is still pending is dropped, not queued, and both the success and error callbacks reset the
     * flag.
     */
    private boolean isSubmitting = false;
    private Handler countdownHandler = new Handler();
    private static final int REQUEST_CODE = 1;
    /**
     * These are defaults that stay in use until getVehicleControlSettings replaces them.
     * throttleValue_max is persisted for the throttle slider, and on_directionValue is sent once
     * as the OM value when a car_type 1 vehicle is taken.
     */
    private int throttleValue_max = 2000;
    private int on_directionValue = 1500;
    /**
     * Each min/max pair holds the values sent at the two ends of one control. For example, C2 at
     * slider progress 0 is C2_min and at 100 is C2_max. parseAndAssign overwrites a pair only when
     * that channel's setting is enabled.
     */
    private int HH_max = 2000;
    private int HH_min = 1000;
    private int C2_max = 2500;
    private int C2_min = 500;
    private int C3_max = 2500;
    private int C3_min = 500;
    private int C4_max = 2000;
    private int C4_min = 1000;
    private int C5_max = 2000;
    private int C5_min = 1000;
    /**
     * endTime is the absolute wall-clock time in ms at which the paid countdown ends.
     * startCountdown sets it, and countdownRunnable compares the current time against it every
     * second.
     */
    private long endTime;
    /**
     * car_type selects the control layout. Type 1 gets two JoystickViews, a throttle slider and
     * the 2 s order poll; types 3, 4 and 5 get ImageJoystickViews. A car_category of 1 turns on
     * MQTT lap timing.
     */
    private int car_type;
    private int car_category;
    private String car_id;
    private String bk_image_device_serial;
    private FrameLayout frameLayout;
    /**
     * seconds is the elapsed drive time shown by checkAndCompleteOrderRunnable. It counts only
     * ticks on which an order exists.
     */
    private int seconds = 0;
    /**
     * is_stop stays true until VehicleStatusManager sees start_status "false" on a drive that is
     * not my_car. After that, teardown no longer sends status "2", and the end-of-order message
     * reports that the owner took over.
     */
    private boolean is_stop = true;
    /**
     * This field is shared by the black-screen dialog and the dialog built in
     * setupDialogDismissLogic. safeDismissDialog, which onPause also calls, acts on whichever
     * dialog is held here at the time.
     */
    private AlertDialog dialog;
    private long raceStartTime;
    private String devId;
    /**
     * ison is set once the black-screen check is settled, either by a button or by its countdown
     * reaching zero. That keeps the check's dismiss listener from starting a reservation through
     * payStatus.
     */
    private boolean ison = false;
    private MqttHelper mqttHelper;
    private String topic;
    /**
     * frameId is the vehicle id placed in every command string sent from onCreate's handlers. It
     * starts as serialNumber and is switched to the status response's topic for car_type 1.
     */
    private String frameId;
    /**
     * This is the default MQTT topic. getVehicleControlSettings replaces it with car_id for
     * competition vehicles before subscribing.
     */
    private String mqttTopic = "CCDBA72E62F0";
    private JoystickHandler joystickHandler;
    /**
     * This main-looper handler moves results from native threads, such as decoded frames and the
     * connect result, onto the UI thread. Those are the only places it is used.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private VideoSurface mVideoSurface;
    private SocketClient client;
    /**
     * mVideoBuffer is one RGB24 frame buffer. It is allocated by initVideoComponents and refilled
     * by every OnFrameData call before the surface is told to redraw.
     */
    private byte[] mVideoBuffer;
    /**
     * These are 0/1 flags for device audio playback and for talking to the device on the native
     * path. The playback worker reads m_HasPlayDevAudio before and after opening audio, so a mute
     * tapped meanwhile cancels the start.
     */
    private int m_HasPlayDevAudio = 0;
    private int m_nReqDevVoice = 0;
    private LinearLayout dev_video_new_ll_Wait;
    private MiniNet2 mRtcSdk;
    private ApiService apiService;
    private MonitorManager mediaManager;
    private MonitorManager secondMediaManager;
    private SeekBar seekBarCH1,seekBarCH2;
    private TextView btn_top,btn_topname;
    private TextView  btn_CH1, btn_CH2;
    private TextView btn_height, btn_hq, btn_qq, btn_spled, btn_led;
    private boolean micOn = false;
    private boolean speakerOn = false;
    /*------------------方案2-------------------*/
    private boolean isUseDataChennel = true;
    /**
     * sessionId is a random id created once per activity. Every outgoing signalling message
     * carries it, and OnWebSocketMessage drops any incoming message whose sessionId differs.
     */
    public String sessionId;
    public EglBase eglBase = null;

    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.SignalingParameters signalingParameters;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCAudioManager audioManager;
    private SurfaceViewRenderer pipRenderer;
    private FrameLayout rootLayout;
    private ViewGroup videoContainer;
    private TextView timerTextView;

    /**
     * ownid is copied from AppData. peerid is set from image_device_serial once
     * updateVehicleStatus marks the vehicle in use, and it is the "to" field of every signalling
     * message.
     */
    public String ownid;
    public String peerid;

    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singleton socket is opened up front so the command strings sent by the buttons and
        // sliders have a connection. The teardown paths call closeConnection on it.
        client = SocketClient.getInstance();
        client.allowReconnect();
        client.ensureConnected();
        apiService = new ApiService(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_car_vido);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // "0" means no order yet. CompleteOrder skips the server for "0" and goes straight to
        // teardown, and the order poll does nothing while order_id is "0".
        order_id = "0";
        Intent intent = getIntent();
        serialNumber = intent.getStringExtra("serial_number");
        type = intent.getStringExtra("type");
        m_strDevIdKey = intent.getStringExtra("m_strDevIdKey");
        m_strDevId = intent.getStringExtra("m_strDevId");
        m_strSeries = intent.getStringExtra("m_strSeries");
        m_strIpPort = intent.getStringExtra("m_strIpPort");
        authid = intent.getStringExtra("authid");
        authcode = intent.getStringExtra("authcode");
        deviceType = intent.getStringExtra("deviceType");
        // Both branches request the control settings and one status read; share_a also opens the
        // 15 s black-screen check first. The response handlers use views assigned further down, so
        // they rely on running after onCreate returns.
        if (serialNumber != null) {
            if (Objects.equals(type, "share_a")) {
                Log.e("CarVideos", "进入场地付费模式");
                frameId = serialNumber;
                showBlackScreenDialog();
                getVehicleControlSettings(serialNumber);
                VehicleStatusManager(serialNumber);
            } else {
                frameId = serialNumber;
                getVehicleControlSettings(frameId);
                VehicleStatusManager(serialNumber);
            }
        } else {
            // Without serial_number no settings request is made, so no joystick, order or poll is
            // set up. The video setup at the end of onCreate still runs.
            Log.e("CarVidos", "未接收到serial_number参数");
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }
        videoContainer = findViewById(R.id.fl_video_container);
        dev_video_new_ll_Wait = findViewById(R.id.dev_video_new_ll_Wait);
        rootLayout = findViewById(R.id.fl_video_container);
        frameLayout = findViewById(R.id.second_video_container);
        frameLayout.setVisibility(View.GONE);

        TextView btnClose = findViewById(R.id.btn_close);
        // The glyph strings later set on these views, such as the sound and mic icons, render
        // through this icon font.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        btnClose.setTypeface(typeface);
        seekBarCH1 = findViewById(R.id.seekBar_CH1);
        seekBarCH2 = findViewById(R.id.seekBar_CH2);
        TextView btnReport = findViewById(R.id.btn_jb);
        btnReport.setTypeface(typeface);
        btn_CH1 = findViewById(R.id.btn_CH1);
        btn_CH2 = findViewById(R.id.btn_CH2);
        btn_CH1.setVisibility(View.GONE);
        btn_CH2.setVisibility(View.GONE);
        seekBarCH2.setVisibility(View.GONE);
        seekBarCH1.setVisibility(View.GONE);
        map = findViewById(R.id.map);
        timerTextView = findViewById(R.id.btn_start_time);
        btn_top = findViewById(R.id.btn_top);
        btn_topname = findViewById(R.id.btn_topname);
        btnReport.setOnClickListener(new View.OnClickListener() {
            private boolean isMuted = true;

            @Override
            public void onClick(View v) {
                // 创建并显示故障报告对话框
                ReportDialogFragment dialog = ReportDialogFragment.newInstance(serialNumber);
                dialog.show(getSupportFragmentManager(), "report_dialog");
            }
        });
        seekBarCH1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is treated as a percentage of the C2 range. With the 500–2500 defaults,
                // progress 50 gives 50*2000/100+500 = 1500. The value is sent on every change,
                // including changes not made by the user.
                int scaledValue = (progress + 0) * (C2_max - C2_min) / 100 + C2_min;
                client.sendMessage("+F+" + frameId + "+C2#" + scaledValue + "-");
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
                // Uses the same percentage mapping over the C3 range. Progress 100 gives C3_max,
                // which is 2500 by default and is the value the log lines below single out.
                int scaledValue = (progress + 0) * (C3_max - C3_min) / 100 + C3_min;
                client.sendMessage("+F+" + frameId + "+C3#" + scaledValue + "-");
                Log.e("onProgressChanged: ", String.valueOf(scaledValue));
                if (scaledValue == 2500){
                    Log.e("onProgressChanged: ", String.valueOf(scaledValue));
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
                // The close action depends on type. "share" asks the server to finish the order
                // with pay "b"; owner and password modes release the vehicle with status "2" and
                // tear down at once; "share_a" opens a choice dialog. Any other type does nothing.
                if (Objects.equals(type, "share")) {
                    Log.e("onClicku:ssssss", "付费模式");
                    CompleteOrder(order_id, "b");
                } else  if (Objects.equals(type, "share_password")|| Objects.equals(type, "my_car")) {
                    Log.e("onClicku:ssssss", "密码模式或自驾模式");
                    updateVehicleStatus(serialNumber, "2");
                    if (mediaManager != null) {
                        mediaManager.stopPlay();
                        mediaManager.destroyPlay();
                    }
                    handler.removeCallbacks(checkAndCompleteOrderRunnable); // 停止定时任务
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
            private boolean isSmall = true;
            @Override
            public void onClick(View v) {
                // isSmall starts true, so the first tap enlarges the rear view. Without a second
                // player, only a toast is shown.
                isSmall = !isSmall;
                // 检查 secondMediaManager 是否为 null
                if (secondMediaManager == null) {
                    Toast.makeText(AllCarVideo.this, "未初始化", Toast.LENGTH_SHORT).show();
                } else {
                    // Both size branches call initSecondMonitor, which creates a new player for
                    // bk_image_device_serial inside the resized container and starts it.
                    if (!isSmall) {
                        btn_sf.setTextColor(Color.parseColor("#FFFFFF"));
                        FrameLayout frameLayout = findViewById(R.id.second_video_container);
                        // Sizes are in dp, so 278 dp at density 2.0 gives 556 px.
                        float density= getResources().getDisplayMetrics().density;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                (int) (278 * density),
                                (int) (217 * density)
                        );
                        // 设置约束的方向和位置
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        // The negative top margin pulls the window above the container's top edge,
                        // and the end margin keeps it 70 dp clear of the right side.
                        params.topMargin = (int) (-27 * density);
                        params.setMarginEnd((int) (70 * density));
                        frameLayout.setLayoutParams(params);
                        initSecondMonitor();
                    } else {
                        btn_sf.setTextColor(Color.parseColor("#FF8247"));
                        FrameLayout frameLayout = findViewById(R.id.second_video_container);
                        float density= getResources().getDisplayMetrics().density;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                (int) (178 * density),
                                (int) (117 * density)
                        );
                        // 设置约束的方向和位置
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        params.topMargin = (int) (-7 * density);
                        params.setMarginEnd((int) (70 * density));
                        frameLayout.setLayoutParams(params);
                        initSecondMonitor();
                    }
                }
            }
        });
        btn_qq.setOnClickListener(new View.OnClickListener() {
            private boolean diffOff = true;
            @Override
            public void onClick(View v) {
                // diffOff starts true, so the first tap sends C4_min and shows the on text. The
                // next tap sends C4_max. The rear differential button below works the same way
                // with C5.
                diffOff = !diffOff;
                if (!diffOff) {
                    Toast.makeText(AllCarVideo.this, "前差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C4#" + C4_min + "-");
                } else {
                    Toast.makeText(AllCarVideo.this, "前差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C4#" + C4_max + "-");
                }
            }
        });
        btn_hq.setOnClickListener(new View.OnClickListener() {
            private boolean diffOff = true;
            @Override
            public void onClick(View v) {
                diffOff = !diffOff;
                if (!diffOff) {
                    Toast.makeText(AllCarVideo.this, "后差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C5#" + C5_min + "-");
                } else {
                    Toast.makeText(AllCarVideo.this, "后差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+" + frameId + "+C5#" + C5_max + "-");
                }
            }
        });
        btn_bk.setOnClickListener(new View.OnClickListener() {
            private boolean rearShown = true;
            @Override
            public void onClick(View v) {
                // rearShown starts true, so the first tap hides the rear view and destroys its
                // player. The next tap shows the container and creates a new player through
                // initSecondMonitor.
                rearShown = !rearShown;
                if (secondMediaManager == null) {
                    Toast.makeText(AllCarVideo.this, "未初始化", Toast.LENGTH_SHORT).show();
                } else if (!rearShown) {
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
            private boolean ledOff = true;
            @Override
            public void onClick(View v) {
                // ledOff starts true, so the first tap sends HO#1000 and turns the icon orange.
                // The next tap sends HO#2000 and turns it white.
                ledOff = !ledOff;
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
            private boolean isGreen = true;

            @Override
            public void onClick(View v) {
                // isGreen starts true, so the first tap sends HP#2000 and turns the icon red. The
                // next tap sends HP#1000 and turns it green again.
                isGreen = !isGreen;
                if (isGreen) {
                    btn_spled.setTextColor(Color.parseColor("#2aa515"));
                    client.sendMessage("+F+" + frameId + "+HP#1000-");
                } else {
                    btn_spled.setTextColor(Color.parseColor("#FF0000"));
                    client.sendMessage("+F+" + frameId + "+HP#2000-");
                }
            }
        });
        btn_height.setOnClickListener(new View.OnClickListener() {
            private boolean lowGear = true;

            @Override
            public void onClick(View v) {
                // lowGear starts true, so the first tap switches to high, showing its icon and
                // sending C1 with HH_max. The next tap sends HH_min.
                lowGear = !lowGear;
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
            private boolean subStream = true;

            @Override
            public void onClick(View v) {
                // On the native path the first tap asks for quality 2 and the next for 1, using
                // the current connection value. For other device types only the icon changes.
                subStream = !subStream;
                if (deviceType.equals("ch")){
                    if (subStream) {
                        ExtendSdk.SetVideoQuali(mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 1);
                        btn_viodo.setText("\ue624");
                    } else {
                        ExtendSdk.SetVideoQuali(mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 2);
                        btn_viodo.setText("\ue634");
                    }
                } else {
                    if (subStream) {
                        btn_viodo.setText("\ue624");
                    } else {
                        btn_viodo.setText("\ue634");
                    }
                }
            }
        });
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The native path first checks the device's audio encoding and shows the
                // unsupported toast when the encoding is 0. Starting playback also requires a
                // connection value of at least 100.
                if (deviceType.equals("ch")){
                    Log.d("tag", "nDev_Audio ");
                    long con = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                    Log.d("conidttt--->", con+"");
                    int nEnType = mRtcSdk.Jni_GetDevAudioEnType(m_strSeries);
                    if (nEnType == 0) {
                        Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (m_HasPlayDevAudio == 0) {
                        if (con < 100) {
                            Log.d("tag", "connected err " + m_strIpPort);
                            return;
                        }
                        m_HasPlayDevAudio = 1;
                        IsNeedPreVoice(v.getContext());
                        // The worker rechecks m_HasPlayDevAudio before and after loading the audio
                        // channel. That way a mute tapped during the load keeps PcmPlayManager
                        // from starting playback.
                        new Thread("OpenRtc") {
                            @Override
                            public void run() {
                                if (m_HasPlayDevAudio == 0)
                                    return;
                                long con = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                                MiniNet2 miniNet2 = new MiniNet2();
                                miniNet2.Jni_RtcVideoChnLoadAudio(con, m_strDevId, m_strDevIdKey, 1, nEnType);
                                if (m_HasPlayDevAudio == 0) {
                                    return;
                                }
                                PcmPlayManager.getInstance().startPlay();
                            }
                        }.start();
                        btnSound.setText("\ue8b8");
                        Log.d("Sound condition：", "Non-mute ");
                    } else if (m_HasPlayDevAudio == 1) {
                        m_HasPlayDevAudio = 0;
                        PcmPlayManager.getInstance().stopPlay();
                        btnSound.setText("\ueca9");
                        Log.d("Sound condition：", "mute ");
                    }
                }else {
                    // On the WebRTC path the speaker toggles only once a PeerConnectionClient
                    // exists. speakerOn starts false, so the first tap enables it.
                    if (peerConnectionClient != null) {
                        // 更新扬声器开关状态
                        speakerOn = !speakerOn;
                        peerConnectionClient.setAudioSpeakEnabled(speakerOn);
                        // 根据开关状态更新按钮图标
                        if (speakerOn) {
                            btnSound.setText("\ue8b8"); // 开启时的图标
                        } else {
                            btnSound.setText("\ueca9"); // 关闭时的图标
                        }
                    }
                }
            }
        });
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO a rationale dialog asks for the permission. Granting it
                // only shows a toast, so the user must tap the mic again to start talking.
                if (ContextCompat.checkSelfPermission(AllCarVideo.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(AllCarVideo.this)
                            .setTitle("需要麦克风权限")
                            .setMessage("此功能需要麦克风权限来进行语音对讲。请允许权限以使用此功能。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(AllCarVideo.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create()
                            .show();
                } else {
                    // 执行相应操作
                    if (deviceType.equals("ch")){
                        int nEnType = mRtcSdk.Jni_GetDevAudioEnType(m_strSeries);
                        if (nEnType == 0) {
                            Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // When m_nReqDevVoice goes from 0 to 1, a worker starts sending audio to
                        // the device and starts local recording; going from 1 to 0 stops
                        // recording. IsNeedPreVoice runs after the flag is set, so its wait dialog
                        // appears only when playback is already on too.
                        if (m_nReqDevVoice == 0) {
                            m_nReqDevVoice = 1;
                            IsNeedPreVoice(v.getContext());
                            new Thread("OpenRtc") {
                                @Override
                                public void run() {
                                    long con = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
                                    MiniNet2 miniNet2 = new MiniNet2();
                                    miniNet2.Jni_RtcSendAudioToDevByVideoChn(con, m_strDevId, m_strDevIdKey, nEnType);
                                    PcmRecordManager.getInstance().startRecording();
                                }
                            }.start();
                            btnMic.setText("\ue697");
                        } else if (m_nReqDevVoice == 1) {
                            m_nReqDevVoice = 0;
                            btnMic.setText("\ue698");
                            PcmRecordManager.getInstance().stopRecording();
                        } else {
                            btnMic.setText("\ue698");
                        }
                    }else {
                        // micOn starts false, so the first tap enables the local audio track. Each
                        // later tap flips it again.
                        if (peerConnectionClient != null) {
                            // 更新麦克风开关状态
                            micOn = !micOn;
                            peerConnectionClient.setAudioEnabled(micOn);

                            // 根据开关状态更新按钮图标
                            if (micOn) {
                                btnMic.setText("\ue697"); // 开启时的图标
                            } else {
                                btnMic.setText("\ue698"); // 关闭时的图标
                            }
                        }
                    }

                }
            }
        });
        // deviceType must be non-null at this point. "ch" picks the native MiniNet2 stream, and
        // any other value picks the WebRTC path.
        if (deviceType.equals("ch")){
            initVideoComponents();
        }else {
            initWsVideoComponents();
        }
    }

    //ws视频呼叫
    private void initWsVideoComponents() {
        // 初始化视频显示组件 webrtc
        pipRenderer = findViewById(R.id.dev_video_new_VideoSurface);
        // The EGL context is shared by the renderer and by the factory built in
        // CreatePeerConnection, so it must exist before either of them.
        eglBase = EglBase.create();
        pipRenderer.init(eglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Remote frames go through remoteProxyRenderer instead of straight to pipRenderer. That
        // lets onDestroy detach the renderer before releasing it.
        remoteProxyRenderer.setTarget(pipRenderer);

        //初始化websocket
        AppData appData = (AppData) getApplication();
        ownid = appData.ownid;
        // sessionId must be set before the listener is registered below, because
        // OnWebSocketMessage filters every message by it.
        sessionId = UUID.randomUUID().toString();

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        ArrayList<IceCandidate> iceCandidates =   new ArrayList<>();
        // These parameters are built with empty ICE lists and peerid as it stands now. peerid is
        // assigned only in updateVehicleStatus, after the status request answers.
        signalingParameters =  new PeerConnectionClient.SignalingParameters(
                iceServers, false, peerid,
                null,
                iceCandidates);
        CreatePeerConnection();
        appData.AddWebSocketListener(this);
        // If the socket is already open and peerid is known, the connect request goes out now.
        // Otherwise updateVehicleStatus sends it once image_device_serial supplies peerid.
        if (appData.WebSocketIsOpen()) {
            if (peerid != null) {
                Singlesendconnectto();
            }
        }
    }
    /**
     * Sends __connectto for this session from ownid to peerid on the UI thread, with a fresh
     * messageId. The _create, _offer and _ice_candidate events that follow are handled in
     * OnWebSocketMessage.
     */
    private void Singlesendconnectto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();
                JSONObject jsonMsg = new JSONObject();
                String  messageId = UUID.randomUUID().toString();

                try {
                    jsonMsg.put("eventName", "__connectto");
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("sessionId", sessionId);
                    dataJson.put("sessionType", "app");
                    dataJson.put("messageId", messageId);
                    dataJson.put("from", ownid);
                    dataJson.put("to", peerid);
                    jsonMsg.put("data", dataJson);
                    Log.d("C->WSS: ", jsonMsg.toString());
                    appData.wsSend(jsonMsg.toString());
                } catch (JSONException ex) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + ex.getMessage());
                }
            }
        });
    }
    /**
     * Builds only the factory and the audio manager here. The PeerConnection itself is created
     * later, when a _create event for this session arrives.
     */
    void CreatePeerConnection() {
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (isUseDataChennel) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(
                    true,
                    -1, 30, "", false,
                    0);
        }
        // These are positional settings read by PeerConnectionClient. The codec names "H264 High"
        // and "OPUS" are passed as given, together with the data-channel parameters chosen above.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(
                        false,
                        true, true,false, 1024, 768,
                        30, 1024 * 1024, "H264 High", true, false, 0,
                        "OPUS", false, false, false,
                        false, false, false, false,
                        false, false,dataChannelParameters);

        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters,
                AllCarVideo.this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if (peerConnectionClient != null) {
            peerConnectionClient.createPeerConnectionFactory(options);
        }

        // audioManager is stopped and cleared in onDestroy. Its device-change callback here only
        // logs the devices.
        audioManager = AppRTCAudioManager.create(getApplicationContext());
        audioManager.start(this::onAudioManagerDevicesChanged);

    }
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("TAG", "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }
    private void initVideoComponents() {
        mVideoSurface = findViewById(R.id.dev_video_new_VideoSurface);
        mRtcSdk = new MiniNet2();
        try {
            // 1920*1080*3 = 6,220,800 bytes is one RGB24 frame at 1080p, and its length is passed
            // to Jni_I420ToRgb24 as the output limit. If the array cannot be allocated, the
            // activity finishes before any connection is tried.
            mVideoBuffer = new byte[1920 * 1080 * 3];
        } catch (OutOfMemoryError exception) {
            finish();
            return;
        }
        // The connection runs on a new thread because it can sleep for up to about 10 s while
        // retrying.
        new Thread(this::connectVideoStream).start();
    }

    /**
     * m_strIpPort must have the form "ip|port", and authid must parse as a decimal int. Otherwise
     * the parse throws on this worker thread.
     */
    private void connectVideoStream() {
        if (m_strIpPort == null || m_strIpPort.isEmpty()) {
            Log.e("VideoConnect3", "连接失败，错误码: " + null);
            return;  // 如果 m_strIpPort 为空或空字符串则直接返回，不进行后续操作
        }
        long con = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);  // 使用局部变量 con 存储连接状态
        if (con < 100) {
            MiniNet2 miniNet2 = new MiniNet2();  // 创建 MiniNet2 对象
            miniNet2.Jni_SetAuthInfo(Integer.parseInt(authid), authcode);
            String[] strs = m_strIpPort.split("\\|");
            String ip = strs[0];
            int port = Integer.parseInt(strs[1]);
            int tryCnt = 0;
            // This retries up to 5 times, 2 s apart, while the connection value stays below 100.
            // That is at most five connect calls and about 10 s of waiting.
            while (con < 100 && tryCnt < 5) {
                tryCnt++;
                mRtcSdk.Jni_ConnectTurnOrDev(ip, port);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                con = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
            }
        }
        // The open is attempted whenever the final value is positive. A result of 1 hides the wait
        // layout, and any other code is shown in a toast; both happen on the UI thread.
        if (con > 0) {
            int ret = mRtcSdk.Jni_OpenDevRtcVideo(con, m_strDevId, 0, m_strDevIdKey, this);
            Log.e("VideoConnect1", "连接失败，错误码: " + ret);
            Log.e("VideoConnect2", "连接失败，错误码: " +  m_strDevIdKey);
            mUiHandler.post(() -> {
                Log.e("VideoConnect2", "连接 " + ret);
                if (ret != 1) {
                    Toast.makeText(this, "视频连接失败，错误码：" + ret, Toast.LENGTH_LONG).show();
                } else {
                    dev_video_new_ll_Wait.setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Shows WaitVoiceDlg only when playback and talk are both active, meaning both flags are
     * non-zero.
     */
    void IsNeedPreVoice(Context context) {
        if (m_HasPlayDevAudio != 0 && m_nReqDevVoice != 0) {
            new WaitVoiceDlg(context).show();
        }
    }
    /**
     * Ends the lap with the wall-clock difference since startTime and submits it formatted by
     * formatDuration. Removing the display runnable stops the 100 ms updates.
     */
    public void stopRace() {
        racing = false;
        raceEndTime = System.currentTimeMillis();
        long topDuration = raceEndTime - startTime;
        Submitscores(formatDuration(topDuration));
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
    }
    /**
     * For example, 83,456 ms gives 83 s, then 1 minute, 23 seconds and 456 ms, which formats as
     * "01:23:456". Minutes are not capped at 59.
     */
    private String formatDuration(long durationMs) {
        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;
        int seconds = (int) (totalSeconds % 60);
        int milliseconds = (int) (durationMs % 1000);
        return String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
    }
    /**
     * Posts the display runnable at once, and it reposts itself every 100 ms while racing is true.
     */
    public void startRace() {
        racing = true;
        startTime = System.currentTimeMillis();
        raceStartTime = System.currentTimeMillis(); // 同时记录raceStartTime
        raceHandler.post(raceTimeUpdateRunnable);
    }
    /**
     * This runs only for competition vehicles, after mqttTopic is set to car_id. handleMqttMessage
     * is called for every message published on that topic.
     */
    private void initializeMqttClient() {
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.connect();
        mqttHelper.subscribe(mqttTopic, this::handleMqttMessage); // 订阅指定主题
    }
    /**
     * Clearing mqttHelper lets the many teardown paths call this more than once without
     * disconnecting twice.
     */
    private void disconnectMqttClient() {
        if (mqttHelper != null) {
            mqttHelper.disconnect();
            mqttHelper = null;
        }
    }
    /**
     * The payload is decoded as UTF-8 and handled on the UI thread. Matching is done on the
     * lower-cased text, so "DETECTED" also counts, and any other text is shown as an official
     * message toast.
     */
    private void handleMqttMessage(final Mqtt5Publish message) {
        String msg = new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8);

        runOnUiThread(() -> {
            // 打印并显示接收到的消息
            Log.d("mqtt", msg.toLowerCase());
            // 根据消息内容启动或停止竞速
            switch (msg.toLowerCase()) {
                // The first detection opens a lap. Each later detection submits the running lap
                // and immediately starts the next one, so back-to-back passes chain laps without a
                // gap.
                case "detected":
                    if (!lapRunning) {
                        // 如果不在跑道上，开始新的跑道
                        startRace();
                        lapRunning = true;
                        Toast.makeText(this, "竞速开始", Toast.LENGTH_SHORT).show();
                    } else {
                        // 如果在跑道上，提交当前跑道时间并重新开始
                        stopRace();
                        lapRunning = false;
                        startRace(); // 重新开始比赛
                        lapRunning = true;
                    }
                    break;
                default:
                    Toast.makeText(this, "官方消息: " + msg, Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }
    /**
     * This dialog cannot be closed by touching outside it. It offers a fault report or continuing,
     * while a 15 s countdown runs whose end releases the vehicle and finishes the activity.
     */
    private void showBlackScreenDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_black_screen, null);
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        TextView countdownTextView = dialogView.findViewById(R.id.dialog_countdown);
        Button btnReportFault = dialogView.findViewById(R.id.btn_report_fault);
        Button btnContinueTest = dialogView.findViewById(R.id.btn_continue_test);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog); // 使用自定义样式
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 点击对话框外部不消失
        dialog.show();
        // Any dismissal that happens while ison is still false starts the paid reservation through
        // payStatus.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("Dialog1111111111", "Dialog was dismissed.");
                if (!ison){
                    payStatus(serialNumber);
                }
            }
        });

        // The count is wrapped in an array so the anonymous Runnable can decrement it.
        final int[] countdown = {15}; // 使用数组包装变量以便在内部类中修改
        // 创建一个Handler用于每秒更新
        Handler handler = new Handler();
        // The runnable shows 15 down to 1 at one-second steps. On the tick after 1, 15 s from the
        // start, it calls safeDismissDialog. Neither button cancels it; at zero it acts only if
        // the dialog held in the field is still showing.
        Runnable updateText = new Runnable() {
            @Override
            public void run() {
                if (countdown[0] > 0) {
                    countdownTextView.setText(String.valueOf(countdown[0]));
                    countdown[0]--;
                    handler.postDelayed(this, 1000); // 每秒执行一次
                } else {
                    ison = true;
                    safeDismissDialog(dialog);

                }
            }
        };
        handler.post(updateText); // 开始倒计时
        // 举报故障按钮点击事件
        btnReportFault.setOnClickListener(v -> {
            // The fault report ends the activity itself once the server answers; ison stops the
            // later countdown from reserving.
            SubmitFaultReport(serialNumber); // 调用举报接口
            ison = true;
        });

        // 继续测试按钮点击事件
        btnContinueTest.setOnClickListener(v -> {
            dialog.dismiss(); // 关闭对话框
            payStatus(serialNumber); // 调用支付接口
            ison = true;
        });
    }

    /**
     * Does anything only when the dialog is showing; it then dismisses it and releases the vehicle
     * like the owner-mode close. An IllegalArgumentException from dismissing a detached window is
     * logged instead of thrown.
     */
    private void safeDismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                Log.e("DialogDismiss", "关闭对话框");
                updateVehicleStatus(serialNumber, "2");
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                handler.removeCallbacks(checkAndCompleteOrderRunnable); // 停止定时任务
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
     * Because onPause calls safeDismissDialog, leaving the screen while a dialog held in the field
     * is showing ends the drive and finishes the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 在 onPause 中关闭对话框
        safeDismissDialog(dialog);
    }
    /**
     * The lap time is sent as the "MM:SS:mmm" text from formatDuration. The response must carry
     * code and msg, and msg is shown as a toast.
     */
    private void Submitscores(String topduration) {
        if (isSubmitting) {
            return; // 如果已经有一个请求正在进行，则不允许发起新的请求
        }

        isSubmitting = true; // 设置标志，表示请求正在进行

        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("lap_time", topduration);

        apiService.postRequest("user/top/Submitscores.php", params, response -> {
            isSubmitting = false; // 请求结束后，将标志复位
            Log.d("UpdateStatuss", "Response: " + response);  // Log后端响应
            try {
                JSONObject jsonResponse = new JSONObject(response);  // 将响应字符串转换为JSONObject
                int code = jsonResponse.getInt("code");

                String message = jsonResponse.getString("msg");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            isSubmitting = false;
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
        });
    }
    /**
     * The fault reason sent is fixed. On a parseable reply the vehicle is released, unless it was
     * taken over, and the activity closes. A parse failure or network error goes through
     * autoConfirmActions instead.
     */
    private void SubmitFaultReport(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("fault_reason", "画面黑屏");
        apiService.postRequest("user/FaultReport/SubmitFaultReport.php", params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);  // Log后端响应
            try {
                JSONObject jsonResponse = new JSONObject(response);  // 将响应字符串转换为JSONObject
                int code = jsonResponse.getInt("code");
                String message = jsonResponse.getString("msg");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                if (is_stop) {
                    updateVehicleStatus(serialNumber, "2");
                }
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
                // 如果解析失败或者没有返回code，假定为失败的情况
                autoConfirmActions();
            }
        }, error -> {
            autoConfirmActions();
        });
    }
    /**
     * Only the microphone request is handled here. The result produces just a toast, so no audio
     * starts until the user taps again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                Toast.makeText(this, "已同意授予，在次点击既可以语音操作", Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝
                Toast.makeText(this, "麦克风权限被拒绝，无法进行语音操作", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The server reply is interpreted only for status "1"; for "2" it is just logged. A status "1"
     * reply missing data, image_device_serial, topic or bk_image_device_serial lands in the catch
     * with nothing assigned.
     */
    private void updateVehicleStatus(String serialNumber, String status) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("status", status);
        apiService.postRequest("user/car/UpdateVehicleStatus.php", params, response -> {
            // Handle the success response from the server
            Log.d("UpdateStatust", "Response: " + response);  // 记录后端响应
            try {
                if (Objects.equals(status, "1")) {
                    JSONObject jsonResponse = new JSONObject(response);
                    // 获取 'data' 对象
                    JSONObject dataObject = jsonResponse.getJSONObject("data");
                    String image_device_serial = dataObject.getString("image_device_serial");
                    topic = dataObject.getString("topic");
                    bk_image_device_serial = dataObject.getString("bk_image_device_serial");
                    // An empty image_device_serial leaves devId and peerid unset, so WebRTC
                    // signalling never starts for this drive.
                    if (!image_device_serial.isEmpty()) {
                        devId = image_device_serial;
                        peerid = image_device_serial;
                        if (!deviceType.equals("ch")) {
                            Singlesendconnectto();
                        }
                        Log.d("UpdateStatus", "Received image_device_serial: " + devId);
                    }
                    // For car_type 1, frameId switches to the response's topic, and the centre
                    // value is sent once, for example OM#1500 with the defaults. Only then are the
                    // joysticks added.
                    if (car_type ==1){
                        frameId = topic;
                        client.sendMessage("+F+" + frameId + "+OM#" + on_directionValue + "-");
                        Log.d("getVehicleCSettings: ", "发送数据" + "+F+" + frameId + "+OM#" + on_directionValue + "-");
                        addJoystick();
                    }
                    // Types 3, 4 and 5 get image joysticks that share one JoystickHandler, and the
                    // gear, LED and indicator buttons are hidden.
                    if (car_type == 3||car_type == 5||car_type == 4) {
                        joystickHandler = new JoystickHandler();
                        addwjJoystick();
                        btn_height.setVisibility(View.GONE);
                        btn_led.setVisibility(View.GONE);
                        btn_spled.setVisibility(View.GONE);
                    }
                } else {
                    if (Objects.equals(status, "2")) {
                    Log.d("UpdateStatus", "Response: " + response);
                    }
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
     * Starts the paid reservation. The reply must carry data.expireTime as an integer string, and
     * order_number becomes order_id for CompleteOrder and the poll.
     */
    private void payStatus(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        apiService.postRequest("user/car/DriveReservationManager.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                JSONObject data = jsonResponse.getJSONObject("data");
                String expireTime = data.getString("expireTime");
                // On code 200 the countdown is started with the returned expireTime. Any other
                // code shows msg in a toast.
                if (code == 200) {
                    startCountdown(Integer.parseInt(expireTime));
                    order_id = data.getString("order_number"); // 获取订单号
                } else {
                    String msg = jsonResponse.getString("msg");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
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
     * Takes order_id from the top-level reply. Any code other than 200, a parse failure or a
     * network error tears the session down through autoConfirmActions.
     */
    private void CreateSharedVehicleOrder(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        Log.d("UpdateStatuss", "Response: " + serialNumber);
        params.put("serial_number", serialNumber);
        apiService.postRequest("user/Order/CreateSharedVehicleOrder.php", params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);  // Log后端响应
            try {
                JSONObject jsonResponse = new JSONObject(response);  // 将响应字符串转换为JSONObject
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
        }, error -> {
            autoConfirmActions();
        });
    }
    /**
     * With order_id "0" the server is skipped and the session tears down at once. Otherwise the
     * reply opens a dialog that leads to autoConfirmActions. A network error is only logged, and
     * the activity stays open.
     */
    private void CompleteOrder(String orderId, String pay) {
        if (!Objects.equals(orderId, "0")) {  // 确保orderId不是"0"
            Map<String, String> params = new HashMap<>();
            params.put("order_id", orderId);
            params.put("pay", pay);
            apiService.postRequest("user/Order/CompleteOrder.php", params, response -> {
                Log.d("UpdateStatus", "结束订单Response: " + response);  // Log后端响应
                // The reply is handled on the UI thread because it builds and shows a dialog.
                runOnUiThread(() -> {  // 确保UI操作在主线程执行
                    try {
                        JSONObject jsonResponse = new JSONObject(response);  // 将响应字符串转换为JSONObject
                        int code = jsonResponse.getInt("code");
                        if (code == 200) {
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
    private void handleSuccessResponse(JSONObject jsonResponse, String pay) throws JSONException {
        String msg = jsonResponse.getString("msg");
        ifActivityActiveShowDialog("驾驶完成", msg);
    }
    private void handleErrorResponse(String errorMsg) {
        ifActivityActiveShowDialog("错误", errorMsg);
    }
    /**
     * Skips the dialog when the activity is finishing or destroyed, so no window is opened on an
     * activity that is going away.
     */
    private void ifActivityActiveShowDialog(String title, String message) {
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", (dialog, which) -> autoConfirmActions())
                    .setCancelable(false); // 用户必须通过按钮关闭对话框

            setupDialogDismissLogic(builder);
        }
    }
    /**
     * Closes any dialog held in the field, schedules autoConfirmActions 10 s later, and stores the
     * new dialog in the field. Dismissing the dialog cancels the timer, and its button calls
     * autoConfirmActions directly.
     */
    private void setupDialogDismissLogic(AlertDialog.Builder builder) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable autoDismissRunnable = this::autoConfirmActions;

        // 10秒后自动执行结束操作
        handler.postDelayed(autoDismissRunnable, 10000);

        if (!isFinishing() && !isDestroyed()) {
            dialog = builder.create(); // 初始化dialog变量
            dialog.setOnDismissListener(dialog -> handler.removeCallbacks(autoDismissRunnable));
            dialog.show();
        } else {
            Log.e("DialogError", "Attempt to show dialog after activity not valid");
        }
    }
    /**
     * Code 400 means the order is over, and the reply's duration is shown in minutes. Any other
     * code is ignored until the next 2 s tick. This dialog is local, so onPause does not close it.
     */
    private void CheckAndCompleteOrder(String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        apiService.postRequest("user/Order/CheckAndCompleteOrder.php", params, response -> {
            // Handle the success response from the server
            Log.d("UpdateStatus", "Response: " + response);  // Log the response for debugging
            try {
                JSONObject jsonResponse = new JSONObject(response);  // Parse the response as JSON
                int code = jsonResponse.getInt("code");
                if (code == 400) {
                    // The order is over: the poll stops, so one completion dialog is shown.
                    handler.removeCallbacks(checkAndCompleteOrderRunnable);
                    int duration = jsonResponse.getInt("duration");
                    String msg = jsonResponse.getString("msg");
                    // Prepare the message with more context
                    String fullMessage = is_stop
                            ? "本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg")
                            : "车辆已被车主接管，已自动停止驾驶。本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg");

                    // Create and show the AlertDialog with an OK button
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("驾驶完成")
                            .setMessage(fullMessage)
                            .setPositiveButton("确定", (dialog, id) -> {
                                autoConfirmActions();
                            })
                            .setCancelable(false); // Makes it non-cancelable
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Set up automatic dismissal after 10 seconds
                    Handler handler = new Handler(Looper.getMainLooper());
                    Runnable runnable = () -> {
                        autoConfirmActions();
                    };

                    handler.postDelayed(runnable, 10000); // 10 seconds delay

                    // Remove the runnable if dialog is dismissed by the user
                    dialog.setOnDismissListener(dialogInterface -> handler.removeCallbacks(runnable));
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
     * Stops the order poll and the payment countdown first so neither fires during teardown. It
     * sends status "2" only while is_stop is true, meaning the owner has not taken over.
     */
    private void autoConfirmActions() {
        handler.removeCallbacks(checkAndCompleteOrderRunnable); // 停止定时任务
        countdownHandler.removeCallbacks(countdownRunnable);
        if (is_stop) {
            updateVehicleStatus(serialNumber, "2");
        }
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
    }
    /**
     * endTime = now + expireTimeMinutes*1000 ms; for example, 1800 puts endTime 1,800,000 ms
     * ahead. The first tick runs 1 s later.
     */
    private void startCountdown(int expireTimeMinutes) {
        // 当前时间 + 超时时间 （单位：秒）
        endTime = System.currentTimeMillis() + (expireTimeMinutes * 1000);
        // 启动倒计时
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }
    private void executeCommand() {
        // 在倒计时结束后执行的业务数据
        Log.d("Countdown", "倒计时结束，执行命令！");
        CompleteOrder(order_id, "a");
        // 移除回调，避免重复执行
        countdownHandler.removeCallbacks(countdownRunnable);
    }
    /**
     * Runs every second until endTime passes, then calls executeCommand once, because that branch
     * does not repost.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // 当前时间
            long currentTime = System.currentTimeMillis();
            // 计算剩余时间
            long remainingTime = endTime - currentTime;
            // remainingMinutes holds whole seconds. For example, 3,725,400 ms gives 3725, which
            // splits into 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
            if (remainingTime > 0) {
                // 计算剩余秒数
                int remainingMinutes = (int) (remainingTime / 1000);
                int hours = remainingMinutes / 3600;
                int minutes = (remainingMinutes % 3600) / 60;
                int seconds = remainingMinutes % 60;
                // 格式化时间字符串
                String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timerTextView.setText(time);
                // 输出剩余时间
                Log.d("Countdown", "Remaining Time: " + remainingMinutes + " minutes");
                // 继续倒计时
                countdownHandler.postDelayed(this, 1000); // 每秒回调一次
            } else {
                // 倒计时结束
                executeCommand();
            }
        }
    };
    /**
     * This dialog is local, not the shared field. Ending the order completes it with pay "a";
     * changing vehicle releases the vehicle and closes the activity without completing the order.
     */
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        builder.setView(dialogView);

        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        titleTextView.setText("选择操作");

        TextView messageTextView = dialogView.findViewById(R.id.dialog_message);
        messageTextView.setText("请选择您要进行的操作");

        AlertDialog dialog = builder.create();
        dialog.show();

        Button btnEndOrder = dialogView.findViewById(R.id.btn_end_order);
        btnEndOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompleteOrder(order_id , "a");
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
                handler.removeCallbacks(checkAndCompleteOrderRunnable); // 停止定时任务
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
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. The poll runnable and the UI updates it makes therefore run there.
     */
    private Handler handler = new Handler();
    /**
     * The poll is started only for car_type 1, by getVehicleControlSettings, and reposts itself
     * every 2 s until a teardown path or a code-400 reply removes it.
     */
    private Runnable checkAndCompleteOrderRunnable = new Runnable() {
        @Override
        public void run() {
            // 定时任务的代码
            VehicleStatusManager(serialNumber);
            // For share_a the elapsed display is skipped, so timerTextView keeps showing the
            // payment countdown that countdownRunnable writes.
            if (!Objects.equals(type, "share_a")) {
                if (order_id != null && !order_id.equals("0")) {
                    CheckAndCompleteOrder(order_id);
                    // seconds advances by two on each 2 s tick, and is shown as hh:mm:ss.
                    int hours = seconds / 3600;
                    int minutes = (seconds % 3600) / 60;
                    int remainingSeconds = seconds % 60;
                    // 格式化时间字符串
                    String time = String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
                    timerTextView.setText(time);
                    seconds += 2;
                }
            }
            // 每隔两秒钟再次执行此Runnable
            handler.postDelayed(this, 2000);
        }
    };
    /**
     * Reads vehicle state and fills the status bar. It runs once from onCreate and again on each
     * poll tick.
     */
    private void VehicleStatusManager(String serialNumber) {
        // order_id is appended as it stands, so it is "0" before any order exists. Every key read
        // below must be present, or the reply is only logged.
        String url = "user/car/VehicleStatusManager.php?serial_number=" + serialNumber + "&order_id=" + order_id;
        apiService.getRequest(url, response -> {
            Log.d("showBillingRuleDialog: ", response);
            try {
                Log.d("show: ", response);
                JSONObject jsonResponse = new JSONObject(response);
                String status = jsonResponse.getString("status");
                String voltage = jsonResponse.getString("voltage");
                String longitude = jsonResponse.getString("longitude");
                String latitude = jsonResponse.getString("latitude");
                String startStatus = jsonResponse.getString("start_status");
                String speedText = jsonResponse.getString("speed");
                int batteryLevel = jsonResponse.getInt("batteryLevel"); // 电池电量整型

                // Fetching references to the TextViews
                TextView btnStartName = findViewById(R.id.btn_start_name);
                TextView btnVoltageName = findViewById(R.id.btn_voltage_name);
                TextView btnBatteryName = findViewById(R.id.btn_battery_name);
                TextView btnBattery = findViewById(R.id.btn_battery);
                TextView btnStart = findViewById(R.id.btn_start);
                TextView btnVoltage = findViewById(R.id.btn_voltage);
                TextView btnSpeed = findViewById(R.id.speed);
                // Ensuring the views are not null before using them
                if (btnStartName == null || btnVoltageName == null || btnBatteryName == null ||
                        btnBattery == null || btnStart == null || btnVoltage == null||btnSpeed == null) {
                    Log.e("VehicleStatusManager", "One or more views are null.");
                    return;
                }

                // Setting text and color based on the status
                btnSpeed.setText(speedText);
                btnBatteryName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));
                // The takeover check fires at most once per activity because is_stop flips to
                // false. my_car drives are never checked.
                if (is_stop && !Objects.equals(type, "my_car")&& startStatus.equals("false")) {
                    is_stop = false;
                    Toast.makeText(this, "车辆已被接管", Toast.LENGTH_SHORT).show();
                    CompleteOrder(order_id, "a");
                }
                // "未连接" greys the three status icons and leaves the battery icon as it was. Any
                // other status picks a battery icon by level.
                if (status.equals("未连接")) {
                    btnStart.setTextColor(Color.parseColor("#BEBEBE"));
                    btnVoltage.setTextColor(Color.parseColor("#BEBEBE"));
                    btnBattery.setTextColor(Color.parseColor("#BEBEBE"));
                } else {
                    btnStart.setTextColor(Color.parseColor("#2aa515"));
                    String iconText;
                    btnBattery.setTextColor(Color.parseColor("#3F51B5"));
                    // For example, 85 falls in the first band and shows green, 65 in the second
                    // and shows orange, and 15 falls through to the last band and shows red.
                    if (batteryLevel >= 80) {
                        iconText = "\ue689";
                        btnBattery.setTextColor(Color.GREEN);
                    } else if (batteryLevel >= 60) {
                        iconText = "\ue688";
                        btnBattery.setTextColor(Color.parseColor("#FFA500"));
                    } else if (batteryLevel >= 40) {
                        iconText = "\ue687";
                        btnBattery.setTextColor(Color.parseColor("#FFA500"));
                    } else if (batteryLevel >= 20) {
                        iconText = "\ue686";
                        btnBattery.setTextColor(Color.parseColor("#FFA500"));
                    } else {
                        iconText = "\ue685";
                        btnBattery.setTextColor(Color.RED);
                    }
                    btnBattery.setText(iconText);
                }

                // Updating text values
                btnStartName.setText(status);
                btnVoltageName.setText(voltage + " V");
                btnBatteryName.setText(String.valueOf(batteryLevel) + " %");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            // Handle error
        });
    }
    /**
     * The topic parameter is the id passed from onCreate, and it is sent as "topic". Any missing
     * key in data skips everything after it, including the status "1" call.
     */
    private void getVehicleControlSettings(String topic) {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);

        // 使用 POST 方法请求数据
        apiService.postRequest("user/car/getVehicleControlSettings.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);  // 添加日志以查看完整的响应数据
            try {
                // 解析JSON响应，数据在 JSON 的 'data' 字段中
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject dataObject = jsonResponse.getJSONObject("data");

                // 根据 JSON 结构解析数据
                boolean throttle = dataObject.getBoolean("throttle");
                car_type = dataObject.getInt("car_type");
                throttleValue_max = dataObject.getInt("throttle_max");
                on_directionValue = dataObject.getInt("direction_mid");
                car_category = dataObject.getInt("car_category");  // 从JSON中获取 car_category
                car_id = dataObject.getString("car_id");  // 获取 car_id

                // 解析其他控件设置
                String hhhSettings = dataObject.getString("hhh");
                String settings1 = dataObject.getString("ch1");
                String settings2 = dataObject.getString("ch2");
                String settings3 = dataObject.getString("ch3");
                String settings4 = dataObject.getString("ch4");
                String settings5 = dataObject.getString("ch5");

                // 根据 car_category 更新竞速模式标识
                boolean isCompetition = (car_category == 1);
                // Competition vehicles subscribe to car_id and show the lap-time labels that
                // raceTimeUpdateRunnable writes.
                if (isCompetition) {
                    Log.d("getVehicleCSettings: ", "竞速模式" + "-");
                    Log.d("getVehicleCSettings: ", car_id);
                    mqttTopic = car_id;  // 更新订阅主题
                    Log.d("getVehicleCSettings: ", mqttTopic);
                    initializeMqttClient();  // 初始化MQTT客户端
                    btn_top.setVisibility(View.VISIBLE);  // 显示竞速相关Button
                    btn_topname.setVisibility(View.VISIBLE);  // 显示竞速相关Button
                }
                if (car_type ==3){
                    Log.d("getVehicleCSettings: ", "挖机" + "-");
                }
                 else if (car_type ==1){
                    // For car_type 1 the throttle maximum is persisted before updateVehicleStatus
                    // triggers addJoystick, which reads it back for the slider.
                    handler.post(checkAndCompleteOrderRunnable);
                    SharedPreferences prefs = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("throttleValue_max", throttleValue_max);
                    editor.apply();

                    parseAndAssign("hhh", hhhSettings);
                    parseAndAssign("ch1", settings1);
                    parseAndAssign("ch2", settings2);
                    parseAndAssign("ch3", settings3);
                    parseAndAssign("ch4", settings4);
                    parseAndAssign("ch5", settings5);
                }
                // Here topic is the method parameter, not the field. The field topic is filled
                // from this call's reply.
                updateVehicleStatus(topic, "1");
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
     * Expects "name#min-max#enabled". For example, "ch1#500-2500#true" shows the CH1 slider and
     * sets C2 to 500–2500. Dispatch uses the name inside the string; key appears only in the
     * format error.
     */
    private void parseAndAssign(String key, String settingString) {
        String[] parts = settingString.split("#");
        if (parts.length == 3) {
            String name = parts[0];
            String[] range = parts[1].split("-");
            int min = Integer.parseInt(range[0]);
            int max = Integer.parseInt(range[1]);
            boolean isEnabled = Boolean.parseBoolean(parts[2]);
            // ch1 through ch4 map to C2 through C5, and hhh maps to the gear pair. A disabled or
            // unmatched name changes nothing, so ch5 never sets a range.
            if (isEnabled) {
                System.out.println(name + " is enabled.");
                if (name.equals("hhh")) {
                    this.HH_min = min;
                    this.HH_max = max;
                }
                if (name.equals("ch1")) {
                    this.btn_CH1.setVisibility(View.VISIBLE);
                    this.seekBarCH1.setVisibility(View.VISIBLE);
                    this.C2_min = min;
                    this.C2_max = max;
                }
                if (name.equals("ch2")) {
                    this.seekBarCH2.setVisibility(View.VISIBLE);
                    this.btn_CH2.setVisibility(View.VISIBLE);
                    this.C3_min = min;
                    this.C3_max = max;
                }
                if (name.equals("ch3")) {
                    // 对应 前差速
                    this.btn_qq.setVisibility(View.VISIBLE);
                    this.C4_min = min;
                    this.C4_max = max;
                }
                if (name.equals("ch4")) {
                    // 对应 后差速
                    this.btn_hq.setVisibility(View.VISIBLE);
                    this.C5_min = min;
                    this.C5_max = max;
                }
            } else {
                System.out.println(name + " is disabled.");
            }
        } else {
            System.out.println("Invalid format for " + key);
        }
    }
    private void addJoystick() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int joystickHeight = (int) (displayMetrics.heightPixels * 0.67);
        // The size is the larger of a quarter of the screen width and 100 dp. The left vertical
        // stick is half that wide and 67% of the height tall; the right horizontal stick is full
        // width and half that height.
        int joystickSize = Math.max((int) (screenWidth * 0.25), (int) (100 * getResources().getDisplayMetrics().density));

        // 创建一个 VERTICAL 方向的 JoystickView
        JoystickView joystickLeft = new JoystickView(this, JoystickView.Direction.VERTICAL, R.drawable.qc_joystick_base, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(joystickSize / 2, joystickHeight);
        paramsLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        paramsLeft.setMargins(getResources().getDimensionPixelSize(R.dimen.LeftMargin), 0, 0, 0);
        joystickLeft.setLayoutParams(paramsLeft);
        joystickLeft.setBackgroundColor(Color.TRANSPARENT);

        // 创建一个 HORIZONTAL 方向的 JoystickView
        JoystickView joystickRight = new JoystickView(this, JoystickView.Direction.HORIZONTAL, R.drawable.qc_joystick_bases, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(joystickSize, joystickHeight / 2);
        paramsRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        joystickRight.setLayoutParams(paramsRight);
        joystickRight.setBackgroundColor(Color.TRANSPARENT);
        int rightMarginValue = getResources().getDimensionPixelSize(R.dimen.right_margin);
        paramsRight.setMargins(0, 0, rightMarginValue, 0);
        joystickRight.setLayoutParams(paramsRight);
        joystickRight.setBackgroundColor(Color.TRANSPARENT);
        TextView seekBarValue = new TextView(this);
        seekBarValue.setId(View.generateViewId());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValue.setTextColor(Color.WHITE);
        layoutParams.setMargins(leftMargin, 0, 0, bottomMargin);  // 使用 dp 设置的左边距和底边距
        seekBarValue.setLayoutParams(layoutParams);
        SharedPreferences prefs = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        int savedProgress = prefs.getInt("throttleValue_max", 0); // 默认值为0
        // The throttle limit 1500–2000 maps to 0–100 progress: a stored 2000 gives 100, and 1800
        // gives 60.
        int initialProgress = (savedProgress - 1500) * 100 / 500;
        SeekBar seekBar = new SeekBar(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int seekBarWidth = screenWidth / 3;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(seekBarWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.setMargins(leftMargin+18, 0, 0, bottomMargin);  // 使用 dp 设置的左边距和底边距
        seekBar.setLayoutParams(params);
        seekBar.setProgress(initialProgress);
        // For share and share_a, the maximum equals the stored progress, so a renter can only
        // lower the stored limit.
        if (Objects.equals(type, "share") || Objects.equals(type, "share_a")) {
            // 如果类型是 share 或 share_a，最大进度设置为当前进度
            seekBar.setMax(initialProgress);
        } else {
            // 否则设置默认的最大值
            seekBar.setMax(100);
        }

        seekBarValue.setText(String.valueOf(initialProgress));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            // On release, progress is stored as 1500 + progress*5, the inverse of the mapping
            // above; for example, 60 is stored as 1800.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 获取停止拖动时的最终进度值
                int finalProgress = 1500 + seekBar.getProgress() * 5 ;
                Log.d("SeekBarFinal", "用户停止触摸，当前进度: " + finalProgress);  // 打印最终进度值到日志
                SharedPreferences prefs = seekBar.getContext().getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("throttleValue_max", finalProgress);
                editor.apply();
            }
        });

        // Both sticks are given the field topic from the status reply, not frameId.
        joystickLeft.setSerialNumber(topic);
        joystickRight.setSerialNumber(topic);
        PreferenceManager.setRunnablePosted(this, false);
        rootLayout.addView(seekBarValue);
        rootLayout.addView(seekBar);
        rootLayout.addView(joystickLeft);
        rootLayout.addView(joystickRight);
    }
    /**
     * Both sticks are the larger of 20% of the screen width and 100 dp wide and half the height
     * tall. Their images are picked by car_type, and they share joystickHandler with ids 1 and 2.
     */
    private void addwjJoystick() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int joystickHeight = (int) (displayMetrics.heightPixels * 0.5);
        int joystickSize = Math.max((int) (screenWidth * 0.20), (int) (100 * getResources().getDisplayMetrics().density));
        // 根据car_type选择适当的图标
        int baseImage1, baseImage2, knobImage;
        if (car_type == 4) {
            baseImage1 = R.drawable.joystick_base_a;
            baseImage2 = R.drawable.joystick_base_as;
            knobImage = R.drawable.joystick_knob_a;
        }else if (car_type == 5) {
            baseImage1 = R.drawable.joystick_base_b;
            baseImage2 = R.drawable.joystick_base_bs;
            knobImage = R.drawable.joystick_knob_b;
        }else {
            // 使用默认图标
            baseImage1 = R.drawable.joystick_base;
            baseImage2 = R.drawable.joystick_bases;
            knobImage = R.drawable.joystick_knob;
        }

        FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(joystickSize, joystickHeight);
        paramsLeft.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        int leftMarginValue = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        ImageJoystickView joystickLeft=new ImageJoystickView(this,null,baseImage1,knobImage,joystickHandler,1,topic);
        paramsLeft.setMargins(leftMarginValue, 0, 0, 0);
        joystickLeft.setLayoutParams(paramsLeft);
        FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(joystickSize, joystickHeight);
        paramsRight.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        int rightMarginValue = getResources().getDimensionPixelSize(R.dimen.right_margin);
        ImageJoystickView joystickRight=new ImageJoystickView(this,null,baseImage2,knobImage,joystickHandler,2,topic);
        paramsRight.setMargins(0, 0, rightMarginValue, 0);
        joystickRight.setLayoutParams(paramsRight);
        rootLayout.addView(joystickLeft);
        rootLayout.addView(joystickRight);
        LinearLayout.LayoutParams leftrightParams = null;
        LinearLayout.LayoutParams upRowParams = null;
        LinearLayout.LayoutParams downRowParams = null;
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);  // 上下排布
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonContainer.setLayoutParams(containerParams);
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);
        LinearLayout upRow = new LinearLayout(this);
        upRow.setOrientation(LinearLayout.HORIZONTAL);
        upRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        upRow.setLayoutParams(upRowParams);

        Button button1 = new Button(this);
        button1.setBackgroundResource(R.drawable.up);
        leftrightParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        // These margins are raw pixels, unlike the dimension resources used for the sticks.
        leftrightParams.setMargins(170, 10, 170, 50);  // (左, 上, 右, 下)
        button1.setLayoutParams(leftrightParams);

        Button button2 = new Button(this);
        button2.setBackgroundResource(R.drawable.up);
        button2.setLayoutParams(leftrightParams);
        upRow.addView(button1);
        upRow.addView(button2);
        LinearLayout downRow = new LinearLayout(this);
        downRow.setOrientation(LinearLayout.HORIZONTAL);
        downRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        downRow.setLayoutParams(downRowParams);
        Button button3 = new Button(this);
        button3.setBackgroundResource(R.drawable.down);
        button3.setLayoutParams(leftrightParams);

        Button button4 = new Button(this);
        button4.setBackgroundResource(R.drawable.down);
        button4.setLayoutParams(leftrightParams);
        downRow.addView(button3);
        downRow.addView(button4);
        // Each button sends 1 (top row) or 2 (bottom row) on ql (left) or qr (right) when pressed,
        // and 0 when released. Returning true on ACTION_DOWN keeps the gesture so ACTION_UP
        // arrives here.
        button1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮1被触摸
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        client.sendMessage("+F+" + topic + "+ql#1-");
                        return true; // 消费事件
                    case MotionEvent.ACTION_UP:
                        // 按钮1释放
                        client.sendMessage("+F+" + topic + "+ql#0-");
                        Log.d("ButtonEvent", "Button 1 Released");
                        v.performClick(); // 调用 performClick()
                        return true; // 消费事件
                }
                return false;
            }
        });
        button2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "Button 2 Pressed");
                        client.sendMessage("+F+" + topic + "+qr#1-");
                        return true; // 消费事件以防止后续处理
                    case MotionEvent.ACTION_UP:
                        Log.d("ButtonEvent", "Button 2 Released");
                        client.sendMessage("+F+" + topic + "+qr#0-");
                        v.performClick(); // 调用 performClick()
                        return true; // 消费事件
                }
                return false;
            }
        });
        button3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("ButtonEvent", "Button 3 Pressed");
                        client.sendMessage("+F+" + topic + "+ql#2-");
                        return true; // 消费事件以防止后续处理
                    case MotionEvent.ACTION_UP:
                        Log.d("ButtonEvent", "Button 3 Released");
                        client.sendMessage("+F+" + topic + "+ql#0-");
                        v.performClick(); // 调用 performClick()
                        return true; // 消费事件
                }
                return false;
            }
        });
        button4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 按钮4被触摸
                        client.sendMessage("+F+" + topic + "+qr#2-");
                        Log.d("ButtonEvent", "Button 4 Pressed");
                        return true; // 消费事件
                    case MotionEvent.ACTION_UP:
                        // 按钮4释放
                        client.sendMessage("+F+" + topic + "+qr#0-");
                        Log.d("ButtonEvent", "Button 4 Released");
                        v.performClick(); // 调用 performClick()
                        return true; // 消费事件
                }
                return false;
            }
        });
        buttonContainer.addView(upRow);
        buttonContainer.addView(downRow);
        // The four-button block is built for types 3, 4 and 5 but attached to the screen only for
        // car_type 3.
        if (car_type == 3) {
            rootLayout.addView(buttonContainer);
        }
    }
    private byte[] generateTestAudioData(int durationSec, int sampleRate, double frequency) {
        int numSamples = durationSec * sampleRate;
        double[] sample = new double[numSamples];
        byte[] generatedSnd = new byte[2 * numSamples]; // short语音数据，每个样本占2字节

        // 填充正弦波样本
        for (int i = 0; i < numSamples; ++i) {
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/frequency)); // 正弦波等式 sin(2*pi*f*t)
        }

        // 将sample数组转换为短整型数组
        int idx = 0;
        for (final double dVal : sample) {
            short val = (short) (dVal * Short.MAX_VALUE); // 将double值转换为short
            generatedSnd[idx++] = (byte) (val & 0x00ff); // 低位
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8); // 高位
        }
        return generatedSnd;
    }
    private void loginAndSetupMonitor() {
        DeviceManager.getInstance().loginDev(devId, new DeviceManager.OnDevManagerListener() {
            @Override
            public void onSuccess(String devID, int msgId, Object jsonName) {
                runOnUiThread(() -> Toast.makeText(AllCarVideo.this, "视频加载成功", Toast.LENGTH_SHORT).show());
                initMonitor();
                if (Objects.equals(type, "share")) {
                    CreateSharedVehicleOrder(serialNumber);
                    Log.e("onClicku:ssssss", "付费模式");
                }
            }

            @Override
            public void onFailed(String devID, int msgId, String jsonName, int errorId) {
                Log.e("CarVido", "视频加载失败: Error ID = " + errorId + ", Message ID = " + msgId + ", JSON Name = " + jsonName);
            }
        });
    }
    /**
     * Each call creates a new player for bk_image_device_serial in the second container, sets
     * stream type 1 and starts it.
     */
    private void initSecondMonitor() {
        ViewGroup videoContainer = findViewById(R.id.second_video_container);
        secondMediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, bk_image_device_serial);
        secondMediaManager.setStreamType(1);
        startSecondMonitor();
    }

    private void startSecondMonitor() {  //启动监视
        if (secondMediaManager != null) {
            secondMediaManager.startMonitor();
        }
    }
    private void initMonitor() {
        mediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, devId);
        mediaManager.setStreamType(1); // 设置码流类型
        mediaManager.setVideoFullScreen(false); // 设置视频是否拉伸全屏显示
        startMonitor(); // 启动监视
        mediaManager.setRealTimeEnable(true); // 设置是否开启实时
        if (!Objects.equals(bk_image_device_serial, "")) {
            frameLayout = findViewById(R.id.second_video_container);
            frameLayout.setVisibility(View.VISIBLE);
            TextView btnbk = findViewById(R.id.btn_bk);
            btnbk.setTextColor(Color.parseColor("#FF8247"));
            initSecondMonitor();
        }
    }
    public int getCurrentStreamType() {
        if (mediaManager != null) {
            return mediaManager.getStreamType();
        } else {
            return -1;
        }
    }
    private void startMonitor() {  //启动监视
        if (mediaManager != null) {
            mediaManager.startMonitor();
        }
    }
    /**
     * Order matters here. The native AV session closes and the disconnect message is queued while
     * sessionId and peerid are still set. The proxy is detached before the peer connection closes
     * and the renderer is released.
     */
    @Override
    protected void onDestroy() {
        if(mRtcSdk!=null)  mRtcSdk.Jni_CloseDevRtcAV(m_strDevIdKey);
        if(mVideoSurface!=null) {
            mVideoSurface.surfaceDestroyed(null);
            mVideoSurface = null;
        }

        // 退出 socket
        SinglesendDisconnect();
        // Detaching first means a frame still arriving from the peer connection is dropped instead
        // of reaching a released renderer.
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

        signalingParameters =null;
        AppData appData = (AppData) getApplication();
        appData.RemoveWebSocketListener(this);
        super.onDestroy();
        // Players and the poll and race timers are stopped only after super.onDestroy. The payment
        // countdown is not removed here.
        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        handler.removeCallbacks(checkAndCompleteOrderRunnable); // 停止定时任务
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        Log.d("onClicku:ssssss ", "cscssdsdsd准备销毁播放器");
    }

    /**
     * The back key is ignored, so the drive ends only through the close button, the dialogs, or
     * pausing while a dialog in the field is showing.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键的默认行为
    }
    /*------------------方案1-------------------*/
    @Override
    public int OnPreDeFrame(String m_StrDevID, int channelid, byte[] pData, int nDataLen, int codeid) {
        return 0;
    }
    /**
     * Called on a native thread. The frame is converted into the shared buffer, and the redraw is
     * posted to the UI thread with that frame's size. The null check covers frames that arrive
     * after onDestroy.
     */
    @Override
    public void OnFrameData(String devId, int channelId, int width, int height,byte[] yBuffer, int yStride,byte[] uBuffer,int uStride,byte[] vBuffer, int vStride) {
        mRtcSdk.Jni_I420ToRgb24(yBuffer, yStride, uBuffer,uStride,vBuffer,vStride, mVideoBuffer,mVideoBuffer.length,  width, height);
        mUiHandler.post(() -> {if(mVideoSurface!=null) mVideoSurface.update(mVideoBuffer, width, height);});
    }
    @Override
    public void OnIceStatus(String status, int context) {
    }
    /**
     * When called from onDestroy on the main thread, runOnUiThread runs the block at once, so the
     * message is sent before the WebSocket listener is removed.
     */
    private void SinglesendDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppData appData = (AppData) getApplication();

                JSONObject jsonMsg = new JSONObject();
                String  messageId = UUID.randomUUID().toString();

                try {
                    jsonMsg.put("eventName", "__disconnected");

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("sessionId", sessionId);
                    dataJson.put("sessionType", "app");
                    dataJson.put("messageId", messageId);
                    dataJson.put("from", ownid);
                    dataJson.put("to", peerid);

                    jsonMsg.put("data", dataJson);

                    Log.d("WsCarVideo", "C->WSS: " + jsonMsg.toString());

                    appData.wsSend(jsonMsg.toString());

                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a signalling event of this session to peerid on the main thread: the given fields as
     * name, value pairs, after the fields every event carries.
     */
    private void Singlesend(String eventName, Object... fields) {
        runOnUiThread(() -> {
            try {
                JSONObject data = new JSONObject().put("sessionId", sessionId).put("sessionType", "app")
                        .put("messageId", UUID.randomUUID().toString()).put("from", ownid).put("to", peerid);
                // fields must alternate String names and values. An odd count throws
                // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
                for (int i = 0; i < fields.length; i += 2) {
                    data.put((String) fields[i], fields[i + 1]);
                }
                ((AppData) getApplication()).wsSend(new JSONObject().put("eventName", eventName).put("data", data).toString());
            } catch (JSONException e) {
                Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
            }
        });
    }

    /**
     * Only this session's messages are handled. As in WsCarVideo this side never initiates: on
     * _create it asks the device to call, and it answers the device's offer.
     */
    @Override
    public void OnWebSocketMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String eventName = json.getString("eventName");
            JSONObject data = json.getJSONObject("data");
            if (!data.getString("sessionId").equals(sessionId)) {
                return;
            }
            // The iceServers string is stored as received and handed back unchanged in __call. The
            // peer connection gets only a remote sink.
            if (eventName.equals("_create")) {
                iceserver = data.getString("iceServers");
                peerConnectionClient.createPeerConnection(null, remoteProxyRenderer, null, signalingParameters);
                Singlesend("__call", "mode", "live", "source", "MainStream", "iceservers", iceserver,
                        "audio", "sendrecv", "video", "recvonly");
            } else if (eventName.equals("_offer")) {
                // Applying the offer and then answering leads to onLocalDescription, which sends
                // __answer.
                peerConnectionClient.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
                peerConnectionClient.createAnswer();
            } else if (eventName.equals("_ice_candidate")) {
                // The candidate field is JSON text whose own candidate key holds the SDP line. The
                // sdpMid "0" and index 0 are fixed here.
                peerConnectionClient.addRemoteIceCandidate(new IceCandidate("0", 0,
                        new JSONObject(data.getString("candidate")).getString("candidate")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnWebSocketState(int state) {
    }

    @Override
    public void onConnected() {
        // Hides the wait layout once the peer connection reports connected. The change is posted
        // to the UI thread.
        runOnUiThread(() -> dev_video_new_ll_Wait.setVisibility(View.GONE));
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
    }
    @Override
    public void onPeerConnectionCapture(ByteBuffer buffer, int width, int height) {

    }
    @Override
    public void onDataChennelState(int state, String description) {
    }
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        // Sends the local answer SDP back to peerid under this session.
        Singlesend("__answer", "type", "answer", "sdp", sdp.description);
    }
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // The label is the m-line index and id is the sdpMid, matching what _ice_candidate
        // handling reads back.
        Singlesend("__ice_candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp);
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
    public void onDataChennelRecvRaw(int channel,byte[] buffer) {
    }
    @Override
    public void onDataChennelRecvText(int channel,String buffer) {
    }
    /**
     * This proxy is created once per activity. Its target is set in initWsVideoComponents and
     * cleared in onDestroy.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Both methods are synchronized, so a frame cannot be mid-delivery while setTarget swaps or
     * clears the target. Frames that arrive with no target are dropped.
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
     * type comes from the "type" extra; the values checked are "share", "share_a",
     * "share_password" and "my_car". It decides billing, close behaviour, the takeover check and
     * the throttle cap.
     */
    private String type; // 存储传递的type参数
    private final Handler raceHandler = new Handler(Looper.getMainLooper());
    /**
     * Shows the elapsed lap time as "MM:SS:mmm"; for example, 75,250 ms shows "01:15:250". It
     * stops reposting once racing is false.
     */
    private final Runnable raceTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (racing) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = currentTime - raceStartTime;

                int minutes = (int) (elapsedTime / 60000); // 计算分钟
                int seconds = (int) ((elapsedTime % 60000) / 1000); // 计算秒
                int milliseconds = (int) (elapsedTime % 1000); // 计算毫秒

                // 格式化时间为 MM:SS:MS
                String formattedTime = String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);

                // 更新UI中的TextView
                btn_top.setText(formattedTime);

                // 每100毫秒更新一次
                raceHandler.postDelayed(this, 100);
            }
        }
    };
}
