/*
 * Robolectric tests that open the launcher activity, let the main looper run, and then check the
 * holiday list the ListView adapter holds against the country and state spinners. Each test drives
 * the screen through spinner selections, start extras, menu items or the back key, and reads the
 * result from the adapter, the latest AlertDialog or the default SharedPreferences. The last test
 * feeds DbAdapter a replaced string array to check how rows are dated when the table is filled.
 * The static helpers selecionar and posicao are also used by WidgetTest.
 */
package com.fentavio.app.feriados;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The main screen, started from the manifest's launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class FeriadosActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper
	 * afterwards makes sure that work queued during startup has run before any view is read.
	 */
	private FeriadosActivity abrir(Intent intent) {
		FeriadosActivity a = Robolectric.buildActivity(FeriadosActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Resolves the manifest's launch intent and asserts that it names FeriadosActivity, so a
	 * launcher entry pointing elsewhere fails here and not later in a confusing way.
	 */
	private FeriadosActivity abrir() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(FeriadosActivity.class.getName(), launcher.getComponent().getClassName());
		return abrir(launcher);
	}

	/**
	 * Copies the adapter's items in display order; the cast holds only because every item in this
	 * list is a Feriado.
	 */
	private static Feriado[] lista(FeriadosActivity a) {
		Adapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
		Feriado[] f = new Feriado[adapter.getCount()];
		for (int i = 0; i < f.length; i++)
			f[i] = (Feriado) adapter.getItem(i);
		return f;
	}

	/**
	 * The spinner's selection listener runs through the main looper, so without the idle the list
	 * and the state spinner would not yet reflect the new choice.
	 */
	static void selecionar(Spinner spin, int pos) {
		spin.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Linear search by equals, giving -1 when the item is absent; callers that depend on the item
	 * being there assert a position above 0 first.
	 */
	static int posicao(Spinner spin, String item) {
		for (int i = 0; i < spin.getCount(); i++)
			if (spin.getItemAtPosition(i).equals(item))
				return i;
		return -1;
	}

	@Test
	public void listaFeriadosDoProximoAno() {
		// The start goes through the ad stand-in and on to the list.
		FeriadosActivity a = abrir();
		Spinner pais = (Spinner) a.findViewById(R.id.spin_pais);
		Spinner estado = (Spinner) a.findViewById(R.id.spin_estado);
		assertEquals("Brasil", pais.getSelectedItem());
		assertTrue(posicao(pais, "Portugal") > 0);
		assertEquals("Apenas nacionais", estado.getItemAtPosition(0));
		assertTrue(posicao(estado, "SP") > 0 && posicao(estado, "RJ") > 0);

		// Taking today at midnight means a holiday dated today is not "before" the lower bound.
		// Every listed date must fall in the range from that midnight, inclusive, to the same
		// midnight one year later, exclusive.
		Calendar hoje = Calendar.getInstance();
		hoje.set(Calendar.HOUR_OF_DAY, 0);
		hoje.set(Calendar.MINUTE, 0);
		hoje.set(Calendar.SECOND, 0);
		hoje.set(Calendar.MILLISECOND, 0);
		Calendar fim = (Calendar) hoje.clone();
		fim.add(Calendar.YEAR, 1);
		Feriado[] nacionais = lista(a);
		assertTrue(nacionais.length >= 9);
		for (int i = 0; i < nacionais.length; i++) {
			// National rows carry the state code "XX".
			assertEquals("XX", nacionais[i].estado);
			assertFalse(nacionais[i].data.before(hoje.getTime()));
			assertTrue(nacionais[i].data.before(fim.getTime()));
			// Equal dates are allowed, so the check is for a non-decreasing order.
			if (i > 0)
				assertFalse(nacionais[i].data.before(nacionais[i - 1].data));
		}

		ListView list = (ListView) a.findViewById(R.id.list);
		// A null convertView makes the adapter inflate a fresh row. Months are indexed by the
		// 0-based Calendar.MONTH, and weekdays by DAY_OF_WEEK - 1 because Calendar counts Sunday
		// as 1; a Sunday, for example, reads entry 0 of dias_semana.
		View linha = list.getAdapter().getView(0, null, list);
		Calendar cal = Calendar.getInstance();
		cal.setTime(nacionais[0].data);
		assertEquals(a.getResources().getStringArray(R.array.meses)[cal.get(Calendar.MONTH)],
				((TextView) linha.findViewById(R.id.txt_month)).getText().toString());
		assertEquals(cal.get(Calendar.DATE) + "", ((TextView) linha.findViewById(R.id.txt_day)).getText().toString());
		assertEquals(a.getResources().getStringArray(R.array.dias_semana)[cal.get(Calendar.DAY_OF_WEEK) - 1],
				((TextView) linha.findViewById(R.id.txt_dayweek)).getText().toString());
		assertEquals(nacionais[0].nome, ((TextView) linha.findViewById(R.id.txt_nome)).getText().toString());
		assertEquals("Nacional", ((TextView) linha.findViewById(R.id.txt_tipo)).getText().toString());

		// Choosing SP adds exactly one row, its state holiday, which is labelled "Estadual"; every
		// other row stays national.
		selecionar(estado, posicao(estado, "SP"));
		Feriado[] comSP = lista(a);
		assertEquals(nacionais.length + 1, comSP.length);
		for (int i = 0; i < comSP.length; i++) {
			if (comSP[i].estado.equals("SP")) {
				assertEquals("Revolução Constitucionalista", comSP[i].nome);
				assertEquals("Estadual", ((TextView) list.getAdapter().getView(i, null, list)
						.findViewById(R.id.txt_tipo)).getText().toString());
			} else {
				assertEquals("XX", comSP[i].estado);
			}
		}

		// Position 0 is "Apenas nacionais", which brings back the national-only list.
		selecionar(estado, 0);
		assertEquals(nacionais.length, lista(a).length);

		// Portugal offers only the national choice, so the state spinner shrinks to a single
		// entry.
		selecionar(pais, posicao(pais, "Portugal"));
		assertEquals(1, estado.getCount());
		assertEquals("Portugal", lista(a)[0].pais);
	}

	@Test
	public void abreNoPaisEEstadoDoWidget() {
		// The "pais" and "estado" extras, which the widget's click sends, preselect both spinners
		// and filter the list to include that state.
		FeriadosActivity a = abrir(new Intent(app, FeriadosActivity.class).putExtra("pais", "Brasil").putExtra("estado", "RJ"));
		assertEquals("RJ", ((Spinner) a.findViewById(R.id.spin_estado)).getSelectedItem());
		boolean temRJ = false;
		for (Feriado f : lista(a))
			temRJ |= f.estado.equals("RJ");
		assertTrue(temRJ);

		// A state the country does not have falls back to position 0, while the country choice
		// still applies.
		a = abrir(new Intent(app, FeriadosActivity.class).putExtra("pais", "Portugal").putExtra("estado", "ZZ"));
		assertEquals("Portugal", ((Spinner) a.findViewById(R.id.spin_pais)).getSelectedItem());
		assertEquals(0, ((Spinner) a.findViewById(R.id.spin_estado)).getSelectedItemPosition());
		assertEquals("Portugal", lista(a)[0].pais);
	}

	@Test
	public void novidadesUmaVezPorVersaoEPeloMenu() {
		abrir();
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(news instanceof NewsDialog && news.isShowing());
		assertEquals("Novidades", shadowOf(news).getTitle().toString());
		news.dismiss();

		// A second open at the same version code creates no new dialog, so the latest one is still
		// the dismissed news dialog.
		FeriadosActivity a = abrir();
		assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(a).clickMenuItem(R.id.news));
		AlertDialog doMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(doMenu instanceof NewsDialog && doMenu.isShowing());
		// The news dialog's view is a ScrollView whose first child holds the text.
		TextView texto = (TextView) ((ScrollView) shadowOf(doMenu).getView()).getChildAt(0);
		assertEquals(app.getString(R.string.news_content), texto.getText().toString());

		// A version code above the one last seen shows the news again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LAST_VERSION", 0).commit();
		abrir();
		assertNotSame(doMenu, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sobreMostraVersaoEConteudo() {
		FeriadosActivity a = abrir();
		assertTrue(shadowOf(a).clickMenuItem(R.id.sobre));
		AlertDialog sobre = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sobre instanceof SobreDialog && sobre.isShowing());
		assertEquals("Sobre Feriados", shadowOf(sobre).getTitle().toString());
		TextView texto = (TextView) shadowOf(sobre).getView();
		// The message is "versão: " followed by the version name, a blank line and sobre_content.
		// The span check at the next step requires that the text keeps at least one link.
		assertEquals("versão: 1.0\n\n" + app.getString(R.string.sobre_content), texto.getText().toString());
		assertTrue(((Spanned) texto.getText()).getSpans(0, texto.length(), URLSpan.class).length > 0);
	}

	private boolean avaliado() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.rated_key), false);
	}

	/** Presses back on a new screen and answers the rate dialog with the given button. */
	private FeriadosActivity responderAvaliacao(int botao) {
		// rated_key is reset first so that the prompt appears however an earlier call was
		// answered.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.rated_key), false).commit();
		FeriadosActivity a = abrir();
		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Avalie o aplicativo", shadowOf(d).getTitle().toString());
		// The DialogInterface button constants are negative, so 0 can never be a button and stands
		// for cancelling the dialog instead.
		if (botao == 0)
			d.cancel();
		else
			d.getButton(botao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every answer, including a cancel, finishes the activity.
		assertTrue(a.isFinishing());
		return a;
	}

	@Test
	public void avaliacaoAoVoltar() {
		// Positive opens the Play Store page for the package and marks the app as rated. Neutral
		// leaves it unrated, negative marks it rated, and a cancel leaves it unrated.
		FeriadosActivity a = responderAvaliacao(AlertDialog.BUTTON_POSITIVE);
		Intent loja = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, loja.getAction());
		assertEquals("market://details?id=com.fentavio.app.feriados", loja.getDataString());
		assertTrue(avaliado());

		responderAvaliacao(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(avaliado());

		responderAvaliacao(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(avaliado());

		responderAvaliacao(0);
		assertFalse(avaliado());
	}

	@Test
	public void voltarSemRedeOuJaAvaliadoNaoPergunta() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that it can be restored for the second half of the
		// test.
		android.net.NetworkInfo rede = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		FeriadosActivity a = abrir();
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		a.onBackPressed();
		// The same latest dialog means no rating prompt was built: with no active network, back
		// finishes the screen directly.
		assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(rede);
		// With rated_key already true, back also finishes the screen without asking.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.rated_key), true).commit();
		a = abrir();
		a.onBackPressed();
		assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());
	}

	/**
	 * Rules of the table's filling: a yearly entry already past lands next year, today's stays
	 * this year, a past one-off entry is dropped.
	 */
	@Test
	public void regrasAoPreencherTabela() {
		// The trailing slash lets a year be appended, which gives rows of the form
		// pais-estado-dd/MM/yyyy-nome.
		SimpleDateFormat diaMes = new SimpleDateFormat("dd/MM/");
		Calendar hoje = Calendar.getInstance();
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DATE, -1);
		// Adding a year to 29 February lands on 28 February, so in that case yesterday is moved
		// one more day back. This keeps the expected date of the rolled yearly row unambiguous.
		if (ontem.get(Calendar.MONTH) == Calendar.FEBRUARY && ontem.get(Calendar.DATE) == 29)
			ontem.add(Calendar.DATE, -1);
		final String[] linhas = {
				"Brasil-XX-" + diaMes.format(ontem.getTime()) + "2000-Anual passado",
				"Brasil-XX-" + diaMes.format(hoje.getTime()) + "2000-Anual hoje",
				"Brasil-XX-" + diaMes.format(ontem.getTime()) + ontem.get(Calendar.YEAR) + "-Unico passado",
				"Brasil-XX-" + diaMes.format(hoje.getTime()) + hoje.get(Calendar.YEAR) + "-Unico hoje"};
		// Only R.array.feriados_lista is replaced with the four rows; every other array comes from
		// the real resources, so DbAdapter builds its table from this data.
		Context dados = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return id == R.array.feriados_lista ? linhas : super.getStringArray(id);
					}
				};
			}
		};
		Feriado[] f = new DbAdapter(dados).open().getFeriados("Brasil");
		SimpleDateFormat data = new SimpleDateFormat(DbAdapter.DATE_FORMAT_WRITE);
		// This is the expected date of the past yearly row, which should now fall one year later.
		ontem.add(Calendar.YEAR, 1);
		// The past one-off row is dropped, leaving three. The two rows dated today sort first, and
		// the rolled yearly row comes last.
		assertEquals(3, f.length);
		assertEquals("Anual passado", f[2].nome);
		// The comparison uses formatted dates, so the time of day does not matter.
		assertEquals(data.format(ontem.getTime()), data.format(f[2].data));
		for (int i = 0; i < 2; i++) {
			assertTrue(f[i].nome.endsWith("hoje"));
			assertEquals(data.format(hoje.getTime()), data.format(f[i].data));
		}
	}
}
