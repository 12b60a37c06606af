/*
 * Keeps a local SQLite table of holidays: each row has a country, a state code (XX marks a
 * nationwide holiday), a year-first date string and a repeat flag. The table is seeded from a
 * string-array resource when the database file is first created, and again whenever dataChanged
 * empties it. verificarDatas, gated by a stored next-update day, moves past repeating rows forward
 * and deletes past one-off rows. The query methods then read rows dated before one year from now,
 * ordered by date. Callers must call open before any query and close afterwards.
 */
package com.fentavio.app.feriados;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DbAdapter extends Object {
	public static final String KEY_ID = "_id";
	public static final String KEY_PAIS = "pais";
	public static final String KEY_ESTADO = "estado";
	public static final String KEY_DATA = "data";
	public static final String KEY_NOME = "nome";
	/**
	 * Holds 1 for a holiday that recurs every year and 0 for a one-off; the column name is kept as
	 * spelled because the table schema uses it.
	 */
	public static final String KEY_REPEAT = "repitir";

	private static final String DATABASE_TABLE_FERIADOS = "feriados";

	/**
	 * The resource entries and the LAST_UPDATE preference use the day-first format, while stored
	 * dates use the year-first one. Year-first strings sort the same way as the dates they encode,
	 * which is what every "data < ?" comparison and every ORDER BY on the date column relies on.
	 */
	public static final String DATE_FORMAT_READ = "dd/MM/yyyy";
	public static final String DATE_FORMAT_WRITE = "yyyy/MM/dd";

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE =
			"create table feriados (_id integer primary key autoincrement, "
					+ "pais text not null, estado text not null, data text not null, nome text not null, repitir integer not null"
					+ ");";
	private static final String DATABASE_NAME = "feriadosdatabase";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	/**
	 * onCreate runs only when the database file does not exist yet, so seeding happens once per
	 * install; with version 1 and an empty onUpgrade, the schema is never migrated.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);

			popularBanco(db);
		}

		/**
		 * Reads entries shaped "country-state-day/month/year-name" and inserts one row per entry.
		 * Past one-off holidays are skipped, and entries that fail to parse are skipped after
		 * their stack trace is printed.
		 */
		public void popularBanco(SQLiteDatabase db) {
			String[] feriados = mCtx.getResources().getStringArray(R.array.feriados_lista);

			SimpleDateFormat readFormater = new SimpleDateFormat(DATE_FORMAT_READ);
			SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
			Calendar now = Calendar.getInstance();

			// Truncating to midnight makes a holiday falling today not count as "before now", so
			// it is still inserted.
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);

			for (int i = 0; i < feriados.length; i++) {
				ContentValues args = new ContentValues();
				String[] temp = feriados[i].split("-");
				args.put(KEY_PAIS, temp[0]);
				args.put(KEY_ESTADO, temp[1]);
				try {
					Date data = readFormater.parse(temp[2]);
					// Date.getYear returns the year minus 1900, so a parsed year of 1900 + 100
					// marks an entry as recurring every year; such an entry is moved into the
					// current year.
					boolean repeat = data.getYear() == 100 ? true : false;
					if (repeat) {
						data.setYear(now.get(Calendar.YEAR) - 1900);
					}
					// A recurring date that has already passed this year moves to next year; a
					// past one-off entry is not stored at all.
					if (data.before(now.getTime())) {
						if (repeat) {
							data.setYear(data.getYear() + 1);
						} else {
							continue;
						}
					}
					args.put(KEY_REPEAT, repeat ? 1 : 0);
					args.put(KEY_DATA, postFormater.format(data));
					args.put(KEY_NOME, temp[3]);

					db.insert(DATABASE_TABLE_FERIADOS, null, args);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Builds a new helper and database only when none is open, so repeated calls are harmless and
	 * a closed adapter can be reopened, as the configure screen does.
	 */
	public DbAdapter open() throws SQLException {
		if (isClose()) {
			mDbHelper = new DatabaseHelper(mCtx);
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns every row dated strictly before the given year-first day string, so rows for that
	 * day itself are kept.
	 */
	private Cursor getFeriadosAteData(String data) {
		return mDb.query(
				DATABASE_TABLE_FERIADOS, //table
				null, //columns
				KEY_DATA + " < ?", //where
				new String[]{data}, //arguments
				null, //group by
				null, //having
				KEY_DATA //order by
		);
	}

	/**
	 * Returns nationwide rows only (state XX) for one country, dated before this moment one year
	 * ahead; the result is null when nothing matches.
	 */
	public Feriado[] getFeriados(String pais) {
		SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, 1);

		return parseCursorToFeriados(mDb.query(DATABASE_TABLE_FERIADOS,
				null,
				KEY_PAIS + " = ? AND " + KEY_ESTADO + " = ? AND " + KEY_DATA + " < ?",
				new String[]{pais, "XX", postFormater.format(now.getTime())},
				null,
				null,
				KEY_DATA));
	}

	/**
	 * Same as the nationwide query, but it also includes the given state's rows. Passing a value
	 * that no row holds, such as the "national only" label, leaves just the XX rows.
	 */
	public Feriado[] getFeriados(String pais, String estado) {
		SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, 1);

		return parseCursorToFeriados(mDb.query(DATABASE_TABLE_FERIADOS,
				null,
				KEY_PAIS + " = ? AND (" + KEY_ESTADO + " = ? OR " + KEY_ESTADO + " = ?) AND " + KEY_DATA + " < ?",
				new String[]{pais, estado, "XX", postFormater.format(now.getTime())},
				null,
				null,
				KEY_DATA));
	}

	/**
	 * Runs the same country, state and one-year filter, then returns the row at the given
	 * zero-based position in date order; index 0 is the soonest. It returns null when the index is
	 * past the last row.
	 */
	public Feriado getProximoFeriado(String pais, String estado, int index) {
		SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, 1);

		Cursor feriados = mDb.query(DATABASE_TABLE_FERIADOS,
				null,
				KEY_PAIS + " = ? AND (" + KEY_ESTADO + " = ? OR " + KEY_ESTADO + " = ?) AND " + KEY_DATA + " < ?",
				new String[]{pais, estado, "XX", postFormater.format(now.getTime())},
				null,
				null,
				KEY_DATA, //order by
				null); //limit

		return parseCursorToFeriado(feriados, index);
	}

	/**
	 * Counts the rows that getProximoFeriado can index, so valid indexes run from 0 to this count
	 * minus one; the result is 0 when nothing matches.
	 */
	public int getProximosFeriadosCount(String pais, String estado) {
		SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, 1);

		Cursor feriados = mDb.query(DATABASE_TABLE_FERIADOS,
				null,
				KEY_PAIS + " = ? AND (" + KEY_ESTADO + " = ? OR " + KEY_ESTADO + " = ?) AND " + KEY_DATA + " < ?",
				new String[]{pais, estado, "XX", postFormater.format(now.getTime())},
				null,
				null,
				KEY_DATA, //order by
				null); //limit

		int result = 0;
		if (feriados.moveToFirst()) {
			result = feriados.getCount();
		}

		feriados.close();
		return result;
	}

	/**
	 * Returns the distinct countries in the table, or null when the table is empty.
	 */
	public String[] getPaises() {
		Cursor paises = mDb.query(true, DATABASE_TABLE_FERIADOS,
				new String[]{KEY_PAIS},
				null,
				null,
				null,
				null,
				null,
				null);

		String[] result = null;
		if (paises.moveToFirst()) {
			result = new String[paises.getCount()];
			int paisIndex = paises.getColumnIndex(KEY_PAIS);
			for (int i = 0; i < result.length; i++) {
				result[i] = paises.getString(paisIndex);
				paises.moveToNext();
			}
		}
		paises.close();

		return result;
	}

	/**
	 * Builds the state spinner list: slot 0 is the localized "national only" label, followed by
	 * the country's distinct state codes other than XX. A country with no state rows yields only
	 * the label.
	 */
	public String[] getEstados(String pais) {
		Cursor estados = mDb.query(true, DATABASE_TABLE_FERIADOS,
				new String[]{KEY_ESTADO},
				KEY_PAIS + " = ? AND " + KEY_ESTADO + " <> ?",
				new String[]{pais, "XX"},
				null,
				null,
				null,
				null);

		estados.moveToFirst();
		String[] result = new String[estados.getCount() + 1];
		int estadoIndex = estados.getColumnIndex(KEY_ESTADO);
		result[0] = mCtx.getString(R.string.apenas_nacionais);
		for (int i = 1; i < result.length; i++) {
			result[i] = estados.getString(estadoIndex);
			estados.moveToNext();
		}
		estados.close();

		return result;
	}

	//retorna true se houve alteração no banco.
	public boolean verificarDatas() {
		// Any exception is logged and swallowed, so callers get false, or true if rows had already
		// been changed before the failure.
		boolean result = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);

			SimpleDateFormat readFormater = new SimpleDateFormat(DATE_FORMAT_READ);
			Date lastUpdate = (readFormater.parse(prefs.getString("LAST_UPDATE", "01/01/2000")));

			Calendar now = Calendar.getInstance();
			Date nowDate = now.getTime();

			// LAST_UPDATE holds the next day on which an update is due, parsed at midnight. The
			// body therefore runs at most once per calendar day, and runs on the first call when
			// the preference is unset.
			if (lastUpdate.before(nowDate)) {
				SimpleDateFormat postFormater = new SimpleDateFormat(DATE_FORMAT_WRITE);
				String hoje = postFormater.format(nowDate);
				Cursor feriados = getFeriadosAteData(hoje);

				// Any past row counts as a change, and the caller then redraws the widgets.
				if (feriados != null && feriados.moveToFirst()) {
					int dateIndex = feriados.getColumnIndex(KEY_DATA);
					int repitirIndex = feriados.getColumnIndex(KEY_REPEAT);
					int idIndex = feriados.getColumnIndex(KEY_ID);

					result = true;
					Calendar cal = Calendar.getInstance();

					ContentValues args = new ContentValues();
					do {
						// Keeps the stored month and day and tries this year; if that still falls
						// before today, it uses next year. A day equal to today stays this year.
						if (feriados.getInt(repitirIndex) == 1) {
							cal.setTime(postFormater.parse(feriados.getString(dateIndex)));
							// Keeps the stored month and day in this year, or in next year if that day has passed.
							cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
							if (postFormater.format(cal.getTime()).compareTo(hoje) < 0) {
								cal.add(Calendar.YEAR, 1);
							}

							args.put(KEY_DATA, postFormater.format(cal.getTime()));
							mDb.update(DATABASE_TABLE_FERIADOS,
									args,
									KEY_ID + "=" + feriados.getInt(idIndex),
									null);
						} else {
							// Past one-off holidays are removed outright rather than kept.
							mDb.delete(DATABASE_TABLE_FERIADOS,
									KEY_ID + "=" + feriados.getInt(idIndex),
									null);
						}
					} while (feriados.moveToNext());
				}
				// The next-update day is saved even when no rows were past, so further calls today
				// do nothing.
				now.add(Calendar.DATE, 1); //amanha deve ser o próximo dia de atualização
				prefs.edit().putString("LAST_UPDATE", readFormater.format(now.getTime())).commit();
				feriados.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("VerificarDatas", e.getMessage());
		}

		return result;
	}

	/**
	 * Converts every row into a Feriado, in cursor order, and closes the cursor; it returns null
	 * rather than an empty array when there are no rows.
	 */
	public Feriado[] parseCursorToFeriados(Cursor feriados) {
		Feriado[] result = null;
		if (feriados.moveToFirst()) {
			int idIndex = feriados.getColumnIndex(KEY_ID);
			int paisIndex = feriados.getColumnIndex(KEY_PAIS);
			int estadoIndex = feriados.getColumnIndex(KEY_ESTADO);
			int nomeIndex = feriados.getColumnIndex(KEY_NOME);
			int repitirIndex = feriados.getColumnIndex(KEY_REPEAT);
			int dataIndex = feriados.getColumnIndex(KEY_DATA);

			result = new Feriado[feriados.getCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new Feriado(feriados.getLong(idIndex),
						feriados.getString(paisIndex),
						feriados.getString(estadoIndex),
						feriados.getString(nomeIndex),
						feriados.getInt(repitirIndex) == 1 ? true : false,
						feriados.getString(dataIndex));
				feriados.moveToNext();
			}
		}

		feriados.close();
		return result;
	}

	/**
	 * Reads the single row at the given cursor position, or returns null when that position does
	 * not exist; the cursor is closed in both cases.
	 */
	private Feriado parseCursorToFeriado(Cursor query, int index) {
		Feriado result = null;
		if (query != null && query.moveToPosition(index)) {
			result = new Feriado(query.getLong(query.getColumnIndex(KEY_ID)),
					query.getString(query.getColumnIndex(KEY_PAIS)),
					query.getString(query.getColumnIndex(KEY_ESTADO)),
					query.getString(query.getColumnIndex(KEY_NOME)),
					query.getInt(query.getColumnIndex(KEY_REPEAT)) == 1 ? true : false,
					query.getString(query.getColumnIndex(KEY_DATA)));
		}

		query.close();
		return result;
	}

	/**
	 * True before the first open and after close, which lets open rebuild the helper.
	 */
	public boolean isClose() {
		return mDb == null || mDb.isOpen() == false;
	}

	/**
	 * Deletes every row and reseeds from the resource through the helper that open created, so the
	 * adapter must be open first.
	 */
	public void dataChanged() {
		//remove tudo
		mDb.delete(DATABASE_TABLE_FERIADOS, null, null);

		//repopula
		mDbHelper.popularBanco(mDb);
	}
}
