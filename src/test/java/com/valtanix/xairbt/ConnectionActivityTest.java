/*
 * Drives the connection screen through Robolectric the way a phone would. Each test launches the
 * manifest's launcher activity and changes permissions, the Bluetooth adapter or the StandInMixer.
 * It then advances the main looper and ticks the mixer until the expected screen, dialog or view
 * state appears. setUp grants everything and turns location and Bluetooth on, so each test removes
 * only what it checks; tearDown closes the screen through its lifecycle, disconnects the shared
 * XAIRController, drains the scanner thread's looper and switches the mixer off. The launch, close
 * and wait helpers all work on the screen field, which holds the most recently built activity.
 */
package com.valtanix.xairbt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtanix.xairbt.Activities.HomeActivity;
import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.mixer.StandInMixer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection jobs C1-C6, from the start as a phone runs it: the launcher activity of the
 * manifest, against the stand-in mixer or with no mixer in range.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * Compared with the component class name of started intents to tell that Home opened.
     */
    private static final String HOME = HomeActivity.class.getName();
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Both are denied and answered together in the Bluetooth refusal case, so the result array
     * there carries two entries.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * JUnit builds a new test instance per test, so every test starts with its own mixer.
     */
    private StandInMixer mixer = new StandInMixer();
    /**
     * Null until launch runs; tearDown relies on that to skip closing when no screen was built.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The connecting animation never ends: frames must come with the clock.
        ShadowChoreographer.setPaused(true);
        // Granting both sets lets the connection flow run without prompts; refusal tests deny one
        // set afterwards.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(BLUETOOTH);
        // An enabled GPS provider makes location count as switched on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The controller is a singleton: end what an earlier test left running.
        XAIRController.getInstance().disconnect();
    }

    @After
    public void tearDown() {
        // Closed as the phone closes it, so its listeners are removed before the next test.
        if (screen != null) {
            close();
        }
        XAIRController.getInstance().disconnect();
        // Runs after the disconnect so a late report from a running attempt lands here and not in
        // the next test.
        awaitScanner();
        mixer.switchOff();
    }

    @Test
    public void c1_autoConnectOpensHome() {
        // Switched on before launch so the automatic scan finds the mixer.
        mixer.switchOn(app);
        Activity activity = launch();
        // Checked straight after setup, before any time passes, so this is the first state the
        // screen shows.
        assertShown(true, R.id.connectingLayout, R.id.progressBarView, R.id.topRightLogo);
        assertShown(false, R.id.connectionFailedLayout, R.id.demoButton, R.id.retryButton);

        // Polls until the connection screen starts another screen of the app.
        Intent home = waitForStartedActivity();
        assertEquals(HOME, home.getComponent().getClassName());
        // The connection screen must finish itself once Home is started.
        assertTrue(activity.isFinishing());
        assertTrue(XAIRController.getInstance().getIsConnected());
        // A real link, not demo mode.
        assertFalse(XAIRController.getInstance().isInOfflineMode());
    }

    @Test
    public void c2_permissionRefusalsShowDialogs() {
        // Location denied with "don't ask again": a dialog and the failed layout.
        shadowOf(app).denyPermissions(LOCATION);
        // A denied permission with no rationale to show is how Android reports "don't ask again".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);
        Activity activity = launch();
        // The first thing the launch does is ask for location.
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system prompt, so the refusal is delivered to the activity
        // directly.
        activity.onRequestPermissionsResult(6969, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        // Gives the main looper time to show the dialog the refusal posts.
        idle(100);
        assertTrue(dialogTexts().contains(app.getString(R.string.location_deny_message)));
        assertShown(true, R.id.connectionFailedLayout, R.id.demoButton, R.id.retryButton);
        // Closing before the second launch removes the first activity's listeners.
        close();

        // Bluetooth permissions denied: the dialog shows when the screen comes back.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).denyPermissions(BLUETOOTH);
        activity = launch();
        assertEquals(BLUETOOTH[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The system permission prompt covers the screen, so the activity is paused while the
        // result arrives and resumed afterwards.
        screen.pause();
        activity.onRequestPermissionsResult(1919, BLUETOOTH,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        screen.resume();
        idle(100);
        assertTrue(dialogTexts().contains(app.getString(R.string.bluetooth_deny_message)));
    }

    @Test
    public void c2_locationRefusedScanStillFindsMixerAndEnds() {
        // Without location the app scans the older way; the mixer comes into range meanwhile.
        shadowOf(app).denyPermissions(LOCATION);
        // The launch comes first so the scan is already running when the mixer appears.
        launch();
        mixer.switchOn(app);
        assertEquals(HOME, waitForStartedActivity().getComponent().getClassName());
        // No startLeScan callback is left registered once Home opens, which shows the scan was
        // stopped.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void c2_bluetoothRefusedThenTurnedOnConnects() {
        // With the adapter off, launching must ask the system to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        Activity activity = launch();
        Intent enable = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Only one enable request is sent.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The prompt covers the screen; refused, it closes and the screen comes back without asking again.
        screen.pause();
        // Simulates the user refusing the system prompt.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        screen.resume();
        // Resuming must not ask again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertShown(true, R.id.connectionFailedLayout, R.id.demoButton, R.id.retryButton);

        // The user turns Bluetooth on elsewhere while the screen shows; the mixer is in range.
        shadowOf(adapter).setEnabled(true);
        mixer.switchOn(app);
        // The test expects this broadcast alone to start a new connection attempt while the failed
        // layout shows.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(HOME, waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void c3_retryFindsMixer() {
        // No mixer is on, so the first scan has to fail.
        Activity activity = launch();
        waitFor(() -> shown(R.id.connectionFailedLayout));
        assertShown(true, R.id.demoButton, R.id.retryButton);
        assertShown(false, R.id.connectingLayout, R.id.topRightLogo);

        // Switched on before the click so the retried scan finds it.
        mixer.switchOn(app);
        activity.findViewById(R.id.retryButton).performClick();
        // Checked without waiting: the click switches back to the connecting layout at once.
        assertShown(true, R.id.connectingLayout, R.id.topRightLogo);
        assertShown(false, R.id.connectionFailedLayout, R.id.retryButton);
        assertEquals(HOME, waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void c4_demoOpensHomeOnce() {
        Activity activity = launch();
        waitFor(() -> shown(R.id.demoButton));
        activity.findViewById(R.id.demoButton).performClick();
        // Lets the posted start of Home run.
        idle(100);

        assertEquals(HOME, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second null read proves Home was started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(XAIRController.getInstance().isInOfflineMode());
        // Demo mode still accepts values sent from the screens.
        assertTrue(XAIRController.getInstance().canSendValues());
    }

    @Test
    public void c5_howToConnectShowsAndHides() {
        launch();
        assertShown(false, R.id.howToConnectLayout);
        // Finds the visible text view with this exact text and clicks it.
        clickText(app.getString(R.string.connection_how_to_link));
        assertShown(true, R.id.howToConnectLayout);
        clickText(app.getString(R.string.close));
        assertShown(false, R.id.howToConnectLayout);
    }

    @Test
    public void c6_protocolMismatchShowsUpdateDialogNeverHome() {
        mixer.switchOn(app);
        // Paired by index with titles: version 0 expects the firmware update dialog and version 2
        // the app update dialog.
        int[] versions = {0, 2};
        int[] titles = {R.string.update_firmware, R.string.update_app};
        for (int i = 0; i < versions.length; i++) {
            mixer.protocolVersion = versions[i];
            launch();
            // Waits for both the dialog and the failed layout, since either may appear first.
            waitFor(() -> dialog() != null && shown(R.id.connectionFailedLayout));
            assertTrue(dialogTexts().contains(app.getString(titles[i])));
            assertFalse(XAIRController.getInstance().getIsConnected());
            // Nothing was started, so Home never opened.
            assertNull(shadowOf(app).getNextStartedActivity());
            close();
            // Drains the first attempt before the second launch, so its late report cannot reach
            // the next screen.
            awaitScanner();
        }
    }

    @Test
    public void c6_protocolMismatchClosesTheLink() {
        mixer.switchOn(app);
        mixer.protocolVersion = 0;
        launch();
        waitFor(() -> dialog() != null);
        // The most recent connection to the mixer's address must be closed after the mismatch.
        assertTrue(shadowOf(lastGatt()).isClosed());
    }

    @Test
    public void c7_deviceWithoutMixerServiceFails() {
        // Something in range advertises the mixer's service but, once connected, offers another one.
        mixer.switchOn(app);
        // An assertion thrown on another thread would not fail the test, so any throwable is
        // stored here and checked at the end.
        Throwable[] crash = new Throwable[1];
        // The interceptor runs on each connectGatt to this address and offers a random service in
        // place of the mixer's.
        shadowOf(adapter.getRemoteDevice(StandInMixer.ADDRESS)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(
                    new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            // The phone's Bluetooth thread reports the link once connectGatt has returned.
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    shadowOf(gatt).notifyConnection(StandInMixer.ADDRESS);
                } catch (Throwable e) {
                    crash[0] = e;
                }
            }).start();
        });
        launch();
        waitFor(() -> shown(R.id.connectionFailedLayout));
        // The report from the background thread must not have thrown.
        assertNull(crash[0]);
    }

    @Test
    public void b1_b3_linkDropOnHomeShowsDialogThatReconnects() {
        mixer.switchOn(app);
        launch();
        // Kept so Home is built with the very intent the connection screen sent.
        Intent intent = waitForStartedActivity();
        // The phone closes the finished connection screen and opens Home.
        close();
        // Robolectric does not start activities from intents, so Home is built and brought up
        // here.
        screen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Compared by the resource id the drawable was created from.
        assertEquals(R.drawable.icon_bluetooth_connected, statusIcon());

        mixer.dropLink();
        waitFor(() -> dialog() != null);
        assertTrue(dialogTexts().contains(app.getString(R.string.reconnect)));
        assertEquals(R.drawable.icon_bluetooth_disconnected, statusIcon());

        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> statusIcon() == R.drawable.icon_bluetooth_connected);
        assertTrue(XAIRController.getInstance().getIsConnected());
        // The dialog must be dismissed once the link is back.
        assertNull(dialog());
    }

    @Test
    public void b4_linkDropStopsMetersUntilReconnected() {
        mixer.switchOn(app);
        launch();
        Intent intent = waitForStartedActivity();
        close();
        screen = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // A one-element array lets the anonymous listener change the count.
        int[] meters = {0};
        XAIRController.EventListener meterListener = new XAIRController.EventListener() {
            @Override
            public void onMetersUpdated() {
                meters[0]++;
            }
        };
        XAIRController.getInstance().addListener(meterListener);

        mixer.dropLink();
        waitFor(() -> dialog() != null);
        // Captured before reconnecting, since the reconnection adds a newer connection to the
        // list.
        BluetoothGatt dropped = lastGatt();
        // Reset after the drop so only updates that arrive after it are counted.
        meters[0] = 0;
        // A second of main-looper time passes and no meter update may arrive.
        idle(1000);
        assertEquals(0, meters[0]);

        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> meters[0] > 0);
        // The dropped connection is closed, not reused.
        assertTrue(shadowOf(dropped).isClosed());
        // The controller is a singleton, so the listener must not outlive this test.
        XAIRController.getInstance().removeListener(meterListener);
    }

    // region Helpers

    private BluetoothGatt lastGatt() {
        // Robolectric records each connectGatt on the device, newest last; an empty list throws
        // here.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(StandInMixer.ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * Takes each lifecycle step only from a stage it applies to. For example, PAUSED skips pause
     * and runs stop and destroy, STOPPED runs only destroy, and DESTROYED does nothing, so calling
     * close twice is harmless.
     */
    private void close() {
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen.get());
        if (stage == Stage.RESUMED) {
            screen.pause();
        }
        if (stage == Stage.RESUMED || stage == Stage.PAUSED) {
            screen.stop();
        }
        if (stage != Stage.DESTROYED) {
            screen.destroy();
        }
    }

    /**
     * Gives the drawable's source resource id, so tests can compare it with R.drawable values.
     */
    private int statusIcon() {
        ImageView icon = screen.get().findViewById(R.id.bluetoothStatusImageView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the app as the phone's launcher does.
     */
    @SuppressWarnings("unchecked")
    private Activity launch() {
        // Read from the manifest, so the test follows whichever activity the manifest names as
        // launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // setup takes the activity through create, start and resume and makes it visible.
            screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return screen.get();
    }

    /**
     * Lets time pass on the phone (the app's scanner and the mixer run on their own threads) until done.
     */
    private void waitFor(Callable<Boolean> done) {
        try {
            // Up to 300 rounds. Each advances the main looper 100 ms, ticks the mixer and sleeps
            // 50 ms of real time, giving about 15 s of wall time and 30 s of looper time before
            // the timeout.
            for (int i = 0; i < 300; i++) {
                // Checked first, so a condition that already holds returns without advancing
                // anything.
                if (done.call()) {
                    return;
                }
                idle(100);
                mixer.tick();
                // The real sleep lets the scanner's and mixer's own threads run.
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The next screen of the app that the app starts (requests to the system are passed over).
     */
    private Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent;
            // Drains the started intents; ones without a component, such as the Bluetooth enable
            // request, are skipped. It stops at the first with a component and leaves later ones
            // queued.
            while (started[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                started[0] = intent.getComponent() != null ? intent : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Lets a connection attempt still running on the scanner's thread end (it reports to the screens).
     */
    private static void awaitScanner() {
        // Finds the scanner's looper by thread name and runs what is pending on it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("XAIRDeviceScannerThread")) {
                shadowOf(looper).idle();
            }
        }
        // Then lets the reports posted to the screens run on the main looper.
        idle(100);
    }

    private static void idle(long ms) {
        // With the choreographer paused, frames arrive only as this advances the clock, so the
        // endless connecting animation cannot keep the looper busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean shown(int id) {
        // isShown is true only when the view and every ancestor are visible and attached; an id
        // missing from the layout throws here.
        return screen.get().findViewById(id).isShown();
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // The view's resource name is the failure message, so a failed check names the view.
            assertEquals(app.getResources().getResourceEntryName(id), shown, shown(id));
        }
    }

    private void clickText(String text) {
        List<TextView> views = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), views);
        for (TextView view : views) {
            // The first visible text view whose text matches exactly is clicked.
            if (view.isShown() && view.getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which the reconnect test uses to see the dialog
        // close.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Joins every text in the showing dialog with newlines so callers can test for a substring;
     * with no dialog showing this throws.
     */
    private String dialogTexts() {
        List<TextView> views = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), views);
        StringBuilder texts = new StringBuilder();
        for (TextView view : views) {
            texts.append(view.getText()).append('\n');
        }
        return texts.toString();
    }

    /**
     * Depth-first walk. Buttons count because they are text views, and text views are not searched
     * further since they are not view groups.
     */
    private static void collect(View view, List<TextView> views) {
        if (view instanceof TextView) {
            views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    // endregion
}
