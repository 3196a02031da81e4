package net.lanvotor.charlie.xpsettingip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.lanvotor.charlie.xpsettingipwx.R;
import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import printer.PrinterStandIn;
import q0.NetConfig;

/** Starts the app as its host does, beside the printer stand-in on 127.0.0.2, and cleans up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PrinterStandIn printer;
    protected IBinder binder;
    private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void startPrinter() throws Exception {
        // This is set before any activity starts, so search and save requests reach loopback.
        // NetConfig fields are static and outlive a test, which is why stopAll restores the value.
        NetConfig.broadcastAddress = "127.0.0.2";
        printer = new PrinterStandIn("127.0.0.2", NetConfig.udpPort);
    }

    @After
    public void stopAll() throws Exception {
        // Reverse order destroys the activities opened later, such as NetSettingActivity, before
        // the MainActivity that opened them.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        // Closes both sockets so that the next test's PrinterStandIn can bind the same address and
        // ports again.
        printer.close();
        NetConfig.broadcastAddress = "255.255.255.255";
    }

    /** Binds PosprinterService as Android would and launches the manifest's launcher activity. */
    protected MainActivity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, PosprinterService.class);
        // The binder from onBind is registered for the PosprinterService component, so the app's
        // bindService receives this exact object. StartTest checks that with assertSame.
        binder = Robolectric.setupService(PosprinterService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class), binder);
        // Resolving the launcher from the manifest also checks the declared entry point, because
        // the cast to MainActivity throws if it is another class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) start(launcherClass, launcher);
    }

    /** Starts the activity that from asked for, after checking it is of that class. */
    protected <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), next.getComponent().getClassName());
        return start(activityClass, next);
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through create, start and resume to visible. The controller
        // is kept so that stopAll can tear the activity down.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms come to about 5 s. Each round idles the main looper, so work posted
        // there, such as toasts from runOnUiThread, can run. The final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Connects to the stand-in over the network, the default mode. */
    protected static void connectNet(MainActivity activity) throws Exception {
        ((EditText) activity.findViewById(R.id.showET)).setText("127.0.0.2");
        click(activity, R.id.buttonConnect);
        // A successful connection is recognised only by the con_success toast.
        expectToast(R.string.con_success);
    }

    /** Clicks the view and runs the main looper. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the toast with that text, then clears the toasts. */
    protected static void expectToast(final int resId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an earlier toast with the right text does
                // not count.
                return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The reset means a later expectToast cannot match this toast again.
        ShadowToast.reset();
    }
}
