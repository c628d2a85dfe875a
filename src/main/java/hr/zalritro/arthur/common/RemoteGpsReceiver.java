/*
 * Receives location fixes sent by broadcast and feeds them into the tracker's GPS listener, where
 * they compete with real GPS fixes in publishLocation. It registers itself on construction, and
 * LocationTracker.stopRemoteGps unregisters it.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

final class RemoteGpsReceiver extends BroadcastReceiver {
    final LocationTracker owner; // not null

    public RemoteGpsReceiver(final LocationTracker o, final Context context) {
        owner = o;
        IntentFilter filter = new IntentFilter();
        filter.addAction("hr.zalritro.arthur.remote_gps");
        context.registerReceiver(this, filter);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("hr.zalritro.arthur.remote_gps")) {
            Location location = intent.getParcelableExtra("hr.zalritro.arthur.location");
            if (location != null) {
                // Each received fix also marks GPS as available to native code.
                Natives.setGpsStatus(true);
                owner.listeners[0].onLocationChanged(location);
            }
        }
    }
}
