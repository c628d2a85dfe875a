/*
 * Combines GPS, network, remote and compass input into one location sent to native code. Two
 * LocationProviderListener instances collect GPS and network fixes, RemoteGpsReceiver feeds
 * broadcast fixes into the GPS listener, and CompassSensor supplies a heading. Starting and
 * stopping go through messages 43 and 44 on a main-looper handler. publishLocation picks the
 * better fix, corrects the heading for declination and calls Natives.setLocation.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public final class LocationTracker {
    final AppService service; // not null
    final LocationManager locationManager;
    final CompassSensor compassSensor; // not null
    /**
     * Index 0 holds GPS fixes and index 1 holds network fixes; LocationMessageHandler and
     * RemoteGpsReceiver rely on this order.
     */
    LocationProviderListener[] listeners = {new LocationProviderListener(this), new LocationProviderListener(this)}; // gps, network
    GpsStatus.Listener gpsStatusListener = new GpsStatusCallback(this);
    /**
     * Written only by LocationMessageHandler on the handler thread; publishLocation reads it to
     * decide whether to publish or to ask for a start.
     */
    boolean gpsActive;
    Handler handler;
    private long lastFixTime = 0;

    private RemoteGpsReceiver remoteReceiver = null;

    public LocationTracker(AppService s) {
        service = s;
        handler = new Handler(Looper.getMainLooper(), new LocationMessageHandler(this));
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            // no location service
            Natives.setGpsStatus(false);
        }


        remoteReceiver = new RemoteGpsReceiver(this, service);

        compassSensor = new CompassSensor(this, service);
    }

    /**
     * Asks for updates every 1000 ms with no minimum distance, then feeds the last known fix
     * straight in so a location is available before the first update. Any exception is swallowed
     * and leaves that listener without updates.
     */
    final void requestProvider(final String provider, final LocationProviderListener listener) {
        try {
            locationManager.requestLocationUpdates(provider, 1000L, 0, listener);
            final Location lastKnown = locationManager.getLastKnownLocation(provider);
            if (lastKnown != null) {
                listener.onLocationChanged(lastKnown);
            }
        } catch (Exception ex) {
        }
    }

    public final void stopRemoteGps() {
        if (remoteReceiver != null) {
            try {
                service.unregisterReceiver(remoteReceiver);
            } catch (Exception ex) {
                // ignored
            }
            remoteReceiver = null;
        }
    }

    public final void publishLocation() {
        if (gpsActive) {
            // low-weight location send, NOT blocking.
            final LocationProviderListener gpsListener = listeners[0];
            final LocationProviderListener networkListener = listeners[1];
            final Location gps = gpsListener.getLocation();
            final Location network = networkListener.getLocation();

            final long gpsLastUpdate = gpsListener.getAgeMillis();
            final long networkLastUpdate = networkListener.getAgeMillis();

            if (gps != null) {
                lastFixTime = gps.getTime();
            }

            // A GPS fix younger than 10000 ms wins. Otherwise a network fix is used if it is
            // fresher than the GPS one, else the GPS fix, which may be stale or null. Example: GPS
            // 15000 ms old and network 2000 ms old picks network.
            final Location best = (gps != null && gpsLastUpdate < 10000) ? gps : ((network != null && networkLastUpdate < gpsLastUpdate) ? network : gps);

            if (best != null) {

                float speed = 0; //m/s
                if (best.hasSpeed()) {
                    speed = best.getSpeed();
                }

                double altitude = 0; //m
                if (best.hasAltitude()) {
                    altitude = best.getAltitude();
                }


                float bearing = best.hasBearing() ? best.getBearing() : 0; //degree

                // Passing the speed lets the compass stop or restart itself; a result of -1 means
                // no heading.
                float heading = (float) compassSensor.getHeading(speed);
                if (heading != -1) {
                    long eventMillis = best.getTime();
                    float lat = (float) best.getLatitude();
                    float lon = (float) best.getLongitude();
                    float alt = (float) altitude;

                    GeomagneticField geomagneticField = new GeomagneticField(lat, lon, alt, eventMillis);
                    // Declination turns the magnetic heading into a true heading, which is then
                    // wrapped into 0 to 360. Example: 355 plus 8 gives 363, wrapped to 3.
                    heading += geomagneticField.getDeclination();


                    if (heading < 0) {
                        heading = 360 + heading;
                    } else if (heading > 360) {
                        heading = heading - 360;
                    }
                }


                Natives.setLocation(best.getLongitude(), best.getLatitude(), best.getTime(),
                        speed,
                        bearing, best.getAccuracy(),
                        altitude, heading);
            }
        } else {
            // While inactive, nothing is published and a start request is posted instead.
            requestStart();
        }
    }

    public final void requestStart() {
        // 43: start location updates
        if (!handler.hasMessages(43)) {
            handler.sendEmptyMessage(43);
        }
    }

    public final void requestStop() {
        // 44: stop location updates
        if (gpsActive && !handler.hasMessages(44)) {
            handler.sendEmptyMessage(44);
        }
    }

}
