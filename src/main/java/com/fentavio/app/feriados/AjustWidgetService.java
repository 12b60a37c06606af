package com.fentavio.app.feriados;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Adds the "value" extra to a widget's stored offset and redraws only that widget.
 */
public class AjustWidgetService extends IntentService {
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public AjustWidgetService() {
        super("AjustWidgetService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int appId = intent.getIntExtra("WidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Context context = getBaseContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The setting is "country-state-offset", and unconfigured widgets fall back to
            // "Brasil-XX-0". A '-' inside a country or state name would shift the split fields.
            String[] value = prefs.getString("Widget" + appId, "Brasil-XX-0").split("-", 3);
            // The offset is unbounded and may go negative, e.g. "Brasil-XX-2" with value -3
            // becomes "Brasil-XX--1".
            prefs.edit().putString("Widget" + appId, value[0] + "-" + value[1] + "-" + (Integer.valueOf(value[2]) + intent.getIntExtra("value", 0))).commit();

            FeriadoAppWidgetProvider.onUpdateWork(context, AppWidgetManager.getInstance(context), new int[]{appId});
        }
    }
}
