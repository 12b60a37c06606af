/*
 * Renders each home-screen widget as one upcoming holiday for a country and state, read through
 * DbAdapter, with arrows to step through the list. For each widget, the preference "Widget<id>"
 * holds "country-state-position". onUpdateWork clamps that position to the holiday count and saves
 * it back if it changed, then fills in the month, day and weekday. It wires the clicks: the month
 * opens FeriadosActivity for that country and state, and the arrows start AjustWidgetService with
 * the widget id and a step of -1 or 1. onDeleted drops the preference entries of removed widgets.
 */
package com.fentavio.app.feriados;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class FeriadoAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		onUpdateWork(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Public and static, so it can run without a provider instance; it opens one DbAdapter for the
	 * whole batch and closes it after the loop, and a single Calendar is reused, overwritten only
	 * when a holiday is found.
	 */
	public static void onUpdateWork(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		final int N = appWidgetIds.length;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] info;
		Resources res = context.getResources();
		String[] meses = res.getStringArray(R.array.meses);
		String[] dias = res.getStringArray(R.array.dias_semana);
		
		DbAdapter mDb = new DbAdapter(context).open();
		
		Calendar cal = Calendar.getInstance();

		for (int i=0; i<N; i++) {
			int widgetId = appWidgetIds[i];
			// Stored as "pais-estado-posicao"
			info = prefs.getString("Widget"+widgetId, "Brasil-XX-0").split("-", 3);
			// With the default value a new widget starts at position 0 for country Brasil and
			// state XX; the split limit of 3 leaves any further dashes inside the third part.
			int pos = Integer.valueOf(info[2]); 
			int total = mDb.getProximosFeriadosCount(info[0], info[1]);
			SharedPreferences.Editor edit = prefs.edit();
			// Clamps a stale position, e.g. a stored 5 with only 3 upcoming holidays becomes 2,
			// and commits it so later updates start from the corrected value.
			if (pos >= total) {
				pos = total - 1;
				edit.putString("Widget"+widgetId, info[0] + "-" + info[1] + "-" + pos).commit(); 
			} else if (pos < 0) {
				pos = 0;
				edit.putString("Widget"+widgetId, info[0] + "-" + info[1] + "-" + pos).commit(); 
			}
			Feriado feriado = mDb.getProximoFeriado(info[0], info[1], pos);
			// With no upcoming holiday (total 0) the date is left blank.
			if (feriado != null)
				cal.setTime(feriado.data);
			
			RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.feriado_appwidget);
			
	        // Attach an on-click listener to the month text that opens the app
			Intent intent = new Intent(context, FeriadosActivity.class);
			intent.putExtra("pais", info[0]);
	        intent.putExtra("estado", info[1]);
	        // The request code widgetId gives each widget its own pending intent, and
	        // FLAG_CANCEL_CURRENT replaces an older one so the extras match the current country
	        // and state.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId,
	                intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        rViews.setOnClickPendingIntent(R.id.txt_month, pendingIntent);
	        rViews.setTextViewText(R.id.txt_month, feriado == null ? "" : meses[cal.get(Calendar.MONTH)]);
	        rViews.setTextViewText(R.id.txt_day, feriado == null ? "" : cal.get(Calendar.DATE)+"");
	        // DAY_OF_WEEK runs from 1 for Sunday to 7, so dias is indexed 0 to 6 from Sunday; e.g.
	        // Monday, value 2, reads dias[1].
	        rViews.setTextViewText(R.id.txt_dayweek, feriado == null ? "" : dias[cal.get(Calendar.DAY_OF_WEEK)-1]);
	        
	        // Arrows appear only where a neighbour exists: position 0 of 3 shows the right arrow
	        // only, and position 2 of 3 shows the left arrow only.
	        boolean bLeft = pos > 0;
	        boolean bRight = pos < total-1;
	        rViews.setViewVisibility(R.id.bt_left, bLeft ? View.VISIBLE : View.INVISIBLE);
	        rViews.setViewVisibility(R.id.bt_right, bRight ? View.VISIBLE : View.INVISIBLE);
	        
	        // Each arrow carries the widget id and its step; FLAG_ONE_SHOT lets each pending
	        // intent fire once, and the next update builds new ones.
	        Intent lIntent = new Intent(context, AjustWidgetService.class);
	        lIntent.putExtra("WidgetId", widgetId);
	        lIntent.putExtra("value", -1);
	        
	        Intent rIntent = new Intent(context, AjustWidgetService.class);
	        rIntent.putExtra("WidgetId", widgetId);
	        rIntent.putExtra("value", 1);
	        
	        // Negative request code keeps the left intent distinct from the right one
	        if (bLeft)
	        	rViews.setOnClickPendingIntent(R.id.bt_left,
	        			PendingIntent.getService(context, widgetId * -1, lIntent, PendingIntent.FLAG_ONE_SHOT));
	        if (bRight)
	        	rViews.setOnClickPendingIntent(R.id.bt_right,
	        			PendingIntent.getService(context, widgetId, rIntent, PendingIntent.FLAG_ONE_SHOT));
			appWidgetManager.updateAppWidget(widgetId, rViews);
		}
        mDb.close();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// Removes every deleted widget's "Widget<id>" entry and commits once for the whole batch.
		for(int id : appWidgetIds) {
			edit.remove("Widget" + id);
		}
		edit.commit();
		super.onDeleted(context, appWidgetIds);
	}
}
