/*
 * Tests discovery and the repeller protocol under Robolectric's Bluetooth shadows, with the
 * callback recording every report into lists and a counter. Each test gets a fresh discovery
 * service. discover() advertises a repeller with the given status bytes and opens a connection,
 * and connect() also idles the main looper so the posted connection notice, service discovery and
 * the first status read complete. Command tests then write, re-read with updateStatus and check
 * the getters, since the peripheral applies each write to its status bytes.
 */
package com.ralrolio.dp166;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ralrolio.dp166.module.Device;
import com.ralrolio.dp166.module.RepellerDevice;
import com.ralrolio.dp166.receiver.DataChangeReceiver;
import com.ralrolio.dp166.service.BleService;
import com.ralrolio.dp166.service.DeviceDiscoverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepellerTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private final List<Device> mFound = new ArrayList<>();
    private final List<Device> mDisconnected = new ArrayList<>();
    private int mFinished;
    private DeviceDiscoverService mService;
    private RepellerStandIn mRepeller;

    private final DeviceDiscoverService.DiscoverCallback mCallback = new DeviceDiscoverService.DiscoverCallback() {
        @Override
        public void onDeviceDiscover(Device device) {
            mFound.add(device);
        }

        @Override
        public void onDeviceDisconnect(Device device) {
            mDisconnected.add(device);
        }

        @Override
        public void onDiscoverFinish() {
            mFinished++;
        }
    };

    @Before
    public void setUp() {
        // Clears the shared instance, so no scan, found device or callback from an earlier test
        // carries over.
        DeviceDiscoverService.mInstance = null;
        mService = DeviceDiscoverService.getDiscoverService(RuntimeEnvironment.getApplication());
    }

    /** Discovers a stand-in with these status bytes and starts connecting it. */
    private RepellerDevice discover(String status) {
        mRepeller = new RepellerStandIn(RepellerStandIn.NAME, ADDRESS, HexFormat.of().parseHex(status));
        mService.startDiscover(mCallback);
        // Reading index 0 right after startDiscover relies on the scan result being reported
        // inside that call.
        RepellerDevice device = (RepellerDevice) mFound.get(0);
        mService.connectToDevice(device);
        return device;
    }

    /** Discovers and connects a stand-in with these status bytes, then reads its status. */
    private RepellerDevice connect(String status) {
        RepellerDevice device = discover(status);
        // Without idling, the connection notice is still queued and no characteristic is known;
        // commandsBeforeConnectionWriteNothing depends on exactly that.
        shadowOf(Looper.getMainLooper()).idle();
        device.updateStatus();
        return device;
    }

    @Test
    public void discoverReportsOnlyDp166aOnce() {
        // Two advertisements at one address and one under another name, scanned twice, still give
        // one report.
        new RepellerStandIn(RepellerStandIn.NAME, ADDRESS);
        new RepellerStandIn(RepellerStandIn.NAME, ADDRESS);
        new RepellerStandIn("DP169", "00:11:22:33:44:66");
        mService.startDiscover(mCallback);
        mService.startDiscover(mCallback);
        assertEquals(1, mFound.size());
        assertTrue(mFound.get(0) instanceof RepellerDevice);
    }

    @Test
    public void stopDiscoverStopsScanAndFinishes() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        mService.startDiscover(mCallback);
        assertEquals(1, scanner.getScanCallbacks().size());
        mService.stopDiscover();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertEquals(1, mFinished);
    }

    @Test
    public void discoverWithBluetoothOffStartsOnceItIsOn() {
        new RepellerStandIn(RepellerStandIn.NAME, ADDRESS);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With BLE scanning not always available, a disabled adapter yields no scan, so only the
        // second start finds the device. onDiscoverFinish still fires just once across both starts
        // and the stop.
        adapter.setBleScanAlwaysAvailable(false);
        adapter.setEnabled(false);
        mService.startDiscover(mCallback);
        adapter.setEnabled(true);
        mService.startDiscover(mCallback);
        assertEquals(1, mFound.size());
        adapter.setEnabled(false);
        mService.stopDiscover();
        assertEquals(1, mFinished);
    }

    @Test
    public void updateStatusReadsDeviceAndBroadcasts() {
        List<Intent> heard = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new DataChangeReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(DataChangeReceiver.DATA_CHANGE));
        // Battery 2 is LOW, mode 1 is INTERMITTENT, frequency is 6 and cycle is 9. The flags 0x0A
        // contain 0x02, so silent is true.
        RepellerDevice device = connect("020106090A");
        // The DATA_CHANGE broadcast is delivered only once the main looper runs, and exactly one
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RepellerDevice.BatteryStatus.LOW, device.getBattery());
        assertEquals(RepellerDevice.WorkingMode.INTERMITTENT, device.getWorkingMode());
        assertEquals(6, device.getFrequency());
        assertEquals(9, device.getCycle());
        assertTrue(device.isSilent());
        assertEquals(1, heard.size());
    }

    @Test
    public void changeFrqSendsNextFrequency() {
        RepellerDevice device = connect("0000030508");
        device.changeFrq();
        device.updateStatus();
        assertEquals(4, device.getFrequency());
        // The peripheral copies status into every read, so setting byte 2 and re-reading makes 8
        // the current frequency; the next change wraps to 1.
        mRepeller.status[2] = 8;
        device.updateStatus();
        device.changeFrq();
        device.updateStatus();
        assertEquals(1, device.getFrequency());
    }

    @Test
    public void changeModeTogglesModeAndKeepsCycle() {
        RepellerDevice device = connect("0000030508");
        // Mode 0 becomes INTERMITTENT while cycle 5 comes through unchanged.
        device.changeMode();
        device.updateStatus();
        assertEquals(RepellerDevice.WorkingMode.INTERMITTENT, device.getWorkingMode());
        assertEquals(5, device.getCycle());
    }

    @Test
    public void changeCycleSendsLowByteAndKeepsMode() {
        RepellerDevice device = connect("0001030508");
        // 300 is 0x12C; only the low byte 0x2C, which is 44, comes back as the cycle, and mode 1
        // stays INTERMITTENT.
        device.changeCycle(300);
        device.updateStatus();
        assertEquals(44, device.getCycle());
        assertEquals(RepellerDevice.WorkingMode.INTERMITTENT, device.getWorkingMode());
    }

    @Test
    public void testModeTogglesSilent() {
        RepellerDevice device = connect("0000030508");
        // Each call flips bit 0x02 of the flags: 0x08 becomes 0x0A, then 0x08 again.
        device.testMode();
        device.updateStatus();
        assertTrue(device.isSilent());
        device.testMode();
        device.updateStatus();
        assertFalse(device.isSilent());
    }

    @Test
    public void disconnectClosesGattAndReports() {
        RepellerDevice device = connect("0000030508");
        mService.disconnectDevice(device);
        // gatt is the client handed to the peripheral on connect, so this checks that
        // disconnecting closed that same client.
        assertTrue(shadowOf(mRepeller.gatt).isClosed());
        assertEquals(List.of(device), mDisconnected);
    }

    @Test
    public void commandsBeforeConnectionWriteNothing() {
        RepellerDevice device = discover("0000030508");
        device.changeFrq();
        device.changeMode();
        device.changeCycle(7);
        device.testMode();
        assertNull(shadowOf(mRepeller.gatt).getLatestWrittenBytes());
    }

    @Test
    public void onLeScanDropsOtherNamesAndRepeats() {
        mService.startDiscover(mCallback);
        RepellerStandIn other = new RepellerStandIn("DP169", "00:11:22:33:44:66");
        BluetoothDevice repeller = ShadowBluetoothDevice.newInstance(ADDRESS); // not advertising
        shadowOf(repeller).setName(RepellerStandIn.NAME);
        // Calling onLeScan directly bypasses the shadow scanner, so only these calls can report
        // the unadvertised device.
        BleService service = (BleService) mService;
        service.onLeScan(other.device, -60, null);
        service.onLeScan(repeller, -60, null);
        service.onLeScan(repeller, -60, null);
        assertEquals(1, mFound.size());
        // After a stop and a new start the same address is reported again, so the duplicate check
        // does not last across scans.
        mService.stopDiscover();
        mService.startDiscover(mCallback);
        service.onLeScan(repeller, -60, null);
        assertEquals(2, mFound.size());
    }
}
