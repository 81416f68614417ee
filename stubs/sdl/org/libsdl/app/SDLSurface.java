/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLSurface), which SDL ships with its native
 * libraries. It holds only the members GameActivity uses; with no engine here, sensor events
 * go nowhere.
 */
package org.libsdl.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView implements SensorEventListener {

    private final SensorManager mSensorManager;

    public SDLSurface(Context context) {
        // SDL's surface also hooks its holder's callbacks and key and touch input here; this one
        // only keeps the sensor manager.
        super(context);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Registers this surface for the sensor's events, or unregisters it. */
    protected void enableSensor(int sensortype, boolean enabled) {
        Sensor sensor = mSensorManager.getDefaultSensor(sensortype);
        if (enabled) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            mSensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
