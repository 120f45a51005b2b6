/*
 * Shows one venue's detail screen for the venue named by the "id" intent extra: an image banner
 * that advances every three seconds, venue facts, a live-stream icon, a fragment that receives the
 * id and a reservation type, and a drive button whose label and action come from the current
 * reservation. Every network call goes through ApiService and updates views from its callbacks.
 * checkReservation runs on create, on resume, whenever the booking sheet is dismissed and after a
 * successful balance reservation; it picks the type that is pushed into the fragment and saved to
 * preferences. With no reservation, the button opens a bottom sheet that loads pricing packages
 * first and only then shows the payment cards, and confirming sends the chosen package to Alipay,
 * WeChat Pay or a balance reservation.
 */
package com.garnevex.xxwulian.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.UserLoginActivity;
import com.garnevex.xxwulian.ui.service.BaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReusableFragmentActivity extends BaseActivity {
    /**
     * Venue id from the intent extra. It is placed in every request sent from here: as venue_id,
     * id, reservation_location, bind_location_id, device_id and reservation_id, and in the
     * fragment arguments.
     */
    private String id;
    /**
     * Reservation type handed to MyShareFragment: "-1" until checkReservation gets an answer, then
     * "1" or "0".
     */
    private String type = "-1";
    private Button driveNowButton;
    private TextView myRankTitle, myRank;
    private CircleImageView topFirstAvatar, topSecondAvatar, topThirdAvatar;
    private TextView topFirstName, topSecondName, topThirdName;
    private TextView topFirstTime, topSecondTime, topThirdTime;
    /**
     * Set to true when fetchVenueDetails starts and back to false on every success, parse-error
     * and network-error path.
     */
    private boolean isFetchingVenues = false;
    private TextView view_leaderboard;
    private ApiService apiService;
    private IWXAPI api;
    private static final String TAG = "wx_tcpay";
    private PackagesAdapter packagesAdapter;
    private boolean isget = false;
    /**
     * Energy text from the last pricing response, copied into every PackageOption and shown on the
     * sheet's energy label.
     */
    private String energy;
    /**
     * show_wechat and show_alipay are set by fetchPricingOptions and read by setupPaymentUI to
     * decide which payment cards appear.
     */
    private int show_wechat, show_alipay, event_id;
    /**
     * Payment method chosen on the sheet: 0 Alipay, 1 WeChat, 2 balance. Because it is a field,
     * the last choice carries over to the next sheet; it starts at 2.
     */
    private int selectedPaymentMethod = 2;
    /**
     * Energy label of the most recently built sheet, assigned in setupBasicUI and filled in by
     * fetchPricingOptions.
     */
    private TextView energyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, which is why this
        // comes before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        apiService = new ApiService(this);
        setContentView(R.layout.activity_reusable_fragment);
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, id stays null, and string concatenation turns it into the
            // text "null" in the request URLs below.
            id = intent.getStringExtra("id");
            if (id != null) {
                Log.d("ReusableFragmentActivity", "Received ID: " + id);
            } else {
                Log.e("ReusableFragmentActivity", "ID not received");
            }
        }
        ViewPager2 viewPager = findViewById(R.id.view_pager);

        // These three requests start before driveNowButton is looked up further down. The
        // checkReservation listener uses that button, so it must not run until onCreate has
        // finished.
        loadImagesFromServer(viewPager);
        checkReservation();
        fetchVenueDetails();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one. It starts with type "-1", and updateFragmentWithType replaces
        // it once checkReservation answers.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("type", type);
            Log.d("onBindViewHolderss", type);
            MyShareFragment myShareFragment = new MyShareFragment();
            myShareFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, myShareFragment)
                    .commit();
        }

        driveNowButton = findViewById(R.id.drive_now_button);

        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Sets the fullscreen flag to match the starting orientation; onConfigurationChanged keeps
        // it in step afterwards.
        adjustFullscreen(getResources().getConfiguration());

    }

    /**
     * Requests the image list for the venue, then gives the ViewPager a new ImageSliderAdapter and
     * starts a new rotation loop on it. On a network error only a toast is shown, and the pager
     * keeps whatever adapter it had.
     */
    private void loadImagesFromServer(ViewPager2 viewPager) {
        String url = "index/venun.php?venue_id=" + id;


        apiService.getRequest(url, response -> {
            List<String> imageUrls = parseImageUrls(response);
            ImageSliderAdapter adapter = new ImageSliderAdapter(this, imageUrls);
            viewPager.setAdapter(adapter);

            // 自动轮播功能
            setupImageAutoSlider(viewPager);
        }, error -> {
            Toast.makeText(this, "Error fetching images: " + error.getMessage(), Toast.LENGTH_LONG).show();
        });
    }


    /**
     * Collects "image_url" from each element of the "data" array, in order. If parsing fails part
     * way, the URLs gathered so far are still returned; a malformed response gives an empty list.
     */
    private List<String> parseImageUrls(String response) {
        List<String> imageUrls = new ArrayList<>();
        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray dataArray = jsonResponse.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                String imageUrl = item.getString("image_url");

                imageUrls.add(imageUrl);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error parsing images: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return imageUrls;
    }

    /**
     * Loops through the pages by re-posting itself on the ViewPager every 3000 ms. With 3 images,
     * ticks at 3, 6 and 9 s show pages 0, 1 and 2; the tick at 12 s finds currentPage == 3, resets
     * it and moves nothing; the tick at 15 s shows page 0 again. The last image therefore stays up
     * for about six seconds.
     */
    private void setupImageAutoSlider(ViewPager2 viewPager) {
        Runnable runnable = new Runnable() {
            // The page counter lives in the Runnable itself, so each call to this method starts
            // its own independent counter and loop.
            int currentPage = 0;

            @Override
            public void run() {
                // Reads getAdapter(), so the adapter must already be set; loadImagesFromServer
                // sets it before calling this method.
                if (currentPage < viewPager.getAdapter().getItemCount()) {
                    viewPager.setCurrentItem(currentPage++);
                    viewPager.postDelayed(this, 3000);
                } else {
                    currentPage = 0;
                    viewPager.postDelayed(this, 3000);
                }
            }
        };
        viewPager.postDelayed(runnable, 3000);

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustFullscreen(newConfig);

        // Re-inflating replaces every view and drops their text and listeners. The new buttons and
        // banner are bound again, and venue details and the reservation button fetched again.
        setContentView(R.layout.activity_reusable_fragment);
        driveNowButton = findViewById(R.id.drive_now_button);
        findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());
        loadImagesFromServer(findViewById(R.id.view_pager));
        fetchVenueDetails();

        checkReservation();
    }

    /**
     * Landscape turns on the fullscreen window flag and portrait clears it. Any other orientation
     * value leaves the flag as it is.
     */
    private void adjustFullscreen(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Fetches the venue record and fills the header views. Only the first element of "data" is
     * used, and an empty array leaves the views unchanged. Any missing key throws JSONException,
     * so none of the text views are updated on that response.
     */
    private void fetchVenueDetails() {
        String url = "user/city/fetch_venues.php?id=" + id;
        isFetchingVenues = true;

        apiService.getRequest(url, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray dataArray = jsonObject.getJSONArray("data");
                Log.d("showBillingRuleDialogs: ", String.valueOf(jsonObject));

                if (dataArray.length() > 0) {
                    JSONObject venue = dataArray.getJSONObject(0);
                    String venueName = venue.getString("venue_name");
                    String venueDescription = venue.getString("venue_description");
                    String onlineVehicles = venue.getString("online_vehicles");
                    String drivingVehicles = venue.getString("driving_vehicles");
                    // Queue length comes from the top level of the response, not from the venue
                    // object.
                    String queueLength = jsonObject.getString("queueCount");
                    String startTime = venue.getString("start_time");
                    venue.getString("venue_type");
                    String liveStreamUrl = venue.getString("live_stream_url");
                    int showLiveStream = venue.getInt("show_live_stream");
                    // event_id is kept in a field; no other method shown here reads it.
                    event_id = venue.getInt("event_id");


                    // 控制直播图标的显示
                    updateLiveStreamVisibility(showLiveStream, liveStreamUrl);

                    updateTextView(R.id.venue_name, venueName);
                    updateTextView(R.id.venue_description, venueDescription);
                    updateTextView(R.id.online_vehicles, onlineVehicles);
                    updateTextView(R.id.driving_vehicles, drivingVehicles);
                    updateTextView(R.id.queue_length, queueLength);
                    updateTextView(R.id.start_time, startTime);
                }

                isFetchingVenues = false;
            } catch (JSONException e) {
                isFetchingVenues = false;
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", "Parsing error: " + e.getMessage());
            }
        }, error -> {
            isFetchingVenues = false;
            Log.e("showBillingRuleDialogs: ", "Network error", error);
        });
    }

    /**
     * A show_live_stream value of 1 shows the live icon and binds a tap that opens the stream URL
     * with an ACTION_VIEW intent. Any other value hides the icon. The listener is bound again on
     * every venue refresh, so it always uses the latest URL.
     */
    public void updateLiveStreamVisibility(int showLiveStream, String liveStreamUrl) {
        ImageView liveIcon = findViewById(R.id.live);

        if (liveIcon != null) {
            if (showLiveStream == 1) {
                liveIcon.setVisibility(View.VISIBLE);
                liveIcon.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(liveStreamUrl));
                    startActivity(intent);
                });
            } else {
                liveIcon.setVisibility(View.GONE);
            }
        } else {
            Log.e("ReusableFragmentActivity", "Live stream icon not found");
        }
    }


    /**
     * A view id that is not in the current layout is skipped without error.
     */
    private void updateTextView(int viewId, String text) {
        TextView textView = findViewById(viewId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first launch onResume follows onCreate, so both requests are sent twice then;
        // after that they run again each time the activity returns to the foreground, for example
        // after a payment app or ReservationSuccessActivity closes.
        fetchVenueDetails();

        // 重新检查预约信息
        checkReservation();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Writes the type under the key "type" in the "MyPreferences" file. apply() saves it
     * asynchronously.
     */
    private void saveTypeToPreferences(String type) {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("type", type);
        editor.apply();
    }

    /**
     * Sets the drive button and the reservation type from the server. With code 200 and at least
     * one order, the first order's status chooses type "1" or "0", its order_status becomes the
     * label, and a tap opens ReservationSuccessActivity with that order's JSON. With code 200 and
     * no orders, the label and type stay as they were, but the tap still opens that screen,
     * without data. Any other code sets type "0" and makes the button open the booking sheet.
     */
    private void checkReservation() {
        String url = "user/Order/CheckReservation.php?reservation_location=" + id;

        apiService.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.e("onResponse: ", response);

                    if (jsonResponse.getInt("code") == 200) {
                        JSONArray dataArray = jsonResponse.getJSONArray("data");
                        if (dataArray.length() > 0) {
                            JSONObject orderInfo = dataArray.getJSONObject(0);
                            String orderStatus = orderInfo.getString("order_status");
                            String status = orderInfo.getString("status");

                            // Only an exact match with this status literal gives type "1"; every
                            // other status gives "0".
                            if (status.equals("开始驾驶")) {
                                type = "1";
                            } else {
                                type = "0";
                            }
                            driveNowButton.setText(orderStatus);
                        } else {
                            Log.e("Order", "No orders found");
                        }
                        driveNowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ReusableFragmentActivity.this, ReservationSuccessActivity.class);
                                try {
                                    JSONArray data = jsonResponse.getJSONArray("data");
                                    if (data.length() > 0) {
                                        intent.putExtra("reservation_data", data.getJSONObject(0).toString());
                                    }
                                } catch (JSONException e) {
                                    // Re-reads the response saved by the closure when the button
                                    // is tapped. A JSON failure at that point is rethrown
                                    // unchecked and is not caught here.
                                    throw new RuntimeException(e);
                                }
                                startActivity(intent);
                            }
                        });

                    } else {
                        type = "0";
                        driveNowButton.setText("立即驾驶");
                        driveNowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showBottomSheetDialog();
                            }
                        });
                    }

                    // Skipped on a parse error or network error, so the fragment and the saved
                    // preference keep their previous type.
                    updateFragmentWithType(type);
                    saveTypeToPreferences(type);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("checkReservation: ", "Parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("checkReservation: ", "Network error", error);
            }
        });
    }


    /**
     * Replaces the fragment in the container with a new MyShareFragment built from the current id
     * and the given type. The fragment is rebuilt on every call, even if the type has not changed.
     */
    private void updateFragmentWithType(String type) {
        // 检查 Activity 状态，确保没有处于销毁状态
        if (isFinishing() || isDestroyed()) {
            Log.e("updateFragmentWithType", "Activity is not in a state to commit Fragment transactions.");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);

        MyShareFragment myShareFragment = new MyShareFragment();
        myShareFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, myShareFragment)
                .commitAllowingStateLoss();  // 避免 IllegalStateException
    }


    /**
     * Requires a saved Token in "AppPrefs"; if it is empty, only a login prompt is shown.
     * Otherwise the sheet opens with the payment cards hidden and confirm disabled. The cards and
     * the button are turned on only after the pricing options have loaded, so confirm cannot be
     * pressed while packagesAdapter is still being set up.
     */
    private void showBottomSheetDialog() {
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String Token = prefs.getString("Token", "");
        if (Token.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.not_logged_in)
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.go_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent loginIntent = new Intent(ReusableFragmentActivity.this, UserLoginActivity.class);
                            startActivity(loginIntent);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this, R.style.dialog_translucen);
        bottomSheetDialog.setContentView(R.layout.dialog_drive_now);

        setupBasicUI(bottomSheetDialog);
        hidePaymentUI(bottomSheetDialog);

        RecyclerView recyclerViewOptions = bottomSheetDialog.findViewById(R.id.recyclerView_pricing_options);
        // Packages are laid out in two columns.
        recyclerViewOptions.setLayoutManager(new GridLayoutManager(this, 2));

        Button confirmButton = bottomSheetDialog.findViewById(R.id.button_confirm);
        if (confirmButton != null) {
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.5f); // 初始状态为禁用
        }

        fetchPricingOptions(recyclerViewOptions, new PricingOptionsCallback() {
            @Override
            public void onOptionsFetched(boolean success, String errorMessage) {
                runOnUiThread(() -> {
                    if (success) {
                        setupPaymentUI(bottomSheetDialog, confirmButton);
                    } else {
                        Toast.makeText(ReusableFragmentActivity.this, R.string.failed_to_load, Toast.LENGTH_SHORT).show();
                        // On failure the toast stays up and the sheet closes itself after two
                        // seconds, which also triggers the dismiss listener below.
                        new Handler().postDelayed(() -> bottomSheetDialog.dismiss(), 2000);
                    }
                });
            }
        });

        // Runs on every dismissal, whether from the close icon, a confirmed payment or a failed
        // load, so the drive button is always refreshed when the sheet closes.
        bottomSheetDialog.setOnDismissListener(dialog -> {
            checkReservation(); // 在预约选择页面关闭时执行
            Log.e("checkReservation: ", "预约选择页面关闭，刷新预约信息");
        });

        bottomSheetDialog.show();
    }

    /**
     * Gives the icon text views the bundled icon font, so their text shows as glyphs, and makes
     * the close icon dismiss the sheet. It also stores the sheet's energy label in energyText for
     * fetchPricingOptions.
     */
    private void setupBasicUI(BottomSheetDialog bottomSheetDialog) {
        TextView wxIcon = bottomSheetDialog.findViewById(R.id.wx_icon);
        TextView moneyIcon = bottomSheetDialog.findViewById(R.id.money_icon);
        TextView zfIcon = bottomSheetDialog.findViewById(R.id.zf_icon);
        TextView closeIcon = bottomSheetDialog.findViewById(R.id.close_icon);
        energyText = bottomSheetDialog.findViewById(R.id.energy);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        if (moneyIcon != null) moneyIcon.setTypeface(typeface);
        if (wxIcon != null) wxIcon.setTypeface(typeface);
        if (zfIcon != null) zfIcon.setTypeface(typeface);
        if (closeIcon != null) closeIcon.setTypeface(typeface);

        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }
    }

    /**
     * Hides all three payment cards until the pricing response has filled in show_wechat and
     * show_alipay.
     */
    private void hidePaymentUI(BottomSheetDialog bottomSheetDialog) {
        CardView cardWeChat = bottomSheetDialog.findViewById(R.id.card_wechat);
        CardView cardBalance = bottomSheetDialog.findViewById(R.id.card_balance);
        CardView cardAliPay = bottomSheetDialog.findViewById(R.id.card_zf);

        if (cardWeChat != null) cardWeChat.setVisibility(View.GONE);
        if (cardBalance != null) cardBalance.setVisibility(View.GONE);
        if (cardAliPay != null) cardAliPay.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the cards from the server flags and binds a click on each card that records
     * the method and repaints the selection. Finally it enables confirm. updateCardSelection uses
     * all three cards without null checks, so the layout must contain all of them.
     */
    private void setupPaymentUI(BottomSheetDialog bottomSheetDialog, Button confirmButton) {
        CardView cardWeChat = bottomSheetDialog.findViewById(R.id.card_wechat);
        CardView cardBalance = bottomSheetDialog.findViewById(R.id.card_balance);
        CardView cardAliPay = bottomSheetDialog.findViewById(R.id.card_zf);

        if (cardWeChat != null) {
            // The WeChat card shows when show_wechat is 0 or lower and hides for 1 and higher.
            cardWeChat.setVisibility(show_wechat < 1 ? View.VISIBLE : View.GONE);
        }

        if (cardAliPay != null) {
            // The Alipay card hides only when show_alipay is exactly 1 and shows for every other
            // value.
            cardAliPay.setVisibility(show_alipay == 1 ? View.GONE : View.VISIBLE);
        }

        if (cardBalance != null) {
            cardBalance.setVisibility(View.VISIBLE);
        }

        // 初始化默认支付方式选中状态
        updateCardSelection(cardAliPay, cardWeChat, cardBalance, selectedPaymentMethod);

        if (cardAliPay != null) {
            cardAliPay.setOnClickListener(v -> {
                selectedPaymentMethod = 0;
                updateCardSelection(cardAliPay, cardWeChat, cardBalance, 0);
            });
        }

        if (cardWeChat != null) {
            cardWeChat.setOnClickListener(v -> {
                selectedPaymentMethod = 1;
                updateCardSelection(cardAliPay, cardWeChat, cardBalance, 1);
            });
        }

        if (cardBalance != null) {
            cardBalance.setOnClickListener(v -> {
                selectedPaymentMethod = 2;
                updateCardSelection(cardAliPay, cardWeChat, cardBalance, 2);
            });
        }

        if (confirmButton != null) {
            confirmButton.setEnabled(true);
            confirmButton.setAlpha(1f);
            confirmButton.setOnClickListener(v -> handlePaymentSelection(bottomSheetDialog));
        }
    }


    /**
     * Sends the selected package to the flow matching selectedPaymentMethod. If no adapter has
     * been built yet, it only asks the user to pick a plan. Either way the sheet is dismissed at
     * the end, which triggers the reservation refresh.
     */
    private void handlePaymentSelection(BottomSheetDialog bottomSheetDialog) {
        if (packagesAdapter != null) {
            int selectedPackageId = packagesAdapter.getSelectedItemId();
            Log.d("Confirm Button", "Selected Item ID: " + selectedPackageId);

            if (selectedPaymentMethod == 0) {
                initiateAlipayPayment(selectedPackageId);
            } else if (selectedPaymentMethod == 1) {
                initiatePayment(selectedPackageId);
            } else if (selectedPaymentMethod == 2) {
                makeReservation(bottomSheetDialog, selectedPackageId);
            }
        } else {
            Toast.makeText(this, R.string.select_a_plan, Toast.LENGTH_SHORT).show();
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Reads the WECHAT_APP_ID entry from the application's manifest meta-data. Returns null if
     * there is no meta-data, if that key is absent or if the package cannot be found.
     */
    private String getWeChatAppId() {
        try {
            // Access ApplicationInfo
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            // Check if metaData is not null
            if (appInfo.metaData != null) {
                // Retrieve the WeChat App ID from manifest metadata
                return appInfo.metaData.getString("WECHAT_APP_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Print stack trace for debugging
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server for a signed Alipay order string for the package and this venue, then hands
     * it to payWithAlipay. A response code other than 200, a parse failure or a network error only
     * shows a toast.
     */
    private void initiateAlipayPayment(int Shop_id) {
        // 准备POST请求的参数
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", String.valueOf(Shop_id));
        params.put("device_id", id);
        apiService.postRequest("pay/AlipayPackagePayment.php", params,
                response -> {
                    Log.d("zfbPay", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // 检查JSON字段是否存在且正确解析
                        if (jsonObject.optInt("code") == 200) {
                            // 成功收到预支付参数，启动支付流程
                            String paymentString = jsonObject.getString("order_info");

                            if (paymentString != null) {
                                payWithAlipay(paymentString);

                            } else {
                                Toast.makeText(this, R.string.p_iim, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 处理非200的响应代码
                            jsonObject.optString("msg", "未知错误");
                            Toast.makeText(this, R.string.inf_failed, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // JSON解析错误
                        e.printStackTrace();
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // 网络请求失败
                    Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * payV2 blocks until the user leaves the Alipay flow, so it runs on a new thread. The result
     * map is posted back to the UI thread because handleAlipayResult shows toasts.
     */
    private void payWithAlipay(String orderInfo) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(ReusableFragmentActivity.this);
            Map<String, String> result = alipay.payV2(orderInfo, true);

            runOnUiThread(() -> handleAlipayResult(result));
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Only resultStatus "9000" counts as success. Any other value, including a missing key, shows
     * the failure toast and logs the status together with trade_status.
     */
    private void handleAlipayResult(Map<String, String> result) {
        Log.d(TAG, "Alipay Result: " + result.toString());

        String resultStatus = result.get("resultStatus");
        String tradeStatus = result.get("trade_status");

        if ("9000".equals(resultStatus)) {
            Toast.makeText(this, R.string.pay_success, Toast.LENGTH_SHORT).show();
        } else {
            String errorMsg = result.get("memo") != null ? result.get("memo") : result.get("sub_memo");
            Toast.makeText(this, R.string.pay_err, Toast.LENGTH_LONG).show();
            Log.e(TAG, "支付失败 - 状态码: " + resultStatus + ", 交易状态: " + tradeStatus);
        }
    }

    /**
     * Registers the app with the WeChat SDK under the manifest app id, asks the server for prepay
     * parameters, and copies all seven fields from app_pay_params into a PayReq before sending it.
     * This method does not receive the payment result. If the app id is missing, it only logs; no
     * request is sent and no toast is shown.
     */
    private void initiatePayment(int package_id) {
        String appId = getWeChatAppId();  // 从 Manifest 获取微信应用ID
        if (appId != null) {
            // A new IWXAPI instance is created and registered on each payment attempt and stored
            // in the api field that the response listener uses.
            api = WXAPIFactory.createWXAPI(this, appId, true);
            api.registerApp(appId);

            // 准备POST请求的参数
            Map<String, String> params = new HashMap<>();
            params.put("shop_id", String.valueOf(package_id));
            params.put("device_id", id);
            apiService.postRequest("pay/PackagePayment.php", params,
                    response -> {
                        try {
                            Log.d("WeChatPay", response);
                            JSONObject jsonObject = new JSONObject(response);

                            // 检查JSON字段是否存在且正确解析
                            if (jsonObject.optInt("code") == 200) {
                                // 成功收到预支付参数，启动支付流程
                                JSONObject paymentParams = jsonObject.optJSONObject("app_pay_params");
                                if (paymentParams != null) {
                                    PayReq request = new PayReq();
                                    // getString throws if a field is missing, which ends in the
                                    // parse-error toast without sending a request.
                                    request.appId = paymentParams.getString("appid");
                                    request.partnerId = paymentParams.getString("partnerid");
                                    request.prepayId = paymentParams.getString("prepayid");
                                    request.packageValue = paymentParams.getString("package");
                                    request.nonceStr = paymentParams.getString("noncestr");
                                    request.timeStamp = paymentParams.getString("timestamp");
                                    request.sign = paymentParams.getString("sign");
                                    api.sendReq(request);
                                } else {
                                    Toast.makeText(this, R.string.miss_pay_paramer, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // 处理非200的响应代码
                                jsonObject.optString("msg", "未知错误");
                                Toast.makeText(this, R.string.failed_to_obtain, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON解析错误
                            e.printStackTrace();
                            Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // 网络请求失败
                        Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                    }
            );
        } else {
            Log.e(TAG, "微信AppID获取失败");
        }
    }

    /**
     * Paints the chosen card with the highlight colour and the other two with the normal colour.
     * Any value other than 0 or 1 highlights the balance card.
     */
    private void updateCardSelection(CardView cardAliPay, CardView cardWeChat, CardView cardBalance, int selectedPaymentMethod) {
        if (selectedPaymentMethod == 0) {
            Log.e("checkReservation: ", "支付宝支付");
            cardAliPay.setCardBackgroundColor(getResources().getColor(R.color.makingrecord_qing));
            cardWeChat.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
            cardBalance.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
        } else if (selectedPaymentMethod == 1) {
            Log.e("checkReservation: ", "微信支付");
            cardWeChat.setCardBackgroundColor(getResources().getColor(R.color.makingrecord_qing));
            cardAliPay.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
            cardBalance.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
        } else {
            Log.e("checkReservation: ", "余额支付");
            cardWeChat.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
            cardAliPay.setCardBackgroundColor(getResources().getColor(R.color.normal_item_color));
            cardBalance.setCardBackgroundColor(getResources().getColor(R.color.makingrecord_qing));
        }
    }

    /**
     * success tells showBottomSheetDialog whether to enable payment. message is null on success
     * and holds an error text on failure; the dialog code does not use the message.
     */
    public interface PricingOptionsCallback {
        void onOptionsFetched(boolean success, String message);
    }

    /**
     * Parses data.energy, the two payment flags and the usage_based array into PackageOption
     * objects, each carrying the shared energy string. Any missing or mistyped key throws and
     * reports failure, and then no adapter is built. On success a new PackagesAdapter replaces
     * packagesAdapter, and the callback is invoked after the adapter has been posted.
     */
    private void fetchPricingOptions(RecyclerView recyclerViewOptions, PricingOptionsCallback callback) {
        String url = "user/pricing_options/fetch_pricing_options.php?bind_location_id=" + id;

        apiService.getRequest(url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                Log.e("onResponse: ", response);

                energy = jsonResponse.getJSONObject("data").getString("energy");
                show_alipay = jsonResponse.getJSONObject("data").getInt("show_alipay");
                // These fields are written before the package list is parsed, so a failure later
                // in the array still leaves the new flag values in place.
                show_wechat = jsonResponse.getJSONObject("data").getInt("show_wechat");

                JSONArray usageBasedArray = jsonResponse.getJSONObject("data").getJSONArray("usage_based");


                List<PackageOption> packageList = new ArrayList<>();

                for (int i = 0; i < usageBasedArray.length(); i++) {
                    JSONObject pkgOption = usageBasedArray.getJSONObject(i);
                    packageList.add(new PackageOption(
                            pkgOption.getInt("ID"), pkgOption.getString("Title"),
                            pkgOption.getInt("Minutes"), pkgOption.getString("Battery"),
                            pkgOption.getString("Notes"), pkgOption.getInt("BindLocation"),
                            pkgOption.getString("PricingType"), energy
                    ));
                    Log.d("PackageOption Added", pkgOption.getString("Title") + ", Minutes: " + pkgOption.getInt("Minutes"));
                }



                // energyText is the energy label of the most recently built bottom sheet, assigned
                // in setupBasicUI. It is null until a sheet has been shown.
                if (energyText != null) {
                    String energyPlaceholder = getString(R.string.energy_venue);
                    energyText.setText(energyPlaceholder + energy);
                } else {
                    Log.e("onBindViewHolder", "TextView is null");
                }
                runOnUiThread(() -> {
                    packagesAdapter = new PackagesAdapter(ReusableFragmentActivity.this, packageList);
                    recyclerViewOptions.setAdapter(packagesAdapter);
                });

                callback.onOptionsFetched(true, null);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("fetchPricingOptions", "Parsing error: " + e.getMessage());
                callback.onOptionsFetched(false, "解析套餐信息失败: " + e.getMessage());
            }
        }, error -> {
            Log.e("fetchPricingOptions", "Network error", error);
            callback.onOptionsFetched(false, "获取套餐信息失败: " + error);
        });
    }


    /**
     * Books the package for this venue with reservation_type "1", which is paid from the balance.
     * On code 200 it refreshes the drive button through checkReservation and toasts success. On
     * any other code it toasts the server's msg text; if msg is missing, that read throws and the
     * parse-error toast is shown instead.
     */
    private void makeReservation(BottomSheetDialog bottomSheetDialog, int packageId) {
        Map<String, String> params = new HashMap<>();
        params.put("reservation_type", "1");
        params.put("reservation_id", id);
        params.put("shop_id", String.valueOf(packageId));


        apiService.postRequest("user/Order/addReservation.php", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The sheet is dismissed when the response arrives, whatever the outcome.
                bottomSheetDialog.dismiss();

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.e("onResponse: ", response);

                    if (jsonResponse.getInt("code") == 200) {
                        checkReservation();
                        Toast.makeText(ReusableFragmentActivity.this, R.string.appointment_was_successful, Toast.LENGTH_LONG).show();

                    } else {
                        String message = jsonResponse.getString("msg");
                        Toast.makeText(ReusableFragmentActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("onResponse: ", response);
                    Toast.makeText(ReusableFragmentActivity.this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ReusableFragmentActivity.this, R.string.inter_err, Toast.LENGTH_LONG).show();
            }
        });
    }

}
