/*
 * Runs MainActivity end to end through Launcher against an advertised repeller. Refresh shows the
 * parsed status, frequency moves it from 3 to 4, and pressing cycle with an empty field changes no
 * status byte.
 */
package com.ralrolio.dp166;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsStatusAndSendsCommands() {
        // 0000030508 reads as battery 0 (HIGH), mode 0 (CONTINUE), frequency 3, cycle 5 and flags
        // 0x08 (working, not silent).
        RepellerStandIn repeller = new RepellerStandIn(RepellerStandIn.NAME, "00:11:22:33:44:55",
                HexFormat.of().parseHex("0000030508"));
        Activity activity = Launcher.start().get();
        assertEquals("Battery HIGH, mode CONTINUE, frequency 3, cycle 5, silent false",
                Launcher.press(activity, "refresh"));
        Launcher.press(activity, "frequency");
        assertEquals("Battery HIGH, mode CONTINUE, frequency 4, cycle 5, silent false",
                Launcher.press(activity, "refresh"));
        byte[] before = repeller.status.clone();
        Launcher.press(activity, "cycle=");
        assertArrayEquals(before, repeller.status);
    }
}
