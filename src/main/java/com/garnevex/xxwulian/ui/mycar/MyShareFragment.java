/*
 * Fetches a venue's cars from fetch_venue_cars.php, turns each JSON entry into a Share and shows
 * them through ShareAdapter. onCreateView reads the venue id and the reservation type from the
 * arguments, then starts the request. The response handler chooses a two-column grid or a single
 * list from venue_type, then installs a new adapter over shareList together with the type.
 */
package com.garnevex.xxwulian.ui.mycar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cars of one venue (argument "id"): a list for a venue's own cars, grid cards for a venue of
 * shared cars (venue_type 1). "type" is the reservation state: "1" lets the user drive, "0" hides
 * the list's drive buttons.
 */
public class MyShareFragment extends Fragment {
    private List<Share> shareList = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_share, container, false);
        String id = getArguments() != null ? getArguments().getString("id") : null;
        // With no arguments, or no "type" key, the value is "-1", which is neither of the two
        // reservation states.
        String type = getArguments() != null ? getArguments().getString("type", "-1") : "-1";

        recyclerView = view.findViewById(R.id.recycler_view);
        fetchCars(id, type);
        return view;
    }

    private void fetchCars(String id, String type) {
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest("user/car/fetch_venue_cars.php?venue_id=" + id, response -> {
            // 页面已被新的预约状态替换时不再显示
            if (!isAdded()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                JSONArray dataArray = json.getJSONArray("data");
                // The list is cleared before it is refilled, so a repeated response replaces the
                // cars instead of appending duplicates.
                shareList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject car = dataArray.getJSONObject(i);
                    // The required fields use getString, so a car missing any of them throws and
                    // the whole response is only logged. share_name, driver and vip fall back to
                    // "", "null" and "" instead.
                    shareList.add(new Share(
                            car.getString("serial_number"), car.getString("name"),
                            car.getString("image_url"), car.getString("status"),
                            car.getString("battery_level"), car.getString("voltage"),
                            car.getString("vehicle_status"), car.getString("ing_name"),
                            car.optString("share_name", ""), car.optString("driver", "null"),
                            car.optString("vip", "")
                    ));
                }
                // A missing venue_type reads as 0 through optInt, which gives the list layout.
                int layoutType = json.optInt("venue_type") == 1 ? 1 : 0;
                recyclerView.setLayoutManager(layoutType == 1 ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(new ShareAdapter(getContext(), shareList, layoutType, type));
            } catch (JSONException e) {
                Log.e("MyShareFragment", "Parsing error: " + e.getMessage());
            }
        }, error -> Log.e("MyShareFragment", "Network error", error));
    }
}
