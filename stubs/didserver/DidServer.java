// Stand-in for the SDK's remote "did" server, which can't be had here: a small HTTP server on
// 127.0.0.1, plain Java on the JDK, that answers the SDK's requests from what they carry and keeps
// what it was sent, so that tests and the example can read it.
package didserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paths, under /did: the device id requests (rest/device/deviceId/asyn/flatten and syn/flatten),
 * the version check (rest/update/sdk) with the files it names (files/...), event rows
 * (rest/event/upload), text screening (rest/device/textDiscern), crash reports (sdk/errors) and
 * the background service's uploads (rest/device/dynamic/upload).
 */
public final class DidServer {
	public static final String BASE_PATH = "/did";
	private static final byte[] CIPHER_KEY = "caesar-did-2017!".getBytes(StandardCharsets.UTF_8);
	private static final String[] DEVICE_FIELDS = { "android_id", "brand", "manufacturer", "model", "device", "os_version" };
	private static final String[] ABIS = { "x32", "x86", "x64", "x64", "arm32", "arm", "arm64", "arm64" };

	/** Decrypted fingerprints of the device id requests, in arrival order. */
	public final List<JSONObject> deviceRequests = new CopyOnWriteArrayList<>();
	/** Event rows taken by rest/event/upload. */
	public final List<JSONObject> events = new CopyOnWriteArrayList<>();
	/** Decoded crash reports. */
	public final List<JSONObject> crashes = new CopyOnWriteArrayList<>();
	/** The background service's uploads, each with its type and data. */
	public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
	/** Texts that rest/device/textDiscern screened. */
	public final List<String> texts = new CopyOnWriteArrayList<>();
	/** Bodies of the version checks. */
	public final List<Map<String, String>> versionChecks = new CopyOnWriteArrayList<>();

	private final HttpServer server;
	private final File updateFolder;
	private final List<String> words;
	private volatile boolean failing = false;

