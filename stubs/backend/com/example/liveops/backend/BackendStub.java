// Stand-in for the game-operations backend and its tracking hosts: one HTTPS server on 127.0.0.1:443
// (every host the library names resolves there through the test JVM's hosts file), routed by path.
// Replies are computed from the requests; every request is recorded so a test or a run can read it.
// It also stands in for the common SDK's tracking server, which answers a session start with the
// install's referral: the popup click tracked for that ad id, once.
package com.example.liveops.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStub {

	// The running server is kept in the system properties, so a test in another Robolectric sandbox
	// (another class loader) takes the port over instead of failing to bind it.
	private static final String KEY = "backend.stub.server";
	private static final Pattern IMAGE = Pattern.compile("/image/(\\d+)x(\\d+)\\.png");
	private static HttpServer server;
	private static final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private static final List<String> requests = new ArrayList<String>();
	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>(); // appKey/userId
	private static final Map<String, String> registrations = new HashMap<String, String>(); // puid or adid
	private static final Map<String, Boolean> pushEnabled = new HashMap<String, Boolean>(); // puid
	private static final List<JSONObject> referred = new ArrayList<JSONObject>(); // clicks answered
	private static JSONArray popupSpaces = new JSONArray();
	private static int revision = 0;
	private static int lastObjectId = 0;

	public static void start() throws Exception {
		synchronized (System.getProperties()) {
			Object running = System.getProperties().get(KEY);
			if (server != null && running == server) return;
			if (running instanceof HttpServer) ((HttpServer) running).stop(0);
			char[] pass = System.getProperty("stub.pass").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
			try {
				ks.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.setExecutor(Executors.newCachedThreadPool());
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) {
					serve(ex);
				}
			});
			s.start();
			server = s;
			System.getProperties().put(KEY, s);
		}
	}

	/** Bodies POSTed to the path, in order: JSON parsed, form fields as a JSONObject. */
	public static synchronized List<JSONObject> received(String path) {
		List<JSONObject> list = received.get(path);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	/** Every request in order, as "METHOD /path". */
	public static synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static synchronized void reset() {
		received.clear();
		requests.clear();
		users.clear();
		registrations.clear();
		pushEnabled.clear();
		referred.clear();
		popupSpaces = new JSONArray();
		revision = 0;
	}

	/** What getPopups hands out, under the next revision. */
	public static synchronized void setPopupSpaces(JSONArray spaces) {
		setPopupSpaces(spaces, revision + 1);
	}

	public static synchronized void setPopupSpaces(JSONArray spaces, int rev) {
		popupSpaces = spaces;
		revision = rev;
	}

	private static void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m = IMAGE.matcher(path);
			byte[] out;
			String type = "application/json";
			if ("GET".equals(ex.getRequestMethod()) && m.matches()) {
				synchronized (BackendStub.class) {
					requests.add("GET " + path);
				}
				out = png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
				type = "image/png";
			} else {
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				JSONObject req = parse(new String(readAll(ex.getRequestBody()), "UTF-8"), ct != null && ct.contains("form"));
				JSONObject answer;
				synchronized (BackendStub.class) {
					requests.add(ex.getRequestMethod() + " " + path);
					if (!received.containsKey(path)) received.put(path, new ArrayList<JSONObject>());
					received.get(path).add(req);
					answer = reply(path, req);
				}
				out = answer == null ? null : answer.toString().getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
			if (out != null) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static JSONObject reply(String path, JSONObject req) throws Exception {
		if (path.equals("/v1/Message/PushTrackingComplete") || path.equals("/v1/referrallink/noticelink")) {
			return new JSONObject().put("Result", true);
		}
		if (path.equals("/v1/referral")) {
			List<JSONObject> clicks = received.get("/v1/referrallink/noticelink");
			for (JSONObject click : clicks == null ? new ArrayList<JSONObject>() : clicks) {
				if (click.optBoolean("doConversion") && click.optString("ak").equals(req.optString("ak"))
						&& click.optString("agreement_key").equals(req.optString("agreement_key")) && !referred.contains(click)) {
					referred.add(click);
					return new JSONObject().put("Result", true).put("Data", new JSONObject().put("referralKey", click.getString("ck")).toString());
				}
			}
			return new JSONObject().put("Result", false);
		}
		if (path.startsWith("/v1/collections/")) {
			int rows = received.containsKey("/v1/collections/createRow") ? received.get("/v1/collections/createRow").size() : 0;
			return path.endsWith("/count") ? code(0).put("count", rows) : code(0);
		}
		if (!path.startsWith("/v1/users/")) return null;
		String appKey = req.optString("appKey");
		if (appKey.equals("")) return code(4);
		String op = path.substring("/v1/users/".length());
		if (op.equals("login")) {
			String id = appKey + "/" + req.optString("userId");
			JSONObject user = users.get(id);
			if (user == null) {
				user = new JSONObject().put("objectId", String.format("%024x", ++lastObjectId)).put("userId", req.optString("userId"));
				users.put(id, user);
			}
			user.put("sessionId", UUID.randomUUID().toString());
			return code(0).put("user", new JSONObject(user.toString()));
		} else if (op.equals("save")) {
			JSONObject user = bySession(req.optString("sessionId"));
			if (user == null) return code(6);
			JSONObject attrs = req.optJSONObject("attrs");
			for (Iterator<String> it = attrs == null ? new ArrayList<String>().iterator() : attrs.keys(); it.hasNext();) {
				String k = it.next();
				user.put(k, attrs.get(k));
			}
		} else if (op.equals("updateRegistration")) {
			for (String k : new String[] { req.optString("puid"), req.optString("adid") }) {
				if (!k.equals("")) registrations.put(k, req.optString("registrationId"));
			}
		} else if (op.equals("enablePushService")) {
			if (bySession(req.optString("sessionId")) == null) return code(6);
			if (!registrations.containsKey(req.optString("puid"))) return code(8);
			pushEnabled.put(req.optString("puid"), req.optBoolean("enable"));
		} else if (op.equals("updateAdid")) {
			String old = req.optString("old"), now = req.optString("new");
			if (old.equals("") || now.equals("")) return code(5);
			if (registrations.containsKey(old)) registrations.put(now, registrations.remove(old));
		} else if (op.equals("getPopups")) {
			// Spaces go out only when the caller's revision is not the current one.
			return code(0).put("revision", revision).put("popupSpaces", req.optInt("revision") == revision ? JSONObject.NULL : popupSpaces);
		}
		return code(0);
	}

	private static JSONObject code(int code) throws Exception {
		return new JSONObject().put("code", code);
	}

	private static JSONObject bySession(String sessionId) {
		for (JSONObject user : users.values()) {
			if (!sessionId.equals("") && sessionId.equals(user.optString("sessionId"))) return user;
		}
		return null;
	}

	private static JSONObject parse(String body, boolean form) throws Exception {
		JSONObject o = new JSONObject();
		if (body.trim().equals("")) return o;
		if (!form) return new JSONObject(body);
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			o.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return o;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static byte[] png(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) img.setRGB(x, y, 0x3366cc);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
