/*
 * On the first process start after install, sets FIRST_EXECUTION to false and starts the service
 * matched by the CheckDataService action; later starts do nothing. The flag is committed before
 * the service starts, so that start is never attempted again.
 */
package com.fentavio.app.feriados;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FeriadosApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("FIRST_EXECUTION", true)) {
			prefs.edit().putBoolean("FIRST_EXECUTION", false).commit();
			Intent mServiceIntent = new Intent();
			mServiceIntent.setAction("com.fentavio.app.feriados.CheckDataService");
			startService(mServiceIntent);
		}
	}
}
