/*
 * Runs on the main looper and carries out the requests that LocationTracker and CompassSensor post
 * to the tracker's handler. Messages 43 and 44 start or stop both location providers, the GPS
 * status listener and the compass together, while 45 and 46 start or stop only the compass.
 */
package hr.zalritro.arthur.common;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

final class LocationMessageHandler implements Handler.Callback {
    final LocationTracker owner; // not null

    LocationMessageHandler(final LocationTracker o) {
        owner = o;
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        boolean handled = true;
        // Without a location manager no branch runs, yet handled stays true, so every message is
        // reported as handled.
        if (owner.locationManager != null) {
            switch (msg.what) {
                case 43: // start location updates
                    // gpsActive keeps the listeners from being registered twice. It is set only
                    // after both providers and the compass have been requested.
                    if (owner.locationManager != null && !owner.gpsActive) {
                        owner.locationManager.addGpsStatusListener(owner.gpsStatusListener);
                        owner.requestProvider(LocationManager.GPS_PROVIDER, owner.listeners[0]);
                        owner.requestProvider(LocationManager.NETWORK_PROVIDER, owner.listeners[1]);

                        owner.compassSensor.start();

                        owner.gpsActive = true;
                    }
                    break;
                case 44: // stop location updates
                    if (owner.locationManager != null && owner.gpsActive) {
                        // Removal failures are swallowed, so the compass is still stopped and
                        // gpsActive is still cleared.
                        try {
                            owner.locationManager.removeUpdates(owner.listeners[0]);
                            owner.locationManager.removeUpdates(owner.listeners[1]);
                            owner.locationManager.removeGpsStatusListener(owner.gpsStatusListener);
                        } catch (Exception ex) {
                        }

                        owner.compassSensor.stop();
                        owner.gpsActive = false;
                    }
                    break;

                case 45: // start compass
                    owner.compassSensor.start();
                    break;

                case 46: // stop compass
                    owner.compassSensor.stop();
                    break;

                default:
                    handled = false;
            }
        }
        return handled;
    }
}
