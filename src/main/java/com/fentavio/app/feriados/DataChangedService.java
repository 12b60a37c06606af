package com.fentavio.app.feriados;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Rebuilds the table from resources and resets positive widget offsets to zero. Then it redraws
 * every widget.
 */
public class DataChangedService extends IntentService {
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public DataChangedService() {
        super("DataChangedService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        DbAdapter mDb = new DbAdapter(getBaseContext()).open();
        mDb.dataChanged();
        mDb.close();

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, FeriadoAppWidgetProvider.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        for (int i = 0; i < ids.length; i++) {
            // Unconfigured widgets fall back to "Brasil-XX-0", so they are never rewritten.
            String[] value = prefs.getString("Widget" + ids[i], "Brasil-XX-0").split("-", 3);
            // Only positive offsets are reset, so zero and negative offsets keep their value.
            if (Integer.valueOf(value[2]) > 0) {
                edit.putString("Widget" + ids[i], value[0] + "-" + value[1] + "-0");
            }
        }
        // A single commit covers all widgets after the loop.
        edit.commit();

        FeriadoAppWidgetProvider.onUpdateWork(this, widgetManager, ids);
    }
}
