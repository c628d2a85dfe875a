/*
 * On each GPS status event, sends the engine a start call with the satellite count, then one
 * satelliteData call per satellite, then an end call.
 */
package hr.zalritro.arthur.common;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Hands the satellites of each GPS status to the engine.
 */
final class GpsStatusCallback implements GpsStatus.Listener
{
    final LocationTracker owner; // not null

    GpsStatusCallback(final LocationTracker o)
    {
        owner = o;
    }

    @Override
    public final void onGpsStatusChanged(final int event)
    {
        final GpsStatus status = owner.locationManager.getGpsStatus(null);
        int count = 0;

        // The count needs its own first pass because the satellites come as an Iterable, and the
        // count must reach the engine before any satellite data.
        for (GpsSatellite satellite : status.getSatellites())
            count++;

        Natives.startSatellites(count);

        for (GpsSatellite satellite : status.getSatellites())
            Natives.satelliteData(satellite.usedInFix(), satellite.getElevation(), satellite.getAzimuth(),
                    satellite.getPrn(), satellite.getSnr());

        Natives.endSatellites();
    }
}
