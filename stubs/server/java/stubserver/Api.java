package stubserver;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.State.arr;
import static stubserver.State.list;
import static stubserver.State.now;
import static stubserver.State.num;
import static stubserver.State.obj;
import static stubserver.State.str;

/**
 * One handler per API path the app calls (paths as in res/values/strings_api.xml). A handler gets the state, the
 * decoded `data`, the uploaded files and, for calls with auth, the user of the live token; it answers msgDesc or
 * throws State.Fail with the msgCode that the app translates as error_<identifier>_<code>.
 */
@SuppressWarnings("unchecked")
final class Api {
	interface Handler {
		Object handle(State st, Call call);
	}

	/** One API call: its data, its multipart files, and the user (null when the call has no auth) */
	record Call(JSONObject data, Map<String, byte[]> files, JSONObject user) {
		String s(String key) {
			return str(data.get(key)).trim();
		}

		int i(String key) {
			return num(data.get(key));
		}
	}

	record Route(boolean auth, Handler handler) {
	}

	static final Map<String, Route> ROUTES = new LinkedHashMap<>();

	private static void on(String path, boolean auth, Handler h) {
		ROUTES.put(path, new Route(auth, h));
	}

	static {
		// account (core)
		on("account/login", false, Api::login);
		on("account/profile/pwd/sms", false, Api::smsSend);
		on("account/profile/pwd/reset", false, Api::smsPassword);
		on("account/update", true, Api::updateInfo);
		on("account/logout", true, Api::logout);
		on("system/keepalive", true, Api::keepAlive);
		on("update/rate", false, Api::rates);
		// message
		on("message/channel", true, Api::fetchChannels);
		on("message/channel/info", true, Api::channelInfo);
		on("message/get", true, Api::fetchMessages);
		on("message/channel/send", true, Api::sendMessage);
		on("message/channel/send/pic", true, Api::sendPicture);
		on("message/cr/create", true, Api::createGroup);
		on("message/cr/join", true, Api::joinGroup);
		on("message/pr/initiate", true, Api::createPrivate);
		on("message/pr/search", true, Api::searchUser);
		on("message/snapshot", true, Api::sendSnapshot);
		// product
		on("tour/list", true, (st, c) -> productList(st, c, false));
		on("service/list", true, (st, c) -> productList(st, c, true));
		on("tour/details", false, Api::tourDetails);
		on("product/snapshot", false, Api::snapshotDetails);
		on("tour/ratings", false, Api::ratings);
		on("product/snapshot/agent", true, Api::productSnapshots);
		// order + request
		on("order/fetch/agent", true, Api::agentOrders);
		on("order/fetch/channel/agent", true, Api::channelOrders);
		on("order/details", true, Api::orderDetails);
		on("order/traveller/pic/confirm", true, Api::confirmTourists);
		on("order/create", true, Api::createOrder);
		on("request/agent/fetch", true, Api::requestList);
		on("request/response/agent", true, Api::responseList);
		on("request/response/create", true, Api::createResponse);
	}

	private static State.Fail fail(int code, String why) {
		return new State.Fail(code, why);
	}

	// ================================================================ account

	/** username + pwd → a new live token and the profile; 2 unknown login, 3 wrong password */
	static Object login(State st, Call c) {
		JSONObject u = st.userByName(c.s("username"));
		if (u == null || str(u.get("password")).isEmpty()) throw fail(2, "unknown user");
		if (!str(u.get("password")).equals(c.s("pwd"))) throw fail(3, "wrong password");
		u.put("token", State.randomHex(16));
		u.put("device_type", c.s("device_type"));
		u.put("device_token", c.s("device_token"));
		return st.loginView(u);
	}

