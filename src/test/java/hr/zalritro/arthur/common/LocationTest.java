/*
 * Checks how location, provider state, compass heading and satellite data flow from the Android
 * location and sensor services into the engine's setLocation, setGpsStatus and satellite calls.
 * Fixes come either from the shadow location manager or straight into the tracker's per-provider
 * listeners. publishLocation is called directly to read which fix is current. setLocation is
 * checked as longitude, latitude, time, speed, bearing, accuracy, altitude and heading, with -1 as
 * the heading when no compass value applies.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;

import hr.zalritro.arthur.host.Host;
import hr.zalritro.arthur.host.ShadowGpsLocationManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends AppTestCase {

    /**
     * Builds a fix at the given position and speed with a fixed time, accuracy 5, bearing 90 and
     * altitude 120, so only position and speed differ between calls.
     */
    static Location fix(String provider, double lat, double lon, float speed) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(1700000000000L);
        location.setAccuracy(5f);
        location.setSpeed(speed);
        location.setBearing(90f);
        location.setAltitude(120);
        return location;
    }

    /**
     * The tracker is reached through the frame scheduler singleton, so tests use it only after
     * start().
     */
    static LocationTracker tracker() {
        return FrameScheduler.getInstance().locationTracker;
    }

    /**
     * Publishes now and reads the latitude from the second setLocation argument, so tests can tell
     * which fix is current.
     */
    static double publishedLatitude() {
        tracker().publishLocation();
        return (Double) lastCall("setLocation")[1];
    }

    @Test
    public void fixFromTheLocationServiceReachesTheEngine() {
        start();
        shadowOf(tracker().locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.81, 15.98, 1f));
        Host.run(100);

        // Longitude comes first, so a fix at 45.81, 15.98 is sent as 15.98, 45.81. The heading is
        // -1 because no compass sensors were added in this test.
        assertArrayEquals(new Object[] {15.98, 45.81, 1700000000000L, 1f, 90f, 5f, 120.0, -1f}, lastCall("setLocation"));
    }

    @Test
    public void freshGpsFixWinsAndFixAtZeroIsIgnored() {
        start();
        // Listeners are used here by index: 0 takes GPS fixes, 1 network fixes.
        LocationProviderListener gps = tracker().listeners[0];
        LocationProviderListener network = tracker().listeners[1];

        network.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 44.0, 15.0, 0f));
        assertEquals(44.0, publishedLatitude(), 0);
        // A GPS fix replaces the network one. A later fix at exactly 0,0 is ignored, so the
        // latitude stays 45.
        gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 45.0, 16.0, 0f));
        assertEquals(45.0, publishedLatitude(), 0);
        gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 0, 0, 0f));
        assertEquals(45.0, publishedLatitude(), 0);

        // After 11 s with no new GPS fix the old one is still published, but a newer network fix
        // now replaces it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(45.0, publishedLatitude(), 0);
        network.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 43.0, 15.0, 0f));
        assertEquals(43.0, publishedLatitude(), 0);
    }

    @Test
    public void remoteGpsAndProviderStateReachTheEngine() {
        start();
        // A fix broadcast from a remote source reports the GPS as working and becomes the current
        // location.
        app.sendBroadcast(new Intent("hr.zalritro.arthur.remote_gps")
                .putExtra("hr.zalritro.arthur.location", fix("remote", 42.5, 18.1, 0f)));
        Host.run(50);
        assertEquals(true, lastCall("setGpsStatus")[0]);
        assertEquals(42.5, publishedLatitude(), 0);

        // Turning the GPS provider off reports false and shows a toast. Turning it on again
        // reports true.
        shadowOf(tracker().locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.run(50);
        assertEquals(false, lastCall("setGpsStatus")[0]);
        assertEquals("GPS is disabled", ShadowToast.getTextOfLatestToast());
        shadowOf(tracker().locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.run(50);
        assertEquals(true, lastCall("setGpsStatus")[0]);
    }

    @Test
    public void compassHeadingIsCorrectedAndStopsWhileFast() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(magnetic);
        shadowOf(sensors).addSensor(accelerometer);
        start();
        LocationProviderListener gps = tracker().listeners[0];
        // The expected correction uses the same position, altitude and time as the fixes. A
        // negative declination is wrapped into 0..360, so -3 would be expected as 357.
        float declination = new GeomagneticField(45.81f, 15.98f, 120f, 1700000000000L).getDeclination();

        gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 45.81, 15.98, 1f));
        pointNorth(sensors, magnetic, accelerometer);
        Host.run(50);
        assertEquals(declination < 0 ? 360 + declination : declination, (Float) lastCall("setLocation")[7], 0.5f);

        // At speed 5 the heading drops to -1 and the sensor listeners are unregistered. Back at
        // speed 1 they are registered again and the corrected heading returns.
        gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 45.81, 15.98, 5f));
        Host.run(200);
        assertEquals(-1f, lastCall("setLocation")[7]);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        gps.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 45.81, 15.98, 1f));
        Host.run(50);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        pointNorth(sensors, magnetic, accelerometer);
        Host.run(50);
        assertEquals(declination < 0 ? 360 + declination : declination, (Float) lastCall("setLocation")[7], 0.5f);
    }

    /**
     * Gravity along z with the field along +y and pointing down is a flat device facing magnetic
     * north. The raw azimuth is therefore 0 and only the declination remains.
     */
    private static void pointNorth(SensorManager sensors, Sensor magnetic, Sensor accelerometer) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 22f, -42f}).build());
    }

    @Test
    public void satellitesOfEachGpsStatusReachTheEngine() {
        start();
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 20f, 10f, 300f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 35f, 40f, 120f, true, true, true, false, 0f, false, 0f)
                .build();
        ShadowGpsLocationManager location = Shadow.extract(tracker().locationManager);
        location.simulateGpsStatus(status);

        // Each satellite is sent as used-in-fix, elevation, azimuth, id and signal strength. The
        // builder's first entry (id 7, strength 20, elevation 10, azimuth 300, not in the fix)
        // arrives as {false, 10, 300, 7, 20}. startSatellites gets the count 2, and there is a
        // single endSatellites call.
        assertArrayEquals(new Object[] {2}, lastCall("startSatellites"));
        assertEquals(2, calls("satelliteData").size());
        assertArrayEquals(new Object[] {false, 10f, 300f, 7, 20f}, calls("satelliteData").get(0));
        assertArrayEquals(new Object[] {true, 40f, 120f, 12, 35f}, calls("satelliteData").get(1));
        assertEquals(1, calls("endSatellites").size());
    }
}
