/*
 * Finds nearby devices advertising the name DP166A and hands each new one to a DiscoverCallback as
 * a RepellerDevice. On API 21 and later it scans through BluetoothLeScanner with a name filter and
 * one reused ScanCallback. On older releases it starts the legacy scan on a new thread and filters
 * names itself in onLeScan. isDiscover keeps start and stop paired, and mBLEDeviceList, cleared at
 * each start, drops repeat sightings. startDiscover must run first, since it sets the callback
 * that stopDiscover and disconnectDevice report to.
 */
package com.ralrolio.dp166.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrolio.dp166.module.Device;
import com.ralrolio.dp166.module.RepellerDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleService extends DeviceDiscoverService implements BluetoothAdapter.LeScanCallback{

    private static final String TAG = BleService.class.getSimpleName();
    private static BleService mService;
    /**
     * This field and mDiscoverCallback hide the package fields of the same names in
     * DeviceDiscoverService; the methods here use only their own copies.
     */
    private boolean isDiscover = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothDevice> mBLEDeviceList;
    private DeviceDiscoverService.DiscoverCallback mDiscoverCallback;
    private static final int CONVERTER_SERVICE_UUID = 0x1821;
    private static final String DEVICE_NAME = "DP166A";
    private Context mContext;
    private ScanCallback mScanCallback;

    public BleService(Context context) {
        mContext = context;
        initDevices();
    }


    /**
     * The adapter can stay null when Bluetooth is unavailable, and the scan methods dereference
     * it. The seen-device list is created here and cleared at each start of discovery.
     */
    private void initDevices() {
        if (mBluetoothManager == null) {
            isDiscover = false;
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            } else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }
        mBLEDeviceList = new ArrayList<BluetoothDevice>();
    }


    @Override
    public void startDiscover(DiscoverCallback callback) {
        Log.d(TAG, "startDiscover " + isDiscover);
        // A second start while a scan is running is ignored, so its callback never receives
        // results and the first callback stays in use.
        if (isDiscover) {
            return;
        }
        isDiscover = true;
        mDiscoverCallback = callback;
        mBLEDeviceList.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // There is no scanner while Bluetooth is off.
            if (scanner == null) {
                isDiscover = false;
                return;
            }
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = builder.build();
            ScanFilter filter = new ScanFilter.Builder().setDeviceName(DEVICE_NAME).build();
            // Created once and reused, so stopScan receives the same object that was passed to
            // startScan, which the scanner needs to find the scan to end.
            if (mScanCallback == null) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Log.d("test", "onScanResult " + callbackType + " " + result.getDevice());
                            // Repeats of an address are dropped, as on the legacy path.
                            if (mBLEDeviceList.contains(result.getDevice())) {
                                return;
                            }
                            mBLEDeviceList.add(result.getDevice());
                            mDiscoverCallback.onDeviceDiscover(new RepellerDevice(mContext, result.getDevice()));
                        }
                    }
                };
            }
            scanner.startScan(Arrays.asList(filter), settings, mScanCallback);
        } else {
            // Results from this path arrive through onLeScan, since this service is the
            // LeScanCallback passed in.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.startLeScan(BleService.this);
                }
            }).start();
        }
    }

    @Override
    public void stopDiscover() {
        if (!isDiscover) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // With Bluetooth off there is no scanner to stop, but the flag is still cleared and
            // the finish callback still fires.
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        } else {
            mBluetoothAdapter.stopLeScan(this);
        }
        isDiscover = false;
        mDiscoverCallback.onDiscoverFinish();
    }

    @Override
    public void disconnectDevice(Device device) {
        // The callback fires right after disconnect() returns, on the caller's thread.
        device.disconnect();
        mDiscoverCallback.onDeviceDisconnect(device);
    }

    @Override
    public void connectToDevice(Device device) {
        device.connect();
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "onLeScan " + device.getName());
        // The legacy scan has no filter, so every advertiser arrives here and is matched by exact
        // name.
        if (device == null || !DEVICE_NAME.equals(device.getName())) {
            return;
        }
        // Addresses are compared, so a device seen twice is reported once.
        for (BluetoothDevice d : mBLEDeviceList) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mBLEDeviceList.add(device);
        mDiscoverCallback.onDeviceDiscover(new RepellerDevice(mContext, device));
    }

}
