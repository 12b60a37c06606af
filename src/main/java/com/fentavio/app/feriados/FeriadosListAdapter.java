/*
 * Turns an array of Feriado into display-only list rows showing the month, day, weekday, name and
 * whether each holiday is national or state-level. Item ids are the holidays' own id fields.
 */
package com.fentavio.app.feriados;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class FeriadosListAdapter extends BaseAdapter {
	
	private Context mContext;
	private Feriado[] mFeriados;

	public FeriadosListAdapter(Context context, Feriado[] feriados) {
		mContext = context;
		mFeriados = feriados;
	}

	@Override
	public int getCount() {
		return mFeriados.length;
	}

	@Override
	public Object getItem(int position) {
		return mFeriados[position];
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes rows unclickable and unselectable.
		return false;
	}

	@Override
	public long getItemId(int position) {
		return mFeriados[position].id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is passed in; only a null convertView inflates list_row.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_row, null);
		}
		// The weekday lookup uses DAY_OF_WEEK minus 1, the same Sunday-first indexing as the
		// widget.
		Calendar cal = Calendar.getInstance();
		cal.setTime(mFeriados[position].data);
		Resources res = mContext.getResources();
		String[] meses = res.getStringArray(R.array.meses);
		String[] dias = res.getStringArray(R.array.dias_semana);
		((TextView) convertView.findViewById(R.id.txt_month)).setText(meses[cal.get(Calendar.MONTH)]);
		((TextView) convertView.findViewById(R.id.txt_day)).setText(cal.get(Calendar.DATE)+"");
		((TextView) convertView.findViewById(R.id.txt_dayweek)).setText(dias[cal.get(Calendar.DAY_OF_WEEK)-1]);
		((TextView) convertView.findViewById(R.id.txt_nome)).setText(mFeriados[position].nome);
		// "XX" marks a national holiday
		((TextView) convertView.findViewById(R.id.txt_tipo)).setText(
				mFeriados[position].estado.equals("XX") ?
						mContext.getString(R.string.nacional) : mContext.getString(R.string.estadual));
		
		return convertView;
	}

}
