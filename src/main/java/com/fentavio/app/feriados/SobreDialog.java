/*
 * Builds the about dialog: the title is the sobre string plus the app name, with a single closing
 * button. The text shows the installed versionName above sobre_content. Linkify.ALL turns web
 * addresses, email addresses, phone numbers and map addresses in that text into clickable links.
 * The constructor throws NameNotFoundException if the package lookup fails, which FeriadosActivity
 * catches.
 */
package com.fentavio.app.feriados;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

public class SobreDialog extends AlertDialog {

	protected SobreDialog(Context context) throws PackageManager.NameNotFoundException{
		super(context);
		setTitle(context.getString(R.string.sobre) + " " + context.getString(R.string.app_name));
		setCancelable(true);
		setIcon(R.drawable.ic_launcher);
		setButton(context.getString(R.string.voltar), (DialogInterface.OnClickListener) null);
		
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        String versionInfo = pInfo.versionName;
        // Produces a first line of the form "<versao>: <versionName>", followed by a blank line
        // and then the about content.
        String versionString = String.format("%s: %s", context.getString(R.string.versao), versionInfo);
       
        TextView message = new TextView(context);
        SpannableString sobreContent = new SpannableString(context.getString(R.string.sobre_content));
        message.setPadding(5, 5, 5, 5);
        message.setText(versionString + "\n"+ "\n" +sobreContent);
        message.setTextColor(context.getResources().getColor(android.R.color.white));
        Linkify.addLinks(message, Linkify.ALL);
        
        setView(message);
	}

}
