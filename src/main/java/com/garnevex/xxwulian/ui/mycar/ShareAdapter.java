/*
 * Binds a list of Share cars into a RecyclerView, either as list rows (layoutType 0) or as
 * half-width grid cards (layoutType 1), and runs the drive flow when a row's button is tapped. A
 * list tap goes straight to driveCar. A grid tap first goes through confirmDrive and a notice
 * dialog, or through showPasswordDialog and shareVehicleAuth, and then reaches driveCar. driveCar
 * posts drive_car.php, then getDevParams fetches the video parameters into instance fields that
 * the success callback reads to open CarVideo or WsCarVideo. A server code of 300 on any drive
 * request offers the login dialog.
 */
package com.garnevex.xxwulian.ui.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.UserLoginActivity;
import com.garnevex.xxwulian.ui.frag.CarVideo;
import com.garnevex.xxwulian.ui.frag.GridSpacingItemDecoration;
import com.garnevex.xxwulian.ui.frag.WsCarVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one holder layout per adapter, chosen by layoutType, so a single instance never mixes list
 * rows and grid cards.
 */
public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {

    private Context context;
    private List<Share> shares;

    private int layoutType; // 布局类型，0 或 1
    private ApiService apiService;
    private AlertDialog currentDialog = null;
    /**
     * Written by getDevParams on each code-0 reply and read by its onSuccess callback, so they
     * hold the last fetched device's values, shared by every row of this adapter.
     */
    private String m_strDevIdKey,m_strDevId,m_strSeries,m_strIpPort,authid,authcode,deviceType;
    /**
     * Re-read from SharedPreferences on every bind, so the constructor value only matters until
     * the first row is bound.
     */
    private String type;

    /**
     * layoutType 0 is the list with a start button that calls driveCar, and 1 is the grid card. The
     * type argument is overwritten by the stored preference on each bind.
     */
    public ShareAdapter(Context context, List<Share> data, int layoutType,String type) {
        this.context = context;
        this.shares= data;
        this.layoutType = layoutType;
        // One ApiService per adapter, built on the same context that the dialogs and toasts use.
        apiService = new ApiService(context);
        this.type=type;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView serialNumber,carName,carStatus,carBattery_level,car_battery_levelq,car_battery_voltageq,car_statusq,carBattery_voltage,ing_name,share_name,billing_name;
        ImageView carImage,top1vipImage,iconImageView;
        TextView statusTextView;
        CardView cardView;
        LinearLayout roundedLayout;
        Button buttonStart;
        LinearLayout car_st,car_sy;

        public ViewHolder(View view) {
            super(view);
            serialNumber = view.findViewById(R.id.serial_number);
            carImage = view.findViewById(R.id.car_image);
            carName = view.findViewById(R.id.car_name);
            carStatus = view.findViewById(R.id.car_status);
            carBattery_level = view.findViewById(R.id.car_battery_level);
            carBattery_voltage = view.findViewById(R.id.car_battery_voltage);
            ing_name = view.findViewById(R.id.ing_name);
            buttonStart = view.findViewById(R.id.button_start);
            billing_name = view.findViewById(R.id.billing_name);
            share_name = view.findViewById(R.id.share_name);
            cardView = view.findViewById(R.id.card_view);
            car_st= view.findViewById(R.id.car_st);
            car_sy= view.findViewById(R.id.car_sy);
            top1vipImage=view.findViewById(R.id.top1vipImage);
            roundedLayout= view.findViewById(R.id.share_gx_out);
            iconImageView= view.findViewById(R.id.share_gx_icon);
            statusTextView=view.findViewById(R.id.share_gx_text);
        }
    }


    @Override
    public ShareAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any layoutType other than 0 inflates the grid card, though only 1 gets the width and
        // padding code at the end of onBindViewHolder.
        int layoutResId = layoutType == 0?R.layout.list_share_car:R.layout.item_card;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from the RecyclerView and must be below getItemCount(), which is the size
        // of this same list.
        Share share = shares.get(position);
        holder.carName.setText(share.getName());
        holder.carStatus.setText(share.status());
        holder.carBattery_voltage.setText(share.voltage());
        holder.carBattery_level.setText(share.battery_level());
        holder.buttonStart.setText(share.vehicle_status());
        holder.ing_name.setText(share.ing_name());
        holder.share_name.setText(share.share_name());
        Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        // Hidden on every bind because holders are recycled; only the final else of the ing_name
        // chain shows it again.
        holder.top1vipImage.setVisibility(View.GONE);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so only the top-left and bottom-right corners of the badge
        // are rounded by 10 dp.
        float[] cornerRadii = new float[]{
                GridSpacingItemDecoration.dpToPx(10), GridSpacingItemDecoration.dpToPx(10), // 左上角
                0, 0, // 右上角
                GridSpacingItemDecoration.dpToPx(10), GridSpacingItemDecoration.dpToPx(10), // 右下角
                0, 0  // 左下角
        };
        gradientDrawable.setCornerRadii(cornerRadii);
        // Any driver value other than the literal text "null" is treated as a driver, including a
        // Java null. A car without one gets the idle text and no icon, as the layout has them.
        if (!Objects.equals(share.driver(), "null")) {
            // ing_name was set from share.ing_name() a few lines up and is overwritten here, but
            // the colour chain below still tests share.ing_name(), not the text on screen.
            holder.statusTextView.setText(R.string.car_driving); // Display driving text
            holder.ing_name.setText(share.driver()); // Display driver
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.share_jsz_out_type));
            holder.iconImageView.setImageResource(R.drawable.site_jsz);
        } else {
            holder.statusTextView.setText(R.string.car_idle);
            holder.iconImageView.setImageDrawable(null);
        }
        // The stored "type" falls back to "-1" when unset, which matches neither branch below.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        type = sharedPreferences.getString("type", "-1");
        if (layoutType == 0) {
            Log.e("checkReservation: ",type);
            // Button 的可见性逻辑
            if (Objects.equals(type, "0")) {
                // For a stored type other than "0" or "1" the button's visibility is not touched
                // here, so it keeps whatever the layout or the previous bind of this holder set.
                holder.buttonStart.setVisibility(View.GONE);
            }
            if (Objects.equals(type, "1")) {
                // The button is shown for every status except exactly "离线", including an empty or
                // unknown status.
                if (!Objects.equals(share.status(), "离线")) {
                    holder.buttonStart.setVisibility(View.VISIBLE);

                } else {
                    holder.buttonStart.setVisibility(View.GONE);
                }
            }
        }


        Glide.with(context).load(share.getImageUrl()).into(holder.carImage);
        // Only the statuses "在线" and "占有" set a text colour; any other status keeps the colour the
        // holder already has.
        if ("在线".equals(share.status())) {

            holder.carStatus.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));

        }
        if ("占有".equals(share.status())) {

            holder.carStatus.setTextColor(ContextCompat.getColor(context, R.color.theme_color1));

        }
        // The order matters for the badge colour: "共享" overwrites the colour set in the driver
        // branch above, so a shared car with a driver gets the shared colour.
        if ("免费".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));
        } else if ("密码".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOffline));
        } else if ("共享".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.share_gx_out_type));
        } else {
            // Any ing_name other than the three literals, including null, counts as a VIP entry;
            // its badge image URL is built from share.getvip().
            holder.top1vipImage.setVisibility(View.VISIBLE);
            String imageUrl = "https://app-host.example/app/img/vip/new_" + share.getvip() + ".png";
            Glide.with(context).load(imageUrl).into(holder.top1vipImage);
        }
        // 设置背景
        holder.roundedLayout.setBackground(gradientDrawable);
        // The lambda captures this bind's share, so a tap reads the car's values as they were when
        // this row was last bound.
        holder.buttonStart.setOnClickListener(view -> {
            String serialNumber = share.getSerialNumber();
            String  ing_name= share.ing_name();
            String carStatus = share.status();
            // The grid branch decides by share mode: "共享" also checks status, "密码" asks for a
            // password, "免费" goes straight to the notice. Any other mode only shows a toast.
            if (layoutType == 1) {
                if (ing_name .equals( "共享")) {
                    if (carStatus.equals("占有")) {
                        Toast.makeText(context, "车辆暂未开启围观模式", Toast.LENGTH_SHORT).show();
                    } else if (carStatus.equals("离线")) {
                        Toast.makeText(context, "车辆未上线", Toast.LENGTH_SHORT).show();
                    } else {
                        confirmDrive(serialNumber);
                        Log.d("onBindViewHolder", "共享");
                    }
                } else if (ing_name.equals("密码")) {
                    Log.d("onBindViewHolder", "密码");
                    // Password mode asks for the password first; a right one starts the drive.
                    showPasswordDialog(serialNumber);
                } else if (ing_name.equals("免费")) {
                    confirmDrive(serialNumber);
                } else {
                    Toast.makeText(context, "车辆暂未开启围观模式", Toast.LENGTH_SHORT).show();
                }
            } else if (layoutType == 0) {
                // The list layout skips the notice and password steps and posts drive_car.php at
                // once.
                driveCar(serialNumber);
            }

        });
        if (layoutType == 1) {
            // 动态设置 CardView 的宽度并更新其子视图的宽度
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // Sizes come from Resources.getSystem(), the device's display metrics, not from this
            // view's resources.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, Resources.getSystem().getDisplayMetrics());
            // Example: a 1080 px wide screen at density 2.75 gives a margin of 22 px, so cardWidth
            // = 540 − 22 = 518 px.
            int cardWidth = (screenWidth / 2) - margin;

            holder.cardView.getLayoutParams().width = cardWidth;

            // Continuing the example, 32 dp is 88 px, so imageWidth = 518 − 88 = 430 px for both
            // car_st and the car image.
            int imageWidth = cardWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, Resources.getSystem().getDisplayMetrics());
            // 更新 car_st 和 carImage 的宽度
            if(holder.car_st!= null){
                holder.car_st.getLayoutParams().width = imageWidth;
            }
            if(holder.carImage!= null){
                holder.carImage.getLayoutParams().width = imageWidth;
            }
            int dpValue = 16;
            int pixelValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, holder.itemView.getResources().getDisplayMetrics());
            holder.car_sy.setPadding(pixelValue, pixelValue, pixelValue, pixelValue);
            // The widths were changed on the existing LayoutParams objects in place, so a layout
            // pass has to be requested for them to take effect.
            holder.cardView.requestLayout(); // 更新布局参数
        }

    }
    /**
     * Offered whenever a request returns code 300; the positive button opens UserLoginActivity.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("登录提醒");
        builder.setMessage("登录账号，可以查看更多内容。");
        builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 处理登录跳转逻辑
                navigateToLogin();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 取消操作
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void navigateToLogin() {
        // Starts the login screen from the adapter's context; nothing here waits for a result or
        // refreshes the list afterwards.
        Intent intent = new Intent(context, UserLoginActivity.class);
        context.startActivity(intent);
    }
    /**
     * Drive flow for the list layout and for a confirmed grid card: request drive_car.php, then
     * fetch the video parameters, then open the matching video screen.
     */
    private void driveCar(String serialNumber){
        // The request body holds only serial_number; the session or login is left to ApiService,
        // and a 300 reply means login is needed.
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        String apiUrl = "user/car/drive_car.php";
        // The first lambda gets the raw response text, the second runs on a request error and only
        // shows a toast.
        apiService.postRequest(apiUrl, params, response -> {
            try {
                Log.d("show: ", response);
                JSONObject json = new JSONObject(response);
                String message = json.getString("msg");

                if (json.getInt("code") == 200) {
                    // The value is not used, but a 200 reply without a "data" object throws here
                    // and ends in the parse-error toast, so no device fetch happens.
                    json.getJSONObject("data");

                    // Second step: the device parameters are fetched only after
                    // drive_car.php returns 200. The fields filled by getDevParams are read in
                    // onSuccess, so they must be assigned before the callback fires.
                    getDevParams(serialNumber, new DevParamCallback() {
                        @Override
                        public void onSuccess() {
                            // 设备参数获取成功后的回调
                            // 注意：这里的代码将在 getDevParams 方法中的 postRequest 成功后执行
                            if(deviceType.equals("ch")){
                                Intent intent = new Intent(context, CarVideo.class);
                                intent.putExtra("serial_number", serialNumber);
                                intent.putExtra("type", "share_a");
                                intent.putExtra("m_strDevIdKey", m_strDevIdKey);
                                intent.putExtra("m_strDevId", m_strDevId);
                                intent.putExtra("m_strSeries", m_strSeries);
                                intent.putExtra("m_strIpPort", m_strIpPort);
                                intent.putExtra("authid", authid);
                                intent.putExtra("authcode", authcode);
                                context.startActivity(intent);
                            }else {
                                Intent intent = new Intent(context, WsCarVideo.class);
                                intent.putExtra("serial_number", serialNumber);
                                intent.putExtra("type", "share_a");
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // Clears the four device strings; deviceType, authid and authcode keep
                            // their previous values.
                            m_strDevIdKey="";
                            m_strDevId="";
                            m_strSeries="";
                            m_strIpPort="";
                            Toast.makeText(context, "获取设备参数失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (json.getInt("code") == 300) {
                    // 登录逻辑处理
                    showLoginDialog();
                } else {
                    // Any code other than 200 or 300 shows the server's msg as it is.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                // A reply without "msg" or "code" also lands here, since getString and getInt
                // throw for missing keys.
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Posts the same drive_car.php request as driveCar, but only to fetch data.description for the
     * notice; confirming that notice calls driveCar, which posts the request again.
     */
    private void confirmDrive(String serialNumber){
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        String apiUrl = "user/car/drive_car.php";
        apiService.postRequest(apiUrl, params, response -> {
            try {
                Log.d("show: ", response);
                JSONObject json = new JSONObject(response);
                String message = json.getString("msg");

                if (json.getInt("code") == 200) {
                    // A 200 reply whose data has no "description" string throws and shows the
                    // parse-error toast instead of the notice.
                    showDriveNotice(serialNumber,json.getJSONObject("data").getString("description"));
                } else if (json.getInt("code") == 300) {
                    // 登录逻辑处理
                    showLoginDialog();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * The dialog view is inflated with no parent, since AlertDialog gives it its own container.
     */
    private void showPasswordDialog(String serialNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("注意事项");
        // 自定义视图
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_password_input, null);
        builder.setView(view);
        // 获取密码输入框
        EditText editText = view.findViewById(R.id.password_input);
        TextView passwordPrompt=view.findViewById(R.id.password_prompt);
        passwordPrompt.setText("请联系车主获取密码");
        // 设置按钮
        builder.setPositiveButton("驾驶", (dialog, which) -> {
            // The text is read when the button is pressed, so an empty field is sent as an empty
            // password and the server's reply decides.
            String password = editText.getText().toString();
            // 传递序列号和密码
            shareVehicleAuth(serialNumber,password);

        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shown only after drive_car.php returns 200; cancelling just closes the dialog and starts
     * nothing.
     */
    private void showDriveNotice(String serialNumber,String notice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("注意事项");
        builder.setMessage(notice);
        builder.setPositiveButton("确认驾驶", (dialog, which) -> {
            driveCar(serialNumber);
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Checks the password with ShareVehicleAuth.php and, on success, runs the same driveCar flow
     * as the list layout.
     */
    private void shareVehicleAuth(String serialNumber,String password){
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("password", password);

        String apiUrl = "user/car/ShareVehicleAuth.php";
        apiService.postRequest(apiUrl, params, response -> {
            try {
                JSONObject json = new JSONObject(response);

                // A non-200 code shows the server's msg; 200 starts the drive as the list does.
                if (json.getInt("code") != 200) {
                    // msg is read only on a failure reply, so a 200 reply without msg still starts
                    // the drive.
                    String message = json.getString("msg");
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    driveCar(serialNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Returns early while currentDialog is showing; the dialog built below is shown directly and
     * is not stored in currentDialog.
     */
    private void showDescriptionDialog(String description) {
        if (currentDialog != null && currentDialog.isShowing()) {
            // 如果已经有一个Dialog正在显示，则不再显示新的Dialog
            return;
        }

        // 创建新的Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("电池规则")
                .setMessage(description)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    @Override
    public int getItemCount() {
        // Reads the list passed to the constructor, which is held by reference, so changes made to
        // it outside show up here after the usual notify calls.
        return shares.size();
    }
    /**
     * The keys differ from the drive requests: this endpoint takes "serialNumber" and a fixed
     * "type" of "share".
     */
    private void getDevParams(String serialNumber, DevParamCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("serialNumber", serialNumber);
        params.put("type", "share");
        Log.d("getDevSerialNumber--->", serialNumber);
        String apiUrl = "user/car/get_devices_video.php";
        apiService.postRequest(apiUrl, params, response -> {
            try {
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                // Success here is code 0, not 200 as on the other endpoints; getIntValue yields 0
                // when "code" is missing, so such a reply is treated as success.
                int code = jsonObject.getIntValue("code");

                if (code == 0) {
                    // 成功获取设备参数
                    deviceType = jsonObject.getString("deviceType");
                    m_strDevId = jsonObject.getString("DevId");
                    m_strSeries = jsonObject.getString("series");
                    m_strIpPort = jsonObject.getString("CtlServer");
                    // The key is the device id with "|1" appended, for example DevId "A7" gives
                    // "A7|1"; a missing DevId yields "null|1".
                    m_strDevIdKey = m_strDevId + "|1";
                    authid = jsonObject.getString("authId");
                    authcode = jsonObject.getString("authCode");
                    Log.d("getDevParmersuccess--->", m_strDevId + "-" + m_strSeries + "-" + m_strIpPort);

                    // All fields are assigned before this call, which is the order the callback
                    // relies on.
                    callback.onSuccess();
                } else {
                    // 获取设备参数失败
                    callback.onFailure();
                }

            } catch (Exception e) {

                // Catches every exception, including a non-JSON reply and one thrown inside
                // onSuccess, so a failure while starting the video screen also reports as a
                // device-parameter failure.
                callback.onFailure();
            }
        }, error -> {
            // On a request error neither callback runs, so the device fields are left as they were
            // and only this toast is shown.
            Toast.makeText(context, "获取设备失败，请检查是否与车辆绑定", Toast.LENGTH_SHORT).show();
        });
    }
}
