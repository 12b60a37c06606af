/*
 * Builds a cancelable news dialog showing news_content as padded white text inside a ScrollView,
 * so long text scrolls. Its single button has a null listener and only closes the dialog.
 */
package com.fentavio.app.feriados;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

public class NewsDialog extends AlertDialog {

    protected NewsDialog(Context context) {
        super(context);
        setButton(context.getString(R.string.voltar), (DialogInterface.OnClickListener) null);
        setTitle(R.string.novidades);
        setCancelable(true);
        setIcon(R.drawable.ic_launcher);

        ScrollView scrollView = new ScrollView(context);
        TextView message = new TextView(context);
        message.setPadding(5, 5, 5, 5);
        message.setText(R.string.news_content);
        message.setTextColor(context.getResources().getColor(android.R.color.white));
        scrollView.addView(message);
        setView(scrollView);
    }
}
