/*
 * main runs the single start test through JUnitCore. start wires up the local servers and
 * preferences and registers a receiver that collects the app's update broadcasts. It then walks at
 * most eight screens: each one is built from the intent the previous screen started, and the
 * services it requested are run. After the walk it prints the services, the collected updates and
 * the number of configuration requests, stops the servers, and draws the last screen. The services
 * list is filled by startServices across all screens.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Service;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.RootScreensTest;
import org.robolectric.shadows.ShadowDialog;
import stubs.ConfigServer;
import stubs.IpEcho;
import stubs.Switch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README): launches the manifest's launcher activity under Robolectric,
 * lets the app's own flow run, prints the visible texts of each screen it reaches and writes a PNG
 * of the last one to target/screen.png. It first starts the stand-ins of stubs/ on 127.0.0.1 and
 * points the app's settings at them (the configuration server's address file, operator code and
 * account); the service the app starts is created by the host. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        // The exit status is 0 only if the test passed, so a calling shell sees the result.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the first activity is built, so its permission checks
        // already pass.
        grantRequestedPermissions(app);
        Switch sw = new Switch(0).start();
        sw.setAccount("1000", "secret", new BigDecimal("10.00"));
        ConfigServer config = new ConfigServer(0).start();
        // Operator code "1" maps to settings that point at the switch's loopback port; the same
        // code is stored as op_code below.
        config.configure("1", new ConfigServer.Settings(new InetSocketAddress("127.0.0.1", sw.getPort())));
        IpEcho echo = null;
        try {
            // Port 80 may be refused to an unprivileged process; the failure is printed and the
            // run goes on without the echo, which is why it is stopped only when not null.
            echo = new IpEcho(80).start();
        } catch (Exception e) {
            System.out.println("== IP echo not started: " + e);
        }
        app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "1")
                .putString("username", "1000").putString("password", "secret").commit();
        try (FileOutputStream out = app.openFileOutput("SAVED_STUN_IP.txt", 0)) {
            out.write(("127.0.0.1:" + config.getPort() + ";").getBytes());
        }
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String kind : new String[] {"status", "balance", "operator", "registration"}) {
            filter.addAction("com.elvalio.itelmobiledialer.message.update_" + kind);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The part of the action after the last underscore plus the value extra is
                // recorded; an update_balance broadcast with value v becomes "balance: v".
                states.add(intent.getAction().substring(intent.getAction().lastIndexOf('_') + 1) + ": " + intent.getStringExtra("value"));
            }
        }, filter);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // With no launcher activity, name stays null, so the loop never runs, last stays null and
        // no picture is written.
        String name = found.isEmpty() ? null : found.get(0).activityInfo.name;
        Intent intent = launch;
        Activity last = null;
        // The limit of eight stops the walk if screens keep starting one another.
        for (int screens = 0; name != null && screens < 8; screens++) {
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Services requested while the screen was set up are created only after setup, because
            // Robolectric queues them rather than starting them.
            startServices(app);
            // Ten rounds of 300 ms real sleep plus one simulated second each. Worker threads get
            // about 3 s to reach the servers, while about 10 s of posted and delayed main-thread
            // work runs.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            }
            System.out.println("== screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
            // Only a dialog that is still showing is printed along with the screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            last = activity;
            if (activity instanceof RootActivity) {
                // For the tabbed root, the activity of the current tab becomes the screen that is
                // drawn at the end.
                last = showTab((RootActivity) activity);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component are skipped, so only explicitly addressed activities are
            // followed. The next screen is built with that intent, keeping its extras.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            name = next == null ? null : next.getComponent().getClassName();
            intent = next;
        }
        System.out.println("== service: " + (services.isEmpty() ? "none started" : services));
        for (String state : states) {
            System.out.println("  " + state);
        }
        System.out.println("== configuration requests answered: " + config.getRequestCount());
        config.stop();
        sw.stop();
        if (echo != null) {
            echo.stop();
        }
        if (last != null) {
            // The path is relative to the working directory; if target does not exist,
            // FileOutputStream throws.
            writePng(last.getWindow().getDecorView(), "target/screen.png");
            System.out.println("== picture: target/screen.png");
        }
    }

    /** Robolectric's TabHost records the current tab only: RootScreensTest.tab builds its activity as the device would. */
    static Activity showTab(RootActivity root) {
        // RootScreensTest.tab builds the activity for the index TabHost reports as current.
        Activity tab = RootScreensTest.tab(root, root.getTabHost().getCurrentTab());
        System.out.println("== tab: " + tab.getClass().getName());
        printTexts(tab.getWindow().getDecorView());
        return tab;
    }

    /**
     * Class names of started services, in start order across all screens; a service started twice
     * appears twice.
     */
    final List<String> services = new ArrayList<>();

    /** The host's part: creates and starts each service the app asked for. */
    void startServices(Application app) throws Exception {
        // Drains the queue of requested services. Those without a component are dropped. Each
        // remaining service is created and given one start command with flags 0 and start id 1.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent() != null) {
                services.add(next.getComponent().getClassName());
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            }
        }
    }

    static void grantRequestedPermissions(Application app) throws Exception {
        // GET_PERMISSIONS fills requestedPermissions; the field is null when the manifest requests
        // none, hence the check.
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (requested != null) {
            shadowOf(app).grantPermissions(requested);
        }
    }

    static void printTexts(View view) {
        // isShown also checks ancestors, so whole hidden subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // Texts are printed depth first, in child order; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void writePng(View root, String path) throws Exception {
        // The view is measured exactly at a fixed 480x800, whatever the emulated display size is.
        // The quality argument 100 has no effect on PNG, which is lossless.
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
