/*
 * Stand-in for the outside servers the app talks to, run here in their place:
 * - the realty portal's API that MovingRest calls at https://api.homes.example:8443 (listings for
 *   sale, for rent and releases, details, compare, statistics, suggestions, companies, contacts,
 *   register of a property, devices, user and agent accounts, favorites sync);
 * - Google's geocoding and directions web APIs (http://maps.googleapis.com/maps/api/...);
 * - Foursquare's venue search (http://api.foursquare.com/v2/venues/search);
 * - the pictures, logos and icons those servers link to (placeholder PNGs drawn here).
 * Data comes from data.txt next to this file; accounts, tokens, contacts, favorites and devices are
 * kept in memory. Listens on the loopback address, ports 8080 (pictures) and 80, and with a PKCS12 key
 * store for api.homes.example (password moving-test, made by build/server-key.sh) on port 8443 over
 * TLS, where the portal's API answers (sign-in and password changes by POST only)
 * (the hostnames map to this machine through /etc/hosts). Run from the repository root:
 * java stubs/server/MovingServer.java [data.txt [server-key.p12]]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.imageio.ImageIO;

public class MovingServer {

	static final String BASE = "http://api.homes.example:8080";
	static final String FOURSQUARE_ICONS = "http://api.foursquare.com/img/categories/";
	static final int RELEASE = 1, FOR_SALE = 2, FOR_RENT = 3;
	static final TimeZone ZONE = TimeZone.getTimeZone("America/Recife");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt");
		Store store = new Store();
		store.load(data);
		Handler handler = new Handler(store);
		if (args.length > 1) {
			char[] password = "moving-test".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[1])) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", handler::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		for (int port : new int[] { 8080, 80 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", handler::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("MovingServer ready");
		System.out.flush();
	}

	/** One line of data.txt, or a record made at run time: named text fields. */
	static class Rec {
		final String type;
		final Map<String, String> f = new HashMap<>();

		Rec(String type) {
			this.type = type;
		}

		String s(String key) {
			String v = f.get(key);
			return v == null || v.isEmpty() ? null : v;
		}

		int i(String key) {
			String v = s(key);
			return v == null ? 0 : Integer.parseInt(v);
		}

		long l(String key) {
			String v = s(key);
			return v == null ? 0 : Long.parseLong(v);
		}

		double d(String key) {
			String v = s(key);
			return v == null ? 0 : Double.parseDouble(v);
		}

		boolean b(String key) {
			return "true".equals(s(key));
		}

		void put(String key, String value) {
			f.put(key, value == null ? "" : value);
		}

		int entity() {
			return type.equals("release") ? RELEASE : type.equals("sale") ? FOR_SALE : FOR_RENT;
		}
	}

	/** A favorite of a user, as the favorites sync keeps it. */
	static class Fav {
		long id;
		int entity;
		long entityId;
		boolean visited;
		String visitSchedule;
		double visitEvaluation;
		String visitNotes;
		long modified;
	}

	/** A status answer: the handler replies with this code and a short text. */
	static class HttpError extends RuntimeException {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp json(Object value) {
			return new Resp(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		static Resp text(String text) {
			return new Resp(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Data

	static class Store {
		final List<Rec> companies = new ArrayList<>(), agents = new ArrayList<>(), users = new ArrayList<>();
		final List<Rec> releases = new ArrayList<>(), sales = new ArrayList<>(), rents = new ArrayList<>();
		final List<Rec> contacts = new ArrayList<>(), categories = new ArrayList<>(), places = new ArrayList<>();
		final List<Rec> streets = new ArrayList<>(), registers = new ArrayList<>();
		final Set<String> devices = new HashSet<>();
		/** token -> agent or user record */
		final Map<String, Rec> tokens = new HashMap<>();
		final Map<Long, Map<String, Fav>> favorites = new HashMap<>();
		/** user id -> (entity:entityId -> time of the delete) */
		final Map<Long, Map<String, Long>> deleted = new HashMap<>();
		long favoriteSeq;

		void load(Path path) throws IOException {
			Map<String, String[]> columns = new HashMap<>();
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] cells = line.split("\t", -1);
				if (cells[0].startsWith("@")) {
					columns.put(cells[0].substring(1), cells);
					continue;
				}
				String[] names = columns.get(cells[0]);
				if (names == null)
					throw new IOException("No @" + cells[0] + " line before: " + line);
				Rec rec = new Rec(cells[0]);
				for (int k = 1; k < names.length && k < cells.length; k++)
					rec.put(names[k], cells[k]);
				if (rec.type.equals("favorite"))
					addFavorite(rec);
				else
					list(rec.type).add(rec);
			}
		}

		private void addFavorite(Rec rec) {
			Fav fav = new Fav();
			fav.id = ++favoriteSeq;
			fav.entity = rec.i("entity");
			fav.entityId = rec.l("entityId");
			fav.visited = rec.b("visited");
			fav.visitSchedule = rec.s("visitSchedule");
			fav.visitEvaluation = rec.d("visitEvaluation");
			fav.visitNotes = rec.s("visitNotes");
			fav.modified = System.currentTimeMillis();
			favoritesOf(rec.l("user")).put(fav.entity + ":" + fav.entityId, fav);
		}

		List<Rec> list(String type) {
			switch (type) {
				case "company": return companies;
				case "agent": return agents;
				case "user": return users;
				case "release": return releases;
				case "sale": return sales;
				case "rent": return rents;
				case "contact": return contacts;
				case "category": return categories;
				case "place": return places;
				case "street": return streets;
			}
			throw new IllegalArgumentException("Unknown record type: " + type);
		}

		List<Rec> listings(int entity) {
			switch (entity) {
				case RELEASE: return releases;
				case FOR_SALE: return sales;
				case FOR_RENT: return rents;
			}
			throw new HttpError(400, "entity");
		}

		Rec listing(int entity, long id) {
			for (Rec rec : listings(entity))
				if (rec.l("id") == id)
					return rec;
			return null;
		}

		static Rec byId(List<Rec> list, long id) {
			for (Rec rec : list)
				if (rec.l("id") == id)
					return rec;
			return null;
		}

		static Rec byEmail(List<Rec> list, String email) {
			for (Rec rec : list)
				if (rec.s("email") != null && rec.s("email").equalsIgnoreCase(email.trim()))
					return rec;
			return null;
		}

		static long nextId(List<Rec> list) {
			long max = 0;
			for (Rec rec : list)
				max = Math.max(max, rec.l("id"));
			return max + 1;
		}

		Map<String, Fav> favoritesOf(long userId) {
			return favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
		}

		Map<String, Long> deletedOf(long userId) {
			return deleted.computeIfAbsent(userId, k -> new HashMap<>());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Requests

	static class Req {
		String method, path;
		final Map<String, String> params = new HashMap<>();
		Map<String, byte[]> parts = new HashMap<>();

		String p(String key) {
			String v = params.get(key);
			return v == null || v.isEmpty() ? null : v;
		}

		String need(String key) {
			String v = p(key);
			if (v == null)
				throw new HttpError(400, "Missing parameter " + key);
			return v;
		}

		int needInt(String key) {
			return Integer.parseInt(need(key));
		}

		long needLong(String key) {
			return Long.parseLong(need(key));
		}

		double needDouble(String key) {
			return Double.parseDouble(need(key));
		}

		Integer optInt(String key) {
			String v = p(key);
			return v == null ? null : Integer.valueOf(v);
		}

		Long optLong(String key) {
			String v = p(key);
			return v == null ? null : Long.valueOf(v);
		}
	}

	static void parsePairs(String text, Charset charset, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
	}

	/** Splits a multipart/form-data body into its named parts. */
	static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start))
				break;
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, start);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = text.substring(start, headersEnd);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
				parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
			}
			pos = next + 2;
		}
		return parts;
	}

	@SuppressWarnings("unchecked")
	static class Handler {
		final Store store;
		final Map<String, byte[]> images = new ConcurrentHashMap<>();
		final SecureRandom random = new SecureRandom();

		Handler(Store store) {
			this.store = store;
		}

		void handle(HttpExchange ex) throws IOException {
			Resp resp;
			String line = ex.getRequestMethod() + " " + ex.getRequestURI();
			try {
				Req req = new Req();
				req.method = ex.getRequestMethod();
				req.path = ex.getRequestURI().getPath();
				parsePairs(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, req.params);
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
					Charset charset = StandardCharsets.ISO_8859_1;
					int at = type.indexOf("charset=");
					if (at >= 0)
						charset = Charset.forName(type.substring(at + 8).trim());
					parsePairs(new String(body, StandardCharsets.ISO_8859_1), charset, req.params);
				} else if (type != null && type.startsWith("multipart/form-data")) {
					String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
					if (boundary.startsWith("\""))
						boundary = boundary.substring(1, boundary.length() - 1);
					req.parts = parseMultipart(body, boundary);
				}
				// the portal's API answers over TLS only; its pictures are plain HTTP
				if (!(ex instanceof HttpsExchange) && ex.getLocalAddress().getPort() == 8080 && !req.path.endsWith(".png"))
					throw new HttpError(403, "HTTPS required");
				if (req.path.endsWith(".png")) {
					resp = new Resp(200, "image/png", images.computeIfAbsent(req.path, MovingServer::placeholderPng));
				} else {
					synchronized (store) {
						resp = route(req);
					}
				}
			} catch (HttpError e) {
				resp = new Resp(e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
			} catch (NumberFormatException | ParseException e) {
				resp = new Resp(400, "text/plain; charset=utf-8", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				resp = new Resp(500, "text/plain; charset=utf-8", ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
			}
			System.err.println(line + " -> " + resp.status);
			ex.getResponseHeaders().set("Content-Type", resp.type);
			ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(resp.body);
			}
		}

		Resp route(Req r) throws Exception {
			boolean post = r.method.equals("POST");
			switch (r.path) {
				case "/rest/listForSale": return list(r, FOR_SALE, false);
				case "/rest/listForRent": return list(r, FOR_RENT, false);
				case "/rest/listRelease": return list(r, RELEASE, false);
				case "/rest/listForSaleInPolygon": return list(r, FOR_SALE, true);
				case "/rest/listForRentInPolygon": return list(r, FOR_RENT, true);
				case "/rest/listReleaseInPolygon": return list(r, RELEASE, true);
				case "/v5/getForSale": return detail(r, FOR_SALE);
				case "/v5/getForRent": return detail(r, FOR_RENT);
				case "/v5/getRelease": return detail(r, RELEASE);
				case "/v4/compare": return compare(r);
				case "/rest/statistics": return statistics(r);
				case "/v2/getReleasesNearby": return releasesNearby(r);
				case "/rest/suggest": return suggest(r);
				case "/rest/geoAddress": return geoAddress(r);
				case "/rest/listCompaniesAround": return companiesAround(r);
				case "/v2/suggestPrice": return suggestPrice(r);
				case "/rest/sendRegister": return post ? sendRegister(r) : notAllowed();
				case "/rest/contact": return post ? contact(r) : notAllowed();
				case "/rest/storeDevice": return storeDevice(r);
				case "/rest/agentAuthenticate": return post ? agentAuthenticate(r) : notAllowed();
				case "/rest/agentActivate": return post ? agentActivate(r) : notAllowed();
				case "/rest/agentForgotPassword": return post ? agentForgotPassword(r) : notAllowed();
				case "/rest/agentChangePassword": return post ? changePassword(r, "agent") : notAllowed();
				case "/rest/agentAccount": return post ? agentUpdate(r) : agentAccount(r);
				case "/rest/agentListContact": return agentListContact(r);
				case "/rest/agentGetContact": return agentGetContact(r);
				case "/rest/userAuthenticate": return !post ? notAllowed() : r.p("name") != null ? userCreate(r) : userAuthenticate(r);
				case "/rest/userForgotPassword": return post ? userForgotPassword(r) : notAllowed();
				case "/rest/userChangePassword": return post ? changePassword(r, "user") : notAllowed();
				case "/rest/userAccount": return post ? userUpdate(r) : userAccount(r);
				case "/rest/userFacebookLogin": return socialLogin(r, "facebook");
				case "/rest/userGooglePlusLogin": return socialLogin(r, "google");
				case "/rest/syncUserFavorites": return post ? syncFavorites(r) : notAllowed();
				case "/maps/api/geocode/json": return geocode(r);
				case "/maps/api/directions/json": return directions(r);
				case "/v2/venues/search": return venues(r);
			}
			throw new HttpError(404, "Not found: " + r.path);
		}

		Resp notAllowed() {
			throw new HttpError(405, "Method not allowed");
		}

		// -----------------------------------------------------------------------------------------
		// Listings

		Resp list(Req r, int entity, boolean inPolygon) {
			int pageSize = r.needInt("pageSize");
			if (pageSize < 1)
				throw new HttpError(400, "pageSize");
			int start;
			Predicate<Rec> where;
			if (inPolygon) {
				start = r.needInt("startItem");
				double[][] polygon = decodePolyline(r.need("polygon"));
				if (polygon.length < 3)
					throw new HttpError(400, "polygon needs 3 points");
				where = rec -> insidePolygon(polygon, rec.d("lat"), rec.d("lng"));
			} else {
				start = r.needInt("page") * pageSize;
				double latMin = r.needDouble("latMin"), latMax = r.needDouble("latMax");
				double lngMin = r.needDouble("lngMin"), lngMax = r.needDouble("lngMax");
				where = rec -> {
					double lat = rec.d("lat"), lng = rec.d("lng");
					boolean inLng = lngMin <= lngMax ? lng >= lngMin && lng <= lngMax : lng >= lngMin || lng <= lngMax;
					return lat >= latMin && lat <= latMax && inLng;
				};
			}
			if (start < 0)
				throw new HttpError(400, "start");
			where = where.and(filters(r, entity));
			List<Rec> found = new ArrayList<>();
			for (Rec rec : store.listings(entity))
				if (where.test(rec))
					found.add(rec);
			found.sort(order(r.need("order"), entity));
			int count = found.size();
			int end = Math.min(count, start + pageSize);
			List<Object> items = new ArrayList<>();
			for (int k = start; k < end; k++)
				items.add(listItem(found.get(k)));
			Map<String, Object> reply = obj("count", count, "list", items);
			if (inPolygon)
				reply.put("lastItem", end < count ? end : 0);
			return Resp.json(reply);
		}

		Predicate<Rec> filters(Req r, int entity) {
			Integer category = r.optInt("category"), status = r.optInt("status"), condominium = r.optInt("condominium");
			Integer priceMin = r.optInt("priceMin"), priceMax = r.optInt("priceMax");
			Integer areaMin = r.optInt("areaMin"), areaMax = r.optInt("areaMax");
			Integer bedMin = r.optInt("bedroomsMin"), bedMax = r.optInt("bedroomsMax");
			Integer vacMin = r.optInt("vacanciesMin"), vacMax = r.optInt("vacanciesMax");
			return rec -> {
				if (category != null && (rec.i("category") & category) == 0)
					return false;
				if (entity == RELEASE && status != null && (rec.i("status") & status) == 0)
					return false;
				if (entity != RELEASE && condominium != null && (rec.d("condo") > 0) != (condominium == 1))
					return false;
				double price = rec.d("price");
				if (priceMin != null && price < priceMin || priceMax != null && price > priceMax)
					return false;
				if (entity == RELEASE)
					return overlaps(rec.d("areaMin"), rec.d("areaMax"), areaMin, areaMax)
							&& overlaps(rec.d("bedMin"), rec.d("bedMax"), bedMin, bedMax)
							&& overlaps(rec.d("vacMin"), rec.d("vacMax"), vacMin, vacMax);
				return overlaps(rec.d("area"), rec.d("area"), areaMin, areaMax)
						&& overlaps(rec.d("bedrooms"), rec.d("bedrooms"), bedMin, bedMax)
						&& overlaps(rec.d("vacancies"), rec.d("vacancies"), vacMin, vacMax);
			};
		}

		static boolean overlaps(double low, double high, Integer min, Integer max) {
			return (min == null || high >= min) && (max == null || low <= max);
		}

		/** order = "<price|area|date>_<asc|desc>" (sort_*_values); ties by id. */
		Comparator<Rec> order(String order, int entity) {
			int cut = order.lastIndexOf('_');
			String field = cut < 0 ? order : order.substring(0, cut);
			String direction = cut < 0 ? "asc" : order.substring(cut + 1);
			Comparator<Rec> c;
			switch (field) {
				case "price": c = Comparator.comparingDouble(rec -> rec.d("price")); break;
				case "area": c = Comparator.comparingDouble(rec -> area(rec)); break;
				case "date": c = Comparator.comparing(rec -> rec.s("created")); break;
				default: throw new HttpError(400, "order " + order);
			}
			if (direction.equals("desc"))
				c = c.reversed();
			else if (!direction.equals("asc"))
				throw new HttpError(400, "order " + order);
			return c.thenComparingLong(rec -> rec.l("id"));
		}

		Map<String, Object> listItem(Rec rec) {
			Map<String, Object> item = obj("id", rec.l("id"), "title", rec.s("title"), "thumbUrl", thumbUrl(rec),
					"address", addressLine(rec), "lat", rec.d("lat"), "lng", rec.d("lng"),
					"price", rec.d("price"), "priceMeter", priceMeter(rec));
			if (rec.entity() == RELEASE) {
				item.put("area", areaText(rec));
				put(item, "bedrooms", rangeText(rec.i("bedMin"), rec.i("bedMax")));
				put(item, "vacancies", rangeText(rec.i("vacMin"), rec.i("vacMax")));
			} else {
				item.put("area", rec.d("area"));
				item.put("bedrooms", rec.i("bedrooms"));
				item.put("vacancies", rec.i("vacancies"));
			}
			return item;
		}

		Resp detail(Req r, int entity) {
			Rec rec = store.listing(entity, r.needLong("id"));
			if (rec == null)
				return Resp.json(obj());
			Rec company = Store.byId(store.companies, rec.l("company"));
			Map<String, Object> d = obj("title", rec.s("title"), "description", rec.s("description"),
					"thumbUrl", thumbUrl(rec), "neighborhood", rec.s("neighborhood"), "city", rec.s("city"),
					"state", rec.s("state"), "contactPhone", company.s("phone"), "contactOnlineUrl", company.s("online"),
					"category", rec.i("category"), "features", rec.i("features") > 0 ? (Object) rec.i("features") : null,
					"latitude", rec.d("lat"), "longitude", rec.d("lng"), "price", rec.d("price"),
					"priceMeter", priceMeter(rec), "pictures", pictureUrls(rec, "pictures"),
					"createdDate", rec.s("created"),
					"company", obj("id", company.i("id"), "name", company.s("name"), "logoUrl", logoUrl(company),
							"exactLocation", company.b("exact")));
			if (entity == RELEASE) {
				put(d, "address", join(", ", rec.s("address"), rec.s("number")));
				d.put("categoryName", releaseCategoryName(rec.i("category")));
				put(d, "goalName", rec.s("goal"));
				d.put("statusName", statusName(rec.i("status")));
				d.put("status", rec.i("status"));
				put(d, "area", areaText(rec));
				put(d, "areaLand", rec.s("areaLand"));
				put(d, "bedrooms", rangeText(rec.i("bedMin"), rec.i("bedMax")));
				put(d, "vacancies", rangeText(rec.i("vacMin"), rec.i("vacMax")));
				for (String key : new String[] { "suites", "rooms", "toilets", "units", "towers", "floors", "perFloor",
						"schedule", "legal" })
					put(d, key, rec.s(key));
				d.put("picturesPlan", pictureUrls(rec, "plans"));
			} else {
				put(d, "reference", rec.s("ref"));
				put(d, "address", rec.s("address"));
				put(d, "addressNumber", rec.s("number"));
				put(d, "addressCompl", rec.s("compl"));
				for (String key : new String[] { "bedrooms", "suites", "rooms", "toilets", "vacancies", "floor", "floors",
						"perFloor", "year" })
					put(d, key, rec.i(key) > 0 ? (Object) rec.i(key) : null);
				put(d, "priceCondominium", positive(rec.d("condo")));
				put(d, "priceTax", positive(rec.d("tax")));
				put(d, "area", positive(rec.d("area")));
				put(d, "areaLand", positive(rec.d("areaLand")));
				put(d, "areaTotal", positive(rec.d("areaTotal")));
				if (rec.d("other") > 0)
					d.put(entity == FOR_SALE ? "priceRent" : "priceSale", rec.d("other"));
			}
			return Resp.json(obj("data", d));
		}

		Resp compare(Req r) {
			String[] entities = r.need("entities").split(","), ids = r.need("ids").split(",");
			if (entities.length != ids.length || entities.length < 2)
				throw new HttpError(400, "entities and ids must be parallel lists of 2 or more");
			String[] keys = { "title", "thumbUrl", "neighborhood", "city", "categoryName", "statusName", "price",
					"priceMeter", "priceCondominium", "priceTax", "area", "areaLand", "areaTotal", "bedrooms", "suites",
					"rooms", "toilets", "vacancies", "towers", "floor", "floors", "perFloor", "schedule", "year" };
			Map<String, Object> data = new LinkedHashMap<>();
			for (String key : keys)
				data.put(key, new ArrayList<Object>());
			for (int k = 0; k < ids.length; k++) {
				int entity = Integer.parseInt(entities[k].trim());
				Rec rec = store.listing(entity, Long.parseLong(ids[k].trim()));
				if (rec == null)
					throw new HttpError(404, "No listing " + entities[k] + "/" + ids[k]);
				Map<String, Object> v = new HashMap<>();
				v.put("title", rec.s("title"));
				v.put("thumbUrl", thumbUrl(rec));
				v.put("neighborhood", rec.s("neighborhood"));
				v.put("city", rec.s("city"));
				v.put("price", positive(rec.d("price")));
				v.put("priceMeter", priceMeter(rec));
				if (entity == RELEASE) {
					v.put("categoryName", releaseCategoryName(rec.i("category")));
					v.put("statusName", statusName(rec.i("status")));
					v.put("area", areaText(rec));
					v.put("areaLand", rec.s("areaLand"));
					v.put("bedrooms", rangeText(rec.i("bedMin"), rec.i("bedMax")));
					v.put("vacancies", rangeText(rec.i("vacMin"), rec.i("vacMax")));
					for (String key : new String[] { "suites", "rooms", "toilets", "towers", "floors", "perFloor", "schedule" })
						v.put(key, rec.s(key));
				} else {
					v.put("categoryName", categoryName(rec.i("category")));
					v.put("priceCondominium", positive(rec.d("condo")));
					v.put("priceTax", positive(rec.d("tax")));
					v.put("area", positive(rec.d("area")));
					v.put("areaLand", positive(rec.d("areaLand")));
					v.put("areaTotal", positive(rec.d("areaTotal")));
					for (String key : new String[] { "bedrooms", "suites", "rooms", "toilets", "vacancies", "floor",
							"floors", "perFloor", "year" })
						v.put(key, rec.i(key) > 0 ? (Object) rec.i(key) : null);
				}
				for (String key : keys)
					((List<Object>) data.get(key)).add(v.get(key));
			}
			return Resp.json(obj("data", data));
		}

		Resp statistics(Req r) {
			int entity = r.needInt("entity");
			if (entity != FOR_SALE && entity != FOR_RENT)
				throw new HttpError(400, "entity must be 2 or 3");
			Rec rec = store.listing(entity, r.needLong("entityId"));
			if (rec == null)
				throw new HttpError(404, "No listing " + r.p("entityId"));
			int radius = r.needInt("radius");
			if (radius < 1)
				throw new HttpError(400, "radius");
			List<Rec> around = new ArrayList<>();
			for (Rec other : store.listings(entity))
				if (other.d("price") > 0 && distance(rec, other) <= radius)
					around.add(other);
			Map<String, Object> stats = new LinkedHashMap<>();
			if (!around.isEmpty()) {
				around.sort(Comparator.comparingDouble((Rec o) -> o.d("price")).thenComparingLong(o -> o.l("id")));
				Rec cheaper = around.get(0), expensive = around.get(around.size() - 1);
				stats.put("expensive", obj("id", expensive.l("id"), "value", expensive.d("price")));
				int n = around.size();
				if (n % 2 == 1) {
					Rec median = around.get(n / 2);
					stats.put("median", obj("id", median.l("id"), "value", median.d("price")));
				} else {
					stats.put("median", obj("value", (around.get(n / 2 - 1).d("price") + around.get(n / 2).d("price")) / 2));
				}
				stats.put("cheaper", obj("id", cheaper.l("id"), "value", cheaper.d("price")));
				double sum = 0;
				int withArea = 0;
				for (Rec o : around)
					if (o.d("area") > 0) {
						sum += o.d("price") / o.d("area");
						withArea++;
					}
				if (withArea > 0)
					stats.put("averageM2", round2(sum / withArea));
			}
			return Resp.json(obj("statistics", stats));
		}

		Resp releasesNearby(Req r) {
			int entity = r.needInt("entity");
			Rec rec = store.listing(entity, r.needLong("entityId"));
			if (rec == null)
				throw new HttpError(404, "No listing " + r.p("entityId"));
			List<Rec> near = new ArrayList<>();
			for (Rec release : store.releases)
				if (!(entity == RELEASE && release == rec) && distance(rec, release) <= 5000)
					near.add(release);
			near.sort(Comparator.comparingDouble(o -> distance(rec, o)));
			List<Object> data = new ArrayList<>();
			for (Rec release : near.subList(0, Math.min(10, near.size()))) {
				Map<String, Object> item = obj("id", release.l("id"), "title", release.s("title"),
						"thumbUrl", thumbUrl(release), "price", release.d("price"), "area", areaText(release),
						"distance", (int) Math.round(distance(rec, release)));
				put(item, "bedrooms", rangeText(release.i("bedMin"), release.i("bedMax")));
				put(item, "vacancies", rangeText(release.i("vacMin"), release.i("vacMax")));
				data.add(item);
			}
			return Resp.json(obj("data", data));
		}

		Resp suggest(Req r) {
			int entity = r.needInt("entity");
			String[] tokens = tokens(r.p("q") == null ? "" : r.p("q"));
			List<Object> realty = new ArrayList<>(), address = new ArrayList<>();
			if (tokens.length > 0) {
				if (entity != -1) {
					List<Rec> found = new ArrayList<>();
					for (Rec rec : store.listings(entity))
						if (matches(tokens, rec.s("title"), rec.s("neighborhood"), rec.s("address"), rec.s("city")))
							found.add(rec);
					if (r.p("latitude") != null && r.p("longitude") != null) {
						double lat = r.needDouble("latitude"), lng = r.needDouble("longitude");
						found.sort(Comparator.comparingDouble(o -> haversine(lat, lng, o.d("lat"), o.d("lng"))));
					} else {
						found.sort(Comparator.comparing(o -> o.s("title")));
					}
					for (Rec rec : found.subList(0, Math.min(5, found.size())))
						realty.add(obj("id", rec.l("id"), "title", rec.s("title"),
								"label", join(", ", addressLine(rec), rec.s("city"))));
				}
				for (Rec street : store.streets)
					if (address.size() < 5 && matches(tokens, street.s("name"), street.s("neighborhood"), street.s("city")))
						address.add(obj("id", street.l("id"), "title", formattedAddress(street)));
			}
			return Resp.json(obj("realty", realty, "address", address));
		}

		Resp geoAddress(Req r) {
			Rec street = Store.byId(store.streets, r.needLong("id"));
			if (street == null)
				return Resp.json(obj());
			return Resp.json(obj("data", obj("formattedAddress", formattedAddress(street),
					"latitude", street.d("lat"), "longitude", street.d("lng"),
					"bounds", obj("latNe", street.d("latNe"), "lngNe", street.d("lngNe"),
							"latSw", street.d("latSw"), "lngSw", street.d("lngSw")))));
		}

		Resp companiesAround(Req r) {
			double lat = r.needDouble("latitude"), lng = r.needDouble("longitude");
			String action = r.need("action");
			if (!action.equals("forSale") && !action.equals("forRent"))
				throw new HttpError(400, "action");
			List<Rec> found = new ArrayList<>();
			for (Rec company : store.companies)
				if (Arrays.asList(company.s("actions").split(",")).contains(action)
						&& haversine(lat, lng, company.d("lat"), company.d("lng")) <= 15000)
					found.add(company);
			found.sort(Comparator.comparingDouble(c -> haversine(lat, lng, c.d("lat"), c.d("lng"))));
			List<Object> list = new ArrayList<>();
			for (Rec company : found)
				list.add(obj("id", company.i("id"), "name", company.s("name"), "logoUrl", logoUrl(company)));
			return Resp.json(obj("companies", list));
		}

		/** Median price per m2 of similar listings nearby, times the area. */
		Resp suggestPrice(Req r) {
			int entity = r.needInt("entity");
			if (entity != FOR_SALE && entity != FOR_RENT)
				throw new HttpError(400, "entity must be 2 or 3");
			int category = r.needInt("category");
			double lat = r.needDouble("latitude"), lng = r.needDouble("longitude");
			int area = r.needInt("area");
			Integer bedrooms = r.optInt("bedrooms");
			if (area < 1)
				throw new HttpError(400, "area");
			for (int radius : new int[] { 1000, 2000, 5000 }) {
				List<Double> perM2 = new ArrayList<>(), perM2Bedrooms = new ArrayList<>();
				for (Rec rec : store.listings(entity))
					if ((rec.i("category") & category) != 0 && rec.d("area") > 0 && rec.d("price") > 0
							&& haversine(lat, lng, rec.d("lat"), rec.d("lng")) <= radius) {
						perM2.add(rec.d("price") / rec.d("area"));
						if (bedrooms != null && rec.i("bedrooms") == bedrooms)
							perM2Bedrooms.add(rec.d("price") / rec.d("area"));
					}
				List<Double> use = perM2Bedrooms.isEmpty() ? perM2 : perM2Bedrooms;
				if (!use.isEmpty()) {
					Collections.sort(use);
					int n = use.size();
					double median = n % 2 == 1 ? use.get(n / 2) : (use.get(n / 2 - 1) + use.get(n / 2)) / 2;
					double step = entity == FOR_SALE ? 1000 : 10;
					double price = Math.round(median * area / step) * step;
					return Resp.json(obj("suggestion", obj("price", price)));
				}
			}
			return Resp.json(obj("suggestion", obj()));
		}

		Resp sendRegister(Req r) {
			String action = r.need("action");
			if (!action.equals("forSale") && !action.equals("forRent"))
				throw new HttpError(400, "action");
			Rec register = new Rec("register");
			register.f.putAll(r.params);
			register.put("id", String.valueOf(Store.nextId(store.registers)));
			register.put("created", now());
			store.registers.add(register);
			System.err.println("Register of a property: " + register.f);
			return Resp.json(obj());
		}

		Resp contact(Req r) {
			int entity = r.needInt("entity");
			Rec listing = store.listing(entity, r.needLong("entityId"));
			if (listing == null)
				throw new HttpError(404, "No listing " + r.p("entityId"));
			Rec contact = new Rec("contact");
			contact.put("id", String.valueOf(Store.nextId(store.contacts)));
			contact.put("entity", String.valueOf(entity));
			contact.put("entityId", listing.s("id"));
			contact.put("name", r.p("name"));
			contact.put("email", r.p("email"));
			contact.put("phone", r.p("phone"));
			contact.put("message", r.p("message"));
			contact.put("created", now());
			contact.put("viewed", "false");
			store.contacts.add(contact);
			return Resp.json(obj());
		}

		Resp storeDevice(Req r) {
			store.devices.add(r.need("deviceId"));
			return Resp.json(obj());
		}

		// -----------------------------------------------------------------------------------------
		// Accounts

		String randomHex() {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder text = new StringBuilder();
			for (byte b : bytes)
				text.append(String.format("%02x", b));
			return text.toString();
		}

		String newToken(Rec account) {
			String token = randomHex();
			store.tokens.put(token, account);
			return token;
		}

		/** The account of a token, of the given type ("agent" or "user"); 401 otherwise. */
		Rec account(String token, String type) {
			Rec account = token == null ? null : store.tokens.get(token);
			if (account == null || !account.type.equals(type))
				throw new HttpError(401, "Unknown token");
			return account;
		}

		Rec activeAgent(Req r) {
			Rec agent = account(r.need("authToken"), "agent");
			if ("disabled".equals(agent.s("state")))
				throw new HttpError(403, "Agent disabled");
			return agent;
		}

		Resp agentAuthenticate(Req r) {
			Rec agent = Store.byEmail(store.agents, r.need("email"));
			if (agent == null || !agent.s("password").equals(r.need("password")))
				throw new HttpError(401, "Invalid e-mail or password");
			if ("disabled".equals(agent.s("state")))
				throw new HttpError(403, "Agent disabled");
			if (!"active".equals(agent.s("state")))
				throw new HttpError(401, "Agent not activated");
			return Resp.text(newToken(agent));
		}

		Resp agentActivate(Req r) {
			Rec agent = Store.byEmail(store.agents, r.need("email"));
			if (agent == null)
				throw new HttpError(401, "Agent not found");
			if ("disabled".equals(agent.s("state")))
				throw new HttpError(403, "Agent disabled");
			if ("active".equals(agent.s("state")))
				throw new HttpError(409, "Agent already activated");
			agent.put("state", "active");
			System.err.println("Agent activated, password sent to " + agent.s("email"));
			return Resp.json(obj());
		}

		Resp agentForgotPassword(Req r) {
			Rec agent = Store.byEmail(store.agents, r.need("email"));
			if (agent == null)
				throw new HttpError(401, "Agent not found");
			if ("disabled".equals(agent.s("state")))
				throw new HttpError(403, "Agent disabled");
			if (!"active".equals(agent.s("state")))
				throw new HttpError(409, "Agent not activated");
			System.err.println("Password sent to " + agent.s("email"));
			return Resp.json(obj());
		}

		Resp changePassword(Req r, String type) {
			Rec account = account(r.need("authToken"), type);
			if (!account.s("password").equals(r.need("currentPassword")))
				throw new HttpError(403, "Invalid current password");
			account.put("password", r.need("newPassword"));
			return Resp.json(obj());
		}

		Resp agentAccount(Req r) {
			Rec agent = activeAgent(r);
			Map<String, Object> data = obj("id", agent.i("id"), "email", agent.s("email"), "name", agent.s("name"),
					"phone", agent.s("phone"), "thumbUrl", BASE + "/img/agent/" + agent.s("id") + "/foto.png",
					"birthday", agent.s("birthday"), "createdDate", agent.s("created"));
			return Resp.json(obj("data", data));
		}

		Resp agentUpdate(Req r) {
			Rec agent = account(r.need("authToken"), "agent");
			String birthday = r.p("birthday");
			if (birthday != null)
				java.sql.Date.valueOf(birthday);
			agent.put("name", r.need("name"));
			agent.put("phone", r.p("phone"));
			agent.put("birthday", birthday);
			return Resp.json(obj());
		}

		/** Contacts of the agent's listings, newest first; minId and maxId are exclusive bounds. */
		Resp agentListContact(Req r) {
			Rec agent = activeAgent(r);
			Long minId = r.optLong("minId"), maxId = r.optLong("maxId");
			List<Rec> mine = new ArrayList<>();
			for (Rec contact : store.contacts)
				if (agentOf(contact) == agent.l("id") && (minId == null || contact.l("id") > minId)
						&& (maxId == null || contact.l("id") < maxId))
					mine.add(contact);
			// Newer than minId: the 20 just above it, so that no id is skipped; otherwise the 20
			// newest (below maxId). The reply lists them newest first.
			mine.sort(Comparator.comparingLong(c -> c.l("id")));
			List<Rec> page = minId != null ? mine.subList(0, Math.min(20, mine.size()))
					: mine.subList(Math.max(0, mine.size() - 20), mine.size());
			List<Object> data = new ArrayList<>();
			for (int k = page.size() - 1; k >= 0; k--)
				data.add(contactItem(page.get(k), false));
			return Resp.json(obj("data", data));
		}

		Resp agentGetContact(Req r) {
			Rec agent = activeAgent(r);
			Rec contact = Store.byId(store.contacts, r.needLong("id"));
			if (contact == null || agentOf(contact) != agent.l("id"))
				return Resp.json(obj());
			contact.put("viewed", "true");
			return Resp.json(obj("data", contactItem(contact, true)));
		}

		long agentOf(Rec contact) {
			Rec listing = store.listing(contact.i("entity"), contact.l("entityId"));
			return listing == null ? 0 : listing.l("agent");
		}

		Map<String, Object> contactItem(Rec contact, boolean full) {
			Map<String, Object> item = obj("id", contact.l("id"), "contactName", contact.s("name"),
					"entity", contact.i("entity"), "entityId", contact.l("entityId"), "createdDate", contact.s("created"));
			if (full) {
				put(item, "contactEmail", contact.s("email"));
				put(item, "contactPhone", contact.s("phone"));
				put(item, "contactMessage", contact.s("message"));
			} else {
				item.put("viewed", contact.b("viewed"));
			}
			return item;
		}

		Resp userAuthenticate(Req r) {
			Rec user = Store.byEmail(store.users, r.need("email"));
			if (user == null || !r.need("password").equals(user.s("password")))
				throw new HttpError(401, "Invalid e-mail or password");
			return Resp.text(newToken(user));
		}

		Resp userCreate(Req r) {
			String email = r.need("email").trim();
			if (Store.byEmail(store.users, email) != null)
				throw new HttpError(401, "E-mail already registered");
			Rec user = newUser(email, r.need("name"));
			user.put("password", r.need("password"));
			if (r.p("gender") != null)
				user.put("gender", String.valueOf(r.needInt("gender")));
			if (r.p("birthday") != null)
				user.put("birthday", java.sql.Date.valueOf(r.p("birthday")).toString());
			return Resp.text(newToken(user));
		}

		Rec newUser(String email, String name) {
			Rec user = new Rec("user");
			user.put("id", String.valueOf(Store.nextId(store.users)));
			user.put("email", email);
			user.put("name", name);
			user.put("gender", "0");
			user.put("agent", "false");
			user.put("created", now());
			store.users.add(user);
			return user;
		}

		Resp userForgotPassword(Req r) {
			Rec user = Store.byEmail(store.users, r.need("email"));
			if (user == null)
				throw new HttpError(403, "User not found");
			System.err.println("Password sent to " + user.s("email"));
			return Resp.json(obj());
		}

		Resp userAccount(Req r) {
			Rec user = account(r.need("authToken"), "user");
			Map<String, Object> data = obj("id", user.i("id"), "email", user.s("email"), "name", user.s("name"),
					"phone", user.s("phone"), "gender", user.i("gender"), "birthday", user.s("birthday"),
					"agent", user.b("agent"), "createdDate", user.s("created"));
			return Resp.json(obj("data", data));
		}

		Resp userUpdate(Req r) {
			Rec user = account(r.need("authToken"), "user");
			String birthday = r.p("birthday");
			if (birthday != null)
				java.sql.Date.valueOf(birthday);
			int gender = r.p("gender") == null ? 0 : r.needInt("gender");
			user.put("name", r.need("name"));
			user.put("agent", String.valueOf(Boolean.parseBoolean(r.need("agent"))));
			user.put("phone", r.p("phone"));
			user.put("gender", String.valueOf(gender));
			user.put("birthday", birthday);
			return Resp.json(obj());
		}

		/**
		 * The sign-in stand-ins give tokens that name the account: "facebook:<account>..." and
		 * "google:<account>:<hash>". The user with that e-mail is found or created.
		 */
		Resp socialLogin(Req r, String provider) {
			String token = r.need("accessToken");
			if (!token.startsWith(provider + ":"))
				throw new HttpError(401, "Invalid access token");
			String name = token.substring(provider.length() + 1);
			if (name.indexOf(':') >= 0)
				name = name.substring(0, name.indexOf(':'));
			if (name.isEmpty())
				throw new HttpError(401, "Invalid access token");
			String email = name.contains("@") ? name : name + "@" + provider + ".example";
			Rec user = Store.byEmail(store.users, email);
			if (user == null) {
				user = newUser(email, name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
				user.put("password", randomHex());
			}
			return Resp.json(obj("data", obj("email", user.s("email"), "authToken", newToken(user))));
		}

		Resp syncFavorites(Req r) throws ParseException {
			Rec user = account(r.need("authToken"), "user");
			byte[] lastSyncPart = r.parts.get("lastSync"), jsonPart = r.parts.get("json");
			if (lastSyncPart == null || jsonPart == null)
				throw new HttpError(400, "lastSync and json parts are required");
			long lastSync = timestampFormat().parse(new String(lastSyncPart, StandardCharsets.UTF_8).trim()).getTime();
			Object upload = Json.parse(new String(jsonPart, StandardCharsets.UTF_8));
			Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) upload).get("data");
			if (data == null)
				throw new HttpError(400, "json has no data");
			long now = System.currentTimeMillis() / 1000 * 1000;
			Map<String, Fav> favorites = store.favoritesOf(user.l("id"));
			Map<String, Long> deleted = store.deletedOf(user.l("id"));
			Set<String> updated = new HashSet<>();
			for (Object o : list(data.get("delete"))) {
				Map<String, Object> item = (Map<String, Object>) o;
				String key = key(item);
				favorites.remove(key);
				deleted.put(key, now);
			}
			for (String section : new String[] { "insert", "update" })
				for (Object o : list(data.get(section))) {
					Map<String, Object> item = (Map<String, Object>) o;
					String key = key(item);
					Fav fav = favorites.get(key);
					if (fav == null) {
						fav = new Fav();
						fav.id = ++store.favoriteSeq;
						fav.entity = ((Number) item.get("entity")).intValue();
						fav.entityId = ((Number) item.get("entityId")).longValue();
						favorites.put(key, fav);
					} else if (section.equals("update")) {
						updated.add(key);
					}
					fav.visited = Boolean.TRUE.equals(item.get("visited"));
					fav.visitSchedule = (String) item.get("visitSchedule");
					if (fav.visitSchedule != null)
						timestampFormat().parse(fav.visitSchedule);
					fav.visitEvaluation = item.get("visitEvaluation") == null ? 0 : ((Number) item.get("visitEvaluation")).doubleValue();
					fav.visitNotes = (String) item.get("visitNotes");
					fav.modified = now;
					deleted.remove(key);
				}
			List<Object> insert = new ArrayList<>(), update = new ArrayList<>(), delete = new ArrayList<>();
			for (Map.Entry<String, Fav> e : favorites.entrySet())
				if (e.getValue().modified >= lastSync)
					(updated.contains(e.getKey()) ? update : insert).add(favoriteItem(e.getValue()));
			for (Map.Entry<String, Long> e : deleted.entrySet())
				if (e.getValue() >= lastSync) {
					String[] parts = e.getKey().split(":");
					delete.add(obj("entity", Integer.parseInt(parts[0]), "entityId", Long.parseLong(parts[1])));
				}
			Map<String, Object> reply = obj("timestamp", timestampFormat().format(new Date(now)));
			if (!insert.isEmpty())
				reply.put("insert", insert);
			if (!update.isEmpty())
				reply.put("update", update);
			if (!delete.isEmpty())
				reply.put("delete", delete);
			return Resp.json(obj("data", reply));
		}

		static List<Object> list(Object value) {
			return value == null ? Collections.emptyList() : (List<Object>) value;
		}

		static String key(Map<String, Object> item) {
			Number entity = (Number) item.get("entity"), entityId = (Number) item.get("entityId");
			if (entity == null || entityId == null)
				throw new HttpError(400, "favorite without entity or entityId");
			return entity.intValue() + ":" + entityId.longValue();
		}

		Map<String, Object> favoriteItem(Fav fav) {
			Map<String, Object> item = obj("entity", fav.entity, "entityId", fav.entityId);
			Rec rec = fav.entity >= RELEASE && fav.entity <= FOR_RENT ? store.listing(fav.entity, fav.entityId) : null;
			if (rec != null) {
				item.putAll(obj("title", rec.s("title"), "thumbUrl", thumbUrl(rec), "neighborhood", rec.s("neighborhood"),
						"city", rec.s("city"), "latitude", rec.d("lat"), "longitude", rec.d("lng"), "price", rec.d("price")));
				if (fav.entity == RELEASE) {
					item.put("area", areaText(rec));
					put(item, "bedrooms", rangeText(rec.i("bedMin"), rec.i("bedMax")));
					put(item, "vacancies", rangeText(rec.i("vacMin"), rec.i("vacMax")));
				} else {
					item.put("area", Json.number(rec.d("area")));
					item.put("bedrooms", String.valueOf(rec.i("bedrooms")));
					item.put("vacancies", String.valueOf(rec.i("vacancies")));
				}
			}
			item.put("visited", fav.visited);
			put(item, "visitSchedule", fav.visitSchedule);
			if (fav.visitEvaluation > 0)
				item.put("visitEvaluation", fav.visitEvaluation);
			put(item, "visitNotes", fav.visitNotes);
			return item;
		}

		// -----------------------------------------------------------------------------------------
		// Google geocoding and directions, Foursquare

		Resp geocode(Req r) {
			String address = r.p("address");
			// Google also takes a latlng parameter for reverse geocoding. This stub ignores that
			// parameter, so such a request gets INVALID_REQUEST here.
			if (address == null)
				return Resp.json(obj("status", "INVALID_REQUEST", "results", new ArrayList<>()));
			String[] all = tokens(address);
			List<String> specific = new ArrayList<>();
			for (String token : all)
				if (!token.matches("[0-9]+") && !Arrays.asList("recife", "pe", "pernambuco", "brasil", "brazil").contains(token))
					specific.add(token);
			List<Object> results = new ArrayList<>();
			for (Rec street : store.streets) {
				boolean match = specific.isEmpty()
						? all.length > 0 && matches(all, street.s("name"))
						: matches(specific.toArray(new String[0]), street.s("name"), street.s("neighborhood"));
				if (match)
					results.add(obj("formatted_address", formattedAddress(street) + ", Brasil",
							"geometry", obj("location", latLng(street.d("lat"), street.d("lng")),
									"viewport", obj("northeast", latLng(street.d("latNe"), street.d("lngNe")),
											"southwest", latLng(street.d("latSw"), street.d("lngSw"))))));
			}
			return Resp.json(obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results));
		}

		/**
		 * A computed route: along the meridian to half the latitude difference, along the parallel
		 * to the destination's longitude, then along the meridian to the destination.
		 */
		Resp directions(Req r) {
			// Google also accepts addresses and place ids as origin and destination and geocodes
			// them. This stub reads only "lat,lng" text and answers INVALID_REQUEST for anything
			// else. Parameters such as waypoints, alternatives and avoid are ignored, so the reply
			// always holds exactly one route with one leg. Google can return several routes, and a
			// leg for each stretch between waypoints.
			double[] from = parseLatLng(r.p("origin")), to = parseLatLng(r.p("destination"));
			if (from == null || to == null)
				return Resp.json(obj("status", "INVALID_REQUEST", "routes", new ArrayList<>()));
			double total = haversine(from[0], from[1], to[0], to[1]);
			// Here ZERO_RESULTS depends only on the straight-line distance being under 1 m or over
			// 100 km. Google sends it when it finds no route, not by distance.
			if (total < 1 || total > 100000)
				return Resp.json(obj("status", "ZERO_RESULTS", "routes", new ArrayList<>()));
			String mode = r.p("mode") == null ? "driving" : r.p("mode");
			// Durations come from a fixed speed per mode, in km/h, over straight segments, not
			// from roads, traffic or timetables. Transit is just a 20 km/h line here, with none of
			// Google's transit details.
			double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 20 : 30;
			double midLat = (from[0] + to[0]) / 2;
			double[][] corners = { from, { midLat, from[1] }, { midLat, to[1] }, to };
			List<Object> steps = new ArrayList<>();
			double distanceSum = 0, durationSum = 0, prevBearing = Double.NaN;
			for (int k = 0; k + 1 < corners.length; k++) {
				double[] a = corners[k], b = corners[k + 1];
				double meters = haversine(a[0], a[1], b[0], b[1]);
				if (meters < 1)
					continue;
				double bearing = bearing(a, b);
				String instruction;
				if (Double.isNaN(prevBearing)) {
					// Instructions are always Portuguese text with HTML tags, whatever language
					// parameter is sent, whereas Google answers in the requested language.
					instruction = "Siga na direção <b>" + compass(bearing) + "</b>";
				} else {
					double turn = ((bearing - prevBearing) % 360 + 540) % 360 - 180;
					instruction = (turn > 20 ? "Vire à <b>direita</b>" : turn < -20 ? "Vire à <b>esquerda</b>" : "Continue em frente")
							+ " na direção <b>" + compass(bearing) + "</b>";
				}
				if (k + 2 == corners.length || haversine(b[0], b[1], to[0], to[1]) < 1)
					instruction += "<div style=\"font-size:0.9em\">O destino estará logo à frente</div>";
				prevBearing = bearing;
				List<double[]> points = new ArrayList<>();
				int pieces = Math.max(1, (int) Math.ceil(meters / 200));
				for (int p = 0; p <= pieces; p++)
					points.add(new double[] { a[0] + (b[0] - a[0]) * p / pieces, a[1] + (b[1] - a[1]) * p / pieces });
				double seconds = meters / (speed / 3.6);
				distanceSum += meters;
				durationSum += seconds;
				steps.add(obj("distance", obj("text", distanceText(meters), "value", Math.round(meters)),
						"duration", obj("text", durationText(seconds), "value", Math.round(seconds)),
						"html_instructions", instruction,
						"start_location", latLng(a[0], a[1]), "end_location", latLng(b[0], b[1]),
						"polyline", obj("points", encodePolyline(points))));
			}
			// Unlike Google's legs, this leg has no start_address or end_address, and its steps
			// have no travel_mode.
			Map<String, Object> leg = obj("distance", obj("text", distanceText(distanceSum), "value", Math.round(distanceSum)),
					"duration", obj("text", durationText(durationSum), "value", Math.round(durationSum)),
					"start_location", latLng(from[0], from[1]), "end_location", latLng(to[0], to[1]), "steps", steps);
			Map<String, Object> route = obj("bounds", obj(
					"northeast", latLng(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
					"southwest", latLng(Math.min(from[0], to[0]), Math.min(from[1], to[1]))),
					"legs", Collections.singletonList(leg));
			return Resp.json(obj("status", "OK", "routes", Collections.singletonList(route)));
		}

		Resp venues(Req r) {
			// Foursquare's search also accepts near in place of ll. This stub needs ll and answers
			// 400 without it, even when near is given.
			double[] ll = parseLatLng(r.p("ll"));
			if (ll == null) {
				Map<String, Object> meta = obj("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll");
				byte[] body = Json.write(obj("meta", meta, "response", obj())).getBytes(StandardCharsets.UTF_8);
				return new Resp(400, "application/json; charset=utf-8", body);
			}
			int radius = r.p("radius") == null ? 1000 : Math.min(100000, r.needInt("radius"));
			int limit = r.p("limit") == null ? 30 : Math.min(50, r.needInt("limit"));
			// A venue matches only when its category equals one of the listed ids. Foursquare also
			// counts the subcategories of a listed category.
			List<String> categoryIds = r.p("categoryId") == null ? null : Arrays.asList(r.p("categoryId").split(","));
			// Other search parameters, such as query and intent, are ignored here, and so are the
			// client credentials and the v version parameter that Foursquare requests carry.
			List<Rec> found = new ArrayList<>();
			for (Rec place : store.places)
				if ((categoryIds == null || categoryIds.contains(place.s("category")))
						&& haversine(ll[0], ll[1], place.d("lat"), place.d("lng")) <= radius)
					found.add(place);
			found.sort(Comparator.comparingDouble(p -> haversine(ll[0], ll[1], p.d("lat"), p.d("lng"))));
			List<Object> venues = new ArrayList<>();
			for (Rec place : found.subList(0, Math.min(limit, found.size()))) {
				Rec category = null;
				for (Rec c : store.categories)
					if (c.s("id").equals(place.s("category")))
						category = c;
				Map<String, Object> location = obj("address", place.s("address"), "lat", place.d("lat"), "lng", place.d("lng"),
						"distance", (int) Math.round(haversine(ll[0], ll[1], place.d("lat"), place.d("lng"))));
				List<Object> categories = new ArrayList<>();
				if (category != null)
					categories.add(obj("id", category.s("id"), "name", category.s("name"),
							"icon", obj("prefix", FOURSQUARE_ICONS + category.s("icon") + "_", "suffix", ".png")));
				venues.add(obj("id", place.s("id"), "name", place.s("name"), "location", location, "categories", categories));
			}
			return Resp.json(obj("meta", obj("code", 200), "response", obj("venues", venues)));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int k = 0; k + 1 < keyValues.length; k += 2)
			if (keyValues[k + 1] != null)
				map.put((String) keyValues[k], keyValues[k + 1]);
		return map;
	}

	/** Puts the value unless it is null (the app's parsers take no JSON null). */
	static void put(Map<String, Object> map, String key, Object value) {
		if (value != null)
			map.put(key, value);
	}

	static String join(String separator, String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts)
			if (part != null && !part.isEmpty())
				text.append(text.length() > 0 ? separator : "").append(part);
		return text.length() == 0 ? null : text.toString();
	}

	static Double positive(double value) {
		return value > 0 ? value : null;
	}

	static double round2(double value) {
		return Math.round(value * 100) / 100.0;
	}

	static double area(Rec rec) {
		return rec.entity() == RELEASE ? rec.d("areaMin") : rec.d("area");
	}

	static Double priceMeter(Rec rec) {
		double area = area(rec);
		return area > 0 && rec.d("price") > 0 ? round2(rec.d("price") / area) : null;
	}

	static String rangeText(int min, int max) {
		if (max <= 0)
			return null;
		return min == max ? String.valueOf(min) : min + " a " + max;
	}

	static String areaText(Rec rec) {
		int min = (int) rec.d("areaMin"), max = (int) rec.d("areaMax");
		return min == max ? String.valueOf(min) : min + " a " + max + " m²";
	}

	static String addressLine(Rec rec) {
		return join(" - ", join(", ", rec.s("address"), rec.s("number")), rec.s("neighborhood"));
	}

	static String thumbUrl(Rec rec) {
		String first = rec.s("pictures") == null ? "thumb" : rec.s("pictures").split(",")[0];
		return BASE + "/img/" + rec.type + "/" + rec.s("id") + "/" + first + ".png";
	}

	static List<Object> pictureUrls(Rec rec, String field) {
		List<Object> urls = new ArrayList<>();
		if (rec.s(field) != null)
			for (String name : rec.s(field).split(","))
				urls.add(BASE + "/img/" + rec.type + "/" + rec.s("id") + "/" + name.trim() + ".png");
		return urls;
	}

	static String logoUrl(Rec company) {
		return BASE + "/img/company/" + company.s("id") + "/logo.png";
	}

	static String formattedAddress(Rec street) {
		String place = street.s("kind").equals("street") ? join(" - ", street.s("name"), street.s("neighborhood"))
				: street.s("kind").equals("neighborhood") ? street.s("name") : null;
		return join(", ", place, street.s("city") + " - " + street.s("state"));
	}

	static final String[] CATEGORY_NAMES = { "Apartamento", "Cobertura", "Kitnet", "Flat", "Casa", "Terreno",
			"Comercial", "Escritório", "Prédio", "Hotel", "Rural", "Vaga de garagem" };
	static final String[] RELEASE_CATEGORY_NAMES = { "Apartamento", "Casa", "Terreno", "Comercial", "Hotel",
			"Apartamento e casa", "Apartamento e comercial" };
	static final String[] STATUS_NAMES = { "Em breve", "Lançamento", "Em construção", "Construído", "Pronto para morar" };

	static String bitName(String[] names, int bits) {
		List<String> found = new ArrayList<>();
		for (int k = 0; k < names.length; k++)
			if ((bits & (1 << k)) != 0)
				found.add(names[k]);
		return found.isEmpty() ? null : String.join(", ", found);
	}

	static String categoryName(int bits) {
		return bitName(CATEGORY_NAMES, bits);
	}

	static String releaseCategoryName(int bits) {
		return bitName(RELEASE_CATEGORY_NAMES, bits);
	}

	static String statusName(int bits) {
		return bitName(STATUS_NAMES, bits);
	}

	static SimpleDateFormat timestampFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(ZONE);
		return format;
	}

	static String now() {
		return timestampFormat().format(new Date());
	}

	/** Lower case, no accents, split on anything but letters and digits. */
	static String[] tokens(String text) {
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		List<String> tokens = new ArrayList<>();
		for (String token : plain.split("[^a-z0-9]+"))
			if (!token.isEmpty())
				tokens.add(token);
		return tokens.toArray(new String[0]);
	}

	/** True when every token is found in the texts (accent- and case-insensitive). */
	static boolean matches(String[] tokens, String... texts) {
		String haystack = " " + String.join(" ", tokens(join(" ", texts) == null ? "" : join(" ", texts))) + " ";
		for (String token : tokens)
			if (!haystack.contains(token))
				return false;
		return true;
	}

	static Map<String, Object> latLng(double lat, double lng) {
		return obj("lat", lat, "lng", lng);
	}

	static double[] parseLatLng(String text) {
		if (text == null)
			return null;
		String[] parts = text.split(",");
		try {
			double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double distance(Rec a, Rec b) {
		return haversine(a.d("lat"), a.d("lng"), b.d("lat"), b.d("lng"));
	}

	static double bearing(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLng = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dLng) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	static String compass(double bearing) {
		String[] names = { "norte", "nordeste", "leste", "sudeste", "sul", "sudoeste", "oeste", "noroeste" };
		return names[(int) Math.round(bearing / 45) % 8];
	}

	static String distanceText(double meters) {
		if (meters < 1000)
			return Math.round(meters) + " m";
		return String.format(Locale.forLanguageTag("pt-BR"), "%.1f km", meters / 1000);
	}

	static String durationText(double seconds) {
		long minutes = Math.max(1, Math.round(seconds / 60));
		return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
	}

	/** Google's encoded polyline: 1e5 deltas, zig-zag sign, 5-bit chunks low first, +63. */
	static String encodePolyline(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	static void encodeValue(long v, StringBuilder out) {
		long value = v < 0 ? ~(v << 1) : v << 1;
		while (value >= 0x20) {
			out.append((char) ((0x20 | (value & 0x1f)) + 63));
			value >>= 5;
		}
		out.append((char) (value + 63));
	}

	/** The app's polygon parameter (GeometryUtils.encodePolygon): rows of {lat, lng}. */
	static double[][] decodePolyline(String text) {
		List<double[]> points = new ArrayList<>();
		int index = 0;
		long lat = 0, lng = 0;
		while (index < text.length()) {
			long[] delta = new long[2];
			for (int k = 0; k < 2; k++) {
				long result = 0;
				int shift = 0, b;
				do {
					if (index >= text.length())
						throw new HttpError(400, "Bad polygon");
					b = text.charAt(index++) - 63;
					result |= (long) (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
			}
			lat += delta[0];
			lng += delta[1];
			points.add(new double[] { lat / 1e5, lng / 1e5 });
		}
		return points.toArray(new double[0][]);
	}

	/** Ray casting with latitude as y and longitude as x; a closing repeat of the first point is harmless. */
	static boolean insidePolygon(double[][] polygon, double lat, double lng) {
		boolean inside = false;
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			double yi = polygon[i][0], xi = polygon[i][1], yj = polygon[j][0], xj = polygon[j][1];
			if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}

	/** A solid PNG whose colour comes from the path: 64x64 for icons, 200x150 otherwise. */
	static byte[] placeholderPng(String path) {
		boolean icon = path.contains("/img/categories/");
		BufferedImage image = new BufferedImage(icon ? 64 : 200, icon ? 64 : 150, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Minimal JSON writer and reader. */
	static class Json {
		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(value, out);
			return out.toString();
		}

		static String number(double d) {
			if (d == Math.rint(d) && Math.abs(d) < 1e15)
				return String.valueOf((long) d);
			return BigDecimal.valueOf(d).toPlainString();
		}

		static void write(Object value, StringBuilder out) {
			if (value == null) {
				out.append("null");
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					switch (c) {
						case '"': out.append("\\\""); break;
						case '\\': out.append("\\\\"); break;
						case '\n': out.append("\\n"); break;
						case '\r': out.append("\\r"); break;
						case '\t': out.append("\\t"); break;
						default:
							if (c < 0x20)
								out.append(String.format("\\u%04x", (int) c));
							else
								out.append(c);
					}
				}
				out.append('"');
			} else if (value instanceof Double || value instanceof Float) {
				out.append(number(((Number) value).doubleValue()));
			} else if (value instanceof Number || value instanceof Boolean) {
				out.append(value);
			} else if (value instanceof Map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					if (!first)
						out.append(',');
					first = false;
					write(e.getKey().toString(), out);
					out.append(':');
					write(e.getValue(), out);
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				boolean first = true;
				for (Object item : (List<?>) value) {
					if (!first)
						out.append(',');
					first = false;
					write(item, out);
				}
				out.append(']');
			} else {
				throw new IllegalArgumentException("Not JSON: " + value.getClass());
			}
		}

		static Object parse(String text) {
			int[] pos = { 0 };
			Object value = read(text, pos);
			skipSpace(text, pos);
			if (pos[0] != text.length())
				throw new HttpError(400, "Bad JSON at " + pos[0]);
			return value;
		}

		static void skipSpace(String s, int[] pos) {
			while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
				pos[0]++;
		}

		static Object read(String s, int[] pos) {
			skipSpace(s, pos);
			if (pos[0] >= s.length())
				throw new HttpError(400, "Bad JSON: unexpected end");
			char c = s.charAt(pos[0]);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				pos[0]++;
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == '}') {
					pos[0]++;
					return map;
				}
				while (true) {
					skipSpace(s, pos);
					String key = (String) read(s, pos);
					skipSpace(s, pos);
					expect(s, pos, ':');
					map.put(key, read(s, pos));
					skipSpace(s, pos);
					if (s.charAt(pos[0]) == ',') {
						pos[0]++;
						continue;
					}
					expect(s, pos, '}');
					return map;
				}
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos[0]++;
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == ']') {
					pos[0]++;
					return list;
				}
				while (true) {
					list.add(read(s, pos));
					skipSpace(s, pos);
					if (s.charAt(pos[0]) == ',') {
						pos[0]++;
						continue;
					}
					expect(s, pos, ']');
					return list;
				}
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				pos[0]++;
				while (s.charAt(pos[0]) != '"') {
					char ch = s.charAt(pos[0]++);
					if (ch == '\\') {
						char esc = s.charAt(pos[0]++);
						switch (esc) {
							case 'n': out.append('\n'); break;
							case 'r': out.append('\r'); break;
							case 't': out.append('\t'); break;
							case 'b': out.append('\b'); break;
							case 'f': out.append('\f'); break;
							case 'u': out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
							default: out.append(esc);
						}
					} else {
						out.append(ch);
					}
				}
				pos[0]++;
				return out.toString();
			}
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, pos[0])) {
					pos[0] += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = pos[0];
			while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0)
				pos[0]++;
			if (start == pos[0])
				throw new HttpError(400, "Bad JSON at " + start);
			return Double.valueOf(s.substring(start, pos[0]));
		}

		static void expect(String s, int[] pos, char c) {
			if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
				throw new HttpError(400, "Bad JSON: expected " + c + " at " + pos[0]);
			pos[0]++;
		}
	}
}
