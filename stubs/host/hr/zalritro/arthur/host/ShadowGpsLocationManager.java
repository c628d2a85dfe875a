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
 * GpsStatus listeners for apps that target API 29 or lower, while Robolectric refuses them on
 * every API level above 30. simulateGpsStatus hands a satellite status to the listeners as the
 * GPS would.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 29) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
        listeners().add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners().remove(listener);
    }

    public void simulateGpsStatus(GnssStatus status) throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName(LocationManager.class.getName() + "$GpsStatusTransport"),
                "sGnssStatus", status);
        for (GpsStatus.Listener listener : getGpsStatusListeners()) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    private Set<GpsStatus.Listener> listeners() {
        return ReflectionHelpers.getField(this, "gpsStatusListeners");
    }
}
