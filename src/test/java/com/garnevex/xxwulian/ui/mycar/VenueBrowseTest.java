package com.garnevex.xxwulian.ui.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.IndexActivity;
import com.garnevex.xxwulian.ui.VenueActivity;
import com.garnevex.xxwulian.ui.myset.MyMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VenueApi;

@RunWith(RobolectricTestRunner.class)
public class VenueBrowseTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        VenueUser.started();
    }

    @Test
    public void mainScreenShowsTheVenueGridAndPullToRefreshReloadsIt() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        RecyclerView grid = (RecyclerView) host.view("recycler_view");
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("星河越野场", ((TextView) VenueUser.item(grid, 0, R.id.venue_name)).getText().toString());
        assertEquals("0", ((TextView) VenueUser.item(grid, 0, R.id.online_vehicles)).getText().toString());
        assertEquals("休息中", ((TextView) VenueUser.item(grid, 2, R.id.status)).getText().toString());

        // a car starts driving; pulling the grid down shows the new count and ends the refresh
        VenueApi.data.getJSONArray("cars").getJSONObject(0).put("driver", "小张");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.view("swipe_refresh_layout");
        swipe.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        host.settle(1000);
        assertEquals("1", ((TextView) VenueUser.item(grid, 0, R.id.online_vehicles)).getText().toString());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void venuePageShowsBannerDetailsLiveLinkAndCars() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        host.pick(host.view("recycler_view"), 0);
        host.settle(1500);
        assertTrue(host.top() instanceof ReusableFragmentActivity);
        assertEquals("星河越野场", ((TextView) host.view("venue_name")).getText().toString());
        assertEquals("2", ((TextView) host.view("online_vehicles")).getText().toString());
        assertEquals("09:00-22:00", ((TextView) host.view("start_time")).getText().toString());
        assertEquals(2, ((ViewPager2) host.view("view_pager")).getAdapter().getItemCount());
        assertEquals("立即驾驶", ((TextView) host.view("drive_now_button")).getText().toString());

        RecyclerView cars = (RecyclerView) host.view("recycler_view");
        assertEquals(3, cars.getAdapter().getItemCount());
        assertEquals("攀爬车一号", ((TextView) VenueUser.item(cars, 0, R.id.car_name)).getText().toString());

        host.view("live").performClick();
        Intent live = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        assertEquals("https://app-host.example/live/1.m3u8", live.getDataString());
    }

    @Test
    public void venueListByZoneFromTheDeviceHome() throws Exception {
        host.launch(new Intent(AppHost.app(), IndexActivity.class));
        VenueUser.item(host.view("recycler"), 7, R.id.main_layout).performClick();
        host.settle(1500);
        assertTrue(host.top() instanceof VenueActivity);
        RecyclerView grid = (RecyclerView) host.view("venueRecyclerView");
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("车主共享区", ((TextView) VenueUser.item(grid, 1, R.id.venueName)).getText().toString());
        assertEquals("排队0人", ((TextView) VenueUser.item(grid, 1, R.id.venueQueue)).getText().toString());
    }
}
