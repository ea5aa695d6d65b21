package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had: a small working replacement of its HTTPS API and of its
 * HTTP file server, with all state in memory (seeded from stubs/server/seed.json), for local runs and tests.
 * <ul>
 * <li>HTTPS API on 127.0.0.1:18443 (certificate stubs/server/server.p12, trusted by the app through
 * res/raw/keystore_server_pro and keystore_server_dev): POST form or multipart with `data` (JSON), `hmac` =
 * md5(data + the secret of `channel`) and `channel`; the answer is {"msgCode":0,"msgDesc":...} or a non-zero msgCode.</li>
 * <li>HTTP files on 127.0.0.1:18080: image/load/cat/key[/thumb], sound/load/cat/key,
 * order/traveller/pic/load/agent/key/code-userid-token10 (passport pictures), doc/name (insurance terms).</li>
 * </ul>
 * It stands in for the SMS gateway too: the codes it would send are printed on its output.
 * Run from the repository root: `java -cp <classes>:<json-simple jar> stubserver.StandInServer`.
 */
public final class StandInServer {
	public static final int API_PORT = 18443;
	public static final int HTTP_PORT = 18080;
	private static final String HOST = "127.0.0.1";
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private static HttpsServer api;
	private static HttpServer files;
	private static ExecutorService pool;
	private static State state;

	private StandInServer() {
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("API   https://localhost:" + API_PORT + "/  (" + HOST + ")");
		System.out.println("files http://localhost:" + HTTP_PORT + "/  (" + HOST + ")");
		System.out.println("Seed logins (the app accepts type \"agent\"):");
		synchronized (StandInServer.class) {
			for (JSONObject u : state.users.values())
				if (!State.str(u.get("password")).isEmpty())
					System.out.println("  " + u.get("username") + " / " + u.get("password") + "  type " + u.get("type"));
		}
		Thread.currentThread().join();
	}

	/** Starts both servers once (later calls do nothing); files are found from the working directory, the repository root */
	public static synchronized void start() {
		if (api != null) return;
		try {
			if (state == null) state = new State(base());
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			});
			api = HttpsServer.create(new InetSocketAddress(HOST, API_PORT), 0);
			api.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			api.createContext("/", StandInServer::serveApi);
			api.setExecutor(pool);
			files = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
			files.createContext("/", StandInServer::serveFile);
			files.setExecutor(pool);
			// started from a daemon thread, the servers' dispatcher threads are daemons too: they never keep a test JVM alive
			Thread starter = new Thread(() -> {
				api.start();
				files.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while starting the stand-in server", e);
		} catch (IOException e) {
			// a bound server lets go of its port only once its dispatcher has run: start it to stop it
			if (api != null) {
				api.start();
				api.stop(0);
			}
			api = null;
			throw new IllegalStateException("stand-in server did not start (ports " + API_PORT + ", " + HTTP_PORT + ")", e);
		}
	}

