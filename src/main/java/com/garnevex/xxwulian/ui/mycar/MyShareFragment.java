package com.garnevex.xxwulian.ui.mycar;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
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
 * The cars of one venue (argument "id"), listed with ShareAdapter's list layout. "type" is the
 * reservation state: "1" lets the user drive, "0" hides the drive buttons.
 */
public class MyShareFragment extends Fragment {
    private List<Share> shareList = new ArrayList<>();
    private ShareAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_share, container, false);
        String id = getArguments() != null ? getArguments().getString("id") : null;
        String type = getArguments() != null ? getArguments().getString("type", "-1") : "-1";

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ShareAdapter(getContext(), shareList, 0, type);
        recyclerView.setAdapter(adapter);

        fetchCars(id);
        return view;
    }

    private void fetchCars(String id) {
        ApiService apiService = new ApiService(getContext());
        apiService.getRequest("user/car/fetch_venue_cars.php?venue_id=" + id, response -> {
            try {
                JSONArray dataArray = new JSONObject(response).getJSONArray("data");
                shareList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject car = dataArray.getJSONObject(i);
                    shareList.add(new Share(
                            car.getString("serial_number"), car.getString("name"),
                            car.getString("image_url"), car.getString("status"),
                            car.getString("battery_level"), car.getString("voltage"),
                            car.getString("vehicle_status"), car.getString("ing_name"),
                            car.optString("share_name", ""), car.optString("driver", "null"),
                            car.optString("vip", "")
                    ));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e("MyShareFragment", "Parsing error: " + e.getMessage());
            }
        }, error -> Log.e("MyShareFragment", "Network error", error));
    }
}
