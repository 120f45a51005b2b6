/*
 * Shows venues in a two-column grid that can be pulled to refresh. onCreateView builds the grid
 * and adapter, then starts two requests: one for label settings, whose order "4" result is kept in
 * params4, and one for the venue list. The venue list is fetched again on every onResume and on
 * each swipe. Both paths hand the JSON to parseData, which rewrites siteList in place and tells
 * the adapter. Only the swipe path turns the refresh spinner off.
 */
package com.garnevex.xxwulian.ui.myset;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.frag.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venue grid screen. siteList is handed to the adapter by reference, so it is changed in place,
 * never replaced.
 */
public class MySiteFragment extends Fragment {

    private LinearLayout icon_drive, icon_test, icon_rc_race, icon_camera;
    private RecyclerView recyclerView;
    private SiteAdapter adapter;
    private List<Site> siteList = new ArrayList<>();
    /**
     * Set only when the label response has order "4". Until then it is null, and afterwards it
     * keeps its last value.
     */
    private String params4;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_site, container, false);

        // 初始化 RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);

        // 设置间距尺寸（单位：dp）
        int spacingInDp = 8;  // 可以根据需要调整
        int spacingInPx = GridSpacingItemDecoration.dpToPx(spacingInDp);

        // 创建网格布局管理器，2列布局
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        // The span count here and the first argument of the decoration below are both 2, so change
        // them together.
        recyclerView.setLayoutManager(gridLayoutManager);

        // 添加自定义的间距装饰器
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPx, true));

        // 初始化 SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // 设置 SwipeRefreshLayout 的刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新数据的方法
                refreshVenues();
            }
        });

        // The adapter keeps this same list object, so parseData's clear and add calls change what
        // it shows once notifyDataSetChanged follows.
        adapter = new SiteAdapter(getContext(), siteList);
        recyclerView.setAdapter(adapter);

        // Both requests start without waiting for each other, and neither callback reads what the
        // other sets.
        fetchLabelSettings();
        fetchData();
        return view;
    }


    @Override
    public void onResume() {
        // This also runs on the first display, right after onCreateView has already started a
        // fetch, so the list is requested twice then. Each response clears and refills siteList,
        // so the grid shows the last one parsed.
        super.onResume();
        // 重新获取数据并刷新列表
        fetchData();
    }

    private void fetchLabelSettings() {
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest("index/indexlabe.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("show: ", response);
                    JSONObject jsonResponse = new JSONObject(response);
                    // msg is read before code, so a body without msg throws here and is only
                    // logged, even when code is 200.
                    String msg = jsonResponse.getString("msg");
                    int code = jsonResponse.getInt("code");

                    // Any code other than 200 shows msg as a toast and leaves params4 unchanged.
                    if (code == 200) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        String order = data.getString("order");

                        // order is compared as text. Only "4" stores anything, and a value outside
                        // "1" to "4" matches no branch.
                        if (order.equals("1")) {
                            data.getString("params");
                        } else if (order.equals("2")) {
                            data.getString("params");
                        } else if (order.equals("3")) {
                            data.getString("params");
                        } else if (order.equals("4")) {
                            params4 = data.getString("params");
                            Log.d("showCon: ", params4);
                        }

                    } else {
                        // 显示错误消息, unless the user has already left the screen
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MySiteFragment", "Request error: " + error.toString());
            }
        });
    }

    private void fetchData() {
        ApiService apiService = new ApiService(getContext());
        // Unlike refreshVenues, this path never touches the spinner, so it can run outside a pull
        // gesture.
        apiService.getRequest("user/city/fetch_venues.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.d("MySiteFragment", "Response: " + jsonResponse.toString());
                    // parseData handles its own JSONException, so the catch below only sees a body
                    // that is not a JSON object.
                    parseData(jsonResponse); // 解析数据
                } catch (JSONException e) {
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MySiteFragment", "Request error: " + error.toString());
            }
        });
    }

    /**
     * This sends the same request as fetchData, but it ends the spinner on all three outcomes:
     * parsed, unparsable body and request error. If any one of them were missed, the spinner would
     * keep running.
     */
    private void refreshVenues() {
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest("user/city/fetch_venues.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    Log.d("MySiteFragment", "Response: " + jsonResponse.toString());
                    parseData(jsonResponse); // 解析数据
                    // This runs after parseData has notified the adapter, so the spinner stops
                    // once the new rows are in place.
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    Log.e("MySiteFragment", "JSON parsing error: " + e.getMessage());
                    swipeRefreshLayout.setRefreshing(false); // 停止刷新
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MySiteFragment", "Request error: " + error.toString());
                swipeRefreshLayout.setRefreshing(false); // 停止刷新
            }
        });
    }



    /**
     * The old rows stay if "data" is missing, because clear() runs only after the array is found.
     * An entry that fails part way leaves the earlier entries in the list, and the grid is told so.
     */
    private void parseData(JSONObject jsonObject) {
        try {
            // This throws before clear() when the key is absent or is not an array, and that keeps
            // the old rows.
            JSONArray dataArray = jsonObject.getJSONArray("data");
            Log.d("MySiteFragment", "Parsing data, found " + dataArray.length() + " venues.");
            siteList.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject siteObject = dataArray.getJSONObject(i);
                Site site = new Site(
                        siteObject.getInt("id"),
                        siteObject.getString("image_url"),
                        siteObject.getString("venue_name"),
                        siteObject.getString("venue_description"),
                        siteObject.getString("online_vehicles"),
                        siteObject.getString("driving_vehicles"),
                        siteObject.getString("venue_tags"),
                        siteObject.getString("queue_length"),
                        siteObject.getString("venue_status")
                );
                siteList.add(site);
            }
            Log.d("MySiteFragment", "Data parsed successfully, notifying adapter.");
            // The whole list was replaced, so a full change notice is used rather than per-item
            // ones. For example, with 3 old rows and a response of 5 entries, the grid ends up
            // showing 5.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e("MySiteFragment", "Error parsing data: " + e.getMessage());
            e.printStackTrace();
            adapter.notifyDataSetChanged();
        }
    }
}
