/*
 * Checks the write pacing of CommandCharacteristic against a Robolectric GATT connection. The
 * characteristic is attached to a discoverable service, and onCharacteristicWrite records the
 * first byte and the arrival time of each write. Twelve one-byte packets are queued at once. The
 * test then polls for eleven writes and checks their order and spacing.
 */
package com.valtanix.xairbt.Controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandCharacteristicTest {

    /**
     * One write goes out at once, ten wait in the queue and further packets are dropped; the queue
     * drains one packet per 200 ms tick, in order.
     */
    @Test
    public void pacesWritesAndKeepsAtMostTenQueued() throws Exception {
        // Writes are recorded over time while the test thread polls these lists.
        final List<Byte> written = Collections.synchronizedList(new ArrayList<Byte>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written.add(characteristic.getValue()[0]);
                times.add(System.currentTimeMillis());
            }
        });
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);

        CommandCharacteristic commandCharacteristic = new CommandCharacteristic();
        commandCharacteristic.setGatt(gatt);
        commandCharacteristic.setBluetoothGattCharacteristic(characteristic);
        // Each packet carries its index 0 to 11, so order can be checked and packet 11 is the one
        // dropped.
        for (byte i = 0; i < 12; i++) {
            commandCharacteristic.queuePacketData(new byte[]{i});
        }
        // Only the first packet is written during the queuing calls.
        assertEquals(1, written.size());

        long deadline = System.currentTimeMillis() + 8000;
        // Ten queued packets at 200 ms take about 2 s, so the 8 s deadline leaves a wide margin.
        while (written.size() < 11 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // 500 ms is more than two ticks, so a twelfth packet that was kept would be written before
        // the count is checked.
        Thread.sleep(500);
        assertEquals(11, written.size());
        for (int i = 0; i < 11; i++) {
            assertEquals(i, (int) written.get(i));
        }
        for (int i = 1; i < times.size(); i++) {
            // 150 ms leaves 50 ms of slack below the 200 ms tick for timer jitter.
            assertTrue(times.get(i) - times.get(i - 1) >= 150);
        }
    }
}