	/** Drops every change and reloads the seed state (for tests) */
	public static synchronized void reset() {
		try {
			state = new State(base());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The last SMS code sent to a mobile, as the phone shows it ("" when none; for tests) */
	public static synchronized String smsCode(String mobile) {
		JSONObject sent = state.smsCodes.get(mobile);
		return sent == null ? "" : State.str(sent.get("code"));
	}

	/** The live token of a login ("" when logged out; for tests) */
	public static synchronized String liveToken(String username) {
		return State.str(state.userByName(username).get("token"));
	}

	/** Logs a user in as another device does: the token the app holds is no longer the live one (for tests) */
	public static synchronized void loginElsewhere(String username, String password) {
		Api.login(state, new Api.Call(State.obj("username", username, "pwd", password), Map.of(), null));
	}

	private static Path base() {
		Path fromRoot = Paths.get("stubs", "server");
		return Files.exists(fromRoot.resolve("seed.json")) ? fromRoot : Paths.get(".");
	}

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = Files.newInputStream(base().resolve("server.p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("server.p12: " + e, e);
		}
	}

	// ---------------------------------------------------------------- API

	private static void serveApi(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			Api.Route route = Api.ROUTES.get(path);
			if (route == null) {
				send(ex, 404, "text/plain; charset=utf-8", ("no API at /" + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = new HashMap<>();
			Map<String, byte[]> uploads = new HashMap<>();
			readForm(ex, form, uploads);
			JSONObject answer;
			try {
				synchronized (StandInServer.class) {
					answer = call(route, form, uploads);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			int code = State.num(answer.get("msgCode"));
			System.out.println("API /" + path + " -> " + code + (code == 0 ? "" : " (" + answer.get("msgDesc") + ")"));
			send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Checks channel and hmac (else msgCode 1), the token for calls with auth (else 12), then runs the handler */
	private static JSONObject call(Api.Route route, Map<String, String> form, Map<String, byte[]> uploads) {
		try {
			String data = form.getOrDefault("data", "");
			String secret = state.clients.get(form.getOrDefault("channel", ""));
			if (secret == null) throw new State.Fail(1, "unknown channel");
			if (!md5(data + secret).equalsIgnoreCase(form.getOrDefault("hmac", ""))) throw new State.Fail(1, "hmac mismatch");
			if (!(JSONValue.parse(data) instanceof JSONObject json)) throw new State.Fail(1, "data is not a JSON object");
			JSONObject user = route.auth() ? state.authUser(json) : null;
			return State.obj("msgCode", 0, "msgDesc", route.handler().handle(state, new Api.Call(json, uploads, user)));
		} catch (State.Fail f) {
			return State.obj("msgCode", f.code, "msgDesc", f.getMessage());
		}
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** application/x-www-form-urlencoded (UTF-8) or multipart/form-data: text parts into form, file parts into uploads */
	private static void readForm(HttpExchange ex, Map<String, String> form, Map<String, byte[]> uploads) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!type.toLowerCase().startsWith("multipart/form-data")) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			return;
		}
		String boundary = "--" + type.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (int at = text.indexOf(boundary); at >= 0; ) {
			int start = at + boundary.length();
			if (text.startsWith("--", start)) break;
			int next = text.indexOf("\r\n" + boundary, start);
			if (next < 0) break;
			int headEnd = text.indexOf("\r\n\r\n", start);
			if (headEnd < 0 || headEnd > next) break;
			String head = text.substring(start, headEnd);
			String name = head.replaceFirst("(?is).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			if (head.contains("filename=")) uploads.put(name, content);
			else form.put(name, new String(content, StandardCharsets.UTF_8));
			at = next + 2;
		}
	}

	// ---------------------------------------------------------------- files

	private static void serveFile(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			State.Blob blob;
			synchronized (StandInServer.class) {
				blob = findFile(path);
			}
			System.out.println("GET /" + path + " -> " + (blob == null ? 404 : 200));
			if (blob == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, blob.type(), "HEAD".equals(ex.getRequestMethod()) ? null : blob.data());
		}
	}

	/** The file a path names, or null when there is none or the caller may not see it */
	private static State.Blob findFile(String path) {
		String[] p = path.split("/");
		if (path.startsWith("image/load/") && (p.length == 4 || p.length == 5 && p[4].equals("thumb"))) {
			// thumbnails are the stored picture itself: the seed and upload pictures are already small
			State.Blob b = p[2].equals("passport") ? null : state.blobs.get(p[2] + "/" + p[3]);
			return b != null && b.type().startsWith("image/") ? b : null;
		}
		if (path.startsWith("sound/load/") && p.length == 4) {
			State.Blob b = state.blobs.get(p[2] + "/" + p[3]);
			return b != null && b.type().startsWith("audio/") ? b : null;
		}
		if (path.startsWith("order/traveller/pic/load/agent/") && p.length == 7) return passport(p[5], p[6]);
		if (path.startsWith("doc/") && p.length == 2) return state.blobs.get(path);
		return null;
	}

	/** A tourist's passport picture, for "orderCode-userId-first 10 characters of the live token" of the order's agent */
	private static State.Blob passport(String key, String pass) {
		int b = pass.lastIndexOf('-'), a = pass.lastIndexOf('-', b - 1);
		if (a <= 0) return null;
		JSONObject order = state.orders.get(pass.substring(0, a));
		JSONObject user = state.users.get(State.num(pass.substring(a + 1, b)));
		if (order == null || user == null || State.agentOf(user) != State.num(order.get("agent"))) return null;
		String token = State.str(user.get("token"));
		if (token.length() < 10 || !token.substring(0, 10).equals(pass.substring(b + 1))) return null;
		for (Object t : State.list(order, "travelers"))
			if (key.equals(((JSONObject) t).get("id_imgkey"))) return state.blobs.get("passport/" + key);
		return null;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
