/*
 * Re-arms the chime alarm from the current settings each time any broadcast reaches this receiver.
 */
package cz.dordelia.android.belltower;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Starter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BTApp.scheduleNextAlarm();
	}

}
