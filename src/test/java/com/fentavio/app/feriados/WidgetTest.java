/*
 * Robolectric tests for the home-screen widget. Each widget keeps a preference "Widget" + id
 * holding pais-estado-position. The provider brings the position inside that holiday list, saves
 * it, draws the holiday's month, day and weekday, and shows the left and right steps only where a
 * step is possible. The configure activity writes a new setting, and the step buttons start
 * AjustWidgetService for one widget. The tests compare the drawn text with rows that
 * DbAdapter.getFeriados returns for the same country and state.
 */
package com.fentavio.app.feriados;

import static com.fentavio.app.feriados.FeriadosActivityTest.posicao;
import static com.fentavio.app.feriados.FeriadosActivityTest.selecionar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

/**
 * The home-screen widget, its setup screen and its left/right steps.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager widgets = shadowOf(manager);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void esperar() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asks the provider, through the manifest, to redraw the widget. */
	private void atualizar(int id) {
		// The explicit component makes the broadcast reach only this provider. The id array names
		// the widget to redraw.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, FeriadoAppWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		esperar();
	}

	private String texto(int widget, int view) {
		return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
	}

	private int visibilidade(int widget, int view) {
		return widgets.getViewFor(widget).findViewById(view).getVisibility();
	}

	/** Month, day and weekday that the widget must show for a holiday. */
	private String mostrado(Feriado f) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(f.data);
		// Builds the text the same way the widget does: months are indexed by the 0-based
		// Calendar.MONTH, and weekdays by DAY_OF_WEEK - 1.
		return app.getResources().getStringArray(R.array.meses)[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DATE)
				+ " " + app.getResources().getStringArray(R.array.dias_semana)[cal.get(Calendar.DAY_OF_WEEK) - 1];
	}

	private String mostrado(int widget) {
		// The three texts are joined by single spaces, so an empty widget reads as two spaces.
		return texto(widget, R.id.txt_month) + " " + texto(widget, R.id.txt_day) + " " + texto(widget, R.id.txt_dayweek);
	}

	private Feriado[] feriados(String pais, String estado) {
		DbAdapter db = new DbAdapter(app).open();
		Feriado[] f = db.getFeriados(pais, estado);
		db.close();
		return f;
	}

	@Test
	public void widgetMostraFeriadoDaPosicaoEAbreApp() {
		int id = widgets.createWidget(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget);
		// Position 1 in the Brasil/SP list, so both steps exist.
		prefs.edit().putString("Widget" + id, "Brasil-SP-1").commit();
		atualizar(id);
		Feriado[] sp = feriados("Brasil", "SP");
		assertEquals(mostrado(sp[1]), mostrado(id));
		assertEquals(View.VISIBLE, visibilidade(id, R.id.bt_left));
		assertEquals(View.VISIBLE, visibilidade(id, R.id.bt_right));

		// Tapping the month opens the app with the widget's country and state as extras, which
		// FeriadosActivityTest shows preselecting the spinners.
		widgets.getViewFor(id).findViewById(R.id.txt_month).performClick();
		Intent aberta = shadowOf(app).getNextStartedActivity();
		assertEquals(FeriadosActivity.class.getName(), aberta.getComponent().getClassName());
		assertEquals("Brasil", aberta.getStringExtra("pais"));
		assertEquals("SP", aberta.getStringExtra("estado"));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, FeriadoAppWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		esperar();
		// Deleting the widget also removes its stored setting.
		assertFalse(prefs.contains("Widget" + id));
	}

	/** The stored position is brought inside the list and saved; the steps show where possible. */
	@Test
	public void posicaoDentroDaListaEPassosPossiveis() {
		int id = widgets.createWidget(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget);
		Feriado[] nacionais = feriados("Brasil", "XX");
		// With no setting the widget shows Brasil's first national holiday.
		assertEquals(mostrado(nacionais[0]), mostrado(id));
		// INVISIBLE rather than GONE: the step is hidden while the layout keeps its space.
		assertEquals(View.INVISIBLE, visibilidade(id, R.id.bt_left));
		assertEquals(View.VISIBLE, visibilidade(id, R.id.bt_right));

		// Position 99 is past the end, so it is brought to the last index and saved back; with 12
		// holidays, for example, the setting becomes "Brasil-XX-11".
		prefs.edit().putString("Widget" + id, "Brasil-XX-99").commit();
		atualizar(id);
		int ultimo = nacionais.length - 1;
		assertEquals("Brasil-XX-" + ultimo, prefs.getString("Widget" + id, null));
		assertEquals(mostrado(nacionais[ultimo]), mostrado(id));
		assertEquals(View.VISIBLE, visibilidade(id, R.id.bt_left));
		assertEquals(View.INVISIBLE, visibilidade(id, R.id.bt_right));

		// A negative position, written after the second dash, is brought up to 0 and saved.
		prefs.edit().putString("Widget" + id, "Brasil-XX--3").commit();
		atualizar(id);
		assertEquals("Brasil-XX-0", prefs.getString("Widget" + id, null));
		assertEquals(mostrado(nacionais[0]), mostrado(id));

		// A country with no holidays left draws an empty widget with no steps.
		prefs.edit().putString("Widget" + id, "Chile-XX-0").commit();
		atualizar(id);
		assertEquals("  ", mostrado(id));
		assertEquals(View.INVISIBLE, visibilidade(id, R.id.bt_left));
		assertEquals(View.INVISIBLE, visibilidade(id, R.id.bt_right));
	}

	@Test
	public void configuracaoGravaPaisEstadoEDesenha() {
		int id = widgets.createWidget(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget);
		// The configure intent is implicit but restricted to this package, and the manifest must
		// resolve it to FeriadoAppWidgetConfigure.
		Intent configurar = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		assertEquals(FeriadoAppWidgetConfigure.class.getName(),
				app.getPackageManager().resolveActivity(configurar, 0).activityInfo.name);

		Activity a = Robolectric.buildActivity(FeriadoAppWidgetConfigure.class, configurar).setup().get();
		esperar();
		Spinner pais = (Spinner) a.findViewById(R.id.spin_pais);
		Spinner estado = (Spinner) a.findViewById(R.id.spin_estado);
		assertEquals("Brasil", pais.getSelectedItem());
		// Brasil offers five state choices; switching to Portugal leaves only one.
		assertEquals(5, estado.getCount());
		selecionar(pais, 1);
		assertEquals("Portugal", pais.getSelectedItem());
		assertEquals(1, estado.getCount());
		selecionar(pais, 0);
		selecionar(estado, posicao(estado, "RJ"));

		// Confirming saves position 0 for the chosen state, returns RESULT_OK with the widget id,
		// finishes the activity and draws the widget.
		a.findViewById(R.id.btn_confirm).performClick();
		assertEquals("Brasil-RJ-0", prefs.getString("Widget" + id, null));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(a.isFinishing());
		assertEquals(mostrado(feriados("Brasil", "RJ")[0]), mostrado(id));

		a = Robolectric.buildActivity(FeriadoAppWidgetConfigure.class, configurar).setup().get();
		a.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void passoMoveSoAqueleWidget() {
		int[] ids = widgets.createWidgets(FeriadoAppWidgetProvider.class, R.layout.feriado_appwidget, 2);
		Feriado[] nacionais = feriados("Brasil", "XX");
		// Widget 1 is given position 2 but is not redrawn, so it keeps showing the first holiday.
		// That lets the test prove a step redraws only the widget that was tapped.
		prefs.edit().putString("Widget" + ids[1], "Brasil-XX-2").commit();
		shadowOf(app).clearStartedServices();

		// The right step's click starts AjustWidgetService with an explicit component.
		widgets.getViewFor(ids[0]).findViewById(R.id.bt_right).performClick();
		Intent passo = shadowOf(app).getNextStartedService();
		assertEquals(AjustWidgetService.class.getName(), passo.getComponent().getClassName());
		Robolectric.buildIntentService(AjustWidgetService.class, passo).create().handleIntent();
		assertEquals("Brasil-XX-1", prefs.getString("Widget" + ids[0], null));
		assertEquals(mostrado(nacionais[1]), mostrado(ids[0]));
		assertEquals(mostrado(nacionais[0]), mostrado(ids[1]));

		widgets.getViewFor(ids[0]).findViewById(R.id.bt_left).performClick();
		Intent esquerda = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(AjustWidgetService.class, esquerda).create().handleIntent();
		assertEquals("Brasil-XX-0", prefs.getString("Widget" + ids[0], null));
		assertEquals(mostrado(nacionais[0]), mostrado(ids[0]));
		// A step below zero is read back and brought to the first holiday.
		prefs.edit().putString("Widget" + ids[0], "Brasil-XX--1").commit();
		Robolectric.buildIntentService(AjustWidgetService.class, esquerda).create().handleIntent();
		assertEquals("Brasil-XX-0", prefs.getString("Widget" + ids[0], null));
	}
}
