/*
 * Brings App to the front or sends its task to the back in response to two custom broadcast
 * actions; the back action is ignored when no App instance exists.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.mobilenavigation.display.front".equals(intent.getAction())) {
			Intent i = new Intent(context, App.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(i);
		}
		else if ("com.mobilenavigation.display.back".equals(intent.getAction()) && App.getInstance() != null) {
			App.getInstance().moveTaskToBack(true);
		}
	}	
}
