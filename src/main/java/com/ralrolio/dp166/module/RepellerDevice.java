/*
 * Models one repeller reached over Bluetooth LE on top of Device. It names the characteristics
 * Device should look up and keeps the data characteristic once found. It parses that
 * characteristic's reports into battery, mode, frequency, cycle and flag fields, and builds short
 * command arrays that it writes back through the same characteristic. The command methods do
 * nothing until onDiscovered has stored that characteristic, and they take their bytes from the
 * last parsed report.
 */
package com.ralrolio.dp166.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

public class RepellerDevice extends Device {

    public static final String C_DP169_CODE_UUID = "2A57";
    public static final String C_DP169_DATA_UUID = "2A51";
    public static final String C_DP169_INPUT_DATA_UUID = "2A56";
    public static final String C_DP169_ON_OFF_UUID = "2A52";
    public static final String C_DP169_RUN_TIME_UUID = "2A55";
    public static final String C_DP169_TIMER_UUID = "2A53";
    public static final String C_DP169_TIME_SYNC_UUID = "2A54";
    public static final byte CMD_CHANGE_FRQ = 0x10;
    public static final byte CMD_CHANGE_MODE = 0x11;
    public static final byte CMD_TEST = 0x20;
    private BluetoothGattCharacteristic mDataCharacteristic;
    private BatteryStatus mBattery;
    private WorkingMode mWorkingMode;
    private int mFrequency;
    private int mCycle;
    private boolean isWorking;
    private boolean isSilent;

    public enum BatteryStatus {
        HIGH,
        NORMAL,
        LOW,
        EXTRA_LOW;

        /**
         * Maps the raw codes 0 to 3 in order; any other code yields null.
         */
        static BatteryStatus getStatus(int value) {
            switch (value) {
                case 0:
                    return HIGH;
                case 1:
                    return NORMAL;
                case 2:
                    return LOW;
                case 3:
                    return EXTRA_LOW;
            }
            return null;
        }
    }

    public enum WorkingMode{
        CONTINUE,
        INTERMITTENT;

        static WorkingMode getMode(int value){
            switch (value){
                case 0x00:
                    return CONTINUE;
                case 0x01:
                    return INTERMITTENT;
            }
            return null;
        }

        /**
         * Inverse of getMode, so a value returned here maps back to the same mode through getMode.
         */
        static int getValue(WorkingMode mode){
            switch (mode){
                case CONTINUE:
                    return 0;
                case INTERMITTENT:
                    return 1;
            }
            return 0;
        }

    }

    @Override
    Device.CharacteristicType[] getCharacteristicTypes() {
        return RepellerCharacteristicType.values();
    }

    @Override
    void onDiscovered(Device.CharacteristicType type, BluetoothGattCharacteristic characteristic) {
        // Only the data characteristic is kept; until it is found, every command method returns
        // without sending.
        switch ((RepellerCharacteristicType) type) {
            case DATA_INPUT:
                mDataCharacteristic = characteristic;
                break;
        }
    }

    @Override
    void onDataWrite(Device.CharacteristicType characteristicType, BluetoothGattCharacteristic c) {
        switch ((RepellerCharacteristicType) characteristicType) {
            case DATA_INPUT:
                break;
        }
    }

    @Override
    void onDataRead(Device.CharacteristicType type, BluetoothGattCharacteristic c) {
        switch ((RepellerCharacteristicType) type) {
            case DATA_INPUT:
                readData(c.getValue());
                break;
        }
    }

    /**
     * Reads bytes 0 to 4, so a report must be at least five bytes long. Bytes are signed, so a
     * frequency or cycle byte above 0x7F becomes a negative int. Both flags come from byte 4: for
     * example, 0x0A sets silent (0x02) and working (0x08). dataChange runs only after every field
     * is set.
     */
    private void readData(byte[] b) {
        mBattery = BatteryStatus.getStatus(b[0]);
        mWorkingMode = WorkingMode.getMode(b[1]);
        Log.d("test", "mWorkingMode " + mWorkingMode);
        mFrequency = b[2];
        Log.d("test", "mFrequency " + mFrequency);
        mCycle = b[3];
        Log.d("test", "mCycle " + mCycle);
        isSilent = (b[4] & 0x02) > 0;
        Log.d("test", "isSilent " + isSilent);
        isWorking = (b[4] & 0x08) > 0;
        Log.d("test", "isWorking " + isWorking);

        dataChange();
    }

    /**
     * DATA_INPUT is bound to the 2A51 DATA constant, and the other three types to their like-named
     * constants.
     */
    private enum RepellerCharacteristicType implements Device.CharacteristicType {
        DATA_INPUT(C_DP169_DATA_UUID),
        TIME_SYNC(C_DP169_TIME_SYNC_UUID),
        TIMER(C_DP169_TIMER_UUID),
        CODE(C_DP169_CODE_UUID);

        String uuid;

        RepellerCharacteristicType(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getUUID() {
            return uuid;
        }
    }

    public RepellerDevice(Context context, BluetoothDevice bleDevice) {
        super(context, bleDevice);
    }


    public void changeFrq() {
        if (mDataCharacteristic != null) {
            byte[] b = new byte[2];
            b[0] = CMD_CHANGE_FRQ;
            // Steps the frequency through 1 to 8 and wraps, so 3 becomes 4 and 8 becomes 1;
            // mFrequency itself changes only with the next report.
            b[1] = (byte) (mFrequency % 8 + 1);
            mDataCharacteristic.setValue(b);
            writeData(mDataCharacteristic);
        }
    }

    public void changeMode(){
        if (mDataCharacteristic != null) {
            byte[] b = new byte[3];
            b[0] = CMD_CHANGE_MODE;
            // Flips the mode code, so 0 (CONTINUE) becomes 1 and 1 becomes 0, and resends the
            // current cycle unchanged.
            b[1] = (byte) ((WorkingMode.getValue(mWorkingMode)+1)%2);
            b[2] = (byte) mCycle;
            mDataCharacteristic.setValue(b);
            writeData(mDataCharacteristic);
        }
    }

    /**
     * Shares the mode command code; it keeps the current mode and stores the new cycle locally
     * before sending.
     */
    public void changeCycle(int cycle){
        if (mDataCharacteristic != null) {
            mCycle = cycle;
            byte[] b = new byte[3];
            b[0] = CMD_CHANGE_MODE;
            b[1] = (byte) WorkingMode.getValue(mWorkingMode);
            // The cast keeps only the low eight bits, so a cycle of 300 is sent as 44.
            b[2] = (byte) mCycle;
            mDataCharacteristic.setValue(b);
            writeData(mDataCharacteristic);
        }
    }

    public void testMode(){
        if (mDataCharacteristic != null) {
            byte[] b = new byte[2];
            b[0] = CMD_TEST;
            // Sends 0 when the device last reported silent and 1 otherwise.
            b[1] = (byte) (isSilent?0:1);
            mDataCharacteristic.setValue(b);
            writeData(mDataCharacteristic);
        }
    }

    public void updateStatus(){
        // requests a fresh read of the data characteristic from the device
        readData(mDataCharacteristic);
    }

    public BatteryStatus getBattery() {
        return mBattery;
    }

    public WorkingMode getWorkingMode() {
        return mWorkingMode;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public int getCycle() {
        return mCycle;
    }
}
