/*
 * Shows venues in a two-column grid. onCreate sets up the RecyclerView without an adapter and
 * starts fetchVenues. On a new thread, fetchVenues requests the venue list over HTTP with OkHttp
 * and parses the JSON with Gson into VenueResponse. If the data list is present, it stores it in
 * venueItems and posts setupVenueRecyclerView to the main thread, which wraps the list in a
 * VenueAdapter that binds each VenueItem to the item_venue layout. Failures are only logged, and
 * the grid stays empty.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.garnevex.xxwulian.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VenueActivity extends AppCompatActivity {

    private RecyclerView venueRecyclerView;
    private List<VenueItem> venueItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_list);

        venueRecyclerView = findViewById(R.id.venueRecyclerView);
        venueRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        fetchVenues();
    }

    private void fetchVenues() {
        // The HTTP call blocks, and Android forbids network work on the main thread, so it runs on
        // this thread.
        new Thread(() -> {
            try {
                // 创建请求
                Request request = new Request.Builder()
                        .url("http://control.example/app/venues/get_venues.php?zone_id=1")
                        .build();
                // execute() runs the call synchronously on the current thread.
                OkHttpClient client = new OkHttpClient();
                Response response = client.newCall(request).execute();

                // 处理响应
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it. The body is only read on a 2xx
                    // status; other statuses are logged and the response closed.
                    String jsonResponse = response.body().string();
                    Log.d("VenueActivity", "JSON Data: " + jsonResponse); // 输出JSON数据到Logcat

                    Gson gson = new Gson();
                    // Gson matches JSON keys to the field names of VenueResponse and VenueItem
                    // exactly as written, so the snake_case field names must equal the keys.
                    // Unknown keys are skipped, and absent ones stay 0 or null.
                    VenueResponse venueResponse = gson.fromJson(jsonResponse, VenueResponse.class);

                    // code and message are parsed but not checked. A null data list leaves the
                    // grid empty, with nothing logged beyond the raw JSON.
                    if (venueResponse != null && venueResponse.data != null) {
                        venueItems = venueResponse.data;

                        // 在主线程中更新UI
                        runOnUiThread(() -> setupVenueRecyclerView());
                    }
                } else {
                    Log.e("VenueActivity", "Failed to fetch venues: " + response);
                    response.close();
                }
            } catch (Exception e) {
                // This one catch handles network failures, malformed JSON and a null body alike.
                Log.e("VenueActivity", "Exception in fetchVenues", e);
            }
        }).start();
    }

    /**
     * This runs on the main thread through runOnUiThread, because views may only be touched there.
     */
    private void setupVenueRecyclerView() {
        VenueAdapter adapter = new VenueAdapter(venueItems);
        venueRecyclerView.setAdapter(adapter);
    }

    private class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.VenueViewHolder> {

        private List<VenueItem> items;

        public VenueAdapter(List<VenueItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public VenueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venue, parent, false);
            return new VenueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VenueViewHolder holder, int position) {
            VenueItem item = items.get(position);
            // Glide.with(activity) ties the image load to this activity's lifecycle.
            Glide.with(VenueActivity.this).load(item.image_url).into(holder.venueImage);
            holder.venueName.setText(item.venue_name);
            holder.venueDescription.setText(item.venue_description);
            holder.venueTime.setText(item.start_time);
            // If queue_length is missing from the JSON, the label shows 0.
            holder.venueQueue.setText("排队" + item.queue_length + "人");
            holder.venueStatus.setText(item.venue_status);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class VenueViewHolder extends RecyclerView.ViewHolder {
            ImageView venueImage;
            TextView venueName;
            TextView venueDescription;
            TextView venueTime;
            TextView venueQueue;
            TextView venueStatus;

            VenueViewHolder(View itemView) {
                super(itemView);
                venueImage = itemView.findViewById(R.id.venueImage);
                venueName = itemView.findViewById(R.id.venueName);
                venueDescription = itemView.findViewById(R.id.venueDescription);
                venueTime = itemView.findViewById(R.id.venueTime);
                venueQueue = itemView.findViewById(R.id.venueQueue);
                venueStatus = itemView.findViewById(R.id.venueStatus);
            }
        }
    }

    /**
     * Mirrors the response body: code and message sit at the top level, and the venue array sits
     * under "data".
     */
    private static class VenueResponse {
        int code;
        String message;
        List<VenueItem> data;
    }

    /**
     * The adapter shows only image_url, venue_name, venue_description, start_time, queue_length
     * and venue_status. The other fields are parsed and kept.
     */
    private static class VenueItem {
        int id;
        String venue_name;
        String venue_description;
        String image_url;
        String start_time;
        int queue_length;
        String venue_status;
        int zone_id;
        int event_id;
        int venue_type;
        int is_banned;
        int show_live_stream;
        String live_stream_url;
        String venue_tags;
    }
}