	/** Stands in for the SMS gateway: the code goes to the server's output; 2 unknown mobile, 3 asked again within 20 s (the app waits 30 s) */
	static Object smsSend(State st, Call c) {
		String mobile = c.s("mobile");
		if (st.userByMobile(mobile) == null) throw fail(2, "no account with this mobile");
		JSONObject last = st.smsCodes.get(mobile);
		long t = System.currentTimeMillis();
		if (last != null && t - (Long) last.get("sent") < 20_000) throw fail(3, "too soon");
		String code = State.randomCode("0123456789", 6);
		st.smsCodes.put(mobile, obj("code", code, "sent", t));
		System.out.println("[SMS] to " + mobile + ": 验证码 " + code + "（10分钟内有效）");
		return obj("mobile", mobile);
	}

	/** mobile + SMS code + new password; 2 unknown mobile, 3 wrong code, 4 code expired, 5 password under 6 characters */
	static Object smsPassword(State st, Call c) {
		String mobile = c.s("mobile");
		JSONObject u = st.userByMobile(mobile);
		if (u == null) throw fail(2, "no account with this mobile");
		JSONObject sent = st.smsCodes.get(mobile);
		if (sent == null || !sent.get("code").equals(c.s("code"))) throw fail(3, "wrong sms code");
		if (System.currentTimeMillis() - (Long) sent.get("sent") > 600_000) throw fail(4, "sms code expired");
		if (c.s("pwd").length() < 6) throw fail(5, "password too short");
		u.put("password", c.s("pwd"));
		st.smsCodes.remove(mobile);
		return obj("username", u.get("username"));
	}

	static Object updateInfo(State st, Call c) {
		String gender = c.s("gender");
		if (!gender.equals("M") && !gender.equals("F") && !gender.isEmpty()) throw fail(2, "gender is M, F or empty");
		c.user().put("nickname", c.s("nickname"));
		c.user().put("gender", gender);
		c.user().put("email", c.s("email"));
		return obj("nickname", c.user().get("nickname"), "gender", gender, "email", c.user().get("email"));
	}

	static Object logout(State st, Call c) {
		c.user().put("token", "");
		return new JSONObject();
	}

	/** The latest message id of each of the user's channels, and the live token */
	static Object keepAlive(State st, Call c) {
		List<JSONObject> latest = new ArrayList<>();
		for (JSONObject ch : st.channels.values()) {
			JSONObject m = st.lastMessage(ch);
			if (State.isMember(ch, c.user()) && m != null) latest.add(obj("channel", num(ch.get("id")), "latest_msg_id", num(m.get("msg_id"))));
		}
		c.user().put("device_token", c.s("device_token"));
		return obj("token", c.user().get("token"), "latest_msg", arr(latest));
	}

	/** Rates updated after `update` (yyyyMMddHHmmss), oldest first, 20 a page from `offset`: a JSON array */
	static Object rates(State st, Call c) {
		String since = c.s("update");
		if (!since.matches("\\d{14}")) throw fail(1, "update is yyyyMMddHHmmss");
		List<JSONObject> out = new ArrayList<>();
		st.rates.stream()
				.filter(r -> str(r.get("update_dt")).replaceAll("\\D", "").compareTo(since) > 0)
				.sorted(Comparator.comparing(r -> str(r.get("update_dt"))))
				.skip(Math.max(0, c.i("offset"))).limit(20)
				.forEach(r -> out.add(obj("code", r.get("code"), "rate", r.get("rate"), "update_dt", r.get("update_dt"))));
		return arr(out);
	}

	// ================================================================ message

	/** The user's group ("cr") and private ("pr") channels, as PrivateDbRequestTask stores them */
	static Object fetchChannels(State st, Call c) {
		List<JSONObject> cr = new ArrayList<>(), pr = new ArrayList<>();
		for (JSONObject ch : st.channels.values()) {
			if (!State.isMember(ch, c.user())) continue;
			if ("cr".equals(ch.get("mode"))) cr.add(obj("channel", num(ch.get("id")), "topic", ch.get("topic"), "code", ch.get("code")));
			else pr.add(obj("channel", num(ch.get("id")), "receiver", State.userPR(st.otherMember(ch, c.user()))));
		}
		return obj("cr", arr(cr), "pr", arr(pr));
	}

	static Object channelInfo(State st, Call c) {
		return st.channelInfo(st.memberChannel(c.user(), c.data().get("channel")), c.user());
	}

