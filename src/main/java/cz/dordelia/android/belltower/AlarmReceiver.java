/*
 * Broadcast receiver for the scheduled alarm: each broadcast calls BTApp.executeChime(true).
 */
package cz.dordelia.android.belltower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BTApp.executeChime(true);
    }
}
