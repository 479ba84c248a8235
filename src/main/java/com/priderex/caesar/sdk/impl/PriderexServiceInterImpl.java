package com.priderex.caesar.sdk.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.device.DeviceInfoCollector;
import com.priderex.caesar.sdk.device.DidManager;
import com.priderex.caesar.sdk.net.request.ApiRequest;
import com.priderex.caesar.sdk.util.log.DebugLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The background service's worker: samples the device's sensors twenty times and uploads them
 * (type 1) with the last known location (type 2); started online, it first uploads the cell info
 * and the data connection (type 3).
 */
public final class PriderexServiceInterImpl {
	private static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
			Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION,
			Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
			Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_SIGNIFICANT_MOTION,
			Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE,
			Sensor.TYPE_PROXIMITY };
	private static final long SAMPLE_PERIOD_MS = 100;
	private static final String UPLOAD_PATH = "/rest/device/dynamic/upload";

	float[] accelerometerValues;
	float[] gyroValues;
	float[] magneticValues;
	float[] orientationValues;
	float[] gravityValues;
	float[] linearAccValues;
	float[] rotationValues;
	float[] stepValues;
	float[] geomagneticRotationValues;
	float[] gameRotationValues;
	float[] uncalibratedMagneticValues;
	float[] significantMotionValues;
	float[] ambientValues;
	float[] humidityValues;
	float[] lightValues;
	float[] pressureValues;
	float[] proximityValues;

	boolean sending = false;
	boolean online = false;
	int tickCount = 0;
	Timer sampleTimer;

	private Context context;
	private SensorManager sensorManager;
	private SensorValueListener sensorListener;
	private JSONArray samples = new JSONArray();
	private JSONArray cellInfo = new JSONArray();
	private Map connectionParams;

	public PriderexServiceInterImpl(Context context) {
		this.context = context;
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Runs the init task once the service is started; online tells whether a network is up.
	 */
	public void start(boolean online) {
		this.online = online;
		new PriderexInitTask(this).run();
	}

	void startSensorSampling() {
		samples = new JSONArray();
		tickCount = 0;
		sensorListener = new SensorValueListener(this);
		for (int type : SENSOR_TYPES) {
			Sensor sensor = sensorManager.getDefaultSensor(type);
			if (sensor != null) {
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		sampleTimer = new Timer();
		sampleTimer.schedule(new SensorRecordTask(this), SAMPLE_PERIOD_MS, SAMPLE_PERIOD_MS);
	}

	void recordSensorData() {
		JSONObject sample = new JSONObject();
		synchronized (sensorListener) {
			put(sample, "acc", accelerometerValues);
			put(sample, "gyro", gyroValues);
			put(sample, "mag", magneticValues);
			put(sample, "ori", orientationValues);
			put(sample, "gra", gravityValues);
			put(sample, "lacc", linearAccValues);
			put(sample, "rot", rotationValues);
			put(sample, "step", stepValues);
			put(sample, "grot", geomagneticRotationValues);
			put(sample, "gamerot", gameRotationValues);
			put(sample, "umag", uncalibratedMagneticValues);
			put(sample, "motion", significantMotionValues);
			put(sample, "temp", ambientValues);
			put(sample, "hum", humidityValues);
			put(sample, "light", lightValues);
			put(sample, "pres", pressureValues);
			put(sample, "prox", proximityValues);
		}
		put(sample, "t", System.currentTimeMillis());
		samples.put(sample);
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			if (value instanceof float[]) {
				JSONArray array = new JSONArray();
				for (float f : (float[]) value) {
					array.put((double) f);
				}
				value = array;
			}
			json.put(key, value);
		} catch (Exception e) {
		}
	}

	void uploadSensorSampleData() {
		JSONObject data = new JSONObject();
		put(data, "samples", samples);
		upload(1, data);
	}

	/**
	 * The newest last known location of any provider; nothing is sent without one.
	 */
	void uploadLocationData() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location latest = null;
		try {
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (latest == null || location.getTime() > latest.getTime())) {
					latest = location;
				}
			}
		} catch (SecurityException e) {
			DebugLog.log("no location permission");
		}
		if (latest != null) {
			JSONObject data = new JSONObject();
			put(data, "provider", latest.getProvider());
			put(data, "lat", latest.getLatitude());
			put(data, "lng", latest.getLongitude());
			put(data, "accuracy", (double) latest.getAccuracy());
			put(data, "time", latest.getTime());
			upload(2, data);
		}
	}

	void unregisterSensorListeners() {
		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}

	/**
	 * Stops the sampling and releases the sensors.
	 */
	public void release() {
		if (sampleTimer != null) {
			sampleTimer.cancel();
		}
		unregisterSensorListeners();
		sending = false;
	}

	void loadInitCellInfo() {
		cellInfo = new JSONArray();
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			List<CellInfo> cells = manager.getAllCellInfo();
			if (cells != null) {
				for (CellInfo cell : cells) {
					cellInfo.put(cell.toString());
				}
			}
		} catch (SecurityException e) {
			DebugLog.log("no cell info permission");
		}
	}

	/**
	 * Uploads the active data connection (network type, local addresses, proxy) with the cell info.
	 */
	void uploadDataConnection() {
		JSONObject data = new JSONObject();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			put(data, "network", info.getTypeName());
			put(data, "subtype", info.getSubtypeName());
		}
		JSONArray addresses = new JSONArray();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress()) {
						addresses.put(address.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
		}
		put(data, "local_addresses", addresses);
		put(data, "proxy", System.getProperty("http.proxyHost", "") + ":" + System.getProperty("http.proxyPort", ""));
		put(data, "cells", cellInfo);
		upload(3, data);
	}

	void logConnectionUploadFailure() {
		DebugLog.log("upload of the connection info failed, params: " + connectionParams);
	}

	private void upload(int type, JSONObject data) {
		Map params = new HashMap();
		params.put("type", String.valueOf(type));
		params.put("data", data.toString());
		params.put("sessionId", CommonUtils.getSessionId(context));
		params.put("uuid", CommonUtils.getUuid(context));
		if (type == 3) {
			connectionParams = params;
		}
		// The service runs in its own process, where only the saved url is known.
		String serverUrl = CommonUtils.getServerUrl(context);
		String url = (TextUtils.isEmpty(serverUrl) ? DidManager.didUrl : serverUrl) + UPLOAD_PATH;
		ApiRequest request = new ApiRequest(CommonUtils.getAppId(context), CommonUtils.getAppKey(context), url, params,
				null, new DynamicUploadCallback(type), new TaskResultCallback(this, type));
		request.setEncrypted(true);
		request.setRequestType("fp");
		DeviceInfoCollector.getInstance(context).getRequestManager(context).add(request);
	}
}
