/*
 * Robolectric tests for the venue grid on MyMainActivity, the venue page in
 * ReusableFragmentActivity with its car list, and the zone list reached from IndexActivity. The
 * tests change VenueApi's data after a screen is shown, then pull to refresh, go back or scroll,
 * to check that the screen reads and rebinds the new data. Grid and list rows are read through
 * VenueUser.item.
 */
package com.garnevex.xxwulian.ui.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.IndexActivity;
import com.garnevex.xxwulian.ui.VenueActivity;
import com.garnevex.xxwulian.ui.myset.MyMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** The user pulls the grid down. */
    SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) host.view("swipe_refresh_layout");
        swipe.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        host.settle(1000);
        return swipe;
    }

    @Test
    public void mainScreenShowsTheVenueGridAndPullToRefreshReloadsIt() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        RecyclerView grid = (RecyclerView) host.view("recycler_view");
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("星河越野场", ((TextView) VenueUser.item(grid, 0, R.id.venue_name)).getText().toString());
        assertEquals("2", ((TextView) VenueUser.item(grid, 0, R.id.online_vehicles)).getText().toString());
        assertEquals("休息中", ((TextView) VenueUser.item(grid, 2, R.id.status)).getText().toString());

        // a car goes offline; pulling the grid down shows the new online count and ends the refresh
        VenueApi.data.getJSONArray("cars").getJSONObject(0).put("status", "离线");
        // With the first car offline, the first venue's online count must drop from 2 to 1, and
        // the refresh indicator must be cleared.
        SwipeRefreshLayout swipe = pull();
        assertEquals("1", ((TextView) VenueUser.item(grid, 0, R.id.online_vehicles)).getText().toString());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aVenueThatOpensAgainLosesTheClosedLook() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        RecyclerView grid = (RecyclerView) host.view("recycler_view");
        // Opens the third venue. After the refresh, all three status texts must be white, so a
        // rebound row must not keep the closed colour.
        VenueApi.data.getJSONArray("venues").getJSONObject(2).put("venue_status", "营业中");
        pull();
        for (int i = 0; i < 3; i++) {
            assertEquals(Color.WHITE, ((TextView) VenueUser.item(grid, i, R.id.status)).getCurrentTextColor());
        }
    }

    @Test
    public void aVenueEntryMissingAFieldLeavesOnlyTheCardsBeforeIt() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        RecyclerView grid = (RecyclerView) host.view("recycler_view");
        host.pick(grid, 0);
        host.settle(1500);
        // back from a venue page the grid is read again, and the third entry now lacks a field
        VenueApi.data.getJSONArray("venues").getJSONObject(2).remove("venue_tags");
        host.step("back");
        host.settle(1000);
        assertTrue(host.top() instanceof MyMainActivity);
        // The grid is read once more before its children are counted, and only the two cards ahead
        // of the entry without venue_tags are expected.
        VenueUser.item(grid, 0, R.id.venue_name);
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void venuePageShowsBannerDetailsLiveLinkAndCars() throws Exception {
        host.launch(new Intent(AppHost.app(), MyMainActivity.class));
        host.settle(1000);
        host.pick(host.view("recycler_view"), 0);
        host.settle(1500);
        // The venue page lives in ReusableFragmentActivity and reuses the "recycler_view" id for
        // its car list.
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
        // The live button must start an ACTION_VIEW intent carrying the stream URL from the stub.
        Intent live = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        assertEquals("https://app-host.example/live/1.m3u8", live.getDataString());
    }

    @Test
    public void venuePageKeepsItsButtonsAndBannerWhenTurned() throws Exception {
        // setup takes the page through create, start and resume, and the "id" extra selects venue
        // "1".
        ActivityController<ReusableFragmentActivity> page = Robolectric.buildActivity(ReusableFragmentActivity.class,
                new Intent(AppHost.app(), ReusableFragmentActivity.class).putExtra("id", "1")).setup();
        host.settle(1500);
        // the page takes the turn itself (configChanges), without being made again
        RuntimeEnvironment.setQualifiers("+land");
        page.configurationChange();
        host.settle(1500);
        ReusableFragmentActivity a = page.get();
        // page.get() is read after the change, and the banner adapter must still have both items.
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.view_pager)).getAdapter().getItemCount());
        // not logged in: the drive button asks the user to log in
        a.findViewById(R.id.drive_now_button).performClick();
        assertNotNull(AppHost.dialog());
        a.findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void idleCarsScrolledIntoViewShowIdle() throws Exception {
        // ten cars, the first one driven; scrolling down reuses its row for idle ones
        JSONArray cars = VenueApi.data.getJSONArray("cars");
        // Marks the first car as driven, then appends eight copies of the second car with serial
        // numbers XV110 to XV117.
        cars.getJSONObject(0).put("driver", "小张");
        for (int i = 0; i < 8; i++) {
            cars.put(new JSONObject(cars.getJSONObject(1).toString()).put("serial_number", "XV11" + i));
        }
        VenueUser.openVenue(host, "1");
        RecyclerView list = (RecyclerView) host.view("recycler_view");
        // Ten scrolls of 60 px each, 50 ms apart. Every visible row except adapter position 0 must
        // then show the idle text, so a recycled row must not keep the driven car's text.
        for (int i = 0; i < 10; i++) {
            list.scrollBy(0, 60);
            host.settle(50);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildAdapterPosition(row) > 0) {
                assertEquals("空闲", ((TextView) row.findViewById(R.id.share_gx_text)).getText().toString());
            }
        }
    }

    @Test
    public void venueListByZoneFromTheDeviceHome() throws Exception {
        host.launch(new Intent(AppHost.app(), IndexActivity.class));
        // The eighth tile on the device home opens VenueActivity.
        VenueUser.item(host.view("recycler"), 7, R.id.main_layout).performClick();
        host.settle(1500);
        assertTrue(host.top() instanceof VenueActivity);
        RecyclerView grid = (RecyclerView) host.view("venueRecyclerView");
        // Polls every 100 ms, up to 50 times (5 s in total), until the grid has an adapter.
        for (int n = 0; n < 50 && grid.getAdapter() == null; n++) {
            host.settle(100); // the zone list comes on OkHttp's thread, slower on a busy machine
        }
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("车主共享区", ((TextView) VenueUser.item(grid, 1, R.id.venueName)).getText().toString());
        assertEquals("排队0人", ((TextView) VenueUser.item(grid, 1, R.id.venueQueue)).getText().toString());
    }
}
