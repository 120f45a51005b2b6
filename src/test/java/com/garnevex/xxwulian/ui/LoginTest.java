/*
 * Tests sign-in, registration, password change and language handling against the stub servers
 * under Robolectric. setUp copies everything printed to System.out into out while still printing
 * it, so the SMS code lines the stub gateway prints can be matched with a regex; tearDown puts the
 * old stream back. started() lets replies arrive by sleeping and idling the main looper in 50 ms
 * steps, then returns the next activity the app asked to start, without launching it. Tests that
 * repoint a static URL in ApiUrl or ApiService restore it in a finally block, so later tests see
 * the usual address.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.myset.BindmobileActivity;
import com.garnevex.xxwulian.ui.myset.MyMainActivity;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AppHost;
import stubs.Stubs;
import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    final AppHost host = new AppHost();
    final Context app = AppHost.app();
    /**
     * Holds every byte printed during the test; it is read back as UTF-8 to find the SMS codes.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The stream in place before setUp, which tearDown restores.
     */
    PrintStream stdout;

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        stdout = System.out;
        // Autoflush is on, so each print reaches out right away.
        System.setOut(new PrintStream(out, true, "UTF-8") {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                // Each write also goes to the saved stream, so console output is still shown.
                stdout.write(b, off, len);
            }
        });
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    void agreed() {
        // Marks consent as already given. The one test that skips this sees the agree dialog on
        // the login screen.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("firstTime", false).apply();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** Lets the servers answer without opening a started screen; returns the screen started meanwhile. */
    Intent started(long ms) throws Exception {
        // Waits in 50 ms steps; for example 1500 ms is 30 steps. Each real sleep gives background
        // calls time to run, and each idle runs whatever they posted to the main thread.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Consumes the next started-activity intent, or returns null when nothing was started.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void type(String id, String text) {
        ((TextView) host.view(id)).setText(text);
    }

    void openLogin() {
        agreed();
        host.launch(new Intent(app, UserLoginActivity.class));
        // Ticks the agreement box. The validation test leaves it unticked so it can see the
        // refusal.
        host.view("login_check").performClick();
    }

    Intent passwordLogin(String phone, String password) throws Exception {
        type("et_phone_password", phone);
        type("et_password", password);
        host.view("btn_login").performClick();
        return started(1500);
    }

    static String dialogMessage() {
        return ((TextView) AppHost.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String component(Intent i) {
        // Returns null when nothing was started, so assertNull can use the same helper.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void passwordLoginLoadsProfileStaysLoggedInUntilLogout() throws Exception {
        openLogin();
        assertEquals(MyMainActivity.class.getName(), component(passwordLogin("13912345678", "abc123")));
        // After starting the main screen, the login screen finishes itself.
        assertTrue(host.top().isFinishing());
        // A successful login stores a token and the profile, with the wallet kept as the string
        // "0.00".
        assertFalse(prefs("AppPrefs").getString("Token", "").isEmpty());
        assertEquals(1, prefs("UserData").getInt("uid", 0));
        assertEquals("13912345678", prefs("UserData").getString("phone_number", null));
        assertEquals("0.00", prefs("UserData").getString("wallet", null));

        // A new start goes straight to the main screen
        UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // The stored token sends a freshly built login screen straight on to the main screen, and
        // the login screen then finishes.
        assertEquals(MyMainActivity.class.getName(), component(started(100)));
        assertTrue(again.isFinishing());

        // Log out from the My page, then a new start stays on the login screen
        host.launch(new Intent(app, MyActivity.class));
        // Logging out ends on the login screen, and a new login screen started afterwards starts
        // nothing.
        host.view("quit_layout").performClick();
        host.settle(300);
        assertTrue(host.top() instanceof UserLoginActivity);
        host.launch(new Intent(app, UserLoginActivity.class));
        assertTrue(host.top() instanceof UserLoginActivity);
        assertTrue(host.view("btn_login").isShown());
        assertNull(started(100));
    }

    @Test
    public void smsLoginWithTheCodeTheGatewaySent() throws Exception {
        openLogin();
        host.view("tab_verify").performClick();
        type("et_phone_verify", "13700000001");
        host.view("btn_send_code").performClick();
        // Asking for a code starts no screen, shows the success toast and disables the send
        // button.
        assertNull(started(1000));
        assertEquals(app.getString(R.string.et_code_success), toast());
        assertFalse(host.view("btn_send_code").isEnabled());
        // The gateway prints the code to stdout, and the regex captures its six digits.
        Matcher m = Pattern.compile("\\[SMS\\] 13700000001 验证码: (\\d{6})").matcher(out.toString("UTF-8"));
        assertTrue(m.find());

        // Picks a code that surely differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type("et_code", m.group(1).equals("000000") ? "111111" : "000000");
        host.view("btn_login").performClick();
        assertNull(started(1000));
        assertEquals("验证码错误", toast());

        type("et_code", m.group(1));
        host.view("btn_login").performClick();
        assertEquals(MyMainActivity.class.getName(), component(started(1500)));
        // This phone number logs in as uid 3.
        assertEquals(3, prefs("UserData").getInt("uid", 0));
        assertEquals("13700000001", prefs("UserData").getString("phone_number", null));
    }

    @Test
    public void loginScreenChecksAgreementAndFieldsAndRejectsWrongPasswords() throws Exception {
        agreed();
        host.launch(new Intent(app, UserLoginActivity.class));
        // openLogin is not used here, so the agreement box is still unticked.
        assertNull(passwordLogin("13912345678", "abc123"));
        assertEquals(app.getString(R.string.check_agreement), toast());

        host.view("login_check").performClick();
        // A ten-digit phone number and an empty password both fail the field check before any
        // request is sent.
        assertNull(passwordLogin("1391234567", "abc123"));
        assertEquals(app.getString(R.string.complete_information), toast());
        assertNull(passwordLogin("13912345678", ""));
        assertEquals(app.getString(R.string.complete_information), toast());

        host.view("tab_verify").performClick();
        // Seven digits fail the phone-format check, and the send button stays enabled.
        type("et_phone_verify", "1370000");
        host.view("btn_send_code").performClick();
        assertEquals(app.getString(R.string.ph_format_err), toast());
        assertTrue(host.view("btn_send_code").isEnabled());
        host.view("tab_password").performClick();

        // A wrong password gives the server's error toast and stores no token.
        assertNull(passwordLogin("13912345678", "abc12"));
        assertEquals("手机号或密码错误", toast());
        assertEquals("", prefs("AppPrefs").getString("Token", ""));
        // The device-cloud account is checked by the device cloud too
        assertNull(passwordLogin("13800000000", "12345"));
        // The refusal leaves both the cloud auth id and the token empty.
        assertTrue(ShadowToast.showedToast("用户名或密码错误，登录失败"));
        assertEquals("", AppData.GetAppData().GetAuthId());
        assertEquals("", prefs("AppPrefs").getString("Token", ""));
    }

    @Test
    public void unreachableDeviceCloudGivesAFailureToastAndTheLoginStays() throws Exception {
        String url = ApiUrl.strLoginUrl;
        // Nothing listens on port 1 of localhost, so the device-cloud login fails at connect time.
        ApiUrl.strLoginUrl = "https://localhost:1/user/postLogin";
        try {
            openLogin();
            assertNull(passwordLogin("13800000000", "12345"));
        } finally {
            ApiUrl.strLoginUrl = url;
        }
        // The toast carries the text of the connection error.
        assertTrue(ShadowToast.showedToast("Failed to connect to localhost/127.0.0.1:1"));
        // The login screen stays open after the failure.
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void deviceCloudReplyWithoutStatusIsAFailedLogin() throws Exception {
        String url = ApiUrl.strLoginUrl;
        // With the login pointed at the OnReg endpoint, whose reply has no status, the login
        // counts as failed.
        ApiUrl.strLoginUrl = url.replace("postLogin", "OnReg");
        try {
            openLogin();
            assertNull(passwordLogin("13800000000", "12345"));
        } finally {
            ApiUrl.strLoginUrl = url;
        }
        assertTrue(ShadowToast.showedToast("用户名或密码错误，登录失败"));
    }

    @Test
    public void unreadableLoginReplyGivesAToast() throws Exception {
        // This route answers with plain text rather than JSON. Prefixing BASE_URL with busy/ sends
        // the password login to it.
        WebHost.route("/busy/user/login/password_login.php", r -> "服务器繁忙");
        openLogin();
        String base = ApiService.BASE_URL;
        ApiService.BASE_URL = base + "busy/";
        try {
            assertNull(passwordLogin("13912345678", "abc123"));
        } finally {
            ApiService.BASE_URL = base;
        }
        // The unparseable reply shows the parse_err toast.
        assertEquals(app.getString(R.string.parse_err), toast());
    }

    @Test
    public void agreementLinkShowsTheAppsOwnPage() {
        openLogin();
        host.view("tv_service_agreement").performClick();
        host.settle(300);
        // AppHost.page returns the text of the loaded page, which must begin with the agreement
        // heading.
        assertTrue(AppHost.page(((WebView) host.view("webView")).getUrl()).startsWith("用户协议"));
    }

    @Test
    public void deviceCloudAccountLoadsItsDevices() throws Exception {
        openLogin();
        List<Integer> msgs = new ArrayList<>();
        // Records each message code the app data posts; 200 is expected once a device list
        // arrives.
        AppData.GetAppData().AddIUiMessLis(msg -> msgs.add(msg.what));
        assertEquals(MyMainActivity.class.getName(), component(passwordLogin("13800000000", "123456")));
        started(1000);
        assertEquals("5001", AppData.GetAppData().GetAuthId());
        assertEquals("7391", AppData.GetAppData().GetAuthCode());
        assertEquals("13800000000", AppData.GetAppData().GetUserName());
        assertTrue(msgs.contains(200));
        List<DevInfoModel> devs = new ArrayList<>();
        AppData.GetAppData().GetRemoteDevMaps_(devs);
        List<String> ids = new ArrayList<>();
        for (DevInfoModel d : devs) {
            ids.add(d.GetDevId());
        }
        // The ids are sorted so that the check does not depend on the order the devices come back
        // in.
        ids.sort(null);
        assertEquals(List.of("CAM0000000001", "CAM0000000002", "CAM0000000004"), ids);

        // The device cloud's own list, as the device screens ask for it
        msgs.clear();
        // Empties the device list and asks the device cloud again. This must post 200 and refill
        // the list with three devices.
        AppData.GetAppData().SetRemoteDevs(new ArrayList<>());
        AppData.GetAppData().ReqUserDevList();
        started(1000);
        assertTrue(msgs.contains(200));
        devs.clear();
        AppData.GetAppData().GetRemoteDevMaps_(devs);
        assertEquals(3, devs.size());
    }

    @Test
    public void changePasswordFromMyPageThenLogInWithTheNewOne() throws Exception {
        openLogin();
        passwordLogin("13800000000", "123456");
        host.launch(new Intent(app, IndexActivity.class));
        // Item 6 of the index list opens the My page.
        host.step("pick recycler 6");
        assertTrue(host.top() instanceof MyActivity);
        assertEquals("13800000000", ((TextView) host.view("account")).getText().toString());
        host.view("change_layout").performClick();
        host.settle(300);
        assertTrue(host.top() instanceof ChangePsdActivity);

        // A wrong old password makes the change fail.
        type("changepsd_oldpsd", "12345");
        type("changepsd_psd", "654321");
        host.view("submit").performClick();
        host.settle(1000);
        assertEquals(app.getString(R.string.txt_UpdatePassFail), toast());
        // a reply that is a web page, not JSON, is a failed change too
        String url = ApiUrl.strUpdatePass;
        // Pointing the change request at an HTML page makes its reply unparseable.
        ApiUrl.strUpdatePass = "https://www.ixretro.com/policy/user_agreement.html";
        // Reset, so the toast read next comes from this attempt only.
        ShadowToast.reset();
        try {
            host.view("submit").performClick();
            host.settle(1000);
        } finally {
            ApiUrl.strUpdatePass = url;
        }
        assertEquals(app.getString(R.string.txt_UpdatePassFail), toast());
        // With the right old password, the change succeeds.
        type("changepsd_oldpsd", "123456");
        host.view("submit").performClick();
        host.settle(1000);
        assertEquals(app.getString(R.string.txt_UpdatePassOk), toast());

        host.view("back").performClick();
        host.settle(300);
        // Logging out from the My page ends on the login screen.
        host.view("quit_layout").performClick();
        host.settle(300);
        assertTrue(host.top() instanceof UserLoginActivity);
        // The login screen keeps the phone number, not the password
        assertEquals("13800000000", ((TextView) host.view("et_phone_password")).getText().toString());
        assertEquals("", ((TextView) host.view("et_password")).getText().toString());
        // Ticks the agreement box again before the next login.
        host.view("login_check").performClick();
        ShadowToast.reset();
        passwordLogin("13800000000", "654321");
        // The new password is accepted, and the old one is then refused.
        assertFalse(ShadowToast.showedToast("用户名或密码错误，登录失败"));
        assertEquals("13800000000", AppData.GetAppData().GetUserName());
        passwordLogin("13800000000", "123456");
        assertEquals("用户名或密码错误，登录失败", toast());
    }

    @Test
    public void registerByIntentChecksFieldsAndRefusesATakenName() {
        agreed();
        host.launch(new Intent(app, UserLoginActivity.class));
        // Started on top of the login screen, so finishing after registration returns to it.
        host.launch(new Intent(app, RigisterActivitiy.class));
        host.view("btn").performClick();
        // Fields are checked in order: name, password, repeat, then whether the two passwords
        // match. Each failure has its own toast and opens no dialog.
        assertEquals("请输入注册的用户名", toast());
        type("accountEt", "alice");
        host.view("btn").performClick();
        assertEquals("请输入密码", toast());
        type("pwdEt", "pw1");
        host.view("btn").performClick();
        assertEquals("请再次输入密码", toast());
        type("pwdEt2", "pw2");
        host.view("btn").performClick();
        assertEquals("两次输入的密码不一致！", toast());
        assertNull(AppHost.dialog());

        type("pwdEt2", "pw1");
        host.view("btn").performClick();
        host.settle(800);
        // A valid form is sent, and the outcome appears in a dialog whose confirm button leads
        // back to the login screen.
        assertEquals(app.getString(R.string.registe_success), dialogMessage());
        host.dialogButton(app.getString(R.string.sure)).performClick();
        host.settle(300);
        assertTrue(host.top() instanceof UserLoginActivity);

        host.launch(new Intent(app, RigisterActivitiy.class));
        type("accountEt", "alice");
        type("pwdEt", "other");
        type("pwdEt2", "other");
        host.view("btn").performClick();
        host.settle(800);
        // Registering the same name again gives the taken-name dialog.
        assertEquals(app.getString(R.string.registe_error_hasuser), dialogMessage());
    }

    @Test
    public void signInAppsMissingThenKwaiBindByIntent() throws Exception {
        openLogin();
        // imageButton2 reports a missing app with a toast; imageButton1 and imageButton3 start
        // nothing.
        host.view("imageButton2").performClick();
        host.settle(300);
        assertEquals(app.getString(R.string.installation_information), toast());
        host.view("imageButton1").performClick();
        host.view("imageButton3").performClick();
        assertNull(started(300));
        assertTrue(host.top() instanceof UserLoginActivity);

        // The bind screen reads the stored userInfo. With type ks and an open_id, it binds a phone
        // number after an SMS code.
        prefs("AppPrefs").edit().putString("userInfo", "{\"open_id\":\"ks1\"}").apply();
        host.launch(new Intent(app, BindmobileActivity.class).putExtra("type", "ks"));
        type("et_phone", "13912345678");
        host.view("btn_send_code").performClick();
        started(800);
        Matcher m = Pattern.compile("\\[SMS\\] 13912345678 验证码: (\\d{6})").matcher(out.toString("UTF-8"));
        assertTrue(m.find());
        type("et_code", m.group(1));
        host.view("btn_bind").performClick();
        assertEquals(MyMainActivity.class.getName(), component(started(1500)));
        // Binding the phone number from the password test leads to that account, uid 1.
        assertEquals(1, prefs("UserData").getInt("uid", 0));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void languageOfThePhoneAtConsentIsKeptOnEveryScreen() {
        // The phone is set to en-US, and agreed() is not called, so the consent dialog appears.
        host.launch(new Intent(app, UserLoginActivity.class));
        host.dialogButton(app.getString(R.string.agree)).performClick();
        host.settle(300);
        // Agreeing stores the phone's language.
        assertEquals("en", prefs("AppSettings").getString("Language", null));

        // A stored language overrides the phone's, and every screen launched afterwards must use
        // it.
        prefs("AppSettings").edit().putString("Language", "zh").apply();
        for (Class<?> c : new Class<?>[]{UserLoginActivity.class, RigisterActivitiy.class, IndexActivity.class}) {
            host.launch(new Intent(app, c));
            assertEquals("zh", host.top().getResources().getConfiguration().locale.getLanguage());
        }
    }
}
