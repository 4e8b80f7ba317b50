// Stand-in for the publisher's servers the viewer talks to, which nobody serves for this project:
// the fulfillment (distribution) server, the entitlement server, the config server and the
// direct-entitlement sign-in. One JDK HTTP server on 127.0.0.1, on the port of
// Endpoints/FulfillmentOrigin in src/main/res/raw/application_settings.xml, with the contexts
// /fulfillment, /entitlement, /config and /directentitlement. The formats are those the app's
// parsers read (DistributionXmlParser, EntitlementXmlParser, ConfigXmlParser,
// DirectEntitlementParser); the requests are those DistributionService, EntitlementService,
// ConfigService and DirectEntitlementService make.
//
// Content: one folder per folio in the content folder: folio.properties (the folio's fields, named
// as the <issue> elements of the folio list; "articles" lists the article folders in order;
// portraitPreview / landscapePreview name the cover images) and one folder per article holding
// Folio.xml and its assets, served as one zip per article built at start, with its MD5.
// Sign-in accepts only the user=password lines of stubs/standin/accounts.properties. Nobody is
// entitled to a paid folio unless grantEntitlement was called; receipts are always refused.
//
// Start it alone from the project folder (it needs only the JDK; Ctrl-C stops it):
//   java stubs/standin/StandInServer.java [content folder, default stubs/standin/content]
// or, once the build has compiled it, java -cp target/classes standin.StandInServer [folder].
// Tests use it in-process: StandInServer.start() ... stop(), with the test-only calls below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {
	private static final String SETTINGS = "src/main/res/raw/application_settings.xml";
	private static final String ACCOUNTS = "stubs/standin/accounts.properties";
	private static final String DEFAULT_CONTENT = "stubs/standin/content";
	/** Keys of folio.properties that the server uses itself instead of listing them. */
	private static final Set<String> SERVER_KEYS = new LinkedHashSet<>(Arrays.asList("articles", "serverVersion", "portraitPreview", "landscapePreview"));
	/** {subpath}/issues/{folioId}/{catalog/v2/V | manifest/V | V/articles/metadata | articles/{serverId}/V | issueDownloadComplete | libraryPreview/{orientation}/[V]} */
	private static final Pattern FOLIO_PATH = Pattern.compile("(?:/.+)?/issues/([^/]+)/(catalog/v2/\\d+|manifest/\\d+|\\d+/articles/metadata|articles/([^/]+)/\\d+|issueDownloadComplete|libraryPreview/(portrait|landscape)/\\d*)");

	private static class Folio {
		Properties fields = new Properties();
		File dir;
		volatile int version;
		List<Part> parts = new ArrayList<>();
	}

	private static class Part {
		String id;
		byte[] zip;
		volatile String md5;
		long uncompressedSize;
		/** title, description, author, kicker, section of the article's Folio.xml */
		Map<String, String> metadata = new LinkedHashMap<>();
	}

	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newCachedThreadPool();
	private final String _base;
	private final Properties _accounts = new Properties();
	private final Map<String, Folio> _folios = new LinkedHashMap<>();
	/** ticket -> signed-in account ("" = nobody signed in) */
	private final Map<String, String> _tickets = new ConcurrentHashMap<>();
	/** direct-entitlement auth token -> account */
	private final Map<String, String> _authTokens = new ConcurrentHashMap<>();
	/** "account productId"; account "*" = every device */
	private final Set<String> _grants = ConcurrentHashMap.newKeySet();
	/** download-complete nonce -> folio id */
	private final Map<String, String> _nonces = new ConcurrentHashMap<>();
	private final long _configModified = Instant.now().getEpochSecond();
	private volatile long _folioListModified = _configModified;
	private volatile boolean _down;

	public static void main(String[] args) throws Exception {
		StandInServer server = start(new File(args.length > 0 ? args[0] : DEFAULT_CONTENT));
		System.out.println("Stand-in servers listening on " + server._base + " (fulfillment, entitlement, config, directentitlement)");
	}

	public static StandInServer start() throws Exception {
		return start(new File(DEFAULT_CONTENT));
	}

	public static StandInServer start(File contentDir) throws Exception {
		return new StandInServer(contentDir);
	}

	private StandInServer(File contentDir) throws Exception {
		int port = URI.create(settingsText("FulfillmentOrigin")).getPort();
		_base = "http://127.0.0.1:" + port;
		try (Reader in = Files.newBufferedReader(new File(ACCOUNTS).toPath(), StandardCharsets.UTF_8)) {
			_accounts.load(in);
		}
		File[] folioDirs = contentDir.listFiles(File::isDirectory);
		Arrays.sort(folioDirs);
		for (File dir : folioDirs) {
			Folio folio = loadFolio(dir);
			_folios.put(folio.fields.getProperty("id"), folio);
		}

		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/fulfillment", exchange -> handle(exchange, "/fulfillment"));
		_server.createContext("/entitlement", exchange -> handle(exchange, "/entitlement"));
		_server.createContext("/config", exchange -> handle(exchange, "/config"));
		_server.createContext("/directentitlement", exchange -> handle(exchange, "/directentitlement"));
		_server.setExecutor(_executor);
		_server.start();
	}

	//---- Test-only calls

	public void stop() {
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Entitles the account (null: every device, signed in or not) to the folio of the product id. */
	public void grantEntitlement(String account, String productId) {
		_grants.add((account == null ? "*" : account) + " " + productId);
	}

	/** Raises the folio's server version (and so every part's), as a republished folio. */
	public void publishNewVersion(String folioId) {
		_folios.get(folioId).version++;
		_folioListModified = Math.max(Instant.now().getEpochSecond(), _folioListModified + 1);
	}

	/** The manifest then lists a wrong MD5 for the article's part. */
	public void corruptMd5(String folioId, String articleId) {
		for (Part part : _folios.get(folioId).parts) {
			if (part.id.equals(articleId)) {
				part.md5 = new StringBuilder(part.md5).reverse().toString();
			}
		}
	}

	/** While down every request is answered 503. */
	public void setDown(boolean down) {
		_down = down;
	}

	//---- Content

	private static Folio loadFolio(File dir) throws Exception {
		Folio folio = new Folio();
		folio.dir = dir;
		try (Reader in = Files.newBufferedReader(new File(dir, "folio.properties").toPath(), StandardCharsets.UTF_8)) {
			folio.fields.load(in);
		}
		folio.version = Integer.parseInt(folio.fields.getProperty("serverVersion", "1"));
		for (String id : folio.fields.getProperty("articles").trim().split("\\s+")) {
			File articleDir = new File(dir, id);
			Part part = new Part();
			part.id = id;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				part.uncompressedSize = addToZip(zip, articleDir, "");
			}
			part.zip = bytes.toByteArray();
			part.md5 = md5(part.zip);
			Element article = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(articleDir, "Folio.xml")).getDocumentElement();
			for (Node child = article.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (Arrays.asList("title", "description", "author", "kicker", "section").contains(child.getNodeName())) {
					part.metadata.put(child.getNodeName(), child.getTextContent().trim());
				}
			}
			folio.parts.add(part);
		}
		return folio;
	}

	/** Adds the folder's files in name order, with a fixed time so the zip and its MD5 stay the same. */
	private static long addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		long size = 0;
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				size += addToZip(zip, file, prefix + file.getName() + "/");
				continue;
			}
			ZipEntry entry = new ZipEntry(prefix + file.getName());
			entry.setTime(1398945600000L);
			zip.putNextEntry(entry);
			byte[] data = Files.readAllBytes(file.toPath());
			zip.write(data);
			zip.closeEntry();
			size += data.length;
		}
		return size;
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String settingsText(String element) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(SETTINGS))
				.getElementsByTagName(element).item(0).getTextContent().trim();
	}

	//---- Requests

	private void handle(HttpExchange exchange, String context) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(context.length());
			Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				try (InputStream in = exchange.getRequestBody()) {
					params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				}
			}
			if (_down) {
				sendError(exchange, 503, "SERVICE_UNAVAILABLE", "The stand-in server is down.");
			} else if (context.equals("/fulfillment")) {
				fulfillment(exchange, path, params);
			} else if (context.equals("/entitlement")) {
				entitlement(exchange, path, params);
			} else if (context.equals("/config")) {
				config(exchange, path);
			} else if (path.equals("/SignInWithCredentials")) {
				// direct entitlement: the token EntitlementService trades for a signed-in ticket
				String account = signIn(params);
				if (account == null) {
					sendXml(exchange, 401, "<result httpResponseCode=\"401\"/>");
				} else {
					String token = "auth-" + UUID.randomUUID();
					_authTokens.put(token, account);
					sendXml(exchange, 200, "<result httpResponseCode=\"200\">" + el("authToken", token) + "</result>");
				}
			} else {
				sendError(exchange, 404, "NOT_FOUND", "No such request: " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendError(exchange, 500, "INTERNAL_ERROR", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void fulfillment(HttpExchange exchange, String path, Map<String, List<String>> params) throws Exception {
		if (path.equals("/issues") || path.equals("/folios")) {
			String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
			if (path.equals("/issues") && ifModifiedSince != null && !isModifiedSince(_folioListModified, ifModifiedSince)) {
				send(exchange, 304, null, null);
				return;
			}
			String dimensions = first(params, "targetDimension", "all");
			StringBuilder xml = new StringBuilder("<issues>");
			for (Folio folio : _folios.values()) {
				boolean listed = path.equals("/issues")
						? (dimensions.equals("all") || Arrays.asList(dimensions.split(",")).contains(folio.fields.getProperty("targetDimensions")))
								&& (!params.containsKey("magazineTitle") || first(params, "magazineTitle", "").equals(folio.fields.getProperty("magazineTitle")))
						: first(params, "productId", "").equals(folio.fields.getProperty("productId"));
				if (listed) {
					xml.append("<issue>").append(folioFields(folio)).append("</issue>");
				}
			}
			exchange.getResponseHeaders().set("Last-Modified", httpDate(_folioListModified));
			sendXml(exchange, 200, xml.append("</issues>").toString());
			return;
		}
		if (path.equals("/verifyPurchaseAllowed")) {
			sendXml(exchange, 200, "<response><status>true</status></response>");
			return;
		}
		if (path.equals("/signInWithCredentials")) {
			// content-viewer mode; no ticket in the answer means refused
			String account = signIn(params);
			String ticket = "dist-" + UUID.randomUUID();
			if (account != null) {
				_tickets.put(ticket, account);
			}
			sendXml(exchange, 200, "<response>" + (account != null ? el("ticket", ticket) : "") + "</response>");
			return;
		}
		if (path.equals("/renewTicket")) {
			String ticket = first(params, "ticket", "");
			if (_tickets.getOrDefault(ticket, "").isEmpty()) {
				send(exchange, 401, null, null);
			} else {
				sendXml(exchange, 200, "<response>" + el("ticket", ticket) + "</response>");
			}
			return;
		}

		Matcher m = FOLIO_PATH.matcher(path);
		Folio folio = m.matches() ? _folios.get(m.group(1)) : null;
		if (folio == null) {
			sendError(exchange, 404, "NOT_FOUND", "No such folio request: " + path);
			return;
		}
		String action = m.group(2);
		if (action.startsWith("catalog/")) {
			// free folios need broker=noChargeStore; paid ones an entitlement ticket of an entitled account
			boolean allowed = Boolean.parseBoolean(folio.fields.getProperty("isFree"))
					? "noChargeStore".equals(first(params, "broker", null))
					: isEntitled(first(params, "entitlementTicket", ""), folio.fields.getProperty("productId"));
			if (!allowed) {
				sendError(exchange, 403, "NOT_ENTITLED", "Not entitled to " + m.group(1));
				return;
			}
			String nonce = "nonce-" + UUID.randomUUID();
			_nonces.put(nonce, m.group(1));
			sendXml(exchange, 200, "<entitlementVerification>" + el("downloadCompleteNonce", nonce)
					+ "<issue>" + folioFields(folio) + "</issue></entitlementVerification>");
		} else if (action.startsWith("manifest/")) {
			StringBuilder xml = new StringBuilder("<manifest>").append(el("serverVersion", folio.version)).append(el("downloadSize", downloadSize(folio)));
			Set<String> sections = new LinkedHashSet<>(Arrays.asList(""));
			for (Part part : folio.parts) {
				sections.add(part.metadata.getOrDefault("section", ""));
			}
			xml.append("<sections>");
			for (String section : sections) {
				xml.append("<section>").append(el("name", section)).append(el("serverVersion", folio.version)).append("</section>");
			}
			xml.append("</sections><articles>");
			for (int i = 0; i < folio.parts.size(); i++) {
				Part part = folio.parts.get(i);
				xml.append("<article>").append(el("id", part.id)).append(el("serverId", part.id)).append(el("serverVersion", folio.version))
						.append(el("index", i)).append(el("downloadSize", part.zip.length)).append(el("uncompressedSize", part.uncompressedSize))
						.append(el("md5", part.md5)).append(el("downloadPriority", i == 0 ? "high" : "medium"))
						.append(part.metadata.containsKey("section") ? el("section", part.metadata.get("section")) : "").append("</article>");
			}
			sendXml(exchange, 200, xml.append("</articles></manifest>").toString());
		} else if (action.endsWith("/articles/metadata")) {
			StringBuilder xml = new StringBuilder("<metadata><articles>");
			for (Part part : folio.parts) {
				xml.append("<article>").append(el("id", part.id)).append(el("serverId", part.id));
				for (Map.Entry<String, String> entry : part.metadata.entrySet()) {
					xml.append(el(entry.getKey(), entry.getValue()));
				}
				xml.append("</article>");
			}
			sendXml(exchange, 200, xml.append("</articles></metadata>").toString());
		} else if (m.group(3) != null) {
			Part part = folio.parts.stream().filter(p -> p.id.equals(m.group(3))).findFirst().orElse(null);
			if (part == null) {
				sendError(exchange, 404, "NOT_FOUND", "No such article: " + m.group(3));
				return;
			}
			sendRange(exchange, part.zip);
		} else if (action.equals("issueDownloadComplete")) {
			boolean known = m.group(1).equals(_nonces.remove(first(params, "nonce", "")));
			sendXml(exchange, 200, "<response><status>" + known + "</status></response>");
		} else {
			String image = folio.fields.getProperty(m.group(4) + "Preview");
			if (image == null) {
				sendError(exchange, 404, "NOT_FOUND", "No " + m.group(4) + " preview");
				return;
			}
			send(exchange, 200, "image/png", Files.readAllBytes(new File(folio.dir, image).toPath()));
		}
	}

	private void entitlement(HttpExchange exchange, String path, Map<String, List<String>> params) throws Exception {
		String ticket = first(params, "ticket", "");
		if (path.equals("/ticket")) {
			// a known ticket is reregistered as it is, else the device gets a new one
			ticket = knownTicket(ticket);
			sendXml(exchange, 200, ticketResponse("response", ticket, ""));
		} else if (path.matches("/integrators/[^/]+/accounts/[^/]+/tickets")) {
			String account = _authTokens.get(first(params, "authToken", ""));
			if (account == null) {
				sendError(exchange, 401, "UNAUTHORIZED", "Unknown auth token");
				return;
			}
			ticket = knownTicket(ticket);
			_tickets.put(ticket, account);
			sendXml(exchange, 200, ticketResponse("response", ticket, ""));
		} else if (path.equals("/user/logout")) {
			ticket = knownTicket(ticket);
			_tickets.put(ticket, "");
			sendXml(exchange, 200, ticketResponse("response", ticket, ""));
		} else if (path.matches("/accounts/[^/]+")) {
			String account = _tickets.getOrDefault(ticket, "");
			List<String> wanted = params.get("productId");
			StringBuilder entitlements = new StringBuilder("<entitlements>");
			for (Folio folio : _folios.values()) {
				String productId = folio.fields.getProperty("productId");
				if ((wanted == null || wanted.contains(productId)) && isEntitled(ticket, productId)) {
					entitlements.append("<entitlement>").append(el("productId", productId)).append(el("source", "integrator"))
							.append(account.isEmpty() ? "" : "<subscriberInfo>" + el("id", account) + el("type", "integrator") + "</subscriberInfo>")
							.append("</entitlement>");
				}
			}
			sendXml(exchange, 200, ticketResponse("entitlementsDetailsResponse", ticket, entitlements.append("</entitlements>").toString()));
		} else if (path.matches("/accounts/[^/]+(/issues/[^/]+)?/receipt")) {
			// a store stand-in answers unpaid, so no receipt is ever valid
			sendError(exchange, 400, "INVALID_PURCHASE", "The stand-in store records no purchases.");
		} else {
			sendError(exchange, 404, "NOT_FOUND", "No such request: " + path);
		}
	}

	private void config(HttpExchange exchange, String path) throws IOException {
		if (!path.matches("/1(/accounts/[^/]+)?")) {
			sendError(exchange, 404, "NOT_FOUND", "No such request: " + path);
			return;
		}
		String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (ifModifiedSince != null && !isModifiedSince(_configModified, ifModifiedSince)) {
			send(exchange, 304, null, null);
			return;
		}
		exchange.getResponseHeaders().set("Last-Modified", httpDate(_configModified));
		sendXml(exchange, 200, "<result><apis><api version=\"2\">" + el("serviceAuthURL", _base + "/directentitlement") + "</api></apis><endpoints>"
				+ el("FulfillmentOrigin", _base + "/fulfillment") + el("FulfillmentEdge", _base + "/fulfillment")
				+ el("EntitlementOrigin", _base + "/entitlement") + "</endpoints></result>");
	}

	//---- Helpers

	/** @return the account of the credentials emailAddress/password, or null when refused */
	private String signIn(Map<String, List<String>> params) {
		String account = first(params, "emailAddress", "");
		String password = _accounts.getProperty(account);
		return password != null && password.equals(first(params, "password", null)) ? account : null;
	}

	/** @return the ticket if this server gave it out, else a new ticket of a device nobody signed in on */
	private String knownTicket(String ticket) {
		if (!_tickets.containsKey(ticket)) {
			ticket = "ent-" + UUID.randomUUID();
			_tickets.put(ticket, "");
		}
		return ticket;
	}

	private boolean isEntitled(String ticket, String productId) {
		return _grants.contains("* " + productId) || _grants.contains(_tickets.getOrDefault(ticket, "") + " " + productId);
	}

	private String ticketResponse(String root, String ticket, String more) {
		return "<" + root + ">" + el("ticket", ticket) + el("isLoggedIn", !_tickets.getOrDefault(ticket, "").isEmpty()) + more + "</" + root + ">";
	}

	/** The folio's fields as the children of an <issue>. */
	private String folioFields(Folio folio) {
		StringBuilder xml = new StringBuilder();
		for (String key : new TreeSet<>(folio.fields.stringPropertyNames())) {
			if (!SERVER_KEYS.contains(key)) {
				xml.append(el(key, folio.fields.getProperty(key)));
			}
		}
		xml.append(el("serverVersion", folio.version)).append(el("downloadSize", downloadSize(folio)));
		for (String orientation : new String[] { "portrait", "landscape" }) {
			if (folio.fields.containsKey(orientation + "Preview")) {
				xml.append(el(orientation + "PreviewVersion", folio.version));
			}
		}
		return xml.toString();
	}

	private static long downloadSize(Folio folio) {
		return folio.parts.stream().mapToLong(part -> part.zip.length).sum();
	}

	private static String el(String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static Map<String, List<String>> parse(String encoded) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String name, String defaultValue) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? defaultValue : values.get(0);
	}

	private static String httpDate(long epochSecond) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC));
	}

	private static boolean isModifiedSince(long epochSecond, String httpDate) {
		try {
			return epochSecond > ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Answers "Range: bytes=N-[M]" with 206 (416 past the end), and no Range with 200. */
	private static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m == null || !m.matches()) {
			send(exchange, 200, "application/vnd.adobe.article+zip", data);
			return;
		}
		int start = Integer.parseInt(m.group(1));
		int end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
		if (start >= data.length || start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(exchange, 416, null, null);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		send(exchange, 206, "application/vnd.adobe.article+zip", Arrays.copyOfRange(data, start, end + 1));
	}

	/** Error body in the form EntitlementXmlParser reads (any root). */
	private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
		sendXml(exchange, status, "<error>" + el("httpStatus", status) + el("errorCode", code) + el("errorMessage", message) + "</error>");
	}

	private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
		send(exchange, status, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
