/*
 * Starts the service registered under the CheckDataService action, which refreshes stale holiday
 * dates and schedules its next run.
 */
package com.fentavio.app.feriados;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mServiceIntent = new Intent();
        mServiceIntent.setAction("com.fentavio.app.feriados.CheckDataService");
        context.startService(mServiceIntent);
    }
}
