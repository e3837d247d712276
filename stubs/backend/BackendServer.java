/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1:80 that
 * answers every endpoint the app calls (routed by the path's last segment, on any of the hosts
 * in stubs/hosts) with msgpack {"c": code, "v": data}, computed from stubs/backend/seed.json and
 * what clients send (users, comments, scores, picture comments, sign-ins, gift exchanges,
 * subscriptions, feedback and uploads are kept in memory). It checks the signature and the
 * timestamp "e" that AsyncHttpRequest.addKey adds, serves generated PNGs, APKs (with Range), the
 * activity centre's page (campaign.example) and the time host www.bjtime.cn (its Date header).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

public class BackendServer {
	/** Host of URLs.DOMAIN_NAME; image, APK and tracking urls in the data point here. */
	static final String BASE = "http://api.example/";
	static final String CLIENT_PACKAGE = "com.jalvonex.kuaiyou";

	static Map<String, Object> seed;
	static List<Map<String, Object>> games, articles, groups, gifts, pushes;
	static final List<Map<String, Object>> comments = new ArrayList<>();
	static final List<Map<String, Object>> picReplies = new ArrayList<>();
	static final List<Map<String, Object>> feedbacks = new ArrayList<>();
	static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	static final Map<String, Integer> userScores = new HashMap<>(); // "uid/appid" -> score
	static final Map<String, byte[]> uploads = new HashMap<>();
	static final Map<String, Integer> stats = new HashMap<>();
	static final Set<String> activeDevices = new LinkedHashSet<>(), newDevices = new LinkedHashSet<>();
	static int nextUid = 10001, nextCid = 1, nextReplyId = 1, nextUpload = 1, nextCode = 1;

	/** Starts the server once per JVM (also across Robolectric's class loaders); daemon threads. */
	public static void start() {
		synchronized ("backend.BackendServer") {
			if (System.getProperty("backend.started") != null) {
				return;
			}
			try {
				load(Paths.get("stubs/backend/seed.json"));
				final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server.createContext("/", BackendServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				}));
				// The dispatcher thread takes its daemon flag from the thread that starts it.
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
				System.setProperty("backend.started", "true");
				// Warms both ends (and the hosts file lookup) so the client's 10 ms time request is
				// answered in time.
				for (int i = 0; i < 3; i++) {
					try {
						new java.net.URL("http://www.bjtime.cn/").openConnection().getDate();
					} catch (IOException e) {
						new java.net.URL("http://127.0.0.1/").openConnection().getDate();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("backend stand-in failed to start", e);
			}
		}
	}

	// ---------------------------------------------------------------- seed data

