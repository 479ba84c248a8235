package com.priderex.caesar.sdk.net.request;

import com.priderex.caesar.sdk.device.CommonUtils;
import com.priderex.caesar.sdk.net.ErrorListener;
import com.priderex.caesar.sdk.net.RequestError;
import com.priderex.caesar.sdk.net.RequestTimeoutError;
import com.priderex.caesar.sdk.net.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP POST of form fields to the did server, answered with a JSON object. The app id and key
 * go as headers beside the given ones. An encrypted request sends a single field, named by its
 * request type, that holds the encrypted JSON of the params.
 */
public class ApiRequest {
	private static final int TIMEOUT_MS = 15000;

	private final String appId;
	private final String appKey;
	private final String url;
	private final Map params;
	private final Map headers;
	private final ResponseListener listener;
	private final ErrorListener errorListener;
	private boolean encrypted;
	private String requestType;
	private boolean shouldCache;

	public ApiRequest(String appId, String appKey, String url, Map params, Map headers, ResponseListener listener,
			ErrorListener errorListener) {
		this.appId = appId;
		this.appKey = appKey;
		this.url = url;
		this.params = params == null ? new HashMap() : params;
		this.headers = headers == null ? new HashMap() : headers;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setShouldCache(boolean shouldCache) {
		this.shouldCache = shouldCache;
	}

	private String formBody() throws IOException {
		Map fields = params;
		if (encrypted) {
			fields = new HashMap();
			fields.put(requestType, CommonUtils.encrypt(CommonUtils.mapToJson(params)));
		}
		StringBuilder body = new StringBuilder();
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return body.toString();
	}

	/**
	 * Sends the request on the calling thread and returns the answer as a JSONObject.
	 */
	public JSONObject execute() throws RequestError {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(shouldCache);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
			if (appId != null) {
				connection.setRequestProperty("appId", appId);
			}
			if (appKey != null) {
				connection.setRequestProperty("appKey", appKey);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(formBody().getBytes("UTF-8"));
			}
			int code = connection.getResponseCode();
			if (code >= 300) {
				throw new RequestError(code, "HTTP " + code, null);
			}
			return new JSONObject(readAll(connection.getInputStream()));
		} catch (SocketTimeoutException e) {
			throw new RequestTimeoutError(e);
		} catch (IOException e) {
			throw new RequestError(0, e.toString(), e);
		} catch (JSONException e) {
			throw new RequestError(0, "unreadable answer: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Hands what execute gave, an answer or a RequestError, to the matching listener.
	 */
	public void deliver(Object result) {
		if (result instanceof RequestError) {
			if (errorListener != null) {
				errorListener.onError((RequestError) result);
			}
		} else if (listener != null) {
			listener.onResponse(result);
		}
	}
}
