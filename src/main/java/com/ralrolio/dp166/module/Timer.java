/*
 * Holds an on time, an off time, an enable flag for each and a set of repeat weekdays, and carries
 * them across a Parcel. writeToParcel packs everything into one Bundle and folds the weekdays into
 * a bitmask. The private Parcel constructor reads the same keys back and unpacks the mask with
 * setRepeat, so the keys in the two methods must match.
 */
package com.ralrolio.dp166.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {

    private Date mOnTime;
    private Date mOffTime;
    private boolean isOnEnable;
    private boolean isOffEnable;

    /**
     * Each day owns one bit, with SUN lowest, so MON plus FRI packs to 0x22.
     */
    public enum Weekday {
        SUN(0x01),
        MON(0x02),
        TUE(0x04),
        WED(0x08),
        THU(0x10),
        FRI(0x20),
        SAT(0x40);

        private int value;

        Weekday(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public Timer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        // The repeat list starts empty; setRepeat(int) clears it, so it must exist before that
        // call.
        mRepeat = new ArrayList<Weekday>();
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable, int repeats) {
        mOnTime = on_time;
        isOnEnable = on_enable;
        mOffTime = off_time;
        isOffEnable = off_enable;
        setRepeat(repeats);
    }

    public void setTimer(Date on_time, boolean on_enable, Date off_time, boolean off_enable) {
        // 0xff sets all seven day bits, so the timer repeats every day; the 0x80 bit has no day.
        setTimer(on_time, on_enable, off_time, off_enable, 0xff);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putLong("on_time", mOnTime.getTime());
        b.putLong("off_time", mOffTime.getTime());
        b.putBoolean("on_enable", isOnEnable);
        b.putBoolean("off_enable", isOffEnable);
        int repeat = 0;
        // Because OR is used, days added twice through addRepeat still set their bit only once in
        // the mask.
        for (Weekday d : mRepeat) {
            repeat |= d.getValue();
        }
        b.putInt("repeat", repeat);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<Timer> CREATOR
            = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    private Timer(Parcel in) {
        Bundle b = in.readBundle();
        mOnTime = new Date(b.getLong("on_time"));
        mOffTime = new Date(b.getLong("off_time"));
        isOnEnable = b.getBoolean("on_enable");
        isOffEnable = b.getBoolean("off_enable");
        mRepeat = new ArrayList<>();
        setRepeat(b.getInt("repeat"));
    }

    public Date getOnTime() {
        return mOnTime;
    }

    public void setOnTime(Date onTime) {
        mOnTime = onTime;
    }

    public Date getOffTime() {
        return mOffTime;
    }

    public void setOffTime(Date offTime) {
        mOffTime = offTime;
    }

    private List<Weekday> mRepeat;

    public List<Weekday> getRepeat() {
        return mRepeat;
    }

    public void setRepeat(int repeats) {
        // Rebuilds the list in SUN to SAT order from the mask; a mask of 0 leaves it empty.
        mRepeat.clear();
        for (Weekday day : Weekday.values()) {
            if ((day.getValue() & repeats) > 0) {
                mRepeat.add(day);
            }
        }
    }

    public void setRepeat(List<Weekday> weekdays) {
        // Stores the given list itself, so later addRepeat and removeRepeat calls also change the
        // caller's list.
        mRepeat = weekdays;
    }


    public void addRepeat(Weekday w) {
        mRepeat.add(w);
    }

    public void removeRepeat(Weekday w) {
        mRepeat.remove(w);
    }

    public boolean isOnEnable() {
        return isOnEnable;
    }

    public void setOnEnable(boolean onEnable) {
        isOnEnable = onEnable;
    }

    public boolean isOffEnable() {
        return isOffEnable;
    }

    public void setOffEnable(boolean offEnable) {
        isOffEnable = offEnable;
    }
}
