/*
 * Checks that Timer survives a Parcel round trip. The timer is written, the parcel is rewound and
 * CREATOR rebuilds a copy, whose times, both enable flags and repeat days must match.
 */
package com.ralrolio.dp166.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    @Test
    public void parcelKeepsScheduleAndRepeatDays() {
        Timer timer = new Timer(new Date(1000), true, new Date(2000), false);
        // 0x41 sets bits 0 and 6, which getRepeat returns as SUN and SAT.
        timer.setRepeat(0x41);
        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        // Reading starts at the current position, which is the end after writing, so the parcel
        // must be rewound first.
        parcel.setDataPosition(0);
        Timer copy = Timer.CREATOR.createFromParcel(parcel);
        assertEquals(new Date(1000), copy.getOnTime());
        assertEquals(new Date(2000), copy.getOffTime());
        assertTrue(copy.isOnEnable());
        assertFalse(copy.isOffEnable());
        assertEquals(List.of(Timer.Weekday.SUN, Timer.Weekday.SAT), copy.getRepeat());
    }
}
