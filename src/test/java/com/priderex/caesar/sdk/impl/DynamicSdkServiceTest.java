package com.priderex.caesar.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.priderex.caesar.sdk.SdkTestBase;
import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.service.DynamicSdkService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class DynamicSdkServiceTest extends SdkTestBase {

	private JSONObject upload(String type) {
		for (JSONObject upload : server.uploads) {
			if (type.equals(upload.optString("type"))) {
				return upload;
			}
		}
		return null;
	}

	@Test
	public void serviceSamplesSensorsAndUploadsThem() throws Exception {
		CommonUtils.saveAppId(app, "app-1");
		CommonUtils.saveAppKey(app, "key-1");
		CommonUtils.saveDidUrl(app, server.baseUrl());
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		sensors.addSensor(light);
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2);
		location.setLongitude(121.5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

		ServiceController<DynamicSdkService> service = Robolectric.buildService(DynamicSdkService.class).create().startCommand(0, 1);
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), light));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, 9.8f, 0.1f }).build());

		waitFor(() -> upload("1") != null && upload("2") != null && upload("3") != null);
		JSONArray samples = new JSONObject(upload("1").getString("data")).getJSONArray("samples");
		assertEquals(20, samples.length());
		assertEquals(9.8, samples.getJSONObject(19).getJSONArray("acc").getDouble(1), 0.001);
		assertEquals(31.2, new JSONObject(upload("2").getString("data")).getDouble("lat"), 0.001);
		assertTrue(new JSONObject(upload("3").getString("data")).has("local_addresses"));
		waitFor(() -> sensors.getListeners().isEmpty());

		// the next start samples again; a failed connection upload is logged
		server.setFailing(true);
		service.startCommand(0, 2);
		assertEquals(1, sensors.getListeners().size());
		waitFor(() -> ShadowLog.getLogsForTag("PriderexLog").stream()
				.anyMatch(log -> log.msg.startsWith("upload of the connection info failed")));
		service.destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
