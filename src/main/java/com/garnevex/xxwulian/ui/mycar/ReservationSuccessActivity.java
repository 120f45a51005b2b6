/*
 * Reads the reservation JSON string from the intent, shows its order_status as the heading, and
 * lists every field below it as a "key: value" line.
 */
package com.garnevex.xxwulian.ui.mycar;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevex.xxwulian.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the current reservation, the CheckReservation record passed as "reservation_data".
 */
public class ReservationSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_success);
        TextView statusView = findViewById(R.id.reservation_status);
        TextView detailView = findViewById(R.id.reservation_detail);

        String data = getIntent().getStringExtra("reservation_data");
        // When the activity starts without the extra, only the placeholder status is shown and the
        // detail view stays untouched.
        if (data == null) {
            statusView.setText(R.string.no_reservation_data);
            return;
        }
        try {
            JSONObject reservation = new JSONObject(data);
            // optString gives "" when order_status is absent, which leaves the heading empty.
            statusView.setText(reservation.optString("order_status"));
            // 逐行列出预约记录的每个字段
            StringBuilder detail = new StringBuilder();
            Iterator<String> keys = reservation.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                detail.append(key).append(": ").append(reservation.optString(key)).append('\n');
            }
            // trim() removes the newline left after the last field.
            detailView.setText(detail.toString().trim());
        } catch (JSONException e) {
            // Text that is not valid JSON is shown as received, so the detail view is not left
            // blank.
            detailView.setText(data);
        }
    }
}
