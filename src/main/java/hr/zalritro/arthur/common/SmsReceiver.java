/*
 * Turns an incoming SMS whose text begins with the app's link scheme into a view of
 * SharedLocationActivity. Messages are ignored until shared preferences record the app as
 * initialized for the current version code. The receiver joins the bodies of all PDUs and takes
 * the sender from the first message that parses. It then passes the link, up to the first space,
 * together with that sender.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
	    	SharedPreferences preferences = context.getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE);
	    	// The stored value must equal the current version code, ignoring case; a missing key
	    	// yields an empty string and fails the test.
	    	boolean bInstalled = preferences != null && preferences.getString("hr.zalritro.dp.common.app_initialized", "").equalsIgnoreCase(App.getVersionCode(context));
	    	if (!bInstalled) {
	    		return;
	    	}

	    	Bundle bundle = intent.getExtras();
		    if (null == bundle)
		      return;

		    Object[] pdusObj = (Object[]) bundle.get("pdus");

		    if (null == pdusObj)
		      return;

		    StringBuilder text = new StringBuilder();
		    String from =null;
		    for (int i = 0; i < pdusObj.length; i++) {
		      SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

		      if (null == currentMessage)
		        continue;
		      if (null == from)
		      {
		    	  from = currentMessage.getOriginatingAddress();
		      }
		      String body = currentMessage.getDisplayMessageBody();
		      if (null != body)
		        text.append(body);
		    }
		    String scheme = App.getScheme();
			int idx = text.indexOf(scheme + "://");
			// The link counts only at the very start of the text, first for the primary scheme and
			// then for the secondary one. An index of -1 or any later position drops the message.
			if (idx != 0)
			{
				idx = text.indexOf(App.getSecondaryScheme() + "://");
			}
			if (idx != 0)
			{
				return;
			}
			int endIdx = text.indexOf(" ", idx);
			if (endIdx == -1)
			{
				endIdx = text.length();
			}
			String data = text.substring(idx, endIdx);
			Intent viewIntent = null;
			if (data != null) {
				Uri u = Uri.parse(data);
				if (u != null)
				{
					viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// NEW_TASK is needed in every case because a receiver has no activity context;
					// CLEAR_TASK is added when isResumed() is false, so the activity opens in a
					// fresh task.
					if (!AppClass.getInstance().isResumed()) {
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					viewIntent.setClass(context, SharedLocationActivity.class);
					viewIntent.setData(u);
					if (from != null) {
						viewIntent.putExtra("hr.zalritro.dp.common.from", from);
					}
					context.startActivity(viewIntent);
				}
			}
			return;
	    }
	  }
}
