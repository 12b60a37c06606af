/*
 * Main screen listing holidays for a country chosen in one spinner and a state, or the
 * national-only entry, chosen in a second. The holidays are loaded from DbAdapter into a
 * FeriadosListAdapter. Changing the country reloads the state spinner, which in turn reloads the
 * list, and each loading method opens and closes the database around its own queries. When started
 * from the widget, onStart preselects the country and state passed as extras. Back may show a
 * rating prompt, the news dialog appears once per new version code, and the menu opens the news
 * and about dialogs.
 */
package com.fentavio.app.feriados;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.yORzeeHk.hWxYheVZ103107.Airpush;

public class FeriadosActivity extends Activity {
	private Spinner spinPais, spinEstado;
	private ListView mList;
	private DbAdapter mDbAdapter;
	private String[] estados;
	/**
	 * Position of the country whose states are loaded; it starts at 0, matching the first country
	 * shown after onCreate, so that initial selection does not reload the states.
	 */
	private int spinPaisSelected;
	private final int DIALOG_RATE = 1;
	private final int DIALOG_NEWS = 2;
	private final int DIALOG_INFO = 3;
	
	private Airpush mAirpush;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDbAdapter = new DbAdapter(this).open();
		mList = (ListView) findViewById(R.id.list);
		spinPais = (Spinner) findViewById(R.id.spin_pais);
		spinEstado = (Spinner) findViewById(R.id.spin_estado);
		ArrayAdapter<String> spinPaisAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDbAdapter.getPaises());
		spinPaisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPais.setAdapter(spinPaisAdapter);
		spinPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reloads only on a real change; getInfoFromIntent sets this field before
				// reloading itself, so the listener then skips a duplicate load.
				if (spinPaisSelected != position) {
					carregaSpinEstado();
					spinPaisSelected = position;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		spinEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				carregarLista();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		carregaSpinEstado();
		carregarLista();
		// Ends the opening made for getPaises; the two loaders above reopen and close the database
		// on their own.
		mDbAdapter.close();
        verificarNews();
        
		// Starts push notifications from the bundled library with the application context rather
		// than the activity.
		mAirpush = new Airpush(getApplicationContext());
		mAirpush.startPushNotification(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getInfoFromIntent();
	}

	/**
	 * Country and state arrive as extras from the widget's month click, and without a country
	 * nothing changes; the country position is stored in spinPaisSelected in the same step, so the
	 * listener treats it as no change and states are reloaded explicitly.
	 */
	private void getInfoFromIntent() {
		Intent i = getIntent();
		String pais = i.getStringExtra("pais");
		String estado = i.getStringExtra("estado");
		if (pais != null) {
			spinPais.setSelection(spinPaisSelected = ((ArrayAdapter<String>) spinPais.getAdapter()).getPosition(pais));
			carregaSpinEstado();
			if (estado != null) {
				int pos = 0;
				// Linear search by name; if the state is absent, pos ends at estados.length and
				// falls back to the first entry.
				for (pos = 0; pos < estados.length; pos++) {
					if (estados[pos].equals(estado))
						break;
				}
				if (pos == estados.length)
					pos = 0;
				spinEstado.setSelection(pos, true);
			}
		}
	}

	private void carregarLista() {
		mDbAdapter.open();
		Feriado[] feriados;
		String estado = spinEstado.getSelectedItem().toString();
		// The national-only entry is a string resource listed among the states; choosing it
		// queries by country alone, and any other entry queries by country and state.
		if (estado.equals(getString(R.string.apenas_nacionais))) {
			feriados = mDbAdapter.getFeriados(spinPais.getSelectedItem().toString());
		} else {
			feriados = mDbAdapter.getFeriados(spinPais.getSelectedItem().toString(), estado);
		}
		mList.setAdapter(new FeriadosListAdapter(this, feriados));
		mDbAdapter.close();
	}

	private void carregaSpinEstado() {
		mDbAdapter.open();
		ArrayAdapter<String> spinEstadoAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, estados = mDbAdapter.getEstados(spinPais.getSelectedItem()+""));
		spinEstadoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinEstado.setAdapter(spinEstadoAdapter);
		carregarLista();
		mDbAdapter.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.news:
			showDialog(DIALOG_NEWS);
			break;
		case R.id.sobre:
			showDialog(DIALOG_INFO);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}
	
	@Override
    public void onBackPressed() {
        // While online and not yet rated, back shows the rating prompt instead of leaving; every
        // button of that dialog, and cancelling it, finishes the activity itself.
        if (isOnline() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.rated_key), false)
                && isOnline())
            showDialog(DIALOG_RATE);
        else
            super.onBackPressed();
    }
	public boolean isOnline() {
        boolean result = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo gives null when no network is active, and the
            // NullPointerException that follows is caught so this reports offline.
            result = connectivity.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            result = false;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        case DIALOG_RATE:
            result = createRateDialog();
            break;
        case DIALOG_NEWS:
            result = new NewsDialog(this);
            break;
        case DIALOG_INFO:
            // Reading package info can throw; in that case the superclass result is returned
            // instead of the about dialog.
            try {
                result = new SobreDialog(this);
            } catch (PackageManager.NameNotFoundException e) {
                result = super.onCreateDialog(id);
                e.printStackTrace();
            }
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }
    
    /**
     * There are three outcomes. Rate opens the store page and records rated_key, so the prompt
     * never returns. Not now only finishes, so the next online back press asks again. Never
     * records rated_key without opening anything.
     */
    private Dialog createRateDialog() {
        Dialog result = new AlertDialog.Builder(this).setIcon(android.R.drawable.star_big_on)
                .setMessage(R.string.avalie_msg).setTitle(R.string.avalie_app)
                .setPositiveButton(R.string.avaliar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fentavio.app.feriados"));
                        it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(it);
                        PreferenceManager.getDefaultSharedPreferences(FeriadosActivity.this).edit().putBoolean(getString(R.string.rated_key), true).commit();
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setNeutralButton(R.string.agoranao, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(R.string.nunca, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(FeriadosActivity.this).edit().putBoolean(getString(R.string.rated_key), true).commit();
						finish();
						
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();
        return result;
    }
    
    /**
     * LAST_VERSION defaults to 0, so the first launch shows the news; the new code is saved before
     * showing, so each versionCode shows the dialog once. Any failure is only logged.
     */
    private void verificarNews() {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int lastVersion = pref.getInt("LAST_VERSION", 0);
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (pInfo.versionCode > lastVersion) {
                pref.edit().putInt("LAST_VERSION", pInfo.versionCode).commit();
                showDialog(DIALOG_NEWS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
