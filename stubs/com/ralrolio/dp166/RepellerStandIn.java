/*
 * Stand-in for the DP166A repeller, a Bluetooth LE device that can't be had here. It works through
 * Robolectric's Bluetooth shadows: it advertises under its name at its address, serves
 * characteristic 2A51 in service 0x1821, answers a read with its five status bytes and applies each
 * command written to it.
 */
package com.ralrolio.dp166;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.ralrolio.dp166.module.RepellerDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * The status array is the single shared state: writes change it in place through the command
 * switch, where only the frequency, mode and test codes have any effect and other codes are
 * ignored, while each read and toString show its current bytes. The connection is reported only
 * after the main looper runs the posted task, so the app sees no connection until that looper is
 * idled.
 */
public class RepellerStandIn {

    public static final String NAME = "DP166A";
    /** Battery, mode, frequency, cycle, flags (0x02 silent, 0x08 working). */
    public final byte[] status;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;

    public RepellerStandIn(String name, String address, byte... status) {
        this.status = status;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        byte[] record = new byte[name.length() + 2];
        record[0] = (byte) (name.length() + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name.getBytes(), 0, record, 2, name.length());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L));
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service =
                new BluetoothGattService(uuid("1821"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid(RepellerDevice.C_DP169_DATA_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.setValue(status.clone()); // the shadow reads nothing from an empty characteristic
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int result, int state) {
                app.onConnectionStateChange(g, result, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int result) {
                app.onServicesDiscovered(g, result);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                    byte[] value, int result) {
                c.setValue(status.clone());
                app.onCharacteristicRead(g, c, c.getValue(), result);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int result) {
                apply(c.getValue());
                app.onCharacteristicWrite(g, c, result);
            }
        });
        // A radio reports the connection later, not inside connectGatt.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void apply(byte[] command) {
        switch (command[0]) {
            case RepellerDevice.CMD_CHANGE_FRQ:
                status[2] = command[1];
                break;
            case RepellerDevice.CMD_CHANGE_MODE:
                status[1] = command[1];
                status[3] = command[2];
                break;
            case RepellerDevice.CMD_TEST:
                status[4] = (byte) (command[1] == 1 ? status[4] | 0x02 : status[4] & ~0x02);
                break;
        }
    }

    @Override
    public String toString() {
        return String.format("battery %d, mode %d, frequency %d, cycle %d, silent %b, working %b",
                status[0], status[1], status[2], status[3], (status[4] & 0x02) != 0, (status[4] & 0x08) != 0);
    }
}
