package stubserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * In-memory state of the stand-in backend: seeded from stubs/server/seed.json and the placeholder files under
 * stubs/server/files/, changed by the API calls, and turned into the JSON shapes the app decodes.
 * Records are the seed's own JSON objects; ids are ints, dates "yyyy-MM-dd HH:mm:ss" (days "yyyy-MM-dd").
 */
@SuppressWarnings("unchecked")
final class State {
	static final String HTTP_ROOT = "http://localhost:" + StandInServer.HTTP_PORT + "/";
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A stored file: an image, a sound or a document */
	record Blob(byte[] data, String type) {
	}

	/** An answer with a non-zero msgCode */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String why) {
			super(why);
			this.code = code;
		}
	}

	final Map<String, String> clients = new LinkedHashMap<>();
	final Map<Integer, JSONObject> agents = new LinkedHashMap<>();
	final Map<Integer, JSONObject> users = new LinkedHashMap<>();
	final Map<Integer, JSONObject> products = new LinkedHashMap<>();
	final Map<Integer, JSONObject> snapshots = new LinkedHashMap<>();
	final Map<Integer, JSONObject> requests = new LinkedHashMap<>();
	final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
	final Map<String, JSONObject> orders = new LinkedHashMap<>();
	final List<JSONObject> ratings = new ArrayList<>();
	final List<JSONObject> responses = new ArrayList<>();
	final List<JSONObject> rates = new ArrayList<>();
	/** "cat/key" → file; "sound/req302", "product/p11_t", uploads as "channel/<hex>" */
	final Map<String, Blob> blobs = new LinkedHashMap<>();
	/** mobile → {"code", "sent" (ms)} of the last SMS code sent */
	final Map<String, JSONObject> smsCodes = new LinkedHashMap<>();

	State(Path base) throws IOException {
		JSONObject seed;
		try (Reader in = Files.newBufferedReader(base.resolve("seed.json"), StandardCharsets.UTF_8)) {
			seed = (JSONObject) new JSONParser().parse(in);
		} catch (org.json.simple.parser.ParseException e) {
			throw new IOException("seed.json: " + e);
		}
		((JSONObject) seed.get("clients")).forEach((k, v) -> clients.put(k.toString(), v.toString()));
		index(seed, "agents", agents);
		index(seed, "users", users);
		index(seed, "products", products);
		index(seed, "requests", requests);
		index(seed, "channels", channels);
		for (Object o : (JSONArray) seed.get("orders")) orders.put(str(((JSONObject) o).get("code")), (JSONObject) o);
		for (Object o : (JSONArray) seed.get("ratings")) ratings.add((JSONObject) o);
		for (Object o : (JSONArray) seed.get("responses")) responses.add((JSONObject) o);
		for (Object o : (JSONArray) seed.get("rates")) rates.add((JSONObject) o);
		for (JSONObject u : users.values()) u.put("token", "");
		// snapshots keep a frozen copy of the product as it was when they were made
		for (Object o : (JSONArray) seed.get("snapshots")) {
			JSONObject s = (JSONObject) o;
			s.put("details", frozenDetails(products.get(num(s.get("product"))), (JSONObject) s.get("price")));
			snapshots.put(num(s.get("id")), s);
		}
		// seed messages that name a snapshot carry the product card the app shows
		for (JSONObject c : channels.values())
			for (Object o : (JSONArray) c.get("messages")) {
				JSONObject m = (JSONObject) o;
				if (m.containsKey("snapshot")) m.put("content", snapshotCard(snapshots.get(num(m.get("snapshot")))));
			}
		Path files = base.resolve("files");
		try (Stream<Path> walk = Files.walk(files)) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				String rel = files.relativize(p).toString().replace('\\', '/');
				String name = rel.contains(".") ? rel.substring(0, rel.lastIndexOf('.')) : rel;
				blobs.put(rel.startsWith("doc/") ? rel : name, new Blob(Files.readAllBytes(p), typeOf(rel)));
			}
		}
	}

	private static void index(JSONObject seed, String key, Map<Integer, JSONObject> into) {
		for (Object o : (JSONArray) seed.get(key)) into.put(num(((JSONObject) o).get("id")), (JSONObject) o);
	}

	static String typeOf(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".wav")) return "audio/wav";
		if (n.endsWith(".html")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- small helpers

	static int num(Object o) {
		return num(o, -1);
	}

	/** An int from a JSON number or a numeric string, else the default */
	static int num(Object o, int def) {
		if (o instanceof Number n) return n.intValue();
		if (o != null) {
			try {
				return (int) Double.parseDouble(o.toString().trim());
			} catch (NumberFormatException ignored) {
			}
		}
		return def;
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
		return o;
	}

	static JSONArray arr(Collection<?> items) {
		JSONArray a = new JSONArray();
		a.addAll(items);
		return a;
	}

	static JSONArray list(JSONObject o, String key) {
		Object v = o.get(key);
		return v instanceof JSONArray a ? a : new JSONArray();
	}

	/** A deep copy, so stored records never share parts with what later changes */
	static Object copy(Object json) {
		return JSONValue.parse(JSONValue.toJSONString(json));
	}

	static String now() {
		return LocalDateTime.now().format(DT);
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String randomCode(String alphabet, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		return sb.toString();
	}

	static int nextId(Collection<Integer> ids) {
		return ids.stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
	}

	int nextMsgId() {
		int max = 0;
		for (JSONObject c : channels.values())
			for (Object m : list(c, "messages")) max = Math.max(max, num(((JSONObject) m).get("msg_id")));
		return max + 1;
	}

	// ---------------------------------------------------------------- lookups

	/** The user whose live token the call carries; msgCode 12 (the app then logs in again) otherwise */
	JSONObject authUser(JSONObject data) {
		JSONObject u = users.get(num(data.get("id")));
		String token = str(data.get("token"));
		if (u == null || token.isEmpty() || !token.equals(u.get("token"))) throw new Fail(12, "token is not the live one");
		return u;
	}

	JSONObject userByName(String username) {
		for (JSONObject u : users.values()) if (str(u.get("username")).equalsIgnoreCase(username.trim())) return u;
		return null;
	}

	JSONObject userByMobile(String mobile) {
		for (JSONObject u : users.values()) if (str(u.get("mobile")).equals(mobile.trim())) return u;
		return null;
	}

	/** A channel the user belongs to; msgCode 2 if there is none */
	JSONObject memberChannel(JSONObject user, Object channelId) {
		JSONObject c = channels.get(num(channelId));
		if (c == null || !isMember(c, user)) throw new Fail(2, "channel not found or not a member");
		return c;
	}

	static boolean isMember(JSONObject channel, JSONObject user) {
		for (Object m : list(channel, "members")) if (num(m) == num(user.get("id"))) return true;
		return false;
	}

	static String displayName(JSONObject u) {
		String nick = str(u.get("nickname"));
		return nick.isEmpty() ? str(u.get("username")) : nick;
	}

	static int agentOf(JSONObject user) {
		return num(user.get("agent"), 0);
	}

	// ---------------------------------------------------------------- views: accounts and chat

	static JSONObject profileImg(JSONObject u) {
		String key = str(u.get("avatar"));
		return obj("cat", key.isEmpty() ? "" : "avatar", "image_key", key);
	}

	/** The shape ChannelInfoEntity.decodePR and the user search read */
	static JSONObject userPR(JSONObject u) {
		return obj("id", num(u.get("id")), "nickname", displayName(u), "profile_img", profileImg(u));
	}

	JSONObject agentView(int agentId) {
		JSONObject a = agents.get(agentId);
		if (a == null) return new JSONObject();
		return obj("id", agentId, "code", a.get("code"), "name_zh_CN", a.get("name_zh_CN"), "update_dt", a.get("update_dt"));
	}

	JSONObject loginView(JSONObject u) {
		return obj("id", num(u.get("id")), "token", u.get("token"), "type", u.get("type"), "username", u.get("username"),
				"agent", agentView(agentOf(u)), "profile_img", profileImg(u), "nickname", u.get("nickname"),
				"gender", u.get("gender"), "mobile", u.get("mobile"), "email", u.get("email"));
	}

	JSONObject messageView(JSONObject c, JSONObject m) {
		JSONObject sender = users.get(num(m.get("sender")));
		return obj("msg_id", num(m.get("msg_id")), "channel_id", num(c.get("id")), "status", 0, "content", m.get("content"),
				"sent_dt", m.get("sent_dt"), "sender", sender == null ? new JSONObject() : userPR(sender));
	}

	/** The other member of a private channel (the viewer when alone) */
	JSONObject otherMember(JSONObject c, JSONObject viewer) {
		for (Object m : list(c, "members")) if (num(m) != num(viewer.get("id")) && users.containsKey(num(m))) return users.get(num(m));
		return viewer;
	}

	/** Channel info: a private channel's topic is the other member's name */
	JSONObject channelInfo(JSONObject c, JSONObject viewer) {
		boolean pr = "pr".equals(c.get("mode"));
		List<JSONObject> members = new ArrayList<>();
		for (Object m : list(c, "members")) {
			JSONObject u = users.get(num(m));
			if (u != null) members.add(obj("id", num(u.get("id")), "display_name", displayName(u), "type", u.get("type")));
		}
		return obj("id", num(c.get("id")), "mode", c.get("mode"), "topic", pr ? displayName(otherMember(c, viewer)) : c.get("topic"),
				"code", pr ? "" : c.get("code"), "users", arr(members));
	}

	JSONObject lastMessage(JSONObject c) {
		JSONArray msgs = list(c, "messages");
		return msgs.isEmpty() ? null : (JSONObject) msgs.get(msgs.size() - 1);
	}

	// ---------------------------------------------------------------- views: products and snapshots

	JSONObject agentOfProduct(JSONObject p) {
		return agentView(num(p.get("agent")));
	}

	static String thumbnail(JSONObject p) {
		for (Object o : list(p, "images")) if (num(((JSONObject) o).get("is_thumbnail")) > 0) return str(((JSONObject) o).get("image_key"));
		return "";
	}

	double averageRating(int productId) {
		double sum = 0;
		int n = 0;
		for (JSONObject r : ratings)
			if (num(r.get("product")) == productId) {
				sum += ((Number) r.get("rating")).doubleValue();
				n++;
			}
		return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
	}

	int dealCount(int productId) {
		int n = 0;
		for (JSONObject o : orders.values()) {
			JSONObject s = snapshots.get(num(o.get("snapshot")));
			if (s != null && num(s.get("product")) == productId) n++;
		}
		return n;
	}

	/** A product row of the tour and service lists (ProductBasicEntity) */
	JSONObject productBasic(JSONObject p) {
		int id = num(p.get("id"));
		double min = Double.MAX_VALUE, max = 0;
		String currency = "";
		for (Object o : list(p, "price")) {
			JSONObject pr = (JSONObject) o;
			double v = Double.parseDouble(str(pr.get("price")));
			min = Math.min(min, v);
			max = Math.max(max, v);
			if (currency.isEmpty()) currency = str(pr.get("currency"));
		}
		JSONObject agent = agentOfProduct(p);
		return obj("id", id,
				"base", obj("status", p.get("status"), "priority", p.get("priority"), "type", p.get("type"),
						"agent", obj("id", agent.get("id"), "name_zh_CN", agent.get("name_zh_CN")), "num_days", p.get("num_days"),
						"rating", averageRating(id), "name_zh_CN", p.get("name_zh_CN"), "short_desc", p.get("short_desc"),
						"keywords", p.get("keywords"), "view_cnt", p.get("view_cnt"), "deal_cnt", dealCount(id)),
				"image", obj("thumbnail", thumbnail(p)),
				"price", obj("currency", currency, "min_price", min == Double.MAX_VALUE ? 0 : min, "max_price", max));
	}

	/** The tour details (TourDetailsEntity) */
	JSONObject tourDetails(JSONObject p) {
		return (JSONObject) copy(obj("id", num(p.get("id")),
				"base", obj("num_days", p.get("num_days"), "type", p.get("type"), "code", p.get("code"), "name_zh_CN", p.get("name_zh_CN"),
						"keywords", p.get("keywords"), "description", p.get("short_desc"), "description_long", p.get("description_long"),
						"agent", agentOfProduct(p), "general_terms", list(p, "general_terms")),
				"itinerary", list(p, "itinerary"), "price", list(p, "price"),
				"image", obj("cat", "product", "all", list(p, "images"))));
	}

	/** The product as the snapshot was made: its details with the snapshot's single price */
	JSONObject frozenDetails(JSONObject p, JSONObject price) {
		JSONObject d = tourDetails(p);
		d.put("price", arr(List.of(copy(price))));
		return d;
	}

	/** SnapshotDetailsEntity */
	static JSONObject snapshotDetails(JSONObject s) {
		return obj("id", num(s.get("id")), "expiry", s.get("expiry"), "remarks", s.get("remarks"), "product", s.get("details"));
	}

	/** SnapshotBasicEntity */
	static JSONObject snapshotBasic(JSONObject s) {
		JSONObject base = (JSONObject) ((JSONObject) s.get("details")).get("base");
		return obj("id", num(s.get("id")), "create_dt", s.get("create_dt"), "name_zh_CN", base.get("name_zh_CN"),
				"remarks", s.get("remarks"), "price", arr(List.of(s.get("price"))));
	}

	/** The chat message content that shows a snapshot as a product card (RoomMsgListAdapter) */
	static String snapshotCard(JSONObject s) {
		JSONObject base = (JSONObject) ((JSONObject) s.get("details")).get("base");
		JSONObject card = obj("content", obj("product", obj("name", base.get("name_zh_CN")),
				"snapshot", obj("c_time", s.get("create_dt"), "id", num(s.get("id")))));
		return "[tt_selftype:" + card.toJSONString() + ":]";
	}

	JSONObject ratingView(JSONObject r) {
		JSONObject u = users.get(num(r.get("user")));
		return obj("id", num(r.get("id")), "evaluate_dt", r.get("evaluate_dt"), "rating", r.get("rating"),
				"evaluate_by", u == null ? new JSONObject() : obj("nickname", displayName(u), "profile_img", profileImg(u)),
				"comments", list(r, "comments"), "image", obj("cat", "rating", "keys", list(r, "images")));
	}

	// ---------------------------------------------------------------- views: orders, requests, responses

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static double sum(JSONArray items, String key) {
		double total = 0;
		for (Object o : items) total += Double.parseDouble(str(((JSONObject) o).get(key)));
		return total;
	}

	/** OrderBasicEntity: the order list row */
	JSONObject orderBasic(JSONObject o) {
		JSONObject s = snapshots.get(num(o.get("snapshot")));
		String name = s == null ? "" : str(((JSONObject) ((JSONObject) s.get("details")).get("base")).get("name_zh_CN"));
		return obj("code", o.get("code"), "bound_type", o.get("bound_type"), "departure_dt", o.get("departure_dt"),
				"return_dt", o.get("return_dt"), "status", o.get("status"), "terms_checked", o.get("terms_checked"),
				"travelers_uploaded", list(o, "travelers").isEmpty() ? 0 : 1, "travelers_confirmed", o.get("travelers_confirmed"),
				"include_insurance", list(o, "insurance").isEmpty() ? 0 : 1, "channel", num(o.get("channel")),
				"info", obj("order_name", name, "order_documentno", o.get("order_documentno"),
						"agent_documentno", o.get("agent_documentno"), "create_dt", o.get("create_dt")),
				"price", obj("order_price_raw", obj("currency", o.get("currency"), "price", o.get("price_total"))));
	}

	/** OrderDetailsEntity: the row's keys plus product, travelers, insurance, coupons and the price sums */
	JSONObject orderDetails(JSONObject o) {
		JSONObject d = orderBasic(o);
		JSONObject s = snapshots.get(num(o.get("snapshot")));
		d.put("products", s == null ? new JSONArray() : arr(List.of(snapshotDetails(s))));
		d.put("travelers", list(o, "travelers"));
		List<JSONObject> insurance = new ArrayList<>();
		for (Object i : list(o, "insurance")) {
			JSONObject plan = (JSONObject) copy(i);
			String code = str(plan.get("plan_code"));
			plan.put("resources", obj("coverage", HTTP_ROOT + "doc/" + code + "-coverage.html", "spec", HTTP_ROOT + "doc/" + code + "-spec.html"));
			insurance.add(plan);
		}
		d.put("insurance", arr(insurance));
		d.put("coupons", list(o, "coupons"));
		double order = Double.parseDouble(str(o.get("price_total")));
		double ins = sum(list(o, "insurance"), "price");
		double coupon = sum(list(o, "coupons"), "deduction");
		JSONObject price = (JSONObject) d.get("price");
		price.put("order_price", money(order));
		price.put("insurance_price", money(ins));
		price.put("coupon_deduction", money(coupon));
		price.put("total_price", money(Math.max(0, order + ins - coupon)));
		return d;
	}

	/** RequestEntity as one agent sees it: last_response_dt is that agent's latest response */
	JSONObject requestView(JSONObject r, int agentId) {
		String last = "";
		for (JSONObject resp : responses)
			if (num(resp.get("request")) == num(r.get("id")) && num(resp.get("agent")) == agentId && str(resp.get("create_dt")).compareTo(last) > 0)
				last = str(resp.get("create_dt"));
		Object sound = r.get("sound");
		return obj("id", num(r.get("id")), "source", r.get("source"), "departure", r.get("departure"), "num_days", str(r.get("num_days")),
				"destinations", list(r, "destinations"), "create_dt", r.get("create_dt"), "last_response_dt", last,
				"sound", sound == null ? new JSONObject() : sound, "details", r.get("details"));
	}

	JSONObject responseView(JSONObject r) {
		JSONObject s = snapshots.get(num(r.get("snapshot")));
		return obj("id", num(r.get("id")), "accepted", r.get("accepted"), "create_dt", r.get("create_dt"),
				"response_txt", r.get("response_txt"), "snapshot", s == null ? new JSONObject() : snapshotDetails(s));
	}
}
