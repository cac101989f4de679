/*
 * Stand-in for the shop's server at http://203.0.113.10:20165 and for the weather service at
 * http://api.map.baidu.com, so that runs and tests need no network.
 *
 * A small HTTP server on 127.0.0.1 meant to be the JVM's HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=port()): request lines carry absolute URIs and the answer depends on their host.
 * Any other host gets 502, as an unreachable server would. One thread per connection, one lock for the state.
 * State lives in memory, loaded from the tab-separated files (header line first) in stubs/data, or -Dstub.data=DIR:
 * users, goods, banners, images, regions, addresses, carts, orders, sellers, weather (.tsv); images in stubs/data/img.
 * Dates in goods.tsv and orders.tsv are relative to the time of loading (see placeDates).
 * Use: StubServer s = StubServer.start(0); s.port(); s.reset() (back to the files' state); s.weatherAsked(); s.stop().
 *
 * Shop calls: GET http://203.0.113.10:20165/mobile/index.php?m=app&c=C&a=A&... -> {"data":[...]}
 *   c=Brand  a=headerBanner                                      [{ad_id, ad_code}]
 *   c=brand  a=brandBanner                                       [{ad_id, img}]
 *   c=goods  a=goodslist        start_date, end_date             [{goods_id, goods_thumb, shop_price, goods_name, start_date, end_date}]
 *   c=goods  a=goodsdetails     goods_id                         [{goods_id, goods_name, goods_gallery:[{img_url}]}]
 *   c=goods  a=goodsdesc        goods_id                         [{img_url}]
 *   c=cart   a=addtocart        goods_id, user_id                [{status}] 200, 101, 202, 102, 103, 104, 105
 *   c=cart   a=cartinfo         user_id                          [{rec_id, goods_name, goods_price, goods_id, goods_thumb}]
 *   c=cart   a=deletecartgoods  user_id, rec_id                  [{status}] 200, 202, 101
 *   c=user   a=login            user_name, password (MD5)        [{err, user_id, user_name, kickout, points}] err 0, 1, 2, 3
 *   c=user   a=checklogin       user_id                          [{status, kickout}] 200, 202
 *   c=user   a=register         user_name, password (MD5)        [{status}] 200, 101, 102, 103
 *   c=user   a=editpassword     user_name, password, new_password [{status}] 200, 101, 102, 103
 *   c=user   a=signed           user_id                          [{status}] 200, 201, 202
 *   c=user   a=getrecommenderlink user_id                        [{url}]
 *   c=user   a=useraddress      user_id                          [{address_id, consignee, mobile, country, province, city, district, address}]
 *   c=user   a=searchChildRegion parent_id                       [{region_id, region_name}]
 *   c=user   a=searchRegion     address_id                       [{country, province, city, district}] each {region_id, region_name}
 *   c=user   a=addUserAddress   user_id, consignee, mobile, country, province, city, district, address   [{status}] 200, 202, 101..107
 *   c=user   a=editUserAddress  address_id and the same fields   [{status}] 200, 108, 101..107
 *   c=user   a=deleteUserAddress address_id                      [{status}] 200, 101
 *   c=seller a=addseller        seller_name, seller_brand, contact_name, contact_phone, email   [{status}] 200, 101..107
 *   c=order  a=orderlist        user_id, page_code, page_length, [pay_status], [is_comment]
 *                               [{order_id, is_comment, order_sn, order_status, pay_status, shipping_status, goods_amount, goods_thumb, order_date}]
 *   c=order  a=addorder         user_id, goods_id, address_id    [{status, order_id}] 200, 202, 101, 102
 *   c=order  a=orderdetail      order_id                         [{order_id, order_sn, goods_id, goods_name, goods_amount, goods_thumb,
 *                                                                  consignee, mobile, address, order_date, pay_status, shipping_status, is_comment}]
 *   any other c/a                                                []
 * Shop images: GET http://203.0.113.10:20165/images/NAME -> stubs/data/img/NAME (404 when missing).
 * Weather: GET http://api.map.baidu.com/telematics/v3/weather?location=CITY&output=json&ak=..&mcode=..
 *   -> {"status":"success","results":[{"currentCity","weather_data":[{date, dayPictureUrl, nightPictureUrl, weather, temperature} x3]}]}
 *      or {"status":"No result available"} for a city not in weather.tsv.
 *
 * Run alone: java -cp target/test-classes com.example.stub.StubServer [port]   (prints the port, serves until killed)
 */
