/*
 * Keeps its own back stack of activity controllers. launch() and settle() push screens, and
 * settle() also pops finishing ones and runs started services. step() turns each script line into
 * a click, text, selection, touch or wait on the view that view() finds, looking in the showing
 * popup, then the dialog, then the top screen. print() and shot() read the same top screen and
 * dialog. Tests call launch() and settle() directly, while run() reads the script.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.ui.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The host that starts the app: it boots AppData and UserLoginActivity under Robolectric with the
 * stand-ins running, then acts as the phone's screen and finger, one step a line (from the file
 * that the system property "steps" names, or standard input for "-"), printing the screen after
 * each step. Tests drive the app through the same class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppHost {
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Whether started services run (the start command's phone runs them; tests start their own). */
    boolean services;

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "-");
        Stubs.startAll();
        services = true;
        launch(new Intent(app(), UserLoginActivity.class));
        print("start");
        try (BufferedReader in = new BufferedReader(steps.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(steps))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    step(line);
                } catch (Exception e) {
                    System.out.println("step failed: " + e);
                }
                print(line);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public void launch(Intent intent) {
        signed();
        // The screen that was on top is not paused or stopped here, unlike Android, which pauses
        // and stops it when another covers it. Here it only gets restart(), start() and resume()
        // once the new one finishes.
        stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
        settle(200);
    }

    /** The app as a phone has it installed: signed (MyMainActivity reads its signers). */
    static void signed() {
        PackageInfo p = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (p.signingInfo == null) {
            p.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
            // A phone reports the certificate the app was signed with; here a fixed signature is
            // set once, and only when the package info has none.
            shadowOf(p.signingInfo).setSignatures(new Signature[]{new Signature("3082")});
        }
    }

    /** Lets ms pass: background work runs, the main looper and its clock move on, started screens open. */
    public void settle(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("started outside the app: " + next);
                } else {
                    stack.push(Robolectric.buildActivity(activityClass(next), next).setup());
                }
            }
            while (services && (next = shadowOf(app()).getNextStartedService()) != null) {
                // Each start builds and creates a new service instance, unlike Android, which
                // calls onStartCommand again on a service that is already running. Here startId is
                // always 1 and the service is never destroyed.
                Robolectric.buildService(serviceClass(next), next).create().startCommand(0, 1);
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                // A result reaches the screen below only when the finished one set result data,
                // whether or not it was started for a result. Android instead delivers
                // RESULT_CANCELED with no data when nothing was set, and only to a caller that
                // used startActivityForResult.
                if (!stack.isEmpty() && shadowOf(done).getResultIntent() != null) {
                    shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                if (!stack.isEmpty()) {
                    stack.peek().restart().start().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(Intent i) {
        try {
            return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "start": {
                String[] a = line.split("\\s+");
                Intent i = new Intent(app(), Class.forName("com.garnevex.xxwulian." + a[1]));
                for (int k = 2; k < a.length; k++) {
                    String[] kv = a[k].split("=", 2);
                    if (kv[0].endsWith("#")) {
                        i.putExtra(kv[0].substring(0, kv[0].length() - 1), Integer.parseInt(kv[1]));
                    } else {
                        i.putExtra(kv[0], kv[1]);
                    }
                }
                launch(i);
                break;
            }
            case "tap":
                view(w[1]).performClick();
                break;
            case "type":
                ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "pick":
                pick(view(w[1]), Integer.parseInt(w[2]));
                break;
            case "dialog":
                dialogButton(line.substring(7).trim()).performClick();
                break;
            case "touch": {
                String[] a = line.split("\\s+");
                View v = view(a[1]);
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Float.parseFloat(a[2]), Float.parseFloat(a[3]), 0));
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, Float.parseFloat(a[2]), Float.parseFloat(a[3]), 0));
                break;
            }
            case "notice": {
                List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                all.get(all.size() - 1).contentIntent.send();
                break;
            }
            case "grant":
                shadowOf(app()).grantPermissions(line.substring(6).trim().split("\\s+"));
                return;
            case "set":
                System.setProperty(w[1], w.length > 2 ? w[2] : "");
                return;
            case "back":
                if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                settle(Long.parseLong(w[1]));
                return;
            case "shot":
                shot(w[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
        settle(500);
    }

    public View view(String idName) {
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        Dialog d = dialog();
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        View v = p != null && p.isShowing() ? p.getContentView().findViewById(id) : null;
        if (v == null && d != null) {
            v = d.getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            v = top().getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return v;
    }

    public void pick(View v, int n) {
        if (v instanceof Spinner) {
            ((Spinner) v).setSelection(n);
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        } else {
            RecyclerView rv = (RecyclerView) v;
            rv.measure(0, 0);
            rv.layout(0, 0, 1080, 1920);
            rv.findViewHolderForAdapterPosition(n).itemView.performClick();
        }
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d == null ? null : d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        boolean gone = c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed());
        return d != null && d.isShowing() && !gone ? d : null;
    }

    public View dialogButton(String text) {
        View b = find(dialog().getWindow().getDecorView(), text);
        if (b == null) {
            throw new IllegalArgumentException("no button " + text);
        }
        return b;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public void print(String step) {
        StringBuilder sb = new StringBuilder("== ").append(step).append('\n');
        Activity a = top();
        sb.append("screen: ").append(a == null ? "(none: the app closed)" : a.getClass().getName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
            texts(d.getWindow().getDecorView(), sb);
        }
        sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.print(sb);
        System.out.flush();
    }

    static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String name = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : "";
            if (t.length() > 0 || v instanceof EditText) {
                sb.append("  ").append(name).append(": ").append(t.toString().replace('\n', ' '))
                        .append(v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [x]" : " [ ]" : "").append('\n');
            }
        }
        if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            sb.append("  page: ").append(page(((WebView) v).getUrl())).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The text of the page a web view shows: the app's asset, or what the page's server answers. */
    public static String page(String url) {
        String asset = "file:///android_asset/";
        try (InputStream in = url.startsWith(asset) ? app().getAssets().open(url.substring(asset.length())) : new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<title>.*?</title>|<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            return "(" + e + ")";
        }
    }

    public void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
