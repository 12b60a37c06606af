package com.fentavio.app.feriados;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Calendar;

/**
 * Rolls past holidays forward, then schedules its next run. Widgets are redrawn only when the
 * table actually changed.
 */
public class CheckDataService extends IntentService {
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public CheckDataService() {
        super("CheckDataService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DbAdapter mDb = new DbAdapter(this).open();
        boolean changed = mDb.verificarDatas();
        mDb.close();

        if (changed) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, FeriadoAppWidgetProvider.class));

            FeriadoAppWidgetProvider.onUpdateWork(this, widgetManager, ids);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // one "AlarmDone" alarm stays pending.
        PendingIntent oneTimeIntent = PendingIntent.getBroadcast(this, 1, new Intent("com.fentavio.app.feriados.AlarmDone"),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Moves to the next midnight: at 14:37, minutes and seconds are zeroed and 10 hours are
        // added, giving 00:00 tomorrow. Milliseconds are left as they are, and RTC does not wake
        // the device.
        cal.add(Calendar.HOUR_OF_DAY, 24 - cal.get(Calendar.HOUR_OF_DAY));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC,
                cal.getTimeInMillis(), oneTimeIntent);
    }
}
