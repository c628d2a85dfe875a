/*
 * Keeps the latest fix from one location provider, together with the uptime at which it arrived.
 * It reports GPS availability changes to native code and shows a toast when GPS goes away.
 * LocationTracker holds one instance per provider and reads getLocation and getAgeMillis to pick a
 * fix.
 */
package hr.zalritro.arthur.common;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

final class LocationProviderListener implements LocationListener {
    final LocationTracker owner; // not null
    private Location lastLocation;
    private long lastUpdateTime;

    public LocationProviderListener(final LocationTracker o) {
        owner = o;
        lastUpdateTime = 0;
        lastLocation = null;
    }

    public final Location getLocation() {
        return lastLocation;
    }

    public final long getAgeMillis() {
        // Age is measured from when the fix was delivered, not from the fix's own timestamp.
        // Before any fix arrives, it equals the whole uptime, which is far above the tracker's
        // 10000 ms limit.
        return SystemClock.uptimeMillis() - lastUpdateTime;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // A fix at exactly latitude 0 and longitude 0 is dropped.
        if (location.getLatitude() != 0 || location.getLongitude() != 0) {
            lastLocation = location;
            lastUpdateTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public final void onProviderDisabled(final String provider) {
        if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(owner.service, StringIds.gpsDisabledMessage, Toast.LENGTH_LONG).show();
            Natives.setGpsStatus(false);
        }
    }

    @Override
    public final void onProviderEnabled(final String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            Natives.setGpsStatus(true);
        }
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
        if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            // Both loss states clear the stored fix so it is no longer picked. Only OUT_OF_SERVICE
            // also shows the toast and reports GPS as off.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    lastLocation = null;
                    Toast.makeText(owner.service, StringIds.gpsDisabledMessage, Toast.LENGTH_LONG).show();
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    lastLocation = null;
            }
            Natives.setGpsStatus(status != LocationProvider.OUT_OF_SERVICE);
        }
    }
}
