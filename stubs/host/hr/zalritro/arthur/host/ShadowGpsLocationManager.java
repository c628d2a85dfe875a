package hr.zalritro.arthur.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's location service where Robolectric's differs from it: Android keeps
 * GpsStatus listeners and answers getGpsStatus for apps that target API 29 or lower, while
 * Robolectric refuses both on every API level above 30. simulateGpsStatus hands a satellite
 * status to the listeners as the GPS would.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkTarget();
        listeners().add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkTarget();
        listeners().remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        checkTarget();
        return GpsStatus.create(gnssStatus, 0);
    }

    public void simulateGpsStatus(GnssStatus status) {
        gnssStatus = status;
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    private static void checkTarget() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 29) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }
}