package com.example.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request is parsed by hand: the request line and headers are read, an absolute URI's host
 * takes the place of the Host header, and the query is URL-decoded into a map. The request is then
 * routed to shop() or weather(), which share one lock with reset() and weatherAsked(), so a reset
 * never interleaves with a running call. Tables are lists of ordered string maps, and lookups
 * match the trimmed request value against a cell exactly. New ids come from lastIds, which reset()
 * seeds with each table's highest id. Answers are nested maps and lists that json() writes with
 * every scalar as a quoted string, null as "".
 */
public final class StubServer {
	private static final String SHOP = "203.0.113.10:20165";
	private static final String WEATHER = "api.map.baidu.com";
	private static final String SHOP_URL = "http://" + SHOP + "/";
	private static final String[] TABLES = { "users", "goods", "banners", "images", "regions", "addresses", "carts", "orders", "sellers", "weather" };
	private static final Map<String, String> ID_COLUMNS = Map.of("users", "user_id", "carts", "rec_id", "addresses", "address_id", "orders", "order_id");
	private static final ZoneOffset CHINA = ZoneOffset.ofHours(8); // the app counts days in GMT+8
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String NAME_RULE = "[A-Za-z0-9_\\p{IsHan}]{3,20}";
	private static final String EMAIL_RULE = "[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+";
	private static final int SIGN_POINTS = 10;

	private final Path dataDir;
	private final ServerSocket server;
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private final Map<String, Integer> lastIds = new HashMap<>(); // the last id given per table: none is given twice
	private int weatherAsked;

