/*
 * Abstract discovery API with a lazily built shared instance, which getDiscoverService only ever
 * creates as a BleService. Each call overwrites the static context, but the instance keeps the
 * context from the first call.
 */
package com.ralrolio.dp166.service;

import android.content.Context;

import com.ralrolio.dp166.module.Device;

public abstract class DeviceDiscoverService {

    private static final String TAG = DeviceDiscoverService.class.getSimpleName();

    public static DeviceDiscoverService mInstance;
    DiscoverCallback mDiscoverCallback;
    boolean isDiscover = false;
    static Context mContext;

    public static DeviceDiscoverService getDiscoverService(Context context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new BleService(context);
        }
        return mInstance;
    }

    public abstract void startDiscover(DiscoverCallback callback);

    public abstract void stopDiscover();

    public abstract void disconnectDevice(Device device);

    public abstract void connectToDevice(Device device);

    /**
     * Events from the service: one onDeviceDiscover per new device, onDiscoverFinish when a scan
     * stops, and onDeviceDisconnect after a requested disconnect.
     */
    public interface DiscoverCallback {

        void onDeviceDiscover(Device device);

        void onDeviceDisconnect(Device device);

        void onDiscoverFinish();
    }
}
