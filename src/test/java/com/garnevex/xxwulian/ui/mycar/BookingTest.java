/*
 * Robolectric tests for booking a package from the venue page's bottom sheet. Each test sets login
 * and wallet funds through VenueUser, opens venue "1", opens the sheet from the drive button and
 * confirms. Results are read from toasts, from the drive button's text, and from the wallets,
 * orders and reservations in VenueApi's data.
 */
package com.garnevex.xxwulian.ui.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.UserLoginActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VenueApi;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        VenueUser.started();
    }

    /**
     * The drive button opens the sheet until a booking exists. The one-second settle lets the
     * sheet load its packages.
     */
    void openSheet() {
        host.view("drive_now_button").performClick();
        host.settle(1000);
    }

    String button() {
        return ((TextView) host.view("drive_now_button")).getText().toString();
    }

    @Test
    public void bookingFromTheBalanceMakesAReservationShownInItsDetails() throws Exception {
        VenueUser.login("1");
        VenueUser.fund("1", 50);
        VenueUser.openVenue(host, "1");
        openSheet();
        assertEquals("当前能量：每套餐含满电一次", ((TextView) host.view("energy")).getText().toString());
        RecyclerView packages = (RecyclerView) host.view("recyclerView_pricing_options");
        assertEquals(2, packages.getAdapter().getItemCount());
        // Picks the second package. With 50 funded, a remaining balance of 11.0 means 39 was taken
        // from the wallet (50 - 39 = 11).
        host.pick(packages, 1);
        host.view("button_confirm").performClick();
        host.settle(1500);
        assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
        assertEquals(11.0, VenueApi.data.getJSONObject("wallets").getDouble("1"), 0.001);
        assertEquals("预约成功", button());

        // After a booking, the same button opens ReservationSuccessActivity instead of the sheet.
        host.view("drive_now_button").performClick();
        host.settle(500);
        assertTrue(host.top() instanceof ReservationSuccessActivity);
        assertEquals("预约成功", ((TextView) host.view("reservation_status")).getText().toString());
        assertTrue(((TextView) host.view("reservation_detail")).getText().toString().contains("title: 畅玩套餐"));
    }

    @Test
    public void anEmptyWalletIsRefusedAndAlipayAndWechatLeaveTheBookingUnpaid() throws Exception {
        VenueUser.login("1");
        VenueUser.openVenue(host, "1");
        openSheet();
        // With nothing funded, the sheet's default payment is refused with a toast.
        host.view("button_confirm").performClick();
        host.settle(1000);
        assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());

        openSheet();
        // The card_zf option records an order with method "alipay", which stays unpaid, and shows
        // R.string.pay_err.
        host.view("card_zf").performClick();
        host.view("button_confirm").performClick();
        host.settle(1500);
        assertEquals(AppHost.app().getString(R.string.pay_err), ShadowToast.getTextOfLatestToast());

        openSheet();
        host.view("card_wechat").performClick();
        host.view("button_confirm").performClick();
        host.settle(1500);

        // Only the two card payments create orders. The refused balance attempt adds none, and
        // with no reservation made the button keeps its default text.
        JSONArray orders = VenueApi.data.getJSONArray("orders");
        assertEquals(2, orders.length());
        assertEquals("alipay", orders.getJSONObject(0).getString("method"));
        assertEquals("wechat", orders.getJSONObject(1).getString("method"));
        assertEquals("未支付", orders.getJSONObject(0).getString("status"));
        assertEquals("未支付", orders.getJSONObject(1).getString("status"));
        assertEquals(0, VenueApi.data.getJSONArray("reservations").length());
        assertNull(VenueApi.paidReservation("1", "1"));
        assertEquals("立即驾驶", button());
    }

    @Test
    public void bookingLoggedOutAsksToLogIn() {
        // No login was set, so the sheet offers a login dialog instead of packages.
        VenueUser.openVenue(host, "1");
        openSheet();
        host.dialogButton(AppHost.app().getString(R.string.go_login)).performClick();
        host.settle(500);
        assertTrue(host.top() instanceof UserLoginActivity);
    }
}
