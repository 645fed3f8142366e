/*
 * Abstract receiver base that holds two broadcast action names, one for data changes and one for
 * timer updates, for subclasses to match in onReceive.
 */
package com.ralrolio.dp166.receiver;

import android.content.BroadcastReceiver;

public abstract class DataChangeReceiver extends BroadcastReceiver {
    public static final String DATA_CHANGE = "com.ralrolio.converter.datachange";
    public static final String TIMER_UPDATE = "com.ralrolio.converter.timerupdate";
}
