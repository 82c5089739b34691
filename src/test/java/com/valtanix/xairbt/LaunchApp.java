package com.valtanix.xairbt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtanix.xairbt.mixer.StandInMixer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone would, in Robolectric. The phone grants the permissions, has GPS and
 * Bluetooth on and the stand-in mixer in range (none with -Dmixer=off), launches the manifest's launcher
 * activity and then only lets time pass: the app's own code connects and moves on. The phone opens the
 * screens the app starts and closes those it finishes; each screen it shows is saved under target/screens/
 * and its visible texts are printed. Run: mvn -q test -Dtest=LaunchApp [-Dmixer=off]. The name keeps it out
 * of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LaunchApp {
    /**
     * The run ends once the screen has not changed for this long (longer than the app's 5 s scan), or at
     * the limit.
     */
    private static final long QuietMs = 8000, LimitMs = 60000, StepMs = 100;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> finishing = new HashSet<>();
    private final File screens = new File("target/screens");
    private int screenCount;

    @Test
    public void start() throws Exception {
        // Frames come with the clock, as on a phone: the connecting animation never ends, and frames
        // drawn as soon as asked would keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        StandInMixer mixer = null;
        if (!"off".equals(System.getProperty("mixer"))) {
            mixer = new StandInMixer();
            mixer.switchOn(app);
        }
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }

        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String shown = "";
        long quiet = 0;
        for (long t = 0; t < LimitMs && quiet < QuietMs; t += StepMs) {
            if (mixer != null) {
                mixer.tick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StepMs));
            // The Bluetooth stack and the app's scanner run on their own threads, in real time.
            Thread.sleep(StepMs / 2);
            followApp(app);
            String texts = stack.isEmpty() ? "" : texts();
            if (texts.equals(shown)) {
                quiet += StepMs;
            } else {
                shown = texts;
                quiet = 0;
                show(texts);
            }
        }
        if (mixer != null) {
            mixer.switchOff();
        }
    }

    /**
     * Opens the screens the app started and closes the ones it finished.
     */
    private void followApp(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("[LaunchApp] the app asks the system for: " + next.getAction());
                continue;
            }
            if (!stack.isEmpty()) {
                moveTo(top(), Stage.STOPPED);
            }
            open(next);
        }
        // A screen that finished is closed a step later, once the screen it may start next is known.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing() && !finishing.add(stack.get(i).get())) {
                moveTo(stack.remove(i), Stage.DESTROYED);
                if (i == stack.size() && !stack.isEmpty()) {
                    top().restart().resume();
                }
            }
        }
    }

    /**
     * Takes a screen from where it is to STOPPED or DESTROYED.
     */
    private static void moveTo(ActivityController<? extends Activity> screen, Stage stage) {
        Stage now = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen.get());
        if (now == Stage.RESUMED) {
            screen.pause();
        }
        if (now == Stage.RESUMED || now == Stage.PAUSED) {
            screen.stop();
        }
        if (stage == Stage.DESTROYED && now != Stage.DESTROYED) {
            screen.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    // region The screen

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private String texts() {
        StringBuilder texts = new StringBuilder();
        collect(top().get().getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.append("    -- dialog --\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.append("    ").append(((TextView) view).getText().toString().trim().replace("\n", "\n    ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void show(String texts) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("[LaunchApp] no screen: the app has closed");
            return;
        }
        Activity activity = top().get();
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, activity.getClass().getSimpleName()));
        // Views that place their parts while they draw (the progress bars) need a frame before the one kept.
        render(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Bitmap bitmap = render(activity);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[LaunchApp] screen " + screenCount + ": " + activity.getClass().getSimpleName() + " (" + file + ")");
        System.out.print(texts);
    }

    private Bitmap render(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }

    // endregion
}
