// Stand-in server for every host the app calls: calorie-server.example (API), sync.example (online food search),
// service.example (food-list update, subscription), notifications.example, counter.example (accounts),
// sync.counter.example (diary sync), shop-feed.example, catalog.example, shop.example, order-mirror.example (shop),
// downloads.example (always 404) and www.google.com (the app's connectivity probe).
// JDK only, run from the project root as a single-file program:  java stubs/server/StubServer.java <stateDir>
// Listens on 127.0.0.1 only: HTTPS on 443 (keystore <stateDir>/server.p12, password "changeit") and HTTP on 80, and
// routes by the Host header and the path. It keeps what it receives in memory (each start begins empty) and writes it
// after every change to <stateDir>/state.json; uploads go to <stateDir>/uploads/, and admin bonuses for checkBonus are
// read from <stateDir>/admin-bonuses.txt ("value|content" lines, each handed out once). Its own data: data.txt
// (categories, foods, food-list update, notifications) and shop-feed.xml (the shop catalogue) next to this file.
// The licence part (api/install, api/purchase) never grants anything: installs are answered "purchased=0" and every
// purchase is refused.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class StubServer {
	static final String SECRET = "SECRET_PLACEHOLDER"; // the app's ServerApi.SECRET
	static final List<String> SYNC_TABLES = List.of("users", "settings", "foods", "training_data", "bonuses", "dishs",
			"dishitems", "trainings", "measures", "weights", "moods");
	static final List<String> PAY_SYSTEMS = List.of("cards", "bank", "cash_on_delivery");
	static final List<String> DELIVERIES = List.of("courier", "post", "spsrpost", "emspost", "transportation");

	static Path stateDir, dataDir = Path.of("stubs/server");
	static final Map<String, Object> state = new LinkedHashMap<>(); // everything received; dumped to state.json
	static final List<String[]> data = new ArrayList<>();           // lines of data.txt, split by '|'
	static final Set<String> bonusesGiven = new HashSet<>();

	record Reply(int code, String type, byte[] body) {}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		stateDir = Path.of(args.length > 0 ? args[0] : "target/stubserver");
		for (String line : Files.readAllLines(dataDir.resolve("data.txt")))
			if (!line.isBlank() && !line.startsWith("#"))
				data.add(line.split("\\|", -1));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(stateDir.resolve("server.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer s : List.of(https, http)) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("StubServer listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http), state in " + stateDir);
	}

	static void handle(HttpExchange ex) {
		Reply r;
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			synchronized (state) {
				r = route(host, path, query, body, ex.getRequestHeaders());
			}
		} catch (RuntimeException e) { // a malformed request
			r = new Reply(400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + r.code());
		try (ex) {
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
			ex.getResponseBody().write(r.body());
		} catch (IOException e) {
			System.out.println("reply failed: " + e);
		}
	}

	static Reply route(String host, String path, Map<String, String> query, byte[] body, Headers headers)
			throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		switch (host) {
			case "calorie-server.example":
				if (path.startsWith("/api/upload"))
					return upload(query, body, headers);
				if (path.startsWith("/api/")) {
					Map<String, String> params = new LinkedHashMap<>(query);
					params.putAll(form(text));
					return text(api(path.substring(5), params));
				}
				break;
			case "sync.example":
				if (path.equals("/fcgi-bin/searchFood.fcgi") || path.equals("/fcgi-bin/loadFood.fcgi"))
					return json(onlineFoods(path.contains("search"), text));
				break;
			case "service.example":
				if (path.startsWith("/update/"))
					return foodUpdate(path.substring(8));
				if (path.equals("/api/subscribe/in"))
					return subscribe(query);
				break;
			case "notifications.example":
				if (path.equals("/api/api/notifications"))
					return json(Map.of("notifications", notifications()));
				if (path.startsWith("/images/") && path.endsWith(".png")) {
					String name = path.substring(8, path.length() - 4);
					for (String[] n : rows("note"))
						if (n[5].equals(name))
							return new Reply(200, "image/png", image(name, "png"));
				}
				break;
			case "counter.example":
				if (path.startsWith("/api/"))
					return json(account(path.substring(5), (Map<String, Object>) parseJson(text)));
				break;
			case "sync.counter.example":
				if (path.equals("/fcgi-bin/get.fcgi") || path.equals("/fcgi-bin/put.fcgi"))
					return json(sync(path.contains("put"), (Map<String, Object>) parseJson(text)));
				break;
			case "shop-feed.example":
				if (path.equals("/yml/mobile_feed.php"))
					return new Reply(200, "text/xml; charset=utf-8", Files.readAllBytes(dataDir.resolve("shop-feed.xml")));
				break;
			case "catalog.example":
				if (path.equals("/api/yml/showcase"))
					return showcase();
				break;
			case "shop.example":
				if (path.equals("/api/v1/createOrder/")) {
					String refusal = checkOrder(text);
					if (refusal != null)
						return json(Map.of("result", "1", "resultMessage", "Order refused: " + refusal));
					List<Object> orders = list("orders");
					Map<String, Object> order = entry("id", orders.size() + 1, "partner", query.get("p"),
							"sign", query.get("sign"), "order", parseJson(text));
					orders.add(order);
					save();
					return json(Map.of("result", "0", "resultMessage", "Order " + order.get("id") + " accepted"));
				}
				if (path.startsWith("/i/") && path.endsWith(".jpg") && offers().containsKey(path.substring(3, path.length() - 4)))
					return new Reply(200, "image/jpeg", image(path, "jpg"));
				break;
			case "order-mirror.example":
				if (path.equals("/api/order")) {
					String refusal = checkOrder(text);
					if (refusal != null)
						return new Reply(400, "text/plain", refusal.getBytes(StandardCharsets.UTF_8));
					list("mirroredOrders").add(parseJson(text));
					save();
					return text("status=ok\n");
				}
				break;
			case "www.google.com":
				return new Reply(200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		return new Reply(404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
	}

	// ---------- calorie-server.example/api/<method>: form POST, reply "key=value" lines ----------

	/** The key the app signs per method: auth = hex(md5(SECRET + key)); null = not signed. */
	static String signedKey(String method, Map<String, String> p) {
		switch (method) {
			case "install": case "requestGift": return p.get("tel");
			case "purchase": return p.get("tel") + p.get("item");
			case "backfeed": case "addcomment": return p.get("email") + p.get("comment");
			case "food": return p.get("food");
			case "training": return p.get("training");
			case "sendEmail": return p.get("addr");
			default: return null; // programStat sends an empty auth, checkBonus none
		}
	}

	static String api(String method, Map<String, String> p) throws Exception {
		String key = signedKey(method, p);
		if (key != null && !md5(SECRET + key).equals(p.get("auth")))
			return "status=error\ncode=2\n";
		long now = now();
		Map<String, Object> got = new LinkedHashMap<>(p);
		got.remove("auth");
		got.put("time", now);
		switch (method) {
			case "install": { // licence server: remembers the first install time, never reports a purchase
				Map<String, Object> installs = map("installs");
				Map<String, Object> install = (Map<String, Object>) installs.get(p.get("tel"));
				if (install == null)
					installs.put(p.get("tel"), install = entry("installTime", now));
				install.put("lastCheck", got);
				save();
				return "status=ok\ninstallTime=" + install.get("installTime") + "\npurchased=0\n";
			}
			case "purchase": // licence server: no purchase is ever confirmed
				list("refusedPurchases").add(got);
				save();
				return "status=error\ncode=2\n";
			case "requestGift": case "backfeed": case "programStat": case "addcomment": {
				if (method.equals("addcomment") && !p.getOrDefault("rating", "").matches("[0-5]"))
					return "status=error\ncode=3\n";
				list(method).add(got);
				save();
				return "status=ok\n";
			}
			case "sendEmail": {
				list("sendEmail").add(got);
				for (String to : p.getOrDefault("addr", "").split(","))
					if (!to.isBlank())
						list("outbox").add(entry("to", to.trim(), "from", p.get("from"), "name", p.get("name"),
								"text", p.get("body") + "\n\n" + p.get("review"), "time", now));
				save();
				return "status=ok\n";
			}
			case "food": {
				String name = p.getOrDefault("food", "").trim(), lang = p.getOrDefault("lang", "");
				long cat = 0;
				for (String[] c : rows("cat"))
					if (c[2].equalsIgnoreCase(p.get("cat")) || c[3].equalsIgnoreCase(p.get("cat")))
						cat = Long.parseLong(c[1]);
				Map<String, Object> food;
				try {
					food = entry("lang", lang, "n", name, "catName", p.get("cat"), "h", Integer.parseInt(p.get("h")),
							"p", Double.parseDouble(p.get("w")), "f", Double.parseDouble(p.get("f")),
							"c", Double.parseDouble(p.get("c")), "e", Double.parseDouble(p.get("cal")), "w", 0.0);
				} catch (RuntimeException e) {
					return "status=error\ncode=3\n";
				}
				if (name.isEmpty())
					return "status=error\ncode=3\n";
				List<Object> sent = list("sentFoods");
				long id = cat * 1000 + 500, same = -1; // own ids: category * 1000 + 500.., apart from the app's
				for (Object o : sent) {
					Map<String, Object> f = (Map<String, Object>) o;
					if (f.get("lang").equals(lang) && ((String) f.get("n")).equalsIgnoreCase(name))
						same = sent.indexOf(o); // sent again: replaces the earlier values
					else if (f.get("cat").equals(cat))
						id++;
				}
				food.put("id", same >= 0 ? ((Map<String, Object>) sent.get((int) same)).get("id") : id);
				food.put("cat", cat); // 0 = category unknown here: kept, but not offered to the search
				food.put("time", now);
				if (same >= 0)
					sent.set((int) same, food);
				else
					sent.add(food);
				save();
				return "status=ok\nid=" + food.get("id") + "\n";
			}
			case "training": {
				try {
					got.put("value", Double.parseDouble(p.get("value")));
				} catch (RuntimeException e) {
					return "status=error\ncode=3\n";
				}
				map("trainings").put(p.get("training"), got);
				save();
				return "status=ok\n";
			}
			case "checkBonus": { // hands out each admin bonus of <stateDir>/admin-bonuses.txt once
				Path f = stateDir.resolve("admin-bonuses.txt");
				for (String line : Files.exists(f) ? Files.readAllLines(f) : List.<String>of()) {
					String[] b = line.split("\\|", 2);
					if (b.length == 2 && b[0].trim().matches("-?\\d+") && bonusesGiven.add(line)) {
						list("bonusesGiven").add(entry("value", b[0].trim(), "content", b[1], "time", now));
						save();
						return "status=ok\nbonusValue=" + b[0].trim() + "\nbonusContent=" + b[1].replace("\n", " ") + "\n";
					}
				}
				return "status=ok\n";
			}
		}
		return "status=error\ncode=3\n";
	}

	/** api/upload?google_id=&model= : multipart/form-data from FileUploader; the file goes to <stateDir>/uploads/. */
	static Reply upload(Map<String, String> query, byte[] body, Headers headers) throws IOException {
		String type = String.valueOf(headers.getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		String latin = new String(body, StandardCharsets.ISO_8859_1); // byte-for-byte
		int fn = latin.indexOf("filename=\"");
		int start = latin.indexOf("\r\n\r\n", fn);
		int end = b < 0 ? -1 : latin.indexOf("\r\n--" + type.substring(b + 9), start);
		if (fn < 0 || start < 0 || end < 0)
			return new Reply(400, "text/plain", "malformed upload".getBytes(StandardCharsets.UTF_8));
		String name = latin.substring(fn + 10, latin.indexOf('"', fn + 10)).replaceAll("[^\\w.-]", "_");
		Path dir = Files.createDirectories(stateDir.resolve("uploads"));
		Path file = dir.resolve(now() + "-" + list("uploads").size() + "-" + name);
		Files.write(file, Arrays.copyOfRange(body, start + 4, end));
		list("uploads").add(entry("google_id", query.get("google_id"), "model", query.get("model"),
				"file", file.toString(), "size", end - start - 4, "time", now()));
		save();
		return text("status=ok\n");
	}

	// ---------- sync.example: online food search and load (JSON) ----------

	/** The server's food list in one language: its own foods plus those sent to api/food (with a known category). */
	static List<Map<String, Object>> foods(String lang) {
		boolean ru = "ru".equals(lang);
		List<Map<String, Object>> out = new ArrayList<>();
		for (String[] f : rows("food"))
			out.add(entry("id", Long.parseLong(f[1]), "cat", Long.parseLong(f[2]), "n", ru ? f[10] : f[9],
					"h", Integer.parseInt(f[3]), "p", num(f[4]), "f", num(f[5]), "c", num(f[6]), "e", num(f[7]),
					"w", num(f[8]), "portions", List.of(entry("name", ru ? f[12] : f[11], "multiplier", num(f[13]),
							"image", f[14]))));
		for (Object o : list("sentFoods")) {
			Map<String, Object> f = (Map<String, Object>) o;
			if (!f.get("cat").equals(0L) && (lang == null || f.get("lang").equals(lang)))
				out.add(entry("id", f.get("id"), "cat", f.get("cat"), "n", f.get("n"), "h", f.get("h"), "p", f.get("p"),
						"f", f.get("f"), "c", f.get("c"), "e", f.get("e"), "w", f.get("w"), "portions", List.of()));
		}
		return out;
	}

	static Map<String, Object> onlineFoods(boolean search, String body) {
		Map<String, Object> req = (Map<String, Object>) parseJson(body);
		String lang = (String) req.get("lang");
		List<Object> found = new ArrayList<>();
		if (search) {
			String q = String.valueOf(req.get("q")).trim().toLowerCase(Locale.ROOT);
			for (Map<String, Object> f : foods(lang))
				if (((String) f.get("n")).toLowerCase(Locale.ROOT).contains(q) && found.size() < 50)
					found.add(f);
		} else {
			for (Object id : (List<Object>) req.get("ids")) { // the request's language first, then any
				Optional<Map<String, Object>> f = foods(lang).stream().filter(x -> x.get("id").equals(id)).findFirst();
				if (f.isEmpty())
					f = foods(null).stream().filter(x -> x.get("id").equals(id)).findFirst();
				f.ifPresent(found::add);
			}
		}
		return entry("status", "ok", "foods", found);
	}

	// ---------- service.example: food-list update and subscription ----------

	static Reply foodUpdate(String rest) {
		String[] parts = rest.split("/");
		if (parts.length != 2 || !List.of("en", "ru").contains(parts[0]))
			return new Reply(404, "text/plain", new byte[0]);
		boolean ru = parts[0].equals("ru");
		List<String[]> foods = rows("uncat");
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<foods>\n<category count=\""
				+ foods.size() + "\">\n");
		for (String[] f : foods)
			x.append("<food id=\"").append(f[1]).append("\" name=\"").append(xml(ru ? f[10] : f[9]))
					.append("\" health=\"").append(f[2]).append("\" popularity=\"").append(f[3]).append("\">")
					.append("<properties in=\"100\" unit=\"").append(ru ? "г" : "g")
					.append("\" deltaSmall=\"10\" deltaBig=\"100\"/><protein value=\"").append(f[4])
					.append("\"/><fat value=\"").append(f[5]).append("\"/><carbohydrate value=\"").append(f[6])
					.append("\"/><energy value=\"").append(f[7]).append("\"/><water value=\"").append(f[8])
					.append("\"/><portion name=\"").append(xml(ru ? f[12] : f[11])).append("\" multiplier=\"")
					.append(f[13]).append("\" image=\"").append(f[14]).append("\"/></food>\n");
		byte[] file = x.append("</category>\n</foods>\n").toString().getBytes(StandardCharsets.UTF_8);
		if (parts[1].equals("uncategorized.xml"))
			return new Reply(200, "text/xml; charset=utf-8", file);
		if (parts[1].equals("metadata.txt"))
			return text("version=" + rows("version").get(0)[1] + "\nsize=" + file.length + "\n");
		return new Reply(404, "text/plain", new byte[0]);
	}

	static Reply subscribe(Map<String, String> query) {
		String email = query.getOrDefault("email", "").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return new Reply(400, "text/plain", "bad email".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> sub = new LinkedHashMap<>(query);
		sub.put("time", now());
		map("subscriptions").put(email, sub);
		save();
		return text("status=ok\n");
	}

	// ---------- notifications.example ----------

	static List<Object> notifications() {
		List<Object> out = new ArrayList<>();
		for (String[] n : rows("note")) {
			Map<String, Object> item = entry("id", Integer.parseInt(n[1]), "language", n[2], "title", n[3], "text", n[4],
					"button", n[6], "buttonText", n[7], "url", n[8]);
			if (!n[5].isEmpty())
				item.put("image", "https://notifications.example/images/" + n[5] + ".png");
			if (!n[9].isEmpty())
				item.put("type", n[9]);
			out.add(item);
		}
		return out;
	}

	// ---------- counter.example/api/<method>: accounts (JSON) ----------

	static Map<String, Object> error(int code, String desc) {
		return entry("status", "error", "errorCode", code, "errorDesc", desc);
	}

	/** The account for "user" when "pass" (hex md5 of the password) is right; else the error reply in err[0]. */
	static Map<String, Object> auth(Map<String, Object> req, Object[] err) {
		Map<String, Object> acc = (Map<String, Object>) map("accounts").get(str(req, "user"));
		if (acc == null)
			err[0] = error(1, "Unknown user");
		else if (!acc.get("pass").equals(str(req, "pass")))
			err[0] = error(2, "Wrong password");
		return err[0] == null ? acc : null;
	}

	static Map<String, Object> account(String method, Map<String, Object> req) {
		Object[] err = new Object[1];
		String user = str(req, "user");
		Map<String, Object> accounts = map("accounts");
		switch (method) {
			case "register": {
				if (!user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					return error(1, "Invalid user name");
				if (str(req, "pass").isEmpty())
					return error(2, "Empty password");
				if (accounts.containsKey(user))
					return error(3, "User already exists");
				Map<String, Object> acc = entry("pass", md5(str(req, "pass")), "created", now());
				for (String k : List.of("email", "phone", "country", "sync", "subscribed", "first_name", "last_name"))
					acc.put(k, str(req, k));
				accounts.put(user, acc);
				break;
			}
			case "login":
				if (auth(req, err) == null)
					return (Map<String, Object>) err[0];
				((Map<String, Object>) accounts.get(user)).put("lastLogin", now());
				break;
			case "password":
				if (!accounts.containsKey(user))
					return error(1, "Unknown user");
				list("outbox").add(entry("to", ((Map<String, Object>) accounts.get(user)).get("email"),
						"text", "Password reminder for " + user, "time", now()));
				break;
			case "updateuser": {
				Map<String, Object> acc = auth(req, err);
				if (acc == null)
					return (Map<String, Object>) err[0];
				if (!str(req, "newpass").isEmpty())
					acc.put("pass", md5(str(req, "newpass")));
				for (String k : List.of("email", "phone", "sync", "subscribed", "first_name", "last_name"))
					if (req.containsKey(k))
						acc.put(k, str(req, k));
				break;
			}
			case "reset":
				if (auth(req, err) == null)
					return (Map<String, Object>) err[0];
				map("sync").remove(user);
				break;
			default:
				return error(5, "Unknown method " + method);
		}
		save();
		return entry("status", "ok");
	}

	// ---------- sync.counter.example: per-account, per-table store (JSON) ----------
	// A record: id, action (insert/update/delete), edited (server time minus the client's age: the edit time, sent
	// back as "age"), stored (server time it arrived: "get" returns what arrived within the last "age" seconds), data.
	// Records are keyed by id; settings by their name, since each install numbers its settings rows itself.

	static Map<String, Object> sync(boolean put, Map<String, Object> req) {
		Object[] err = new Object[1];
		if (auth(req, err) == null)
			return (Map<String, Object>) err[0];
		String table = str(req, "table");
		if (!SYNC_TABLES.contains(table))
			return error(5, "Unknown table " + table);
		Map<String, Object> store = (Map<String, Object>) ((Map<String, Object>) map("sync")
				.computeIfAbsent(str(req, "user"), u -> new LinkedHashMap<>())).computeIfAbsent(table, t -> new LinkedHashMap<>());
		long now = now(), age;
		try {
			age = Long.parseLong(str(req, "age"));
		} catch (NumberFormatException e) {
			return error(5, "Bad age");
		}
		if (!put) {
			((Map<String, Object>) map("accounts").get(str(req, "user"))).put("appVersion", str(req, "version"));
			List<Object> actions = new ArrayList<>();
			for (Object o : store.values()) {
				Map<String, Object> rec = (Map<String, Object>) o;
				if ((long) rec.get("stored") < now - age || table.equals("settings") && "delete".equals(rec.get("action")))
					continue; // the app applies no deletes of settings (it finds them by name)
				Map<String, Object> a = entry("action", rec.get("action"), "id", rec.get("id"),
						"age", Math.max(0, now - (long) rec.get("edited")));
				if (!"delete".equals(rec.get("action")))
					a.put("data", rec.get("data"));
				actions.add(a);
			}
			return entry("status", "ok", "actions", actions);
		}
		String action = str(req, "action");
		Map<String, Object> data = (Map<String, Object>) req.get("data");
		long id;
		try {
			id = Long.parseLong(str(req, "id"));
		} catch (NumberFormatException e) {
			return error(5, "Missing id");
		}
		if (!action.equals("delete") && data == null || !List.of("insert", "update", "delete").contains(action))
			return error(5, "Bad action");
		if (table.equals("settings") && data != null && "purchased".equals(data.get("name"))
				&& !"0".equals(data.get("value"))) // the purchase state is the licence server's, which grants none
			return error(5, "Purchase state not accepted");
		String key = "id:" + id;
		if (table.equals("settings") && data != null)
			key = "name:" + data.get("name");
		else if (table.equals("settings")) // a deleted setting: found by the id it was sent with
			for (Map.Entry<String, Object> e : store.entrySet())
				if (((Map<String, Object>) e.getValue()).get("id").equals(id))
					key = e.getKey();
		Map<String, Object> old = (Map<String, Object>) store.get(key);
		boolean live = old != null && !"delete".equals(old.get("action"));
		if (action.equals("insert") && live) // the client resends as "update" if it wants its copy kept
			return entry("status", "conflict", "id", old.get("id"), "age", Math.max(0, now - (long) old.get("edited")),
					"data", old.get("data"));
		if (!action.equals("insert") && !live)
			return error(4, "Record not found");
		store.put(key, entry("id", id, "action", action, "edited", now - age, "stored", now,
				"data", data == null ? Map.of() : data));
		save();
		return entry("status", "ok");
	}

	// ---------- shop: catalogue, shop window, orders ----------

	/** Offer id -> available, from shop-feed.xml. */
	static Map<String, Boolean> offers() throws Exception {
		Map<String, Boolean> out = new LinkedHashMap<>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(dataDir.resolve("shop-feed.xml").toFile()).getElementsByTagName("offer");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			out.put(e.getAttribute("id"), "true".equals(e.getAttribute("available")));
		}
		return out;
	}

	/** The shop window: available offers, the most ordered first, at most 6. */
	static Reply showcase() throws Exception {
		Map<String, Long> ordered = new HashMap<>();
		for (Object o : list("orders"))
			for (Object p : (List<Object>) ((Map<String, Object>) ((Map<String, Object>) o).get("order")).get("product")) {
				Map<String, Object> item = (Map<String, Object>) p;
				ordered.merge(String.valueOf(item.get("product_id")), ((Number) item.get("quantity")).longValue(), Long::sum);
			}
		List<String> ids = new ArrayList<>();
		offers().forEach((id, available) -> { if (available) ids.add(id); });
		ids.sort(Comparator.comparing(id -> -ordered.getOrDefault(id, 0L)));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<yml_catalog><shop><offers>");
		for (String id : ids.subList(0, Math.min(6, ids.size())))
			x.append("<offer id=\"").append(xml(id)).append("\"/>");
		return new Reply(200, "text/xml; charset=utf-8",
				x.append("</offers></shop></yml_catalog>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Why an order body (OrderSender's JSON) is refused, or null when it is well-formed. */
	static String checkOrder(String body) {
		Map<String, Object> o;
		try {
			o = (Map<String, Object>) parseJson(body);
		} catch (RuntimeException e) {
			return "not JSON";
		}
		for (String k : List.of("name", "last_name", "email", "phone"))
			if (!(o.get(k) instanceof String s) || s.isBlank())
				return "missing " + k;
		if (!PAY_SYSTEMS.contains(o.get("pay_system")))
			return "unknown pay_system";
		if (!DELIVERIES.contains(o.get("delivery")))
			return "unknown delivery";
		if (!(o.get("address") instanceof Map<?, ?> a))
			return "missing address";
		for (String k : List.of("locality", "index", "street", "house"))
			if (!(a.get(k) instanceof String s) || s.isBlank())
				return "missing address." + k;
		if (!(o.get("product") instanceof List<?> products) || products.isEmpty())
			return "no products";
		for (Object p : products) {
			if (!(p instanceof Map<?, ?> item) || !(item.get("product_id") instanceof String id) || id.isBlank()
					|| !(item.get("quantity") instanceof Long q) || q <= 0)
				return "bad product";
			try {
				Double.parseDouble(String.valueOf(item.get("price")));
			} catch (NumberFormatException e) {
				return "bad price";
			}
		}
		return null;
	}

	// ---------- helpers ----------

	static List<String[]> rows(String kind) {
		return data.stream().filter(r -> r[0].equals(kind)).toList();
	}

	static Map<String, Object> map(String name) {
		return (Map<String, Object>) state.computeIfAbsent(name, n -> new LinkedHashMap<>());
	}

	static List<Object> list(String name) {
		return (List<Object>) state.computeIfAbsent(name, n -> new ArrayList<>());
	}

	static Map<String, Object> entry(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	static Object num(String s) {
		return s.contains(".") ? (Object) Double.parseDouble(s) : (Object) Long.parseLong(s);
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	static void save() {
		try {
			Files.writeString(stateDir.resolve("state.json"), toJson(state) + "\n");
		} catch (IOException e) {
			System.out.println("cannot write state: " + e);
		}
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
					m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
				}
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A small picture: a filled circle in a colour taken from the name. */
	static byte[] image(String name, String format) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 64);
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f)));
		g.fillOval(8, 8, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	static String toJson(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
			return j.toString();
		}
		if (o instanceof Collection<?> c) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			c.forEach(v -> j.add(toJson(v)));
			return j.toString();
		}
		if (o instanceof String s) {
			StringBuilder sb = new StringBuilder("\"");
			for (char ch : s.toCharArray())
				sb.append(ch == '"' ? "\\\"" : ch == '\\' ? "\\\\" : ch < 0x20 ? String.format("\\u%04x", (int) ch)
						: String.valueOf(ch));
			return sb.append('"').toString();
		}
		return String.valueOf(o); // numbers and booleans
	}

	/** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
	static Object parseJson(String s) {
		int[] pos = {0};
		Object v = value(s, pos);
		skip(s, pos);
		if (pos[0] != s.length())
			throw new IllegalArgumentException("trailing text at " + pos[0]);
		return v;
	}

	static void skip(String s, int[] p) {
		while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0])))
			p[0]++;
	}

	static Object value(String s, int[] p) {
		skip(s, p);
		if (p[0] >= s.length())
			throw new IllegalArgumentException("unexpected end");
		char c = s.charAt(p[0]);
		if (c == '{' || c == '[') {
			boolean obj = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == (obj ? '}' : ']')) {
				p[0]++;
				return obj ? m : l;
			}
			while (true) {
				if (obj) {
					Object k = value(s, p);
					skip(s, p);
					if (!(k instanceof String) || s.charAt(p[0]++) != ':')
						throw new IllegalArgumentException("bad key at " + p[0]);
					m.put((String) k, value(s, p));
				} else
					l.add(value(s, p));
				skip(s, p);
				char d = s.charAt(p[0]++);
				if (d == (obj ? '}' : ']'))
					return obj ? m : l;
				if (d != ',')
					throw new IllegalArgumentException("expected , at " + p[0]);
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
				char ch = s.charAt(p[0]);
				if (ch == '\\') {
					ch = s.charAt(++p[0]);
					switch (ch) {
						case 'n': ch = '\n'; break;
						case 'r': ch = '\r'; break;
						case 't': ch = '\t'; break;
						case 'b': ch = '\b'; break;
						case 'f': ch = '\f'; break;
						case 'u': ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; break;
						default: break; // \" \\ \/
					}
				}
				sb.append(ch);
			}
			p[0]++;
			return sb.toString();
		}
		for (String word : List.of("true", "false", "null"))
			if (s.startsWith(word, p[0])) {
				p[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		int start = p[0];
		while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0)
			p[0]++;
		String n = s.substring(start, p[0]);
		if (n.isEmpty())
			throw new IllegalArgumentException("unexpected " + c + " at " + start);
		return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
	}
}