	/** Messages after `first` (below `last` unless -1), 50 at most; with first = -1 the newest 50 */
	static Object fetchMessages(State st, Call c) {
		JSONObject ch = st.memberChannel(c.user(), c.data().get("channel"));
		int first = c.i("first"), last = c.i("last");
		List<JSONObject> out = new ArrayList<>();
		for (Object o : list(ch, "messages")) {
			int id = num(((JSONObject) o).get("msg_id"));
			if (id > first && (last < 0 || id < last)) out.add(st.messageView(ch, (JSONObject) o));
		}
		if (first < 0 && out.size() > 50) out = out.subList(out.size() - 50, out.size());
		else if (out.size() > 50) out = out.subList(0, 50);
		return arr(out);
	}

	/** Stores a message; 2 channel, 3 empty message */
	static Object sendMessage(State st, Call c) {
		JSONObject ch = st.memberChannel(c.user(), c.data().get("channel"));
		String msg = str(c.data().get("msg"));
		if (msg.isEmpty()) throw fail(3, "empty message");
		return st.messageView(ch, post(st, ch, c.user(), msg));
	}

	static JSONObject post(State st, JSONObject ch, JSONObject sender, String content) {
		JSONObject m = obj("msg_id", st.nextMsgId(), "sender", num(sender.get("id")), "sent_dt", now(), "content", content);
		list(ch, "messages").add(m);
		return m;
	}

	/** Stores the multipart `imagefile` under cat/key for image load; 2 no file, 3 not a PNG or JPEG */
	static Object sendPicture(State st, Call c) {
		byte[] image = c.files().get("imagefile");
		if (image == null || image.length == 0) throw fail(2, "no imagefile");
		String type = image.length > 4 && (image[0] & 0xff) == 0x89 && image[1] == 'P' ? "image/png"
				: image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8 ? "image/jpeg" : null;
		if (type == null) throw fail(3, "not a png or jpeg");
		String cat = c.s("cat").matches("[a-z]+") ? c.s("cat") : "channel";
		String key = State.randomHex(8);
		st.blobs.put(cat + "/" + key, new State.Blob(image, type));
		return obj("cat", cat, "image_key", key);
	}

	/**
	 * A new group channel with an invite code. With `pm` (a private channel) both its members join (API_pr_to_cr);
	 * 2 pm not found, 3 empty topic, 4 pm is not private.
	 */
	static Object createGroup(State st, Call c) {
		String topic = c.s("topic");
		if (topic.isEmpty()) throw fail(3, "empty topic");
		JSONArray members = new JSONArray();
		members.add(num(c.user().get("id")));
		if (c.data().containsKey("pm")) {
			JSONObject pm = st.memberChannel(c.user(), c.data().get("pm"));
			if (!"pr".equals(pm.get("mode"))) throw fail(4, "not a private channel");
			for (Object m : list(pm, "members")) if (!members.contains(num(m))) members.add(num(m));
		}
		String code;
		do code = State.randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (groupByCode(st, code) != null);
		int id = State.nextId(st.channels.keySet());
		JSONObject ch = obj("id", id, "mode", "cr", "topic", topic, "code", code, "members", members, "messages", new JSONArray());
		st.channels.put(id, ch);
		return obj("channel", id, "code", code, "topic", topic);
	}

	static JSONObject groupByCode(State st, String code) {
		for (JSONObject ch : st.channels.values()) if ("cr".equals(ch.get("mode")) && str(ch.get("code")).equalsIgnoreCase(code)) return ch;
		return null;
	}

	/** Joins the group with that invite code; 2 code not found */
	static Object joinGroup(State st, Call c) {
		JSONObject ch = groupByCode(st, c.s("code"));
		if (ch == null) throw fail(2, "group code not found");
		if (!State.isMember(ch, c.user())) list(ch, "members").add(num(c.user().get("id")));
		return obj("channel", num(ch.get("id")), "code", ch.get("code"), "topic", ch.get("topic"));
	}

