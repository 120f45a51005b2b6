/*
 * Lists the user's feedback reports. onCreate sets up the action bar and the RecyclerView, then
 * calls fetchUserReports. That method requests the first page through ApiService, turns each entry
 * of data.list into a FeedbackItem and attaches a new FeedbackAdapter. A response code other than
 * 200 shows the server's msg as a toast. A parse failure or a network error shows a fixed toast
 * instead.
 */
package com.garnevex.xxwulian.ui.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FeedbackAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
        }

        getSupportActionBar().setTitle(R.string.feed_Title);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        recyclerView = findViewById(R.id.recyclerView);
        // Gives a vertical list. The adapter is attached later, only once a non-empty response
        // arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 查询用户意见反馈
        fetchUserReports();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Makes the up arrow act like the back key, which closes this activity.
        onBackPressed(); // 处理返回按钮的点击事件
        return true;
    }

    /**
     * Only page 1 is requested, so reports beyond the first page are never loaded.
     */
    public void fetchUserReports() {
        // 创建数据列表
        List<FeedbackItem> feedbackList = new ArrayList<>();

        ApiService apiService = new ApiService(FeedbackActivity.this);
        // The callback expects the shape {code, msg, data: {list: [{insert_time, content,
        // status}]}}.
        apiService.getRequest("Feedback/get_user_reports.php?page=1", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                if (code == 200){
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    JSONArray reportArray = dataObj.getJSONArray("list");
                    // An empty list sets no adapter, so the screen stays blank and shows no
                    // message.
                    if (reportArray.length() > 0) {
                        for (int i = 0; i < reportArray.length(); i++) {
                            // If any key is missing, getString throws and control jumps to the
                            // catch. The items built so far are then never shown.
                            JSONObject report = reportArray.getJSONObject(i);
                            FeedbackItem item = new FeedbackItem(
                                    report.getString("insert_time"),   // 日期
                                    report.getString("content"),       // 反馈内容
                                    report.getString("status")         // 处理状态
                            );
                            feedbackList.add(item);
                        }
                        // 创建适配器并设置到RecyclerView
                        adapter = new FeedbackAdapter(feedbackList);
                        // Each call builds a fresh adapter that replaces any earlier one.
                        recyclerView.setAdapter(adapter);
                    }
                } else {
                    // msg is read only on failure. If it is missing, the JSONException leads to
                    // the parse-error toast.
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(FeedbackActivity.this, "解析响应失败", Toast.LENGTH_LONG).show();
            }
        }, error -> Toast.makeText(FeedbackActivity.this, "网络错误", Toast.LENGTH_LONG).show());
    }

}
