package com.valtanix.xairbt.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.NativeModels.XAIRClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Demo mode and the touches shared by the Input, Output and FX screen tests: each test launches
 * its screen with the extras MainActivity gives it and drives it with real touch events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class DetailScreenTest {

    protected XAIRController controller;
    protected XAIRClient client;
    private ActivityController<? extends Activity> screen;

    @Before
    public void startDemo() {
        controller = XAIRController.getInstance();
        controller.initialize(RuntimeEnvironment.getApplication());
        controller.startInOfflineMode();
        // The first state load fills the model with the defaults; later loads keep it.
        controller.updateMixerState();
        client = controller.getXairClient();
    }

    @After
    public void closeScreen() {
        // Finished screens stop listening, so they see nothing of the next test.
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    protected <T extends Activity> T launch(Class<T> activityClass, XAIRClient.InputBus inputBus, XAIRClient.OutputBus outputBus) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        if (inputBus != null) {
            intent.putExtra("INPUT_BUS", inputBus);
        }
        intent.putExtra("OUTPUT_BUS", outputBus);
        closeScreen();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screen = controller;
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A finger put down at (x, fromY) of the view, moved to toY in small steps and lifted. */
    protected static void drag(View view, float x, float fromY, float toY) {
        drag(view, x, fromY, x, toY);
    }

    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            float x = fromX + (toX - fromX) * i / steps;
            float y = fromY + (toY - fromY) * i / steps;
            send(view, MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        send(view, MotionEvent.obtain(down, down + 10 * steps + 10, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    protected static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        send(view, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void send(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
