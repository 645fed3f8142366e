/*
 * Wraps one BLE peripheral's GATT link and turns its callbacks into the subclass's own
 * characteristic types. connect() must come first, since mGatt is set only there. Once the link
 * reports connected, the callback asks for services, and each characteristic whose UUID matches a
 * type from getCharacteristicTypes goes to onDiscovered. The subclass then calls readData or
 * writeData, and the answer arrives later, matched the same way, in onDataRead or onDataWrite.
 * dataChange tells the UI through a broadcast.
 */
package com.ralrolio.dp166.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolio.dp166.receiver.DataChangeReceiver;

import java.util.UUID;

/**
 * One BLE peripheral reached over GATT. Subclasses name the characteristics they use and get each
 * one back when it is discovered, read or written.
 */
public abstract class Device {

    private static final String TAG = Device.class.getSimpleName();
    /**
     * Bluetooth base UUID: "2A51" becomes 00002A51-0000-1000-8000-00805f9b34fb, and since UUID
     * compares numeric values, the case of the hex digits does not matter.
     */
    private static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
    private Context mContext;
    private BluetoothDevice mBleDevice;
    private BluetoothGatt mGatt;

    /**
     * A characteristic by its 16-bit UUID as four hex digits, such as "2A51".
     */
    public interface CharacteristicType {
        String getUUID();
    }

    public Device(Context context, BluetoothDevice bleDevice) {
        mContext = context;
        mBleDevice = bleDevice;
    }

    /**
     * Called again for every characteristic callback, so it should return the same types each
     * time.
     */
    abstract CharacteristicType[] getCharacteristicTypes();

    abstract void onDiscovered(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract void onDataWrite(CharacteristicType type, BluetoothGattCharacteristic c);

    abstract void onDataRead(CharacteristicType type, BluetoothGattCharacteristic c);

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange " + status + " " + newState);
            // Other states, including disconnection, are only logged, and no subclass hook sees
            // them.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not checked, and a characteristic with no matching type is skipped; a
            // UUID served by two services reaches onDiscovered twice.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    CharacteristicType type = getType(c);
                    if (type != null) {
                        onDiscovered(type, c);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            CharacteristicType type = getType(c);
            if (type != null) {
                onDataRead(type, c);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            CharacteristicType type = getType(c);
            if (type != null) {
                onDataWrite(type, c);
            }
        }
    };

    /**
     * A linear scan that rebuilds each UUID. The first match wins, and the result is null when
     * none matches.
     */
    private CharacteristicType getType(BluetoothGattCharacteristic c) {
        for (CharacteristicType type : getCharacteristicTypes()) {
            if (UUID.fromString(String.format(BASE_UUID, type.getUUID())).equals(c.getUuid())) {
                return type;
            }
        }
        return null;
    }

    public void connect() {
        mGatt = mBleDevice.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        mGatt.disconnect();
        mGatt.close();
    }

    /**
     * Returns at once; the value comes back later through onDataRead.
     */
    void readData(BluetoothGattCharacteristic c) {
        mGatt.readCharacteristic(c);
    }

    void writeData(BluetoothGattCharacteristic c) {
        mGatt.writeCharacteristic(c);
    }

    /**
     * The intent has no extras, so receivers read the device's getters, as MainActivity does.
     */
    void dataChange() {
        mContext.sendBroadcast(new Intent(DataChangeReceiver.DATA_CHANGE));
    }
}
