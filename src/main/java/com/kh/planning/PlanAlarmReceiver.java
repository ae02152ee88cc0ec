/*
 * Forwards every received broadcast to PlanningService with its action and the plan id extra (0
 * when absent); after boot completes it also starts the daemon through Helper first.
 */
package com.kh.planning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlanAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	        Helper.startDaemon(context);
	    }

	    Intent callService = new Intent(context, PlanningService.class);
	    callService.putExtra(Constants.CallServiceIntentAction, intent.getAction());
	    callService.putExtra(Plan.IdTitle, intent.getIntExtra(Plan.IdTitle, 0));
	    context.startService(callService);
	}

}
