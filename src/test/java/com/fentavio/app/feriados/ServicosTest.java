/*
 * Robolectric tests for the app's background services. Startup queues a check service once; the
 * check rolls yearly rows, deletes past one-off rows, redraws widgets, records the day and sets an
 * alarm for the next midnight. Boot and that alarm start the check again. A package replacement
 * runs DataChangedService, which rebuilds the table and resets widget positions. The helpers reach
 * the SQLite database directly to plant rows and read back their stored dates, and read the widget
 * views through ShadowAppWidgetManager.
 */
package com.fentavio.app.feriados;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * First run, daily date check, boot and alarm, rebuild after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicosTest {
	/**
	 * The check is started with this implicit action, which is resolved through the manifest.
	 */
	private static final String CHECK = "com.fentavio.app.feriados.CheckDataService";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final SimpleDateFormat data = new SimpleDateFormat(DbAdapter.DATE_FORMAT_WRITE);

	/** Takes the next started service, checks where the manifest sends it and runs it. */
	private void rodarServico(Class<? extends android.app.IntentService> classe) {
		// Takes and removes the next started service, and checks that the manifest maps its intent
		// to the expected class. It then runs the service's intent handling synchronously.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(classe.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		Robolectric.buildIntentService(classe, intent).create().handleIntent();
	}

	private SQLiteDatabase banco() {
		// Opening DbAdapter first creates and fills the table, so the raw SQL that follows finds
		// it.
		new DbAdapter(app).open().close();
		return app.openOrCreateDatabase("feriadosdatabase", Context.MODE_PRIVATE, null);
	}

	/**
	 * repitir 1 marks a yearly row and 0 a one-off row, as the check test's results show.
	 */
	private void inserir(SQLiteDatabase db, String nome, Calendar dia, int repitir) {
		db.execSQL("insert into feriados (pais, estado, data, nome, repitir) values (?, ?, ?, ?, ?)",
				new Object[]{"Brasil", "XX", data.format(dia.getTime()), nome, repitir});
	}

	/** Date of each row with that name, in table order. */
	private String datas(SQLiteDatabase db, String nome) {
		// Several rows with the same name give their dates separated by spaces; no rows give "".
		Cursor c = db.rawQuery("select data from feriados where nome = ?", new String[]{nome});
		StringBuilder r = new StringBuilder();
		while (c.moveToNext())
			r.append(c.getString(0)).append(' ');
		c.close();
		return r.toString().trim();
	}

	private String mostrado(int widget) {
		View v = widgets.getViewFor(widget);
		return ((TextView) v.findViewById(R.id.txt_month)).getText() + " " + ((TextView) v.findViewById(R.id.txt_day)).getText();
	}

	private static Calendar dia(int deslocamento) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, deslocamento);
		return c;
	}

	@Test
	public void primeiraExecucaoIniciaVerificacaoUmaVez() {
		// The application's onCreate already ran when the test was set up, so the start is pending
		// on entry to the test.
		assertEquals(CHECK, shadowOf(app).peekNextStartedService().getAction());
		rodarServico(CheckDataService.class);

		// A second onCreate starts nothing, because the first run is remembered.
		app.onCreate();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void verificacaoMoveAnuaisApagaUnicosEAgendaMeiaNoite() {
		SQLiteDatabase db = banco();
		inserir(db, "Anual passado", dia(-10), 1);
		// Not rolled for a year: its next date is in two days, this year.
		Calendar anoPassado = dia(2);
		anoPassado.add(Calendar.YEAR, -1);
		inserir(db, "Anual de um ano", anoPassado, 1);
		inserir(db, "Unico passado", dia(-10), 0);
		inserir(db, "Unico hoje", dia(0), 0);
		// The widget is created before the check so that the redraw the check performs can be
		// seen.
		int widget = widgets.createWidget(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget);
		String antes = mostrado(widget);

		rodarServico(CheckDataService.class);
		Calendar anoQueVem = dia(-10);
		anoQueVem.add(Calendar.YEAR, 1);
		// A yearly row ten days in the past moves to the same day next year.
		assertEquals(data.format(anoQueVem.getTime()), datas(db, "Anual passado"));
		anoPassado.add(Calendar.YEAR, 1);
		// A row dated a year before a day two days ahead moves by one year only, landing on that
		// day two days ahead.
		assertEquals(data.format(anoPassado.getTime()), datas(db, "Anual de um ano"));
		assertEquals("", datas(db, "Unico passado"));
		assertEquals(data.format(dia(0).getTime()), datas(db, "Unico hoje"));
		assertFalse(antes.equals(mostrado(widget)));

		ShadowAlarmManager.ScheduledAlarm alarme =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is an RTC alarm for 00:00:00 of the next day. It broadcasts AlarmDone, which
		// bootEAlarmeIniciamVerificacao shows starts the check again.
		assertEquals(AlarmManager.RTC, alarme.type);
		assertEquals(data.format(dia(1).getTime()) + " 00:00:00",
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(alarme.triggerAtTime)));
		assertTrue(shadowOf(alarme.operation).isBroadcast());
		assertEquals("com.fentavio.app.feriados.AlarmDone", shadowOf(alarme.operation).getSavedIntent().getAction());
	}

	/** A second check on the same day leaves the table and the widgets alone. */
	@Test
	public void segundaVerificacaoNoMesmoDiaNaoMuda() {
		Robolectric.buildIntentService(CheckDataService.class, new Intent(CHECK)).create().handleIntent();
		// The first check stores tomorrow's date in DATE_FORMAT_READ as LAST_UPDATE; a check run
		// while that date is still ahead skips its work.
		assertEquals(new SimpleDateFormat(DbAdapter.DATE_FORMAT_READ).format(dia(1).getTime()), prefs.getString("LAST_UPDATE", null));

		SQLiteDatabase db = banco();
		inserir(db, "Unico passado", dia(-10), 0);
		int widget = widgets.createWidget(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget);
		String antes = mostrado(widget);
		// A redraw would now show the third holiday.
		prefs.edit().putString("Widget" + widget, "Brasil-XX-2").commit();
		Robolectric.buildIntentService(CheckDataService.class, new Intent(CHECK)).create().handleIntent();
		assertEquals(data.format(dia(-10).getTime()), datas(db, "Unico passado"));
		// An unchanged display proves the second check did not redraw the widget, even though a
		// redraw would now show a different holiday.
		assertEquals(antes, mostrado(widget));
	}

	@Test
	public void bootEAlarmeIniciamVerificacao() {
		for (String acao : new String[]{Intent.ACTION_BOOT_COMPLETED, "com.fentavio.app.feriados.AlarmDone"}) {
			// Clearing first makes sure the peek sees only the start caused by this broadcast.
			shadowOf(app).clearStartedServices();
			app.sendBroadcast(new Intent(acao));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CHECK, shadowOf(app).peekNextStartedService().getAction());
			rodarServico(CheckDataService.class);
		}
	}

	@Test
	public void atualizacaoRefazTabelaEZeraWidgets() {
		SQLiteDatabase db = banco();
		String tiradentes = datas(db, "Tiradentes");
		// The table is damaged on purpose, by removing Tiradentes and renaming Natal, so that the
		// rebuild can be seen.
		db.execSQL("delete from feriados where nome = ?", new Object[]{"Tiradentes"});
		db.execSQL("update feriados set nome = ? where nome = ?", new Object[]{"Outro", "Natal"});
		int[] ids = widgets.createWidgets(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget, 2);
		String primeiro = mostrado(ids[0]);
		// Widget 0 is moved to position 3 and redrawn, so that its reset to position 0 is visible
		// afterwards.
		prefs.edit().putString("Widget" + ids[0], "Brasil-XX-3").commit();
		FeriadoAppWidgetProvider.onUpdateWork(app, AppWidgetManager.getInstance(app), ids);
		assertFalse(primeiro.equals(mostrado(ids[0])));

		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		rodarServico(DataChangedService.class);
		assertEquals(tiradentes, datas(db, "Tiradentes"));
		assertEquals("", datas(db, "Outro"));
		assertEquals("Brasil-XX-0", prefs.getString("Widget" + ids[0], null));
		// The default makes the check pass whether widget 1's setting was reset to position 0 or
		// never written.
		assertEquals("Brasil-XX-0", prefs.getString("Widget" + ids[1], "Brasil-XX-0"));
		assertEquals(primeiro, mostrado(ids[0]));
		assertEquals(primeiro, mostrado(ids[1]));
	}
}