	private StubServer(int port, Path dataDir) throws IOException {
		this.dataDir = dataDir;
		reset();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::acceptLoop, "stub-server-" + port());
		t.setDaemon(true);
		t.start();
	}

	/** Loads the data files and serves on 127.0.0.1:port (0: any free port). */
	public static StubServer start(int port) {
		try {
			return new StubServer(port, findDataDir());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getLocalPort();
	}

	/** How many weather requests came since the start or the last reset. */
	public synchronized int weatherAsked() {
		return weatherAsked;
	}

	/** Loads every data file again: the state goes back to the start. */
	public synchronized void reset() {
		try {
			tables.clear();
			lastIds.clear();
			weatherAsked = 0;
			for (String name : TABLES) {
				tables.put(name, load(dataDir.resolve(name + ".tsv")));
			}
			for (Map.Entry<String, String> t : ID_COLUMNS.entrySet()) {
				int max = 0;
				for (Map<String, String> r : tables.get(t.getKey())) {
					max = Math.max(max, Integer.parseInt(r.get(t.getValue())));
				}
				lastIds.put(t.getKey(), max);
			}
			placeDates();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> serve(client), "stub-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop(), or a failed accept: the loop condition decides
			}
		}
	}

	private void serve(Socket client) {
		try (client) {
			client.setSoTimeout(10000);
			InputStream in = new BufferedInputStream(client.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			String host = "";
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				if (h.regionMatches(true, 0, "Host:", 0, 5)) {
					host = h.substring(5).trim();
				}
			}
			String[] parts = requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			if (target.regionMatches(true, 0, "http://", 0, 7)) { // absolute URI, as sent to a proxy
				int slash = target.indexOf('/', 7);
				host = slash < 0 ? target.substring(7) : target.substring(7, slash);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			host = host.toLowerCase();
			if (host.endsWith(":80")) {
				host = host.substring(0, host.length() - 3);
			}
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = params(q < 0 ? "" : target.substring(q + 1));
			OutputStream out = client.getOutputStream();
			if (host.equals(SHOP) && path.equals("/mobile/index.php")) {
				send(out, 200, "application/json; charset=utf-8", utf8("{\"data\":" + json(shop(params)) + "}"));
			} else if (host.equals(SHOP) && path.matches("/images/[A-Za-z0-9_-]+\\.[a-z]+")) {
				Path file = dataDir.resolve("img").resolve(path.substring(8));
				if (Files.isRegularFile(file)) {
					send(out, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file));
				} else {
					send(out, 404, "text/plain; charset=utf-8", utf8("Not Found"));
				}
			} else if (host.equals(WEATHER) && path.equals("/telematics/v3/weather")) {
				send(out, 200, "application/json; charset=utf-8", utf8(json(weather(params.getOrDefault("location", "")))));
			} else if (host.equals(SHOP) || host.equals(WEATHER)) {
				send(out, 404, "text/plain; charset=utf-8", utf8("Not Found"));
			} else {
				send(out, 502, "text/plain; charset=utf-8", utf8("Bad Gateway: " + host + " is not reachable"));
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent nonsense: nothing more to say
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (line.size() > 65536) {
				throw new IOException("line too long");
			}
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
		String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Gateway";
		String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return p;
	}

	/** URL-decodes as UTF-8: '+' and %XX, raw characters kept as they are. */
	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length();) {
			char c = s.charAt(i);
			if (c == '+') {
				b.write(' ');
				i++;
			} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				int cp = s.codePointAt(i);
				b.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp);
			}
		}
		return b.toString(StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- the shop

	private synchronized List<Map<String, Object>> shop(Map<String, String> q) {
		String call = q.getOrDefault("c", "").toLowerCase() + "/" + q.getOrDefault("a", "");
		switch (call) {
			case "brand/headerBanner": return banners("header", "ad_code");
			case "brand/brandBanner": return banners("brand", "img");
			case "goods/goodslist": return goodsList(q.get("start_date"), q.get("end_date"));
			case "goods/goodsdetails": return goodsDetails(q.get("goods_id"));
			case "goods/goodsdesc": return goodsDesc(q.get("goods_id"));
			case "cart/addtocart": return status(addToCart(q.get("user_id"), q.get("goods_id")));
			case "cart/cartinfo": return cartInfo(q.get("user_id"));
			case "cart/deletecartgoods": return status(deleteCartGoods(q.get("user_id"), q.get("rec_id")));
			case "user/login": return login(q.get("user_name"), q.get("password"));
			case "user/checklogin": return checkLogin(q.get("user_id"));
			case "user/register": return status(register(q.get("user_name"), q.get("password")));
			case "user/editpassword": return status(editPassword(q.get("user_name"), q.get("password"), q.get("new_password")));
			case "user/signed": return status(signed(q.get("user_id")));
			case "user/getrecommenderlink": return recommenderLink(q.get("user_id"));
			case "user/useraddress": return userAddress(q.get("user_id"));
			case "user/searchChildRegion": return childRegions(q.get("parent_id"));
			case "user/searchRegion": return searchRegion(q.get("address_id"));
			case "user/addUserAddress": return status(addAddress(q));
			case "user/editUserAddress": return status(editAddress(q));
			case "user/deleteUserAddress": return status(deleteAddress(q.get("address_id")));
			case "seller/addseller": return status(addSeller(q));
			case "order/orderlist": return orderList(q);
			case "order/addorder": return addOrder(q.get("user_id"), q.get("goods_id"), q.get("address_id"));
			case "order/orderdetail": return orderDetail(q.get("order_id"));
			default: return List.of();
		}
	}

	private List<Map<String, Object>> banners(String kind, String field) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> b : select("banners", "kind", kind)) {
			list.add(row("ad_id", String.valueOf(list.size() + 1), field, SHOP_URL + b.get("img")));
		}
		return list;
	}

	private List<Map<String, Object>> goodsList(String from, String to) {
		List<Map<String, Object>> list = new ArrayList<>();
		LocalDateTime start = parseTime(from);
		LocalDateTime end = parseTime(to);
		if (start == null || end == null) {
			return list;
		}
		for (Map<String, String> g : tables.get("goods")) { // the file's order, not start-time order
			LocalDateTime s = LocalDateTime.parse(g.get("start_date"), TIME);
			if (!s.isBefore(start) && !s.isAfter(end)) {
				list.add(row("goods_id", g.get("goods_id"), "goods_thumb", SHOP_URL + g.get("goods_thumb"), "shop_price", g.get("shop_price") + "元",
						"goods_name", g.get("goods_name"), "start_date", g.get("start_date"), "end_date", g.get("end_date")));
			}
		}
		return list;
	}

	private List<Map<String, Object>> goodsDetails(String goodsId) {
		Map<String, String> g = find("goods", "goods_id", goodsId);
		if (g == null) {
			return List.of();
		}
		List<Map<String, Object>> gallery = new ArrayList<>();
		for (String url : goodsImages(goodsId, "gallery")) {
			gallery.add(row("img_url", url));
		}
		return List.of(row("goods_id", goodsId, "goods_name", g.get("goods_name"), "goods_gallery", gallery));
	}

	private List<Map<String, Object>> goodsDesc(String goodsId) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (find("goods", "goods_id", goodsId) != null) {
			for (String url : goodsImages(goodsId, "desc")) {
				list.add(row("img_url", url));
			}
		}
		return list;
	}

	/** A good's own rows of images.tsv, or the rows of goods_id 0 when it has none of that kind. */
	private List<String> goodsImages(String goodsId, String kind) {
		List<String> own = new ArrayList<>();
		List<String> common = new ArrayList<>();
		for (Map<String, String> r : select("images", "kind", kind)) {
			if (r.get("goods_id").equals(goodsId)) {
				own.add(r.get("img_url"));
			} else if (r.get("goods_id").equals("0")) {
				common.add(r.get("img_url"));
			}
		}
		return own.isEmpty() ? common : own;
	}

	private String addToCart(String userId, String goodsId) {
		Map<String, String> good = find("goods", "goods_id", goodsId);
		Map<String, String> user = find("users", "user_id", userId);
		if (good == null) {
			return "101";
		} else if (user == null) {
			return "202";
		} else if (!select(select("orders", "user_id", userId), "goods_id", goodsId).isEmpty()) {
			return "102";
		} else if (LocalDateTime.parse(good.get("start_date"), TIME).isAfter(LocalDateTime.now(CHINA))) {
			return "103";
		} else if (!select("carts", "user_id", userId).isEmpty()) {
			return "104";
		} else if (Integer.parseInt(user.get("points")) < 50) {
			return "105";
		}
		tables.get("carts").add(newRow("rec_id", nextId("carts"), "user_id", userId, "goods_id", goodsId));
		return "200";
	}

	private List<Map<String, Object>> cartInfo(String userId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> c : select("carts", "user_id", userId)) {
			Map<String, String> g = find("goods", "goods_id", c.get("goods_id"));
			list.add(row("rec_id", c.get("rec_id"), "goods_name", g.get("goods_name"), "goods_price", g.get("shop_price"), "goods_id", g.get("goods_id"),
					"goods_thumb", g.get("goods_thumb")));
		}
		return list;
	}

	private String deleteCartGoods(String userId, String recId) {
		if (find("users", "user_id", userId) == null) {
			return "202";
		}
		List<Map<String, String>> rec = select(select("carts", "user_id", userId), "rec_id", recId);
		if (rec.isEmpty()) {
			return "101";
		}
		tables.get("carts").removeAll(rec);
		return "200";
	}

	// ---------------------------------------------------------------- users

	private List<Map<String, Object>> login(String name, String password) {
		if (name == null || !name.matches(NAME_RULE)) {
			return List.of(row("err", "1"));
		}
		Map<String, String> user = find("users", "user_name", name);
		if (user == null) {
			return List.of(row("err", "2"));
		} else if (!user.get("password_md5").equalsIgnoreCase(password)) {
			return List.of(row("err", "3"));
		}
		user.put("kickout", UUID.randomUUID().toString().replace("-", ""));
		return List.of(row("err", "0", "user_id", user.get("user_id"), "user_name", name, "kickout", user.get("kickout"), "points", user.get("points")));
	}

	private List<Map<String, Object>> checkLogin(String userId) {
		Map<String, String> user = find("users", "user_id", userId);
		return List.of(user == null ? row("status", "202") : row("status", "200", "kickout", user.get("kickout")));
	}

	private String register(String name, String password) {
		if (name == null || !name.matches(NAME_RULE)) {
			return "101";
		} else if (find("users", "user_name", name) != null) {
			return "102";
		} else if (blank(password)) {
			return "103";
		}
		tables.get("users").add(newRow("user_id", nextId("users"), "user_name", name, "password_md5", password.toLowerCase(), "points", "0",
				"last_signed", "", "kickout", ""));
		return "200";
	}

	private String editPassword(String name, String oldPassword, String newPassword) {
		Map<String, String> user = find("users", "user_name", name);
		if (user == null) {
			return "101";
		} else if (!user.get("password_md5").equalsIgnoreCase(oldPassword)) {
			return "102";
		} else if (blank(newPassword)) {
			return "103";
		}
		user.put("password_md5", newPassword.toLowerCase());
		return "200";
	}

	private String signed(String userId) {
		Map<String, String> user = find("users", "user_id", userId);
		String today = LocalDate.now(CHINA).toString();
		if (user == null) {
			return "202";
		} else if (today.equals(user.get("last_signed"))) {
			return "201";
		}
		user.put("points", String.valueOf(Integer.parseInt(user.get("points")) + SIGN_POINTS));
		user.put("last_signed", today);
		return "200";
	}

	private List<Map<String, Object>> recommenderLink(String userId) {
		if (find("users", "user_id", userId) == null) {
			return List.of();
		}
		return List.of(row("url", SHOP_URL + "invite?user_id=" + userId));
	}

	// ---------------------------------------------------------------- addresses and regions

	private List<Map<String, Object>> userAddress(String userId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> a : select("addresses", "user_id", userId)) {
			list.add(row("address_id", a.get("address_id"), "consignee", a.get("consignee"), "mobile", a.get("mobile"), "country", regionName(a.get("country")),
					"province", regionName(a.get("province")), "city", regionName(a.get("city")), "district", regionName(a.get("district")),
					"address", a.get("address")));
		}
		return list;
	}

	private List<Map<String, Object>> childRegions(String parentId) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> r : select("regions", "parent_id", parentId)) {
			list.add(row("region_id", r.get("region_id"), "region_name", r.get("region_name")));
		}
		return list;
	}

	private List<Map<String, Object>> searchRegion(String addressId) {
		Map<String, String> a = find("addresses", "address_id", addressId);
		if (a == null) {
			return List.of();
		}
		Map<String, Object> r = new LinkedHashMap<>();
		for (String level : new String[] { "country", "province", "city", "district" }) {
			r.put(level, row("region_id", a.get(level), "region_name", regionName(a.get(level))));
		}
		return List.of(r);
	}

	private String addAddress(Map<String, String> q) {
		String userId = q.get("user_id");
		String check = find("users", "user_id", userId) == null ? "202" : checkAddress(q);
		if (check != null) {
			return check;
		}
		Map<String, String> a = newRow("address_id", nextId("addresses"), "user_id", userId);
		tables.get("addresses").add(a);
		putAddress(a, q);
		return "200";
	}

	private String editAddress(Map<String, String> q) {
		Map<String, String> a = find("addresses", "address_id", q.get("address_id"));
		String check = a == null ? "108" : checkAddress(q);
		if (check != null) {
			return check;
		}
		putAddress(a, q);
		return "200";
	}

	/** 101..107 for the first missing or wrong field, null when all are fine. */
	private String checkAddress(Map<String, String> q) {
		if (blank(q.get("consignee"))) {
			return "101";
		} else if (blank(q.get("mobile"))) {
			return "102";
		} else if (blank(q.get("country"))) {
			return "103";
		} else if (!isChild(q.get("province"), q.get("country"))) {
			return "104";
		} else if (!isChild(q.get("city"), q.get("province"))) {
			return "105";
		} else if (!isChild(q.get("district"), q.get("city"))) {
			return "106";
		} else if (blank(q.get("address"))) {
			return "107";
		}
		return null;
	}

	private static void putAddress(Map<String, String> a, Map<String, String> q) {
		for (String field : new String[] { "consignee", "mobile", "country", "province", "city", "district", "address" }) {
			a.put(field, q.get(field).trim());
		}
	}

	private String deleteAddress(String addressId) {
		Map<String, String> a = find("addresses", "address_id", addressId);
		if (a == null) {
			return "101";
		}
		tables.get("addresses").remove(a);
		return "200";
	}

	private boolean isChild(String regionId, String parentId) {
		Map<String, String> r = find("regions", "region_id", regionId);
		return r != null && r.get("parent_id").equals(parentId);
	}

	private String regionName(String regionId) {
		Map<String, String> r = find("regions", "region_id", regionId);
		return r == null ? "" : r.get("region_name");
	}

	// ---------------------------------------------------------------- sellers

	private String addSeller(Map<String, String> q) {
		String[] fields = { "seller_name", "seller_brand", "contact_name", "contact_phone", "email" };
		for (int i = 0; i < fields.length; i++) {
			if (blank(q.get(fields[i]))) {
				return String.valueOf(101 + i);
			}
		}
		if (!q.get("email").trim().matches(EMAIL_RULE)) {
			return "106";
		} else if (find("sellers", "seller_name", q.get("seller_name").trim()) != null) {
			return "107";
		}
		Map<String, String> s = new LinkedHashMap<>();
		for (String f : fields) {
			s.put(f, q.get(f).trim());
		}
		tables.get("sellers").add(s);
		return "200";
	}

	// ---------------------------------------------------------------- orders

	private List<Map<String, Object>> orderList(Map<String, String> q) {
		List<Map<String, String>> orders = new ArrayList<>(select("orders", "user_id", q.get("user_id")));
		for (String filter : new String[] { "pay_status", "is_comment" }) {
			if (q.containsKey(filter)) {
				orders = select(orders, filter, q.get(filter));
			}
		}
		orders.sort(Comparator.comparing((Map<String, String> o) -> o.get("order_date"))
				.thenComparing(o -> Integer.parseInt(o.get("order_id"))).reversed()); // newest first
		int page = Math.max(1, number(q.get("page_code"), 1));
		int length = Math.max(1, number(q.get("page_length"), 10));
		List<Map<String, Object>> list = new ArrayList<>();
		for (int i = (page - 1) * length; i < Math.min(orders.size(), page * length); i++) {
			Map<String, String> o = orders.get(i);
			list.add(row("order_id", o.get("order_id"), "is_comment", o.get("is_comment"), "order_sn", o.get("order_sn"), "order_status", o.get("order_status"),
					"pay_status", o.get("pay_status"), "shipping_status", o.get("shipping_status"), "goods_amount", o.get("goods_amount"),
					"goods_thumb", goodsField(o.get("goods_id"), "goods_thumb"), "order_date", o.get("order_date")));
		}
		return list;
	}

	private List<Map<String, Object>> addOrder(String userId, String goodsId, String addressId) {
		if (find("users", "user_id", userId) == null) {
			return status("202");
		}
		List<Map<String, String>> cart = select(select("carts", "user_id", userId), "goods_id", goodsId);
		if (cart.isEmpty()) {
			return status("101");
		}
		List<Map<String, String>> addr = select(select("addresses", "user_id", userId), "address_id", addressId);
		if (addr.isEmpty()) {
			return status("102");
		}
		Map<String, String> a = addr.get(0);
		String orderId = nextId("orders");
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
		String place = regionName(a.get("province")) + regionName(a.get("city")) + regionName(a.get("district")) + a.get("address");
		tables.get("orders").add(newRow("order_id", orderId, "user_id", userId,
				"order_sn", String.valueOf(1000000000L + Integer.parseInt(orderId)),
				"goods_id", goodsId, "goods_amount", goodsField(goodsId, "shop_price") + ".00", "order_status", "0", "pay_status", "0",
				"shipping_status", "0", "is_comment", "0", "order_date", now.format(TIME), "consignee", a.get("consignee"), "mobile", a.get("mobile"),
				"address", place));
		tables.get("carts").removeAll(cart);
		return List.of(row("status", "200", "order_id", orderId));
	}

	private List<Map<String, Object>> orderDetail(String orderId) {
		Map<String, String> o = find("orders", "order_id", orderId);
		if (o == null) {
			return List.of();
		}
		return List.of(row("order_id", orderId, "order_sn", o.get("order_sn"), "goods_id", o.get("goods_id"), "goods_name", goodsField(o.get("goods_id"), "goods_name"),
				"goods_amount", o.get("goods_amount"), "goods_thumb", goodsField(o.get("goods_id"), "goods_thumb"), "consignee", o.get("consignee"),
				"mobile", o.get("mobile"), "address", o.get("address"), "order_date", o.get("order_date"), "pay_status", o.get("pay_status"),
				"shipping_status", o.get("shipping_status"), "is_comment", o.get("is_comment")));
	}

	private String goodsField(String goodsId, String field) {
		Map<String, String> g = find("goods", "goods_id", goodsId);
		return g == null ? "" : g.get(field);
	}

	// ---------------------------------------------------------------- weather

	private synchronized Map<String, Object> weather(String city) {
		weatherAsked++;
		List<Map<String, String>> days = select("weather", "city", city);
		if (days.isEmpty() && city.endsWith("市")) { // "北京市" as the location service may name it
			days = select("weather", "city", city.substring(0, city.length() - 1));
		}
		if (days.isEmpty()) {
			return row("status", "No result available");
		}
		LocalDate today = LocalDate.now(CHINA);
		List<Map<String, Object>> data = new ArrayList<>();
		for (Map<String, String> d : days) {
			LocalDate date = today.plusDays(Integer.parseInt(d.get("day")));
			String weekday = "周" + "一二三四五六日".charAt(date.getDayOfWeek().getValue() - 1);
			String icon = d.get("icon") + ".png";
			data.add(row("date", d.get("day").equals("0") ? weekday + " " + date.getMonthValue() + "月" + date.getDayOfMonth() + "日" : weekday,
					"dayPictureUrl", "http://" + WEATHER + "/images/weather/day/" + icon,
					"nightPictureUrl", "http://" + WEATHER + "/images/weather/night/" + icon,
					"weather", d.get("weather"), "temperature", d.get("temperature")));
		}
		return row("status", "success", "date", today.toString(), "results", List.of(row("currentCity", city, "weather_data", data)));
	}

	// ---------------------------------------------------------------- data

	private static Path findDataDir() {
		String property = System.getProperty("stub.data");
		if (property != null) {
			return Paths.get(property);
		}
		Path here = Paths.get("stubs", "data");
		if (Files.isDirectory(here)) {
			return here;
		}
		try { // e.g. target/test-classes -> the project's stubs/data
			Path p = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; p != null; p = p.getParent()) {
				if (Files.isDirectory(p.resolve(here))) {
					return p.resolve(here);
				}
			}
		} catch (Exception e) {
			// no code source: keep the relative path
		}
		return here;
	}

	/** A tab-separated file with a header line: one map per row, keyed by the header's names. */
	private static List<Map<String, String>> load(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		String[] head = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) {
				row.put(head[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Dates in the files are relative to the time of loading. goods.tsv's "start" becomes start_date and end_date
	 * (GMT+8, as the app counts): "D HH:mm:ss" is that time D days from today, "+Nh" is N hours from now but no later
	 * than today 23:59:00; a good is on sale for one day. orders.tsv's order_date "D HH:mm:ss" is a UTC time.
	 */
	private void placeDates() {
		LocalDateTime now = LocalDateTime.now(CHINA).withNano(0);
		for (Map<String, String> g : tables.get("goods")) {
			String when = g.get("start");
			LocalDateTime start;
			if (when.startsWith("+")) {
				LocalDateTime last = now.toLocalDate().atTime(23, 59);
				start = now.plusHours(Long.parseLong(when.substring(1, when.length() - 1)));
				start = start.isAfter(last) ? last : start;
			} else {
				start = daysFrom(now.toLocalDate(), when);
			}
			g.put("start_date", start.format(TIME));
			g.put("end_date", start.plusDays(1).format(TIME));
		}
		for (Map<String, String> o : tables.get("orders")) {
			o.put("order_date", daysFrom(LocalDate.now(ZoneOffset.UTC), o.get("order_date")).format(TIME));
		}
	}

	private static LocalDateTime daysFrom(LocalDate today, String dayAndTime) {
		String[] p = dayAndTime.split(" ");
		return today.plusDays(Integer.parseInt(p[0])).atTime(LocalTime.parse(p[1]));
	}

	private Map<String, String> find(String table, String column, String value) {
		List<Map<String, String>> rows = select(table, column, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<Map<String, String>> select(String table, String column, String value) {
		return select(tables.get(table), column, value);
	}

	private static List<Map<String, String>> select(List<Map<String, String>> rows, String column, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> r : rows) {
			if (value != null && value.trim().equals(r.get(column))) {
				found.add(r);
			}
		}
		return found;
	}

	/** A new id for a row of users, carts, addresses or orders. */
	private String nextId(String table) {
		int id = lastIds.merge(table, 1, Integer::sum);
		return String.valueOf(id);
	}

	private static Map<String, String> newRow(String... keysAndValues) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			r.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return r;
	}

	private static LocalDateTime parseTime(String s) {
		try {
			return LocalDateTime.parse(s.trim(), TIME);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	// ---------------------------------------------------------------- JSON

	private static List<Map<String, Object>> status(String status) {
		return List.of(row("status", status));
	}

	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			r.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return r;
	}

	/** Maps become objects, lists arrays, anything else a string. */
	private static String json(Object value) {
		StringBuilder b = new StringBuilder();
		writeJson(b, value);
		return b.toString();
	}

	private static void writeJson(StringBuilder b, Object value) {
		if (value instanceof Map<?, ?> map) {
			b.append('{');
			String comma = "";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				b.append(comma);
				quote(b, e.getKey().toString());
				b.append(':');
				writeJson(b, e.getValue());
				comma = ",";
			}
			b.append('}');
		} else if (value instanceof List<?> list) {
			b.append('[');
			String comma = "";
			for (Object item : list) {
				b.append(comma);
				writeJson(b, item);
				comma = ",";
			}
			b.append(']');
		} else {
			quote(b, value == null ? "" : value.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
			}
		}
		b.append('"');
	}
}