	/** The private channel with `receiver`, made if new; 2 unknown user, 3 the user himself */
	static Object createPrivate(State st, Call c) {
		JSONObject other = st.users.get(c.i("receiver"));
		if (other == null) throw fail(2, "unknown user");
		if (other == c.user()) throw fail(3, "cannot chat with oneself");
		for (JSONObject ch : st.channels.values())
			if ("pr".equals(ch.get("mode")) && State.isMember(ch, c.user()) && State.isMember(ch, other)) return obj("channel", num(ch.get("id")));
		int id = State.nextId(st.channels.keySet());
		st.channels.put(id, obj("id", id, "mode", "pr", "topic", "", "code", "", "messages", new JSONArray(),
				"members", arr(List.of(num(c.user().get("id")), num(other.get("id"))))));
		return obj("channel", id);
	}

	/** A user by exact username; 2 not found */
	static Object searchUser(State st, Call c) {
		JSONObject u = c.s("username").isEmpty() ? null : st.userByName(c.s("username"));
		if (u == null) throw fail(2, "user not found");
		return State.userPR(u);
	}

	/** A new snapshot of `product` with the given price, posted to the channel as a product card; 2 channel, 3 product, 4 price or expiry */
	static Object sendSnapshot(State st, Call c) {
		JSONObject ch = st.memberChannel(c.user(), c.data().get("channel"));
		JSONObject s = newSnapshot(st, c);
		JSONObject m = post(st, ch, c.user(), State.snapshotCard(s));
		return obj("snapshot", num(s.get("id")), "msg_id", m.get("msg_id"));
	}

	/** Snapshot from product, expiry, unit, currency, price, min/max_num_people, price_remarks, remarks; 3 product, 4 invalid */
	static JSONObject newSnapshot(State st, Call c) {
		JSONObject p = st.products.get(c.i("product"));
		if (p == null) throw fail(3, "product not found");
		try {
			LocalDate.parse(c.s("expiry"));
			if (Double.parseDouble(c.s("price")) <= 0) throw fail(4, "price must be positive");
		} catch (DateTimeParseException | NumberFormatException e) {
			throw fail(4, "expiry is yyyy-MM-dd and price a number");
		}
		if (st.rates.stream().noneMatch(r -> r.get("code").equals(c.s("currency")))) throw fail(4, "unknown currency");
		JSONObject price = obj("opt", 1, "currency", c.s("currency"), "price", c.s("price"), "unit_zh_CN", c.s("unit"),
				"min_num_people", num(c.s("min_num_people")), "max_num_people", num(c.s("max_num_people")), "remarks", c.s("price_remarks"));
		int id = State.nextId(st.snapshots.keySet());
		JSONObject s = obj("id", id, "product", num(p.get("id")), "agent", State.agentOf(c.user()), "staff", num(c.user().get("id")),
				"create_dt", now(), "expiry", c.s("expiry"), "remarks", c.s("remarks"), "price", price);
		s.put("details", st.frozenDetails(p, price));
		st.snapshots.put(id, s);
		return s;
	}

	// ================================================================ product

	/** The tours (or services) of `agent` (all agents when it is not above 0): a JSON array by priority */
	static Object productList(State st, Call c, boolean services) {
		int agent = c.i("agent");
		List<JSONObject> out = new ArrayList<>();
		st.products.values().stream()
				.filter(p -> "service".equals(p.get("type")) == services && (agent <= 0 || num(p.get("agent")) == agent))
				.sorted(Comparator.comparingInt(p -> -num(p.get("priority"))))
				.forEach(p -> out.add(st.productBasic(p)));
		return arr(out);
	}

	/** The details of tour `id`, counting the view; 2 not found */
	static Object tourDetails(State st, Call c) {
		JSONObject p = st.products.get(c.i("id"));
		if (p == null) throw fail(2, "tour not found");
		p.put("view_cnt", num(p.get("view_cnt"), 0) + 1);
		return st.tourDetails(p);
	}

