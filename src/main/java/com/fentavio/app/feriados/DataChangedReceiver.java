/*
 * Hands every broadcast it receives to DataChangedService, which rebuilds the holiday table and
 * redraws the widgets.
 */
package com.fentavio.app.feriados;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DataChangedService.class));
	}
}
