package com.priderex.caesar.sdk.impl;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * 
 * 监听各个传感器值变化
 *
 */
final class SensorValueListener implements SensorEventListener {

    private PriderexServiceInterImpl service;

    SensorValueListener(PriderexServiceInterImpl service){
        this.service=service;
    }
    
    /**
     * Accuracy changes are ignored; only sensor values are recorded.
     */
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public final void onSensorChanged(SensorEvent event) {
        // The lock is this listener, so it excludes only other code synchronized on the same
        // listener, not readers of the service fields.
        synchronized (this) { // 同步

            // Each field keeps a reference to event.values, not a copy, and holds only the latest
            // reading of its type. Sensor types without a case are dropped.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    service.accelerometerValues = event.values;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    service.gyroValues = event.values;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    service.magneticValues = event.values;
                    break;
                case Sensor.TYPE_ORIENTATION:
                    service.orientationValues = event.values;
                    break;
                case Sensor.TYPE_GRAVITY:
                    service.gravityValues = event.values;
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    service.linearAccValues = event.values;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    service.rotationValues = event.values;
                    break;
                case Sensor.TYPE_STEP_COUNTER:
                    service.stepValues = event.values;
                    break;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    service.geomagneticRotationValues = event.values;
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    service.gameRotationValues = event.values;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                    service.uncalibratedMagneticValues = event.values;
                    break;
                case Sensor.TYPE_SIGNIFICANT_MOTION:
                    service.significantMotionValues = event.values;
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    service.ambientValues = event.values;
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    service.humidityValues = event.values;
                    break;

                case Sensor.TYPE_LIGHT:
                    service.lightValues = event.values;
                    break;
                case Sensor.TYPE_PRESSURE:
                    service.pressureValues = event.values;
                    break;
                case Sensor.TYPE_PROXIMITY:
                    service.proximityValues = event.values;
                    break;
            }
        }
    }
}