	static Object snapshotDetails(State st, Call c) {
		JSONObject s = st.snapshots.get(c.i("id"));
		if (s == null) throw fail(2, "snapshot not found");
		return State.snapshotDetails(s);
	}

	/** Ratings of a product, of an agent's products or of an order (with auth), newest first, 5 a page; 2 not found */
	static Object ratings(State st, Call c) {
		Predicate<JSONObject> which;
		if (c.data().containsKey("code")) {
			JSONObject user = st.authUser(c.data());
			JSONObject o = st.orders.get(c.s("code"));
			if (o == null || num(o.get("agent")) != State.agentOf(user)) throw fail(2, "order not found");
			which = r -> c.s("code").equals(r.get("order"));
		} else if (c.data().containsKey("product")) {
			if (!st.products.containsKey(c.i("product"))) throw fail(2, "product not found");
			which = r -> num(r.get("product")) == c.i("product");
		} else {
			if (!st.agents.containsKey(c.i("agent"))) throw fail(2, "agent not found");
			which = r -> st.products.containsKey(num(r.get("product"))) && num(st.products.get(num(r.get("product"))).get("agent")) == c.i("agent");
		}
		List<JSONObject> all = st.ratings.stream().filter(which)
				.sorted(Comparator.comparing((JSONObject r) -> str(r.get("evaluate_dt"))).reversed()).toList();
		List<JSONObject> page = new ArrayList<>();
		all.stream().skip(Math.max(0, c.i("offset"))).limit(5).forEach(r -> page.add(st.ratingView(r)));
		return obj("evaluations", arr(page), "total", all.size());
	}

	/** The snapshots of a product, newest first: a JSON array; 2 product not found */
	static Object productSnapshots(State st, Call c) {
		if (!st.products.containsKey(c.i("product"))) throw fail(2, "product not found");
		List<JSONObject> out = new ArrayList<>();
		st.snapshots.values().stream().filter(s -> num(s.get("product")) == c.i("product"))
				.sorted(Comparator.comparing((JSONObject s) -> str(s.get("create_dt"))).reversed())
				.forEach(s -> out.add(State.snapshotBasic(s)));
		return arr(out);
	}

	// ================================================================ order

	static List<JSONObject> newestOrders(State st, Predicate<JSONObject> which) {
		return st.orders.values().stream().filter(which)
				.sorted(Comparator.comparing((JSONObject o) -> str(o.get("create_dt"))).reversed()).toList();
	}

	/** The orders of the user's agent: a JSON array */
	static Object agentOrders(State st, Call c) {
		List<JSONObject> out = new ArrayList<>();
		int agent = State.agentOf(c.user());
		newestOrders(st, o -> agent > 0 && num(o.get("agent")) == agent).forEach(o -> out.add(st.orderBasic(o)));
		return arr(out);
	}

	/** The orders made in one chat channel; 2 channel */
	static Object channelOrders(State st, Call c) {
		JSONObject ch = st.memberChannel(c.user(), c.data().get("channel"));
		List<JSONObject> out = new ArrayList<>();
		newestOrders(st, o -> num(o.get("channel")) == num(ch.get("id"))).forEach(o -> out.add(st.orderBasic(o)));
		return arr(out);
	}

	static JSONObject agentOrder(State st, Call c) {
		JSONObject o = st.orders.get(c.s("code"));
		if (o == null || num(o.get("agent")) != State.agentOf(c.user())) throw fail(2, "order not found");
		return o;
	}

	static Object orderDetails(State st, Call c) {
		return st.orderDetails(agentOrder(st, c));
	}

	/** The agent confirms the uploaded tourists; 2 order, 3 no tourists yet */
	static Object confirmTourists(State st, Call c) {
		JSONObject o = agentOrder(st, c);
		if (list(o, "travelers").isEmpty()) throw fail(3, "no tourists uploaded");
		o.put("travelers_confirmed", 1);
		return obj("code", o.get("code"), "travelers_confirmed", 1);
	}

