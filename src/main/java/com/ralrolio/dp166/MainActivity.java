/*
 * Runs the screen from one shared discovery service. onCreate registers a status receiver and then
 * starts discovery with the activity as callback. The first device reported is kept in mRepeller,
 * discovery stops and a connection is opened. After that, each DATA_CHANGE broadcast redraws the
 * status line and each button goes through onCommand. mRepeller is null before discovery and after
 * its disconnect, and commands are dropped while it is null.
 */
package com.ralrolio.dp166;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolio.dp166.module.Device;
import com.ralrolio.dp166.module.RepellerDevice;
import com.ralrolio.dp166.receiver.DataChangeReceiver;
import com.ralrolio.dp166.service.DeviceDiscoverService;

/**
 * Finds the first DP166A, connects it, shows its status and sends it the commands of the buttons.
 */
public class MainActivity extends Activity implements DeviceDiscoverService.DiscoverCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    private DeviceDiscoverService mService;
    private RepellerDevice mRepeller;
    private TextView mStatusText;
    private EditText mCycleText;

    /**
     * The broadcast carries no data, so the whole line is rebuilt from the repeller's getters.
     */
    private final DataChangeReceiver mReceiver = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mStatusText.setText(getString(R.string.status, mRepeller.getBattery(),
                    mRepeller.getWorkingMode(), mRepeller.getFrequency(), mRepeller.getCycle(),
                    mRepeller.isSilent()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStatusText = findViewById(R.id.status);
        mCycleText = findViewById(R.id.cycle_value);
        // Registered before discovery starts, so a status change from the first connection is not
        // missed.
        registerReceiver(mReceiver, new IntentFilter(DataChangeReceiver.DATA_CHANGE));
        mService = DeviceDiscoverService.getDiscoverService(this);
        mService.startDiscover(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        mService.stopDiscover();
        if (mRepeller != null) {
            mService.disconnectDevice(mRepeller);
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceDiscover(Device device) {
        Log.d(TAG, "onDeviceDiscover " + device);
        // Only the first report is kept, and this check ignores any later reports.
        if (mRepeller == null) {
            mRepeller = (RepellerDevice) device;
            mService.stopDiscover();
            mService.connectToDevice(mRepeller);
        }
    }

    @Override
    public void onDeviceDisconnect(Device device) {
        // Compared by identity. Discovery is not restarted after clearing, so commands stay
        // ignored until the activity is created again.
        if (device == mRepeller) {
            mRepeller = null;
        }
    }

    @Override
    public void onDiscoverFinish() {
    }

    /**
     * Called by each button of the layout.
     */
    public void onCommand(View v) {
        if (mRepeller == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.refresh:
                mRepeller.updateStatus();
                break;
            case R.id.frequency:
                mRepeller.changeFrq();
                break;
            case R.id.mode:
                mRepeller.changeMode();
                break;
            case R.id.test:
                mRepeller.testMode();
                break;
            case R.id.cycle:
                // An empty field sends nothing; MainActivityTest checks that pressing cycle with
                // no text leaves the device bytes unchanged.
                String cycle = mCycleText.getText().toString();
                if (cycle.length() > 0) {
                    mRepeller.changeCycle(Integer.parseInt(cycle));
                }
                break;
        }
    }
}
