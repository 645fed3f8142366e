/*
 * Starts the app under Robolectric, which stands in for the phone, with RepellerStandIn
 * advertising, presses the buttons named in -Dpress and prints the status shown after each:
 * mvn -q test -Dtest=Launcher -Dpress=refresh,frequency,refresh -Dstatus=0000030508
 */
package com.ralrolio.dp166;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrolio.dp166.service.DeviceDiscoverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        RepellerStandIn repeller = new RepellerStandIn(RepellerStandIn.NAME, "00:11:22:33:44:55",
                HexFormat.of().parseHex(System.getProperty("status", "0000030508")));
        ActivityController<MainActivity> app = start();
        for (String word : System.getProperty("press", "refresh").split(",")) {
            System.out.println(word + ": " + press(app.get(), word));
        }
        app.destroy();
        System.out.println("repeller: " + repeller);
    }

    /** Starts MainActivity in a fresh process, as Android does. */
    static ActivityController<MainActivity> start() {
        DeviceDiscoverService.mInstance = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Types N of "button=N" into the cycle field, clicks the button and gives the status shown. */
    static String press(Activity activity, String word) {
        String[] parts = word.split("=", -1);
        if (parts.length > 1) {
            ((EditText) activity.findViewById(R.id.cycle_value)).setText(parts[1]);
        }
        activity.findViewById(activity.getResources().getIdentifier(parts[0], "id",
                activity.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }
}
