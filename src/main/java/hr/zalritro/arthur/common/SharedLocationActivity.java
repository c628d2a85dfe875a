/*
 * Shows a location that arrived as a URI, or forwards it to App. Without an intent URI the
 * activity just closes, and without a from extra the URI goes to App in a fresh task. Otherwise a
 * dialog shows the sender, looked up in contacts where possible. Below it come the pn, ct with pl,
 * and p query parameters, with p formatted as degrees, minutes and seconds.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SharedLocationActivity extends Activity {
	/**
	 * Splits the absolute value into whole degrees, whole minutes and seconds to two decimals,
	 * then adds N or S for axis 0, E or W for axis 1, and no letter for any other axis. Example:
	 * -45.5 with axis 0 gives 45, the 0xB0 character, 30'00.00" and S. The decimal separator
	 * follows the default locale.
	 */
	static private String formatCoordinate(double coord, int axis) {
		boolean negative = coord < 0;
		if (negative) {
			coord = -coord;
		}
		StringBuilder b = new StringBuilder();
		int intPart = (int) coord;
		double mins = (coord - intPart) * 60;
		int minsIntPart = (int) mins;
		double secsFloatPart = (mins - minsIntPart) * 60;
		b.append(new DecimalFormat("00").format(intPart));
		b.append(((char) 0xB0));
		b.append(new DecimalFormat("00").format(minsIntPart));
		b.append("'");
		b.append(new DecimalFormat("00.00").format(secsFloatPart));
		b.append("\"");
		switch (axis) {
		case 0:
			b.append(negative ? 'S' : 'N');
			break;
		case 1:
			b.append(negative ? 'W' : 'E');
			break;
		}
		return b.toString();
	}
	
	final void openInApp(Uri data) {
		Intent intent = new Intent();
		intent.putExtra("hr.zalritro.dp.common.SHARED_LOC", true);
		intent.setClass(this, App.class);
		// CLEAR_TASK together with NEW_TASK replaces any existing task of App, so the forwarded
		// URI starts in a fresh activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.setData(data);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = this.getIntent().getData();
		if (data == null) {
			finish();
			return;
		}
		String from = this.getIntent().getStringExtra("hr.zalritro.dp.common.from");
		// Without a sender there is no dialog: the URI goes straight to App and this activity
		// finishes.
		if (from == null) {
			openInApp(data);
			finish();
			return;
		}


		LayoutInflater li=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=li.inflate(LayoutResIds.layoutMain, null);
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setView(view);
		dialog.setTitle(StringIds.locationDialogTitle);
		
		TextView firstMessage = (TextView) view.findViewById(MessageResIds.firstMessage);
			// from is already known to be non-null, so only an empty value leads to <unknown>.
			// Otherwise the number is replaced by the first matching contact's display name, or
			// kept when none matches.
			if (from != null && from.length() != 0)
			{
				Uri cu = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(from));
				Cursor cursor = getContentResolver().query(cu, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME} , null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					from = cursor.getString(0);
				}
				if (cursor != null)
					cursor.close();
			} else {
				from = "<unknown>";
			}
			firstMessage.setText(from);
		
		TextView secondMessage = (TextView) view.findViewById(MessageResIds.secondMessage);
		secondMessage.setLineSpacing(0, 1.2f);
		
		String pnValue = data.getQueryParameter("pn");
		if (pnValue != null) {
			secondMessage.append(pnValue);
			secondMessage.append("\n");
		}
		
		String ctValue = data.getQueryParameter("ct");
		if (ctValue != null) {
			// pl is shown only together with ct, joined by a space.
			String plValue = data.getQueryParameter("pl");
			if (plValue != null) {
				ctValue = ctValue + " " + plValue;
			}
			secondMessage.append(ctValue);
			secondMessage.append("\n");
		}
		
		String pValue = data.getQueryParameter("p");
		if (pValue != null) {
			// p must hold exactly two space-separated values: the first is formatted with E/W and
			// the second with N/S. Any other count adds nothing.
			String coords[] = pValue.split(" ");
			if (coords != null && coords.length == 2) {
				try {
					pValue = formatCoordinate(Double.parseDouble(coords[0]), 1) + " " +
							formatCoordinate(Double.parseDouble(coords[1]), 0);
					secondMessage.append(pValue);
				} catch (NumberFormatException e) {
					// not a position: only the place and city are shown
				}
			}
		}

		dialog.setPositiveButton(StringIds.positiveButton, new OpenUriClickListener(this, data));		
		dialog.setNegativeButton(StringIds.negativeButton, new FinishOnClickListener(this));		
		AlertDialog alert=dialog.create();		
		
		alert.show();
	}
}
