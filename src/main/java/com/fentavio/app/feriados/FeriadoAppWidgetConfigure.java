/*
 * Lets the user pick a country and a state for a newly placed holiday widget, and saves the choice
 * as "country-state-0" under that widget's key. The country list is read once in onCreate; each
 * country selection reopens the database to fill the state list, then closes it again. Confirming
 * saves the choice, returns the widget id as a successful result and draws the widget at once.
 */
package com.fentavio.app.feriados;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class FeriadoAppWidgetConfigure extends Activity {
    public Spinner spinPais;
    public Spinner spinEstado;

    public DbAdapter mDbAdapter;

    private int mAppWidgetId;

    private Button mConfirmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configure_appwidget);

        // Setting a cancelled result first means that leaving the screen without confirming
        // reports the widget setup as cancelled.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the launching intent has no extras, mAppWidgetId keeps the int field default of
            // 0.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        mDbAdapter = new DbAdapter(this).open();

        spinPais = (Spinner) findViewById(R.id.spin_pais);
        spinEstado = (Spinner) findViewById(R.id.spin_estado);

        // getPaises returns null on an empty table, so the country list is only meaningful after
        // the database has been seeded.
        ArrayAdapter<String> spinPaisAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDbAdapter.getPaises());
        spinPaisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPais.setAdapter(spinPaisAdapter);
        spinPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reopening is needed because onCreate closes the adapter before any selection
                // arrives; the first automatic selection also fills the state spinner initially.
                mDbAdapter.open();

                ArrayAdapter<String> spinEstadoAdapter = new ArrayAdapter<String>(FeriadoAppWidgetConfigure.this, android.R.layout.simple_spinner_item,
                        mDbAdapter.getEstados(String.valueOf(spinPais.getSelectedItem())));
                spinEstadoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinEstado.setAdapter(spinEstadoAdapter);

                mDbAdapter.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mConfirmar = (Button) findViewById(R.id.btn_confirm);
        mConfirmar.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FeriadoAppWidgetConfigure.this).edit();
                // The trailing offset starts at 0. Choosing the "national only" entry stores that
                // label as the state, which matches no state rows, so only nationwide holidays are
                // shown.
                editor.putString("Widget" + mAppWidgetId, spinPais.getSelectedItem().toString() + "-" + spinEstado.getSelectedItem().toString() + "-" + "0");
                editor.commit();

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                // finish only schedules the activity to close, so the widget update below still
                // runs.
                finish();

                AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(FeriadoAppWidgetConfigure.this);
                FeriadoAppWidgetProvider.onUpdateWork(FeriadoAppWidgetConfigure.this, mAppWidgetManager, new int[]{mAppWidgetId});

            }
        });

        // Closes the connection used for the country list; each later state lookup opens and
        // closes its own.
        mDbAdapter.close();
    }
}