	@SuppressWarnings("unchecked")
	static void load(java.nio.file.Path file) throws IOException {
		seed = (Map<String, Object>) json(JsonParser.parseString(Files.readString(file)));
		games = (List<Map<String, Object>>) seed.get("games");
		articles = (List<Map<String, Object>>) seed.get("articles");
		groups = (List<Map<String, Object>>) seed.get("imagegroups");
		gifts = (List<Map<String, Object>>) seed.get("giftbags");
		pushes = (List<Map<String, Object>>) seed.get("pushmessages");
		for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("comments")) {
			Map<String, Object> stored = new LinkedHashMap<>(c);
			stored.put("cid", String.valueOf(nextCid++));
			stored.put("uimage", BASE + "img/avatar_" + Math.abs(c.get("uname").hashCode()) + ".png");
			comments.add(stored);
		}
	}

	static Object json(JsonElement e) {
		if (e.isJsonObject()) {
			Map<String, Object> m = new LinkedHashMap<>();
			e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), json(x.getValue())));
			return m;
		}
		if (e.isJsonArray()) {
			List<Object> l = new ArrayList<>();
			e.getAsJsonArray().forEach(x -> l.add(json(x)));
			return l;
		}
		if (e.isJsonNull()) {
			return null;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		return p.isNumber() ? (Object) p.getAsLong() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static final class Reply {
		final int c;
		final Object v;

		Reply(int c, Object v) {
			this.c = c;
			this.v = v;
		}
	}

	static Reply ok(Object v) {
		return new Reply(200, v);
	}

	static Reply fail(int c, String msg) {
		return new Reply(c, msg);
	}

	static void handle(HttpExchange ex) {
		try {
			if (Boolean.getBoolean("backend.offline")) { // set by tests: the network is down, every request fails
				send(ex, 503, "text/plain", new byte[0]);
				return;
			}
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (host.equals("www.bjtime.cn")) { // the JDK server adds the Date header
				send(ex, 200, "text/plain; charset=utf-8", Instant.now().toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path.substring(5)));
			} else if (path.startsWith("/apk/")) {
				apk(ex, path.substring(5));
			} else if (path.startsWith("/upload/")) {
				byte[] data;
				synchronized (BackendServer.class) {
					data = uploads.get(path.substring(8));
				}
				if (data == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
				}
			} else if (host.equals("campaign.example")) { // the activity centre's page (ActivityCenter)
				send(ex, 200, "text/html; charset=utf-8", CAMPAIGN_PAGE.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/track/")) { // download tracking ping (AppEntry.applink)
				synchronized (BackendServer.class) {
					Map<String, Object> g = game(path.substring(7));
					if (g != null) {
						g.put("downloadcount", String.valueOf(Long.parseLong((String) g.get("downloadcount")) + 1));
					}
				}
				send(ex, 200, "text/plain", new byte[0]);
			} else {
				api(ex, host, path, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** One campaign; its share link calls the app's bridge, which answers GetDataFromAndroidClient. */
	static final String CAMPAIGN_PAGE = "<html><head><meta charset=\"utf-8\"><title>活动中心</title><script>"
			+ "function GetDataFromAndroidClient(d){document.getElementById('result').innerText=d;}</script></head><body>"
			+ "<h3>分享快游，赢金币</h3><a href=\"#\" onclick=\"KYCWAndroid.SendDataToAndroidClient('1',"
			+ "'http://api.example/img/campaign.png','快游活动：分享赢金币','快游活动','http://www.gameportal.example/','7')\">分享</a>"
			+ "<p id=\"result\"></p></body></html>";

	static void api(HttpExchange ex, String host, String path, byte[] body) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		Map<String, String> p = new TreeMap<>();
		if (raw != null) {
			String key = null;
			try {
				for (String part : raw.split("&")) {
					if (part.isEmpty()) {
						continue;
					}
					int i = part.indexOf('=');
					String k = dec(i < 0 ? part : part.substring(0, i)), v = i < 0 ? "" : dec(part.substring(i + 1));
					if (k.equals("key")) {
						key = v;
					} else {
						p.put(k, v);
					}
				}
			} catch (IllegalArgumentException e) {
				key = null;
			}
			StringBuilder plain = new StringBuilder();
			for (Map.Entry<String, String> en : p.entrySet()) {
				plain.append(plain.length() > 0 ? "&" : "").append(en.getKey()).append('=').append(en.getValue());
			}
			boolean special = (host.equals("report.alpha.example") && path.endsWith("/users/newuser"))
					|| (host.equals("s.beta.example") && path.equals("/status"));
			String secret = special ? "<SPECIAL_SIGNING_KEY>" : "<SIGNING_KEY>";
			if (key == null || !key.equals(md5("" + plain + secret))) {
				reply(ex, 400, fail(400, "签名错误"));
				return;
			}
			long e;
			try {
				e = Long.parseLong(p.get("e"));
			} catch (NumberFormatException nfe) {
				e = 0;
			}
			if (Math.abs(Instant.now().getEpochSecond() - e) > 600) {
				reply(ex, 402, fail(402, "时间错误"));
				return;
			}
			p.replaceAll((k, v) -> v.equals("&") ? "" : v); // addKey sends "p=" as "&"
		}
		if (Boolean.getBoolean("backend.busy")) { // set by tests: the server refuses every call with a non-200 code
			reply(ex, 200, fail(503, "服务器繁忙"));
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Object b = decodeBody(type, body);
		if (b instanceof Map && type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			for (Map.Entry<?, ?> en : ((Map<?, ?>) b).entrySet()) { // form fields join the query's
				p.putIfAbsent(String.valueOf(en.getKey()), String.valueOf(en.getValue()));
			}
		}
		String last = path.substring(path.lastIndexOf('/') + 1);
		Reply r;
		synchronized (BackendServer.class) {
			r = route(last, p, b);
		}
		if (r != null && r.v instanceof Map) { // set by tests: fields of "v" left out (backend.omit) or sent as "" (backend.blank)
			((Map<?, ?>) r.v).keySet().removeAll(List.of(System.getProperty("backend.omit", "").split(",")));
			for (String k : System.getProperty("backend.blank", "").split(",")) {
				((Map<String, Object>) r.v).replace(k, "");
			}
		}
		if (r == null) {
			send(ex, 404, "text/plain", ("no endpoint " + last).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 200, r);
		}
	}

	static void reply(HttpExchange ex, int status, Reply r) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pack(new MessagePack().createPacker(out), m("c", r.c, "v", r.v));
		send(ex, status, "application/x-msgpack", out.toByteArray());
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static void pack(Packer pk, Object o) throws IOException {
		if (o == null) {
			pk.writeNil();
		} else if (o instanceof String) {
			pk.write((String) o);
		} else if (o instanceof Number) {
			pk.write(((Number) o).longValue());
		} else if (o instanceof Boolean) {
			pk.write((Boolean) o);
		} else if (o instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) o;
			pk.writeMapBegin(map.size());
			for (Map.Entry<String, Object> en : map.entrySet()) {
				pk.write(en.getKey());
				pack(pk, en.getValue());
			}
			pk.writeMapEnd();
		} else {
			List<Object> list = new ArrayList<>((java.util.Collection<Object>) o);
			pk.writeArrayBegin(list.size());
			for (Object x : list) {
				pack(pk, x);
			}
			pk.writeArrayEnd();
		}
	}

	static Object unpack(Value v) {
		if (v.isNilValue()) {
			return null;
		} else if (v.isBooleanValue()) {
			return v.asBooleanValue().getBoolean();
		} else if (v.isIntegerValue()) {
			return v.asIntegerValue().getLong();
		} else if (v.isFloatValue()) {
			return v.asFloatValue().getDouble();
		} else if (v.isRawValue()) {
			return v.asRawValue().getString();
		} else if (v.isArrayValue()) {
			List<Object> l = new ArrayList<>();
			v.asArrayValue().forEach(x -> l.add(unpack(x)));
			return l;
		}
		Map<String, Object> m = new LinkedHashMap<>();
		v.asMapValue().forEach((k, x) -> m.put(String.valueOf(unpack(k)), unpack(x)));
		return m;
	}

	/** Bodies as the callers send them: msgpack (no content type), form fields, or multipart. */
	static Object decodeBody(String type, byte[] body) {
		if (body.length == 0) {
			return null;
		}
		String ct = type == null ? "" : type.toLowerCase(Locale.ROOT);
		int first = body[0] & 0xff; // msgpack map or array (senders may leave a default form type)
		if ((first >= 0x80 && first <= 0x9f) || (first >= 0xdc && first <= 0xdf)) {
			try {
				return unpack(new MessagePack().read(body));
			} catch (Exception e) {
				return null;
			}
		}
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			Map<String, Object> form = new LinkedHashMap<>();
			for (String part : new String(body, StandardCharsets.UTF_8).split("&")) {
				int i = part.indexOf('=');
				if (i > 0) {
					form.put(dec(part.substring(0, i)), dec(part.substring(i + 1)));
				}
			}
			return form;
		}
		if (ct.startsWith("multipart/")) {
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (!bm.find()) {
				return null;
			}
			List<Object> parts = new ArrayList<>();
			String s = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : s.split(Pattern.quote("--" + bm.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0 || part.startsWith("--")) {
					continue;
				}
				String head = part.substring(0, h), content = part.substring(h + 4).replaceFirst("\r\n$", "");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), fname = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				parts.add(m("name", name.find() ? name.group(1) : "", "filename", fname.find() ? fname.group(1) : null,
						"data", content.getBytes(StandardCharsets.ISO_8859_1)));
			}
			return parts;
		}
		return null;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", x));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	// ---------------------------------------------------------------- endpoints

	static Reply route(String last, Map<String, String> p, Object body) {
		switch (last) {
		// users and coins
		case "createnewuser": return createUser(p);
		case "getuserinfo": return withUser(p, u -> ok(userView(u)));
		case "modifyuserinfo": return withUser(p, u -> modifyUser(u, body));
		case "uploadimg": return upload(body);
		case "signin": return withUser(p, u -> signIn(u));
		case "downloadshare": return withUser(p, u -> downloadShare(u, p));
		case "feedback": return withUser(p, u -> feedback(u, body));
		// stats pings
		case "status": return ping(activeDevices, p.get("did"));
		case "newuser": return ping(newDevices, p.get("mid"));
		case "firstchoose": return firstChoose("app/" + p.get("appid"), game(p.get("appid")));
		case "firstchoosearticle": return firstChoose("article/" + p.get("articleid"), find(articles, "articleid", p.get("articleid")));
		case "firstchooseimage": return firstChoose("image/" + p.get("groupid"), find(groups, "groupid", p.get("groupid")));
		// start screen, home, hot games
		case "loadingad": return loadingAd();
		case "getgreatappinfo": return greatApps(p);
		case "gethotappinfo": return ok(m("applist", appList(filter(games, "apptype", "1"), users.get(p.get("uid")))));
		case "bookmarkhotgame": return withUser(p, u -> bookmark(u, p.get("appid"), true));
		case "unbookmarkhotgame": return withUser(p, u -> bookmark(u, p.get("appid"), false));
		// game details, comments, scores
		case "getappdetail":
		case "gethotappdetail": return appDetail(p);
		case "getappcommentlist": return ok(m("list", page(commentList(p.get("appid")), p, 5)));
		case "sendcomment": return withUser(p, u -> sendComment(u, p, body));
		case "sendscore": return withUser(p, u -> sendScore(u, p));
		// articles
		case "getapparticlelist": return articleList(p, p.get("appid"), num(p.get("type"), 0));
		case "getarticlelist": return articleList(p, null, num(p.get("type"), 1) - 1);
		case "getarticledetail": return articleDetail(p.get("articleid"));
		// picture groups
		case "getimagegrouplist": return groupList(p, groups);
		case "getappimagegrouplist": return groupList(p, filter(groups, "appid", p.get("appid")));
		case "getimagegroupdetail": return groupDetail(p.get("groupid"));
		case "createimagereply": return withUser(p, u -> imageReply(u, body));
		// gift bags
		case "exchangelist": return giftList(p);
		case "userexchange": return withUser(p, u -> exchange(u, p.get("exchangeid")));
		case "userexchangelist": return withUser(p, u -> ok(m("list", page(myGifts(u), p, 10))));
		// search
		case "searchhotkey": return hotKeys(p);
		case "searchindex": return suggestions(p.get("keyword"));
		case "searchlikeapp": return likeApps(p);
		case "searchinfo": return searchInfo(p);
		case "searchinfomore": return searchMore(p);
		// me, settings, push
		case "updateapplist": return updates(body);
		case "getupdate": return clientUpdate();
		case "getlastnotify": return lastNotify(p.get("msgid"));
		default: return null;
		}
	}

	interface UserAction {
		Reply run(Map<String, Object> user);
	}

	/** Runs the action for the user named by uid and aid; other requests are refused with 401. */
	static Reply withUser(Map<String, String> p, UserAction action) {
		Map<String, Object> u = users.get(p.get("uid"));
		if (u == null || !u.get("aid").equals(p.get("aid"))) {
			return fail(401, "用户验证失败");
		}
		return action.run(u);
	}

	static Reply createUser(Map<String, String> p) {
		String did = p.getOrDefault("did", ""), uid = String.valueOf(nextUid++);
		Map<String, Object> u = m("uid", uid, "aid", md5(did + "/" + uid).substring(0, 16), "did", did,
				"nickname", "快游玩家" + uid, "email", "", "phone", "", "gender", "0", "imgurl", "",
				"coin", num(String.valueOf(seed.get("newusercoin")), 0), "signin", "",
				"subs", new LinkedHashSet<String>(), "exchanges", new ArrayList<Map<String, Object>>(), "rewarded", new LinkedHashSet<String>());
		users.put(uid, u);
		return ok(userView(u));
	}

	static Map<String, Object> userView(Map<String, Object> u) {
		return m("uid", u.get("uid"), "aid", u.get("aid"), "nickname", u.get("nickname"), "email", u.get("email"),
				"phone", u.get("phone"), "gender", u.get("gender"), "imgurl", u.get("imgurl"), "coin", String.valueOf(u.get("coin")));
	}

	@SuppressWarnings("unchecked")
	static Reply modifyUser(Map<String, Object> u, Object body) {
		if (!(body instanceof Map)) {
			return fail(400, "参数错误");
		}
		Map<String, Object> b = (Map<String, Object>) body;
		String nick = (String) b.get("nickname");
		if (nick != null && nick.trim().isEmpty()) {
			return fail(400, "昵称不能为空");
		}
		for (String k : new String[] { "nickname", "email", "phone", "gender", "imgurl" }) {
			if (b.get(k) != null) {
				u.put(k, String.valueOf(b.get(k)));
			}
		}
		return ok("修改成功");
	}

	@SuppressWarnings("unchecked")
	static Reply upload(Object body) {
		if (body instanceof List) {
			for (Map<String, Object> part : (List<Map<String, Object>>) body) {
				String fname = (String) part.get("filename");
				if (fname != null && ((byte[]) part.get("data")).length > 0) {
					String name = (nextUpload++) + (fname.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg");
					uploads.put(name, (byte[]) part.get("data"));
					return ok(m("uimage", BASE + "upload/" + name));
				}
			}
		}
		return fail(400, "没有上传文件");
	}

	static Reply signIn(Map<String, Object> u) {
		String today = LocalDate.now().toString();
		if (today.equals(u.get("signin"))) {
			return fail(201, "今天已经签到过了");
		}
		u.put("signin", today);
		u.put("coin", (Integer) u.get("coin") + num(String.valueOf(seed.get("signincoin")), 0));
		return ok(m("coin", String.valueOf(u.get("coin"))));
	}

	/** Coins for installing a game (cointype 1): the game's points, once per user and game. */
	@SuppressWarnings("unchecked")
	static Reply downloadShare(Map<String, Object> u, Map<String, String> p) {
		Map<String, Object> g = game(p.get("appid"));
		if (g == null) {
			return fail(404, "应用不存在");
		}
		if (!((Set<String>) u.get("rewarded")).add((String) g.get("appid"))) {
			return fail(201, "已经领取过了");
		}
		u.put("coin", (Integer) u.get("coin") + num((String) g.get("point"), 0));
		return ok(m("coin", String.valueOf(u.get("coin"))));
	}

	@SuppressWarnings("unchecked")
	static Reply feedback(Map<String, Object> u, Object body) {
		Object content = body instanceof Map ? ((Map<String, Object>) body).get("content") : null;
		if (content == null || String.valueOf(content).trim().isEmpty()) {
			return fail(400, "反馈内容不能为空");
		}
		feedbacks.add(m("uid", u.get("uid"), "content", String.valueOf(content), "date", now()));
		return ok("感谢您的反馈");
	}

	static Reply ping(Set<String> devices, String id) {
		if (id == null || id.isEmpty()) {
			return fail(400, "参数错误");
		}
		devices.add(id);
		return ok(m("count", devices.size()));
	}

	/** Counts how often a search result was the first choice. */
	static Reply firstChoose(String id, Map<String, Object> item) {
		if (item == null) {
			return fail(404, "不存在");
		}
		return ok(m("count", stats.merge(id, 1, Integer::sum)));
	}

	@SuppressWarnings("unchecked")
	static Reply loadingAd() {
		Map<String, Object> ad = new LinkedHashMap<>((Map<String, Object>) seed.get("loadingad"));
		ad.put("imgurl", BASE + "img/loading_" + ad.get("appid") + "-72x128.png");
		return ok(ad);
	}

	@SuppressWarnings("unchecked")
	static Reply greatApps(Map<String, String> p) {
		List<Object> pics = new ArrayList<>();
		for (Map<String, Object> b : (List<Map<String, Object>>) seed.get("banners")) {
			pics.add(m("adtype", b.get("adtype"), "appid", b.get("appid"),
					"adimgurl", BASE + "img/ad_" + b.get("adtype") + "_" + b.get("appid") + "-96x48.png", "adurl", b.get("adurl")));
		}
		return ok(m("piclist", pics, "applist", appList(filter(games, "apptype", "0"), users.get(p.get("uid")))));
	}

	@SuppressWarnings("unchecked")
	static Reply bookmark(Map<String, Object> u, String appid, boolean on) {
		Map<String, Object> g = game(appid);
		if (g == null || !"1".equals(g.get("apptype"))) {
			return fail(404, "应用不存在");
		}
		Set<String> subs = (Set<String>) u.get("subs");
		if (on) {
			subs.add(appid);
		} else {
			subs.remove(appid);
		}
		return ok(m("flag", on ? 1 : 0));
	}

	static Reply appDetail(Map<String, String> p) {
		Map<String, Object> g = game(p.get("appid"));
		if (g == null) {
			return fail(404, "应用不存在");
		}
		String appid = (String) g.get("appid");
		List<Object> shots = new ArrayList<>(), rel = new ArrayList<>();
		for (int i = 1; i <= num(String.valueOf(g.get("screens")), 0); i++) {
			shots.add(BASE + "img/screen_" + appid + "_" + i + "-48x80.png");
		}
		for (Map<String, Object> o : games) {
			if (o != g && o.get("category").equals(g.get("category"))) {
				rel.add(m("title", o.get("title"), "apptype", o.get("apptype"), "iconurl", icon(o), "appid", o.get("appid")));
			}
		}
		Map<String, Object> content = m("appid", appid, "title", g.get("title"), "packagename", g.get("packagename"),
				"appdesc", g.get("appdesc"), "iconurl", icon(g), "size", g.get("size"), "downloadurl", apkUrl(g),
				"downloadcount", g.get("downloadcount"), "score", score(g), "applink", BASE + "track/" + appid,
				"exchange", filter(gifts, "appid", appid).isEmpty() ? "0" : "1", "category", g.get("category"),
				"version", g.get("version"), "versioncode", String.valueOf(g.get("versioncode")), "point", g.get("point"),
				"hotrescategory", g.get("hotrescategory"), "screenimages", shots, "relevance", rel);
		List<Map<String, Object>> mine = filter(articles, "appid", appid);
		return ok(m("content", content, "comments", page(commentList(appid), new HashMap<>(), 5),
				"news", resources(filter(mine, "kind", 1L)), "evaluations", resources(filter(mine, "kind", 2L)),
				"raiders", resources(filter(mine, "kind", 3L)), "gossips", resources(filter(mine, "kind", 4L)),
				"newscount", filter(mine, "kind", 1L).size(), "evacount", filter(mine, "kind", 2L).size(),
				"raidercount", filter(mine, "kind", 3L).size(), "gossipcount", filter(mine, "kind", 4L).size(),
				"imggroupcount", filter(groups, "appid", appid).size()));
	}

	static List<Object> commentList(String appid) {
		List<Object> out = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0; i--) { // newest first
			Map<String, Object> c = comments.get(i);
			if (c.get("appid").equals(appid)) {
				Map<String, Object> view = m("cid", c.get("cid"), "uname", c.get("uname"), "date", c.get("date"),
						"uimage", c.get("uimage"), "content", c.get("content"));
				Map<String, Object> to = find(comments, "cid", (String) c.get("replycid"));
				if (to != null) {
					view.put("reply", m("uname", to.get("uname"), "content", to.get("content")));
				}
				out.add(view);
			}
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static Reply sendComment(Map<String, Object> u, Map<String, String> p, Object body) {
		Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : new HashMap<>();
		String appid = b.get("appid") != null ? String.valueOf(b.get("appid")) : p.get("appid");
		String text = b.get("comment") == null ? "" : String.valueOf(b.get("comment")).trim();
		if (game(appid) == null) {
			return fail(404, "应用不存在");
		}
		if (text.isEmpty()) {
			return fail(400, "评论内容不能为空");
		}
		String replycid = b.get("replycid") == null ? "" : String.valueOf(b.get("replycid"));
		String imgurl = (String) u.get("imgurl");
		comments.add(m("cid", String.valueOf(nextCid++), "appid", appid, "uid", u.get("uid"), "uname", u.get("nickname"),
				"uimage", imgurl.isEmpty() ? BASE + "img/avatar_" + u.get("uid") + ".png" : imgurl, "content", text,
				"date", now(), "replycid", find(comments, "cid", replycid) != null ? replycid : ""));
		return ok("评论成功");
	}

	static Reply sendScore(Map<String, Object> u, Map<String, String> p) {
		Map<String, Object> g = game(p.get("appid"));
		int s = num(p.get("score"), 0);
		if (g == null) {
			return fail(404, "应用不存在");
		}
		if (s < 1 || s > 5) {
			return fail(400, "评分错误");
		}
		userScores.put(u.get("uid") + "/" + g.get("appid"), s);
		return ok(m("score", score(g)));
	}

	/** Seed score (over scorecount votes) averaged with the users' scores. */
	static String score(Map<String, Object> g) {
		double sum = Double.parseDouble((String) g.get("score")) * (Long) g.get("scorecount");
		long n = (Long) g.get("scorecount");
		for (Map.Entry<String, Integer> e : userScores.entrySet()) {
			if (e.getKey().endsWith("/" + g.get("appid"))) {
				sum += e.getValue();
				n++;
			}
		}
		return String.format(Locale.ROOT, "%.1f", n == 0 ? 0 : sum / n);
	}

	/** kind: 1 news, 2 evaluation, 3 raider, 4 gossip; 0 for all. appid null for all games. */
	static Reply articleList(Map<String, String> p, String appid, int kind) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> a : articles) {
			if ((appid == null || a.get("appid").equals(appid)) && (kind <= 0 || (Long) a.get("kind") == kind)) {
				list.add(a);
			}
		}
		return ok(m("totalcount", String.valueOf(list.size()), "list", page(resources(list), p, 10)));
	}

	static List<Object> resources(List<Map<String, Object>> list) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> a : list) {
			out.add(m("articleid", a.get("articleid"), "imgurl", BASE + "img/article_" + a.get("articleid") + "-64x48.png",
					"title", a.get("title"), "summary", a.get("summary")));
		}
		return out;
	}

	static Reply articleDetail(String id) {
		Map<String, Object> a = find(articles, "articleid", id);
		if (a == null) {
			return fail(404, "文章不存在");
		}
		Map<String, Object> g = game((String) a.get("appid"));
		String html = "<h3>" + a.get("title") + "</h3><p>" + a.get("content") + "</p><p><img src=\"" + BASE
				+ "img/article_" + id + "-64x48.png\"/></p>";
		Map<String, Object> d = m("title", a.get("title"), "content", html, "appid", g == null ? "0" : g.get("appid"));
		if (g != null) {
			d.putAll(m("appcategoryid", String.valueOf(g.get("categoryid")),
					"appcategoryname", g.get("category"), "apptitle", g.get("title"), "appversioncode", String.valueOf(g.get("versioncode")),
					"appversion", g.get("version"), "apppackagename", g.get("packagename"), "appdownloadurl", apkUrl(g),
					"applink", BASE + "track/" + g.get("appid"), "apphotflag", g.get("apptype"), "appiconurl", icon(g),
					"appdownloadcount", g.get("downloadcount"), "appsize", g.get("size")));
		}
		return ok(d);
	}

	static Reply groupList(Map<String, String> p, List<Map<String, Object>> list) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> gr : list) {
			out.add(m("groupid", gr.get("groupid"), "title", gr.get("title"), "imageurl", picUrls(gr).get(0),
					"reply_count", String.valueOf(filter(picReplies, "groupid", gr.get("groupid")).size())));
		}
		return ok(m("totalcount", String.valueOf(out.size()), "list", page(out, p, 10)));
	}

	static List<String> picUrls(Map<String, Object> gr) {
		List<String> urls = new ArrayList<>();
		for (int i = 1; i <= (Long) gr.get("images"); i++) {
			urls.add(BASE + "img/pic_" + gr.get("groupid") + "_" + i + "-" + gr.get("width") + "x" + gr.get("height") + ".png");
		}
		return urls;
	}

	static Reply groupDetail(String id) {
		Map<String, Object> gr = find(groups, "groupid", id);
		if (gr == null) {
			return fail(404, "图集不存在");
		}
		List<Object> info = new ArrayList<>();
		for (String url : picUrls(gr)) {
			List<Object> replies = new ArrayList<>();
			for (Map<String, Object> r : filter(picReplies, "image_url", url)) {
				replies.add(m("reply_id", r.get("reply_id"), "reply_content", r.get("reply_content"),
						"reply_createtime", r.get("reply_createtime"), "reply_user", m("uid", r.get("uid"), "nickname", r.get("nickname"))));
			}
			if (!replies.isEmpty()) {
				info.add(m("reply_image_url", url, "reply_list", replies));
			}
		}
		return ok(m("totalcount", String.valueOf(gr.get("images")), "title", gr.get("title"), "list", picUrls(gr), "replyinfo", info));
	}

	@SuppressWarnings("unchecked")
	static Reply imageReply(Map<String, Object> u, Object body) {
		Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : new HashMap<>();
		Map<String, Object> gr = find(groups, "groupid", String.valueOf(b.get("groupid")));
		String content = b.get("reply_content") == null ? "" : String.valueOf(b.get("reply_content"));
		if (gr == null || !picUrls(gr).contains(String.valueOf(b.get("image_url")))) {
			return fail(404, "图片不存在");
		}
		if (content.isEmpty() || content.startsWith(",")) { // "text,x,y"
			return fail(400, "评论内容不能为空");
		}
		String id = String.valueOf(nextReplyId++);
		picReplies.add(m("reply_id", id, "groupid", gr.get("groupid"), "image_url", b.get("image_url"), "reply_content", content,
				"reply_createtime", now(), "uid", u.get("uid"), "nickname", u.get("nickname")));
		return ok(m("reply_id", id));
	}

	@SuppressWarnings("unchecked")
	static Reply giftList(Map<String, String> p) {
		String appid = p.getOrDefault("appid", "0");
		Map<String, Object> u = users.get(p.get("uid"));
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> gift : gifts) {
			if ((appid.isEmpty() || appid.equals("0") || appid.equals(gift.get("appid")))
					&& (!"1".equals(p.get("enabled")) || (Long) gift.get("retaincount") > 0)) {
				Map<String, Object> g = game((String) gift.get("appid"));
				boolean saved = u != null && find((List<Map<String, Object>>) u.get("exchanges"), "exchangeid", String.valueOf(gift.get("exchangeid"))) != null;
				out.add(m("exchangeid", gift.get("exchangeid"), "appid", gift.get("appid"), "giftname", gift.get("giftname"),
						"giftinfo", gift.get("giftinfo"), "coin", gift.get("coin"), "amount", gift.get("amount"),
						"retaincount", gift.get("retaincount"), "createdate", gift.get("createdate"), "iconurl", icon(g),
						"title", g.get("title"), "size", g.get("size"), "category", g.get("categoryid"), "categoryid", g.get("categoryid"),
						"categoryname", g.get("category"), "isshare", 0, "rankby", 0, "saved", saved ? 1 : 0));
			}
		}
		return ok(m("list", page(out, p, 100)));
	}

	/** resultid: 1 done (with code), 0 none left, 3 not enough coins, 2 unknown or already had. */
	@SuppressWarnings("unchecked")
	static Reply exchange(Map<String, Object> u, String exchangeid) {
		Map<String, Object> gift = find(gifts, "exchangeid", exchangeid);
		List<Map<String, Object>> mine = (List<Map<String, Object>>) u.get("exchanges");
		if (gift == null || find(mine, "exchangeid", exchangeid) != null) {
			return ok(m("resultid", 2, "code", ""));
		}
		if ((Long) gift.get("retaincount") <= 0) {
			return ok(m("resultid", 0, "code", ""));
		}
		int coin = ((Long) gift.get("coin")).intValue();
		if ((Integer) u.get("coin") < coin) {
			return ok(m("resultid", 3, "code", ""));
		}
		u.put("coin", (Integer) u.get("coin") - coin);
		gift.put("retaincount", (Long) gift.get("retaincount") - 1);
		String code = "KY" + exchangeid + "-" + md5(u.get("uid") + "/" + exchangeid + "/" + nextCode++).substring(0, 8).toUpperCase(Locale.ROOT);
		mine.add(m("exchangeid", exchangeid, "code", code, "eventdate", LocalDate.now().toString()));
		return ok(m("resultid", 1, "code", code));
	}

	@SuppressWarnings("unchecked")
	static List<Object> myGifts(Map<String, Object> u) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> e : (List<Map<String, Object>>) u.get("exchanges")) {
			Map<String, Object> gift = find(gifts, "exchangeid", (String) e.get("exchangeid")), g = game((String) gift.get("appid"));
			out.add(m("exchangeid", e.get("exchangeid"), "appid", gift.get("appid"), "giftname", gift.get("giftname"),
					"giftinfo", gift.get("giftinfo"), "iconurl", icon(g), "code", e.get("code"), "eventdate", e.get("eventdate"),
					"exchanged", "1", "size", g.get("size"), "coin", gift.get("coin"), "category", g.get("categoryid"),
					"title", g.get("title"), "saved", 1));
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	static Reply hotKeys(Map<String, String> p) {
		Map<String, Object> words = (Map<String, Object>) seed.get("hotwords"), out = new LinkedHashMap<>();
		for (String k : new String[] { "applist", "articlelist", "imgrouplist" }) {
			out.put(k, page((List<Object>) words.get(k), p, 20));
		}
		return ok(out);
	}

	@SuppressWarnings("unchecked")
	static Reply suggestions(String keyword) {
		Set<String> out = new LinkedHashSet<>();
		if (keyword != null && !keyword.trim().isEmpty()) {
			for (List<Map<String, Object>> list : List.of(games, articles, groups)) {
				for (Map<String, Object> x : list) {
					if (matches(x, keyword)) {
						out.add((String) x.get("title"));
					}
				}
			}
			for (Object words : ((Map<String, Object>) seed.get("hotwords")).values()) {
				for (Object w : (List<Object>) words) {
					if (((String) w).toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT))) {
						out.add((String) w);
					}
				}
			}
		}
		return ok(m("list", new ArrayList<>(out).subList(0, Math.min(10, out.size()))));
	}

	/** "Shake for a game": a page of games, and the page to ask for next (wrapping round). */
	static Reply likeApps(Map<String, String> p) {
		int size = num(String.valueOf(seed.get("likepsize")), 4), pages = (games.size() + size - 1) / size;
		int pi = Math.floorMod(num(p.get("pindex"), 0), pages);
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> g : games.subList(pi * size, Math.min(games.size(), (pi + 1) * size))) {
			list.add(m("appid", g.get("appid"), "title", g.get("title"), "iconurl", icon(g)));
		}
		return ok(m("pindex", (pi + 1) % pages, "list", list));
	}

	static Reply searchInfo(Map<String, String> p) {
		String kw = p.getOrDefault("keyword", "");
		List<Object> apps = searchApps(kw), news = resources(search(articles, kw)), pics = searchPics(kw);
		Map<String, String> first = Map.of("pindex", "0", "psize", "2");
		return ok(m("appcount", String.valueOf(apps.size()), "articlecount", String.valueOf(news.size()),
				"imgroupcount", String.valueOf(pics.size()), "applist", page(apps, first, 2),
				"articlelist", page(news, first, 2), "imgrouplist", page(pics, first, 2)));
	}

	/** type 1 apps, 2 articles, 3 picture groups. */
	static Reply searchMore(Map<String, String> p) {
		String kw = p.getOrDefault("keyword", "");
		switch (p.getOrDefault("type", "")) {
		case "1": List<Object> apps = searchApps(kw);
			return ok(m("appcount", String.valueOf(apps.size()), "applist", page(apps, p, 8)));
		case "2": List<Object> news = resources(search(articles, kw));
			return ok(m("articlecount", String.valueOf(news.size()), "articlelist", page(news, p, 8)));
		case "3": List<Object> pics = searchPics(kw);
			return ok(m("imgroupcount", String.valueOf(pics.size()), "imgrouplist", page(pics, p, 8)));
		default: return fail(400, "参数错误");
		}
	}

	static List<Object> searchApps(String kw) {
		return appList(search(games, kw), null);
	}

	static List<Object> searchPics(String kw) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> gr : search(groups, kw)) {
			out.add(m("groupid", gr.get("groupid"), "imageurl", picUrls(gr).get(0), "title", gr.get("title"),
					"width", String.valueOf(gr.get("width")), "height", String.valueOf(gr.get("height"))));
		}
		return out;
	}

	static List<Map<String, Object>> search(List<Map<String, Object>> list, String kw) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : list) {
			if (!kw.trim().isEmpty() && matches(x, kw)) {
				out.add(x);
			}
		}
		return out;
	}

	static boolean matches(Map<String, Object> x, String kw) {
		String k = kw.trim().toLowerCase(Locale.ROOT);
		for (String f : new String[] { "title", "summary", "category", "taglist" }) {
			if (x.get(f) != null && String.valueOf(x.get(f)).toLowerCase(Locale.ROOT).contains(k)) {
				return true;
			}
		}
		return false;
	}

	/** Body: [{packagename, versioncode}] of the installed apps; answers the seed games that are newer. */
	@SuppressWarnings("unchecked")
	static Reply updates(Object body) {
		List<Map<String, Object>> newer = new ArrayList<>();
		if (body instanceof List) {
			for (Object o : (List<Object>) body) {
				if (o instanceof Map) {
					Map<String, Object> app = (Map<String, Object>) o;
					Map<String, Object> g = find(games, "packagename", String.valueOf(app.get("packagename")));
					if (g != null && (Long) g.get("versioncode") > num(String.valueOf(app.get("versioncode")), Integer.MAX_VALUE)) {
						newer.add(g);
					}
				}
			}
		}
		return ok(m("list", appList(newer, null)));
	}

	@SuppressWarnings("unchecked")
	static Reply clientUpdate() {
		Map<String, Object> c = (Map<String, Object>) seed.get("client");
		return ok(m("versioncode", c.get("versioncode"), "version", c.get("version"), "content", c.get("content"),
				"downloadurl", BASE + "apk/" + CLIENT_PACKAGE + ".apk"));
	}

	/** The first push message after msgid, or 404 when there is none newer. */
	static Reply lastNotify(String msgid) {
		int after = num(msgid, 0);
		Map<String, Object> next = null;
		for (Map<String, Object> msg : pushes) {
			int id = num((String) msg.get("msgid"), 0);
			if (id > after && (next == null || id < num((String) next.get("msgid"), 0))) {
				next = msg;
			}
		}
		return next == null ? fail(404, "没有新消息") : ok(next);
	}

	// ---------------------------------------------------------------- data helpers

	/** The keys AppEntry reads; flag 1 = subscribed by the user. */
	@SuppressWarnings("unchecked")
	static List<Object> appList(List<Map<String, Object>> list, Map<String, Object> user) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> g : list) {
			String tag = (String) g.get("tag");
			boolean sub = user != null && ((Set<String>) user.get("subs")).contains(g.get("appid"));
			out.add(m("appid", g.get("appid"), "title", g.get("title"), "packagename", g.get("packagename"),
					"versioncode", g.get("versioncode"), "version", g.get("version"), "downloadurl", apkUrl(g),
					"iconurl", icon(g), "tagurl", tag.isEmpty() ? "" : BASE + "img/tag_" + tag + "-24x12.png",
					"imgurl", BASE + "img/banner_" + g.get("appid") + "-96x48.png", "category", g.get("category"),
					"size", g.get("size"), "downloadcount", g.get("downloadcount"), "hotrescategory", g.get("hotrescategory"),
					"point", g.get("point"), "applink", BASE + "track/" + g.get("appid"), "apptype", g.get("apptype"),
					"appdesc", g.get("appdesc"), "flag", sub ? 1 : 0, "taglist", g.get("taglist")));
		}
		return out;
	}

	static String icon(Map<String, Object> g) {
		return BASE + "img/icon_" + g.get("appid") + ".png";
	}

	static String apkUrl(Map<String, Object> g) {
		return BASE + "apk/" + g.get("packagename") + ".apk";
	}

	static Map<String, Object> game(String appid) {
		return find(games, "appid", appid);
	}

	static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
		for (Map<String, Object> x : list) {
			if (value != null && value.equals(String.valueOf(x.get(key)))) {
				return x;
			}
		}
		return null;
	}

	static List<Map<String, Object>> filter(List<Map<String, Object>> list, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : list) {
			if (String.valueOf(value).equals(String.valueOf(x.get(key)))) {
				out.add(x);
			}
		}
		return out;
	}

	/** Page pindex (from 0) of psize items. */
	static <T> List<T> page(List<T> list, Map<String, String> p, int defaultSize) {
		int size = Math.max(1, num(p.get("psize"), defaultSize)), from = Math.max(0, num(p.get("pindex"), 0)) * size;
		return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	// ---------------------------------------------------------------- files

	static final Map<String, byte[]> apks = new HashMap<>();

	/** APK bytes for a seed game or the client (a small generated zip); honours Range unless backend.norange is set. */
	static void apk(HttpExchange ex, String name) throws IOException {
		String pkg = name.replaceFirst("\\.apk$", "");
		byte[] data;
		synchronized (BackendServer.class) {
			Map<String, Object> g = find(games, "packagename", pkg);
			if (g == null && !pkg.equals(CLIENT_PACKAGE)) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			Object version = g != null ? g.get("versioncode") : ((Map<?, ?>) seed.get("client")).get("versioncode");
			data = apks.computeIfAbsent(pkg, k -> zip(k, version));
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (r == null || !r.matches() || Boolean.getBoolean("backend.norange")) { // set by tests: a server that ignores Range
			send(ex, 200, "application/vnd.android.package-archive", data);
			return;
		}
		long from = Long.parseLong(r.group(1)), to = r.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(r.group(2)), data.length - 1);
		if (from >= data.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, "application/vnd.android.package-archive", java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1));
	}

	static byte[] zip(String pkg, Object version) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				// The manifest entry is plain-text XML with only the package and versionCode
				// attributes, and the archive has no signature entries. An APK built for Android
				// holds a binary-encoded manifest and is signed, so Android's package manager
				// cannot parse or install this archive. A reader that only unzips it can still
				// read the package name and version.
				zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				zip.write(("<manifest package=\"" + pkg + "\" versionCode=\"" + version + "\"/>").getBytes(StandardCharsets.UTF_8));
				// The dex entry is 4096 bytes from a Random seeded with the package name's hash,
				// so a package gets the same bytes on every run. A real classes.dex starts with
				// the dex file header, and these bytes do not form a dex file.
				zip.putNextEntry(new ZipEntry("classes.dex"));
				byte[] filler = new byte[4096];
				new Random(pkg.hashCode()).nextBytes(filler);
				zip.write(filler);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A solid PNG, its colour from the name, its size from a "-WxH" suffix (48x48 otherwise). */
	static byte[] png(String name) throws IOException {
		Matcher s = Pattern.compile("-(\\d{1,3})x(\\d{1,3})\\.png$").matcher(name);
		boolean sized = s.find();
		int w = sized ? Math.max(1, Math.min(256, Integer.parseInt(s.group(1)))) : 48, h = sized ? Math.max(1, Math.min(256, Integer.parseInt(s.group(2)))) : 48;
		int rgb = name.hashCode();
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		out.write(t);
		out.write(data);
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