	/** A new order (status 100, payment pending) for a customer of the channel; 2 channel, 3 snapshot, 4 customer, 5 dates, 6 price or currency */
	static Object createOrder(State st, Call c) {
		JSONObject ch = st.memberChannel(c.user(), c.data().get("channel"));
		JSONObject s = st.snapshots.get(c.i("snapshot"));
		if (s == null) throw fail(3, "snapshot not found");
		JSONObject customer = st.users.get(c.i("customer"));
		if (customer == null || !"customer".equals(customer.get("type")) || !State.isMember(ch, customer)) throw fail(4, "not a customer of the channel");
		try {
			if (LocalDate.parse(c.s("return_dt")).isBefore(LocalDate.parse(c.s("departure_dt")))) throw fail(5, "return before departure");
		} catch (DateTimeParseException e) {
			throw fail(5, "dates are yyyy-MM-dd");
		}
		double price;
		try {
			price = Double.parseDouble(c.s("price_total"));
		} catch (NumberFormatException e) {
			throw fail(6, "price is a number");
		}
		if (price <= 0 || st.rates.stream().noneMatch(r -> r.get("code").equals(c.s("currency")))) throw fail(6, "price or currency");
		JSONObject agent = st.agents.get(State.agentOf(c.user()));
		String prefix = (agent == null ? "TT" : str(agent.get("code"))) + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
		String code = prefix + String.format("%04d", st.orders.size() + 1);
		for (int n = st.orders.size() + 2; st.orders.containsKey(code); n++) code = prefix + String.format("%04d", n);
		String bound = c.s("bound_type").equals("outbound") ? "outbound" : "inbound";
		JSONObject o = obj("code", code, "agent", State.agentOf(c.user()), "customer", num(customer.get("id")), "channel", num(ch.get("id")),
				"snapshot", num(s.get("id")), "bound_type", bound, "departure_dt", c.s("departure_dt"), "return_dt", c.s("return_dt"),
				"status", 100, "terms_checked", 0, "travelers_confirmed", 0, "order_documentno", "DOC-" + code.substring(prefix.length() - 6),
				"agent_documentno", "", "create_dt", now(), "currency", c.s("currency"), "price_total", State.money(price),
				"travelers", new JSONArray(), "insurance", new JSONArray(), "coupons", new JSONArray());
		st.orders.put(code, o);
		return obj("code", code);
	}

	// ================================================================ request

	/** The customer requests, newest first, with this agent's last response time: a JSON array */
	static Object requestList(State st, Call c) {
		List<JSONObject> out = new ArrayList<>();
		st.requests.values().stream().sorted(Comparator.comparing((JSONObject r) -> str(r.get("create_dt"))).reversed())
				.forEach(r -> out.add(st.requestView(r, State.agentOf(c.user()))));
		return arr(out);
	}

	/** This agent's responses to one request, newest first; 2 request not found */
	static Object responseList(State st, Call c) {
		if (!st.requests.containsKey(c.i("request"))) throw fail(2, "request not found");
		List<JSONObject> out = new ArrayList<>();
		st.responses.stream().filter(r -> num(r.get("request")) == c.i("request") && num(r.get("agent")) == State.agentOf(c.user()))
				.sorted(Comparator.comparing((JSONObject r) -> str(r.get("create_dt"))).reversed())
				.forEach(r -> out.add(st.responseView(r)));
		return arr(out);
	}

	/** A response with a new snapshot built from the fields; 2 request, 3 product, 4 price or expiry */
	static Object createResponse(State st, Call c) {
		if (!st.requests.containsKey(c.i("request"))) throw fail(2, "request not found");
		JSONObject s = newSnapshot(st, c);
		int id = State.nextId(st.responses.stream().map(r -> num(r.get("id"))).toList());
		st.responses.add(obj("id", id, "request", c.i("request"), "agent", State.agentOf(c.user()), "staff", num(c.user().get("id")),
				"snapshot", num(s.get("id")), "response_txt", c.s("response_txt"), "accepted", 0, "create_dt", s.get("create_dt")));
		return obj("id", id, "snapshot", num(s.get("id")));
	}
}