	/**
	 * port 0 takes a free port; updateFolder holds priderex_VERSION.dex and ABI/libpriderex_VERSION.so
	 * files (may be null); words are what text screening looks for.
	 */
	public DidServer(int port, File updateFolder, List<String> words) throws IOException {
		this.updateFolder = updateFolder;
		this.words = words == null ? new ArrayList<>() : words;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, this::handle);
	}

	public DidServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	/** While failing, every request gets HTTP 503. */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CIPHER_KEY, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
		try {
			if (failing) {
				send(exchange, 503, "unavailable".getBytes(StandardCharsets.UTF_8), "text/plain");
			} else if (path.startsWith("/files/")) {
				File file = new File(updateFolder, path.substring("/files/".length()));
				if (updateFolder == null || !file.isFile() || path.contains("..")) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
				}
			} else {
				Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
				String appId = exchange.getRequestHeaders().getFirst("appId");
				String appKey = exchange.getRequestHeaders().getFirst("appKey");
				JSONObject answer;
				if (isBlank(appId) || isBlank(appKey)) {
					answer = status("104").put("errorMessage", "appId or appKey is missing");
				} else {
					answer = answer(path, form, appId);
				}
				if (answer == null) {
					send(exchange, 404, new byte[0], "text/plain");
				} else {
					send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
				}
			}
		} catch (Exception e) {
			send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private JSONObject answer(String path, Map<String, String> form, String appId) throws Exception {
		switch (path) {
		case "/rest/device/deviceId/asyn/flatten":
		case "/rest/device/deviceId/syn/flatten":
			return deviceId(new JSONObject(decrypt(form.get("fp"))), appId);
		case "/rest/update/sdk":
			versionChecks.add(form);
			return versions();
		case "/rest/event/upload":
			JSONArray rows = new JSONArray(decrypt(form.get("stat")));
			for (int i = 0; i < rows.length(); i++) {
				events.add(rows.getJSONObject(i));
			}
			return status("1").put("count", rows.length());
		case "/rest/device/textDiscern":
			String text = decrypt(form.get("fp"));
			texts.add(text);
			JSONArray hits = new JSONArray();
			for (String word : words) {
				if (text.contains(word)) {
					hits.put(word);
				}
			}
			return status("1").put("hits", hits).put("result", hits.length() == 0 ? "pass" : "reject");
		case "/sdk/errors":
			crashes.add(new JSONObject(new String(Base64.getDecoder().decode(form.get("fp")), StandardCharsets.UTF_8)));
			return status("1");
		case "/rest/device/dynamic/upload":
			JSONObject upload = new JSONObject(decrypt(form.get("fp")));
			uploads.add(upload);
			return status("1").put("type", upload.optString("type"));
		default:
			return null;
		}
	}

	/**
	 * The same device fields give the same uuid, and with the same app id the same device id. The
	 * score starts at 100 and loses points for each missing device field, for no installed apps and
	 * for a model or brand that names an emulator.
	 */
	private JSONObject deviceId(JSONObject fp, String appId) throws Exception {
		deviceRequests.add(fp);
		StringBuilder identity = new StringBuilder();
		int score = 100;
		for (String field : DEVICE_FIELDS) {
			String value = fp.optString(field, "");
			identity.append(value).append('|');
			if (value.isEmpty()) {
				score -= 10;
			}
		}
		String apps = fp.optString("apps", "[]");
		if (apps.isEmpty() || new JSONArray(apps).length() == 0) {
			score -= 10;
		}
		String model = (fp.optString("model") + " " + fp.optString("brand")).toLowerCase(Locale.ROOT);
		for (String emulator : Arrays.asList("generic", "emulator", "sdk_gphone", "robolectric")) {
			if (model.contains(emulator)) {
				score -= 30;
				break;
			}
		}
		String uuid = md5("uuid|" + identity);
		String deviceId = md5("did|" + appId + "|" + uuid);
		return status("1").put("uuid", encrypt(uuid)).put("deviceId", encrypt(deviceId))
				.put("repScore", encrypt(String.valueOf(Math.max(score, 0))));
	}

	private static final Pattern DEX = Pattern.compile("priderex_(.+)\\.dex");
	private static final Pattern SO = Pattern.compile("libpriderex_(.+)\\.so");

	/**
	 * The newest dex in the folder and, per ABI folder, the newest so, with their MD5s and URLs.
	 */
	private JSONObject versions() throws Exception {
		JSONObject answer = new JSONObject();
		String[] dex = newest(updateFolder, DEX);
		if (dex != null) {
			answer.put("dynamic_version", dex[0]).put("dex_version", dex[0]).put("dex_md5", dex[1])
					.put("dex_url", baseUrl() + "/files/" + dex[2]);
		}
		for (int i = 0; i < ABIS.length; i += 2) {
			String[] so = newest(updateFolder == null ? null : new File(updateFolder, ABIS[i]), SO);
			if (so != null) {
				answer.put("so_version", so[0]).put("so_" + ABIS[i + 1] + "_md5", so[1])
						.put("so_" + ABIS[i + 1] + "_url", baseUrl() + "/files/" + ABIS[i] + "/" + so[2]);
			}
		}
		return answer;
	}

	/** {version, md5, name} of the file with the highest version, or null. */
	private static String[] newest(File folder, Pattern pattern) throws Exception {
		String[] best = null;
		File[] files = folder == null ? null : folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			Matcher m = pattern.matcher(file.getName());
			if (m.matches() && (best == null || compareVersions(m.group(1), best[0]) > 0)) {
				best = new String[] { m.group(1), md5(Files.readAllBytes(file.toPath())), file.getName() };
			}
		}
		return best;
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static JSONObject status(String status) throws Exception {
		return new JSONObject().put("status", status);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String md5(String text) throws Exception {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] bytes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Runs the server alone: DidServer [port] [update folder] [word,word,...]
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = args.length > 1 ? new File(args[1]) : null;
		List<String> words = args.length > 2 ? Arrays.asList(args[2].split(",")) : new ArrayList<>();
		DidServer server = new DidServer(port, folder, words).start();
		System.out.println("did server listening at " + server.baseUrl());
	}
}
