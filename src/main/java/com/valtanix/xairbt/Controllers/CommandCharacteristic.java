/*
 * Throttles writes to one BLE GATT characteristic by putting packets in a bounded queue and
 * writing at most one per check. queuePacketData writes at once if the last write is older than
 * maxWaitTimeForWrite. A repeating timer, started by setBluetoothGattCharacteristic, writes the
 * remaining packets one per tick. setGatt must come first, since every write and notification call
 * goes through gatt.
 */
package com.valtanix.xairbt.Controllers;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

class CommandCharacteristic {
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    private Date lastSentPacket = null;
    private int maxWaitTimeForWrite = 200;
    /**
     * Holds at most ten packets; offer refuses a new packet once it is full.
     */
    private Queue<byte[]> queuedByteArrays = new ArrayBlockingQueue<>(10);

    private Timer timer = null;
    private TimerTask timerTask;

    CommandCharacteristic() {
    }

    void setGatt(BluetoothGatt bluetoothGatt) {
        this.gatt = bluetoothGatt;
    }

    void setBluetoothGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Cancelling the old timer first keeps a single periodic task running after the
        // characteristic is replaced.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                sendQueuedPacketDataIfPastWaitTime();
            }
        };

        bluetoothGattCharacteristic = characteristic;

        // The first tick comes after 200 ms and then every 200 ms, on the Timer's own thread,
        // which reads the queue and lastSentPacket alongside callers.
        timer.schedule(timerTask, maxWaitTimeForWrite, maxWaitTimeForWrite);
    }

    void sendQueuedPacketData() {
        byte[] data = queuedByteArrays.poll();
        if (data != null) {
            sendPacketData(data);
        }
    }

    void registerForNotifications() {
        if (bluetoothGattCharacteristic != null) {
            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
        }
    }

    void queuePacketData(byte[] data) {
        queuedByteArrays.offer(data);
        sendQueuedPacketDataIfPastWaitTime();
    }

    private void sendPacketData(byte[] data) {
        if (bluetoothGattCharacteristic != null) {
            bluetoothGattCharacteristic.setValue(data);
            lastSentPacket = new Date();
            gatt.writeCharacteristic(bluetoothGattCharacteristic);
        }
    }

    private void sendQueuedPacketDataIfPastWaitTime() {
        Date currentDate = new Date();

        // Example: with the last write at 1000 ms, a check at 1150 gives 150, which is not over
        // 200, so the packet waits for a later tick; a check at 1201 sends it.
        if (lastSentPacket == null || (currentDate.getTime() - lastSentPacket.getTime()) > maxWaitTimeForWrite) {
            sendQueuedPacketData();
        }
    }
}
