/*
 * Turns a Google Map's camera to follow the device's compass heading. It combines accelerometer
 * and magnetometer readings into an azimuth, then corrects it by the local magnetic declination.
 * The declination is computed once, in the constructor, from the camera target and the clock at
 * that moment. install registers one listener for both sensors: accelerometer events only store
 * the gravity vector, and each magnetometer event recomputes the heading and animates the camera.
 * uninstall needs a prior install, since it uses the sensor manager that install sets.
 */
package br.com.cynorel.app.extras;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CompassMap {

	private SensorEventListener sensorListener;
	private SensorManager sensorManager;
	private GoogleMap map;

	/**
	 * Degrees, positive east of true north; adding it to the magnetic azimuth gives a true
	 * bearing.
	 */
	private final float declination;

	public CompassMap(GoogleMap map) {
		super();
		this.map = map;

		LatLng ll = map.getCameraPosition().target;
		float latitude = (float) ll.latitude;
		float longitude = (float) ll.longitude;
		long mytime = System.currentTimeMillis();
		GeomagneticField field = new GeomagneticField(latitude, longitude, 0, mytime);

		declination = field.getDeclination();
	}

	public void install(Context context) {
		sensorListener = new SensorEventListener() {

			// Bearing last applied to the camera, starting at 0, so a first heading of 3° does not
			// move the camera.
			float last = 0f;
			float[] mags = new float[3];
			float[] grav = new float[3];
			// A 16-element (4x4) matrix, which both getRotationMatrix and getOrientation accept.
			float[] R = new float[16];

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				int type = event.sensor.getType();

				// the bearing is only recomputed on magnetic field updates
				if (type == Sensor.TYPE_ACCELEROMETER) {
					for (int i = 0; i < 3; i++) {
						grav[i] = event.values[i];
					}
					return;
				} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
					for (int i = 0; i < 3; i++) {
						mags[i] = event.values[i];
					}
				} else {
					return;
				}

				// This returns false when gravity is too weak to orient, as in free fall or before
				// any accelerometer reading has arrived.
				if (SensorManager.getRotationMatrix(R, null, grav, mags)) {
					// getOrientation writes azimuth, pitch and roll in radians into its second
					// argument, so mags is overwritten here until the next magnetic event copies
					// fresh values in.
					float[] values = SensorManager.getOrientation(R, mags);
					// 57.2957795 is 180/π, converting radians to degrees.
					float rotation = values[0] * 57.2957795f;
					rotation = rotation + declination;
					// Example: an azimuth of -30° with a declination of -20° gives -50°, stored as
					// 310°.
					if (rotation < 0.0f) {
						rotation += 360.0f;
					}

					// Example: with last at 90, a new bearing of 93 is ignored and 96 is applied.
					if (Math.abs(last - rotation) >= 5.0f) {
						last = rotation;

						CameraPosition cp = map.getCameraPosition();

						// Copying the current position keeps target, zoom and tilt, so only the
						// bearing changes.
						CameraPosition newCp = CameraPosition.builder(cp).bearing(rotation).build();
						map.animateCamera(CameraUpdateFactory.newCameraPosition(newCp));
					}
				}
			}
		};

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor;

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void uninstall(boolean animate) {
		// Passing only the listener removes it from both sensors.
		sensorManager.unregisterListener(sensorListener);
		sensorManager = null;
		sensorListener = null;

		CameraPosition cp = map.getCameraPosition();
		// A bearing of 0 puts north back at the top.
		CameraPosition newCp = CameraPosition.builder(cp).bearing(0).build();
		
		if (animate) {
			map.animateCamera(CameraUpdateFactory.newCameraPosition(newCp));
		} else {
			map.moveCamera(CameraUpdateFactory.newCameraPosition(newCp));
		}
	}
}
