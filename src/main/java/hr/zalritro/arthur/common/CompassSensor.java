/*
 * Derives a compass heading in degrees from the accelerometer and magnetic field sensors.
 * onSensorChanged smooths each sensor's readings, builds a rotation matrix, adjusts it for the
 * screen rotation, and stores an azimuth from 0 to 360, where -1 means no heading. LocationTracker
 * calls getHeading with the current speed. Sustained fast movement posts a stop request and
 * slowing down posts a start request to the tracker's handler, which then calls stop or start on
 * the main thread.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

final class CompassSensor implements SensorEventListener {
    private final AppService context;// not null
    private final SensorManager sensorManager;// not null
    private final Sensor magneticSensor;
    private final Sensor accelerometer;
    final LocationTracker owner; // not null
    private float[] gravity = null;
    private float[] geomagnetic = null;
    private float[] R = new float[9];
    private float[] remappedR = new float[9];
    private float[] I = new float[9];
    private float[] orientationRad = new float[3];
    /**
     * -1 is the no-heading value. It is set whenever the sensors are stopped, fail to register, or
     * have not both reported yet.
     */
    private double azimuth = -1.0;
    /**
     * Counts consecutive getHeading calls above the speed threshold; the first slower call resets
     * it.
     */
    private int lowSpeedCount = 0;
    private boolean registered = false;

    public CompassSensor(final LocationTracker locationTracker, final AppService ctx) {
        super();
        owner = locationTracker;
        context = ctx;
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Exponential smoothing that gives the new sample a weight of 0.4 and updates output in place.
     * With no previous state, the input itself becomes the state. Example: previous 10 and new 20
     * give 10 + 0.4 * 10 = 14.
     */
    private static float[] lowPass(float[] input, float[] output) {
        if (output != null) {
            final float ALPHA = 0.4f;
            for (int i = 0; i < input.length; i++) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }
            return output;
        } else {
            return input;
        }
    }

    public final double getHeading(final float speed) {
        // 2.777778 m/s is 10 km/h.
        if (speed > 2.777778f) { // 10 km/h
            lowSpeedCount++;

            // stop the compass after moving fast for a while
            if (registered && lowSpeedCount > 5) {
                azimuth = -1.0;
                owner.handler.sendEmptyMessage(46);
            }
        } else {
            // restart the compass after slowing down
            if (!registered && lowSpeedCount > 5) {
                azimuth = -1.0;
                owner.handler.sendEmptyMessage(45);
            }

            lowSpeedCount = 0;
        }

        return azimuth;
    }

    public final void start() {
        if (!registered) {
            gravity = null;
            geomagnetic = null;
            // Either both sensors register or neither stays registered. A missing sensor or a
            // failed registration undoes the magnetic listener and leaves azimuth at -1.
            if (magneticSensor != null) {
                final boolean couldRegisterMagneticSensor = sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
                if (couldRegisterMagneticSensor) {
                    if (accelerometer != null) {
                        final boolean couldRegisterAccelerometer = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                        if (couldRegisterAccelerometer) {
                            registered = true;
                        } else {
                            sensorManager.unregisterListener(this, magneticSensor);
                            azimuth = -1.0;
                        }
                    } else {
                        sensorManager.unregisterListener(this, magneticSensor);
                        azimuth = -1.0;
                    }
                } else {
                    azimuth = -1.0;
                }
            } else {
                azimuth = -1.0;
            }
        }
    }

    // stop compass sensor updates
    public final void stop() {
        if (registered) {
            registered = false;
            gravity = null;
            geomagnetic = null;
            azimuth = -1.0;
            if (magneticSensor != null) {
                sensorManager.unregisterListener(this, magneticSensor);
            }
            if (accelerometer != null) {
                sensorManager.unregisterListener(this, accelerometer);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The values are cloned so the stored filter state does not share the event's
                // array.
                gravity = lowPass(event.values.clone(), gravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = lowPass(event.values.clone(), geomagnetic);
                break;
            default:
                break;
        }

        // There is no heading until both sensors have reported at least once.
        if (gravity == null || geomagnetic == null) {
            azimuth = -1.0;
            return;
        }

        boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
        if (success) {

            int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();


            // ROTATION_90 and ROTATION_270 remap the axes into remappedR and copy the result back
            // into R; the other rotations use the matrix unchanged.
            if (rotation == Surface.ROTATION_90) {

                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                System.arraycopy(remappedR, 0, R, 0, R.length);
            } else if (rotation == Surface.ROTATION_270) {

                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                System.arraycopy(remappedR, 0, R, 0, R.length);
            }


            SensorManager.getOrientation(R, orientationRad);
            azimuth = Math.toDegrees(orientationRad[0]);
            // Example: an azimuth of -90 degrees becomes 270.
            if (azimuth < 0.0) {
                //azimuth [-180;180]
                //later we need in [0;360]
                azimuth += 360.0;
            }
        }
    }
}
