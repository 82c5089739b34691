package com.valtanix.xairbt;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;

import com.valtanix.xairbt.Controllers.XAIRController;
import com.valtanix.xairbt.mixer.StandInMixer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the stand-in mixer in range of the phone (permissions granted, Bluetooth on) and lets the app's
 * controller find it and connect, for the jobs that run online.
 */
public final class MixerInRange {

    private MixerInRange() {
    }

    public static StandInMixer connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        StandInMixer mixer = new StandInMixer();
        mixer.switchOn(app);
        XAIRController.getInstance().initialize(app);
        XAIRController.getInstance().disconnect();
        XAIRController.getInstance().connect();
        // The scan ends after 5 s of the phone's clock; the app then connects to the mixer it found.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        waitFor(() -> XAIRController.getInstance().canSendValues());
        return mixer;
    }

    /**
     * Lets time pass on the phone (the mixer answers on its own thread) until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
