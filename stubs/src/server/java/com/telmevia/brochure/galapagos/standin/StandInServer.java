/*
 * Stand-in for the three servers the viewer talks to, which cannot be had outside the publisher's
 * hosting: the distribution (fulfillment) server with its edge and origin parts, the entitlement
 * server and the direct sign-in server. It answers on localhost at the paths that
 * res/raw/application_settings.xml names, in the formats that DistributionXmlParser,
 * EntitlementXmlParser and DirectEntitlementParser read.
 *
 * Everything it serves comes from a content folder (by default the "content" folder on the class
 * path). Each sub-folder is one folio, its name the folio id:
 *   <folioId>/issue.properties   the issue: version, formatVersion, magazineTitle, issueTitle,
 *                                issueNumber, description, publicationDate, coverDate,
 *                                targetDimension, state, bindingDirection, articles (article ids
 *                                in reading order, comma separated), <articleId>.version
 *                                (default 1), and either broker=noChargeStore (free) or
 *                                productId (paid)
 *   <folioId>/cover.png          the library preview
 *   <folioId>/<articleId>/       the article, zipped as it is into one part; its Folio.xml gives
 *                                the article metadata
 *
 * The stand-in stores answer unpaid, so no receipt counts as a purchase and no ticket ever holds
 * an entitlement: paid issues cannot be downloaded.
 */
package com.telmevia.brochure.galapagos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves a local, file-backed imitation of the viewer's distribution, entitlement and sign-in
 * servers. start must run before any request: it reads every content sub-folder into Issue records
 * once, zipping each article into a Part with its MD5 and Folio.xml metadata, and later edits to
 * the folder are not seen until the next start. dispatch then strips the context prefix, merges
 * query and form-encoded parameters into one Request, and hands it to the handler for that
 * context; any RuntimeException becomes a 500 results document, and the exchange is always closed.
 * The handlers share three thread-safe collections that stop empties: tickets with their signed-in
 * flag, which link the origin sign-in and renewal to the entitlement calls; auth tokens, which the
 * direct sign-in hands out and the entitlement server exchanges once for a signed-in ticket; and
 * download-complete nonces, which only the catalog hands out and issueDownloadComplete checks.
 */
public class StandInServer {

	/** Paths of Endpoints/FulfillmentEdge, FulfillmentOrigin, EntitlementOrigin and DirectEntitlement. */
	public static final String EDGE_PATH = "/ddp/edge";
	public static final String ORIGIN_PATH = "/ddp/origin";
	public static final String ENTITLEMENT_PATH = "/api/entitlement";
	public static final String DIRECT_ENTITLEMENT_PATH = "/auth";

	public static final int DEFAULT_PORT = 8089;

	private static final String XML_TYPE = "application/xml; charset=utf-8";
	private static final String ARTICLE_ZIP_TYPE = "application/vnd.adobe.article+zip";
	private static final String NO_CHARGE_STORE = "noChargeStore";
	private static final long ZIP_ENTRY_TIME = 1420070400000L; // 2015-01-01, so a part's MD5 does not change between runs

	/** Article metadata elements copied from an article's Folio.xml, in the order they are sent. */
	private static final String[] METADATA_TAGS = { "title", "description", "author", "kicker", "section",
			"hideFromTOC", "isAdvertisement", "hasAudio", "hasPhoto", "hasSlideshow", "hasVideo", "isTrustedContent" };

	private static final Pattern ISSUE_PATH = Pattern.compile("/issues/([^/]+)/(.+)");
	private static final Pattern PREVIEW_PATH = Pattern.compile("libraryPreview/(Portrait|Landscape)/\\d*");
	private static final Pattern MANIFEST_PATH = Pattern.compile("manifest/(\\d+)");
	private static final Pattern METADATA_PATH = Pattern.compile("(\\d+)/articles/metadata");
	private static final Pattern PART_PATH = Pattern.compile("articles/([^/]+)/(\\d+)");
	private static final Pattern CATALOG_PATH = Pattern.compile("catalog/v2/(\\d+)");
	private static final Pattern RECEIPT_PATH = Pattern.compile("/accounts/[^/]+(/issues/[^/]+)?/receipt");
	private static final Pattern ACCOUNT_PATH = Pattern.compile("/accounts/[^/]+");
	private static final Pattern TOKEN_PATH = Pattern.compile("/integrators/[^/]+/accounts/[^/]+/tickets");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	/** One folio of the content folder. */
	private static class Issue {
		String id;
		Properties properties = new Properties();
		byte[] cover;
		List<Part> parts = new ArrayList<Part>();
		long downloadSize;

		boolean isFree()
		{
			return NO_CHARGE_STORE.equals(properties.getProperty("broker"));
		}

		int version()
		{
			return Integer.parseInt(properties.getProperty("version", "1"));
		}
	}

	/** One article of a folio: its zip and what its Folio.xml says about it. */
	private static class Part {
		String id;
		int version = 1;
		byte[] zip;
		String md5;
		String orientation;
		String layout = "vertical";
		String smoothScrolling = "never";
		Map<String, String> metadata = new LinkedHashMap<String, String>();
		int portraitAssets;
		int landscapeAssets;
	}

	/** A request with its query and form parameters merged. */
	private static class Request {
		HttpExchange exchange;
		String path;
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		byte[] body;

		String param(String name)
		{
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		boolean isPost()
		{
			return "POST".equals(exchange.getRequestMethod());
		}
	}

	private final int _port;
	private final File _contentFolder;
	private final SecureRandom _random = new SecureRandom();

	private HttpServer _server;
	private ExecutorService _executor;
	private Map<String, Issue> _issues;
	private String _lastModified;

	/** Download complete nonces handed out by the catalog, as "folioId/nonce". */
	private final Set<String> _nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** Tickets handed out (entitlement device tickets and distribution sign-in tickets) and whether they are signed in. */
	private final Map<String, Boolean> _tickets = new ConcurrentHashMap<String, Boolean>();
	/** Tokens handed out by the direct sign-in, not yet exchanged for a ticket. */
	private final Set<String> _authTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Serves the "content" folder found on the class path.
	 */
	public StandInServer(int port)
	{
		this(port, findContentFolder());
	}

	public StandInServer(int port, File contentFolder)
	{
		_port = port;
		_contentFolder = contentFolder;
	}

	public int getPort()
	{
		return _port;
	}

	public File getContentFolder()
	{
		return _contentFolder;
	}

	/**
	 * Reads the content folder and starts listening; does nothing when already started.
	 */
	public synchronized void start() throws IOException
	{
		if (_server != null) {
			return;
		}
		_issues = loadContent(_contentFolder);
		_lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0));

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", _port), 0);
		server.createContext(EDGE_PATH, exchange -> dispatch(exchange, EDGE_PATH));
		server.createContext(ORIGIN_PATH, exchange -> dispatch(exchange, ORIGIN_PATH));
		server.createContext(ENTITLEMENT_PATH, exchange -> dispatch(exchange, ENTITLEMENT_PATH));
		server.createContext(DIRECT_ENTITLEMENT_PATH, exchange -> dispatch(exchange, DIRECT_ENTITLEMENT_PATH));
		_executor = Executors.newCachedThreadPool();
		server.setExecutor(_executor);
		server.start();
		_server = server;
	}

	/**
	 * Stops listening and forgets the tickets, tokens and nonces it gave out; does nothing when not started.
	 */
	public synchronized void stop()
	{
		if (_server == null) {
			return;
		}
		_server.stop(0);
		_executor.shutdownNow();
		_server = null;
		_executor = null;
		_nonces.clear();
		_tickets.clear();
		_authTokens.clear();
	}

	public synchronized boolean isStarted()
	{
		return _server != null;
	}

	/**
	 * Start command: StandInServer [port [contentFolder]]. Runs until the process is ended.
	 */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StandInServer server = args.length > 1 ? new StandInServer(port, new File(args[1])) : new StandInServer(port);
		server.start();
		System.out.println("Stand-in server on http://localhost:" + port + " serving " + server.getContentFolder());
	}

	// =============================================================================================
	// Content
	// =============================================================================================

	private static File findContentFolder()
	{
		URL url = StandInServer.class.getClassLoader().getResource("content");
		if (url == null || !"file".equals(url.getProtocol())) {
			throw new IllegalStateException("No content folder on the class path: " + url);
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Issue> loadContent(File contentFolder) throws IOException
	{
		Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
		File[] folders = contentFolder.listFiles(File::isDirectory);
		if (folders == null) {
			throw new IOException("Not a folder: " + contentFolder);
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			Issue issue = new Issue();
			issue.id = folder.getName();
			try (Reader reader = new InputStreamReader(new FileInputStream(new File(folder, "issue.properties")), StandardCharsets.UTF_8)) {
				issue.properties.load(reader);
			}
			File cover = new File(folder, "cover.png");
			issue.cover = cover.exists() ? Files.readAllBytes(cover.toPath()) : null;
			for (String articleId : issue.properties.getProperty("articles", "").split(",")) {
				if (!articleId.trim().isEmpty()) {
					Part part = loadPart(new File(folder, articleId.trim()));
					part.version = Integer.parseInt(issue.properties.getProperty(articleId.trim() + ".version", "1"));
					issue.parts.add(part);
					issue.downloadSize += part.zip.length;
				}
			}
			issues.put(issue.id, issue);
		}
		return issues;
	}

	private static Part loadPart(File folder) throws IOException
	{
		Part part = new Part();
		part.id = folder.getName();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, "");
		}
		part.zip = bytes.toByteArray();
		part.md5 = md5(part.zip);

		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "Folio.xml"));
		} catch (Exception e) {
			throw new IOException("Unreadable Folio.xml in " + folder, e);
		}
		Element folio = document.getDocumentElement();
		Element contentStack = firstElement(folio, "contentStack");
		if (contentStack != null) {
			part.layout = attribute(contentStack, "layout", part.layout);
			part.smoothScrolling = attribute(contentStack, "smoothScrolling", part.smoothScrolling);
		}
		Element metadata = firstElement(folio, "metadata");
		for (String tag : METADATA_TAGS) {
			Element element = metadata == null ? null : firstElement(metadata, tag);
			if (element != null && !element.getTextContent().trim().isEmpty()) {
				part.metadata.put(tag, element.getTextContent().trim());
			}
		}
		Element content = contentStack == null ? null : firstElement(contentStack, "content");
		Element assets = content == null ? null : firstElement(content, "assets");
		for (Node node = assets == null ? null : assets.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals("asset")) {
				if ("true".equals(((Element) node).getAttribute("landscape"))) {
					part.landscapeAssets++;
				} else {
					part.portraitAssets++;
				}
			}
		}
		// as the Folio.xml reader does: the folio's orientation, or the orientations it has pages for
		part.orientation = attribute(folio, "orientation", part.portraitAssets > 0 && part.landscapeAssets > 0 ? "always"
				: part.portraitAssets > 0 ? "portrait" : part.landscapeAssets > 0 ? "landscape" : "never");
		return part;
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException
	{
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + file.getName());
				entry.setTime(ZIP_ENTRY_TIME);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static Element firstElement(Element parent, String tag)
	{
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static String attribute(Element element, String name, String defaultValue)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	private static String md5(byte[] bytes)
	{
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// =============================================================================================
	// Routing
	// =============================================================================================

	private void dispatch(HttpExchange exchange, String context) throws IOException
	{
		try {
			Request request = new Request();
			request.exchange = exchange;
			request.path = exchange.getRequestURI().getRawPath().substring(context.length());
			try (InputStream in = exchange.getRequestBody()) {
				request.body = in.readAllBytes();
			}
			addParams(request.params, exchange.getRequestURI().getRawQuery());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				addParams(request.params, new String(request.body, StandardCharsets.UTF_8));
			}

			if (context.equals(EDGE_PATH)) {
				handleEdge(request);
			} else if (context.equals(ORIGIN_PATH)) {
				handleOrigin(request);
			} else if (context.equals(ENTITLEMENT_PATH)) {
				handleEntitlement(request);
			} else {
				handleDirectEntitlement(request);
			}
		} catch (RuntimeException e) {
			sendResults(exchange, 500, "failure", e.toString());
		} finally {
			exchange.close();
		}
	}

	private static void addParams(Map<String, List<String>> params, String encoded)
	{
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
		}
	}

	// =============================================================================================
	// Distribution edge: issue list, previews, manifest, metadata, parts
	// =============================================================================================

	private void handleEdge(Request request) throws IOException
	{
		if (request.path.equals("/issues")) {
			sendIssueList(request);
			return;
		}
		Matcher issuePath = ISSUE_PATH.matcher(request.path);
		Issue issue = issuePath.matches() ? _issues.get(issuePath.group(1)) : null;
		if (issue == null) {
			sendResults(request.exchange, 404, "failure", "Unknown issue");
			return;
		}
		String rest = issuePath.group(2);
		Matcher matcher;
		if (PREVIEW_PATH.matcher(rest).matches() && issue.cover != null) {
			send(request.exchange, 200, "image/png", issue.cover);
		} else if ((matcher = MANIFEST_PATH.matcher(rest)).matches() && isCurrent(issue, matcher.group(1))) {
			sendManifest(request, issue);
		} else if ((matcher = METADATA_PATH.matcher(rest)).matches() && isCurrent(issue, matcher.group(1))) {
			sendMetadata(request, issue);
		} else if ((matcher = PART_PATH.matcher(rest)).matches()) {
			sendPart(request, issue, matcher.group(1), Integer.parseInt(matcher.group(2)));
		} else {
			sendResults(request.exchange, 404, "failure", "Not found");
		}
	}

	private static boolean isCurrent(Issue issue, String version)
	{
		return Integer.parseInt(version) == issue.version();
	}

	private void sendIssueList(Request request) throws IOException
	{
		if (!isAuthorized(request)) {
			sendResults(request.exchange, 401, "failure", "An accountId or a signed-in ticket is required");
			return;
		}
		String ifModifiedSince = request.exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (_lastModified.equals(ifModifiedSince)) {
			request.exchange.getResponseHeaders().set("Last-Modified", _lastModified);
			request.exchange.sendResponseHeaders(304, -1);
			return;
		}
		List<String> dimensions = "all".equals(request.param("targetDimension")) || request.param("targetDimension") == null
				? null : Arrays.asList(request.param("targetDimension").split(","));

		StringBuilder xml = new StringBuilder("<results status=\"success\"><issues>");
		for (Issue issue : _issues.values()) {
			Properties p = issue.properties;
			String state = p.getProperty("state", "production");
			if ((state.equals("disabled") && !"true".equals(request.param("includeDisabled")))
					|| (state.equals("test") && !"true".equals(request.param("includeTest")))
					|| (dimensions != null && !dimensions.contains(p.getProperty("targetDimension")))) {
				continue;
			}
			xml.append("<issue id=\"").append(escape(issue.id)).append("\" version=\"").append(issue.version())
					.append("\" formatVersion=\"").append(escape(p.getProperty("formatVersion", "2.0.0")))
					.append("\" hasSections=\"false\"");
			if (!issue.isFree()) {
				xml.append(" productId=\"").append(escape(p.getProperty("productId"))).append('"');
			}
			xml.append('>');
			element(xml, "magazineTitle", p.getProperty("magazineTitle"));
			element(xml, "issueTitle", p.getProperty("issueTitle"));
			element(xml, "issueNumber", p.getProperty("issueNumber"));
			element(xml, "description", p.getProperty("description"));
			element(xml, "publicationDate", p.getProperty("publicationDate"));
			element(xml, "coverDate", p.getProperty("coverDate"));
			xml.append("<targetDimensions>");
			element(xml, "targetDimension", p.getProperty("targetDimension"));
			xml.append("</targetDimensions>");
			xml.append("<libraryPreviewUrl landscapeVersion=\"").append(issue.version()).append("\" portraitVersion=\"")
					.append(issue.version()).append("\">").append(escape(EDGE_PATH + "/issues/" + issue.id + "/libraryPreview"))
					.append("</libraryPreviewUrl>");
			if (issue.isFree()) {
				xml.append("<brokers>");
				element(xml, "broker", NO_CHARGE_STORE);
				xml.append("</brokers>");
			}
			element(xml, "state", state);
			element(xml, "manifestXRef", issue.id);
			xml.append("</issue>");
		}
		xml.append("</issues></results>");
		request.exchange.getResponseHeaders().set("Last-Modified", _lastModified);
		send(request.exchange, 200, XML_TYPE, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void sendManifest(Request request, Issue issue) throws IOException
	{
		// no prolog: the manifest parser wants the folio element as the first event
		StringBuilder xml = new StringBuilder("<folio bindingDirection=\"")
				.append(escape(issue.properties.getProperty("bindingDirection", "left"))).append("\"><contentStacks>");
		for (Part part : issue.parts) {
			xml.append("<contentStack id=\"").append(escape(part.id)).append("\"/>");
		}
		xml.append("</contentStacks></folio>");
		send(request.exchange, 200, XML_TYPE, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void sendMetadata(Request request, Issue issue) throws IOException
	{
		StringBuilder xml = new StringBuilder("<results status=\"success\"><articles>");
		for (Part part : issue.parts) {
			xml.append("<article id=\"").append(escape(part.id)).append("\" version=\"").append(part.version).append("\">");
			for (Map.Entry<String, String> entry : part.metadata.entrySet()) {
				element(xml, entry.getKey(), entry.getValue());
			}
			element(xml, "orientation", part.orientation);
			element(xml, "layout", part.layout);
			element(xml, "smoothScrolling", part.smoothScrolling);
			element(xml, "portraitAssets", Integer.toString(part.portraitAssets));
			element(xml, "landscapeAssets", Integer.toString(part.landscapeAssets));
			xml.append("</article>");
		}
		xml.append("</articles></results>");
		send(request.exchange, 200, XML_TYPE, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends a part's zip; "Range: bytes=N-" with N > 0 gives the rest from N (206), or 416 when N is at or past the end.
	 */
	private void sendPart(Request request, Issue issue, String partId, int version) throws IOException
	{
		Part part = null;
		for (Part candidate : issue.parts) {
			if (candidate.id.equals(partId) && candidate.version == version) {
				part = candidate;
			}
		}
		if (part == null) {
			sendResults(request.exchange, 404, "failure", "Unknown article");
			return;
		}
		String range = request.exchange.getRequestHeaders().getFirst("Range");
		Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
		long start = matcher != null && matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
		int size = part.zip.length;
		if (start >= size && start > 0) {
			request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
			request.exchange.sendResponseHeaders(416, -1);
		} else if (start > 0) {
			request.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
			send(request.exchange, 206, ARTICLE_ZIP_TYPE, Arrays.copyOfRange(part.zip, (int) start, size));
		} else {
			send(request.exchange, 200, ARTICLE_ZIP_TYPE, part.zip);
		}
	}

	// =============================================================================================
	// Distribution origin: download quota, catalog, download complete, sign-in, ticket renewal
	// =============================================================================================

	private void handleOrigin(Request request) throws IOException
	{
		if (request.path.equals("/verifyPurchaseAllowed")) {
			boolean allowed = !isNullOrEmpty(request.param("accountId"));
			sendResults(request.exchange, allowed ? 200 : 400, allowed ? "success" : "failure", allowed ? null : "accountId is required");
		} else if (request.path.equals("/signInWithCredentials") && request.isPost()) {
			if (isNullOrEmpty(request.param("emailAddress")) || isNullOrEmpty(request.param("password"))) {
				sendResults(request.exchange, 401, "failure", "Invalid credentials");
			} else {
				sendTicketResults(request, newTicket(true));
			}
		} else if (request.path.equals("/renewTicket")) {
			String ticket = request.param("ticket");
			if (ticket != null && Boolean.TRUE.equals(_tickets.get(ticket))) {
				_tickets.remove(ticket);
				sendTicketResults(request, newTicket(true));
			} else {
				sendResults(request.exchange, 401, "failure", "Ticket cannot be renewed");
			}
		} else {
			Matcher issuePath = ISSUE_PATH.matcher(request.path);
			Issue issue = issuePath.matches() ? _issues.get(issuePath.group(1)) : null;
			Matcher catalog = issue == null ? null : CATALOG_PATH.matcher(issuePath.group(2));
			if (catalog != null && catalog.matches() && request.isPost() && isCurrent(issue, catalog.group(1))) {
				sendCatalog(request, issue);
			} else if (issue != null && issuePath.group(2).equals("issueDownloadComplete")) {
				boolean known = _nonces.contains(issue.id + "/" + request.param("nonce"));
				sendResults(request.exchange, known ? 200 : 400, known ? "success" : "failure", known ? null : "Unknown nonce");
			} else {
				sendResults(request.exchange, 404, "failure", "Not found");
			}
		}
	}

	/**
	 * The entitlement check: a free issue wants broker=noChargeStore, a paid one an entitlement ticket
	 * holding the issue's product.
	 */
	private void sendCatalog(Request request, Issue issue) throws IOException
	{
		Properties p = issue.properties;
		if (issue.isFree()) {
			if (!NO_CHARGE_STORE.equals(request.param("broker")) || !isAuthorized(request)) {
				sendResults(request.exchange, 403, "failure", "Not entitled");
				return;
			}
		} else {
			String ticket = request.param("entitlementTicket");
			if (ticket == null || !_tickets.containsKey(ticket) || !entitledProducts(ticket).contains(p.getProperty("productId"))) {
				sendResults(request.exchange, 403, "failure", "Not entitled");
				return;
			}
		}

		String nonce = randomString();
		_nonces.add(issue.id + "/" + nonce);
		StringBuilder xml = new StringBuilder("<results status=\"success\"><issue id=\"").append(escape(issue.id))
				.append("\" version=\"").append(issue.version()).append("\" state=\"")
				.append(escape(p.getProperty("state", "production"))).append('"');
		if (issue.isFree()) {
			xml.append(" broker=\"").append(NO_CHARGE_STORE).append('"');
		} else {
			xml.append(" productID=\"").append(escape(p.getProperty("productId"))).append('"');
		}
		xml.append(" downloadCompleteNonce=\"").append(nonce).append("\" formatVersion=\"")
				.append(escape(p.getProperty("formatVersion", "2.0.0"))).append("\" downloadSize=\"")
				.append(issue.downloadSize).append("\"><articles>");
		for (Part part : issue.parts) {
			xml.append("<article id=\"").append(escape(part.id)).append("\" manifestXref=\"").append(escape(part.id))
					.append("\" version=\"").append(part.version).append("\" downloadSize=\"").append(part.zip.length)
					.append("\" md5=\"").append(part.md5).append("\" downloadPriority=\"")
					.append(part == issue.parts.get(0) ? "high" : "medium").append("\"/>");
		}
		xml.append("</articles></issue></results>");
		send(request.exchange, 200, XML_TYPE, xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The publisher's accountId, or in content-viewer mode a signed-in ticket.
	 */
	private boolean isAuthorized(Request request)
	{
		String ticket = request.param("ticket");
		return !isNullOrEmpty(request.param("accountId")) || (ticket != null && Boolean.TRUE.equals(_tickets.get(ticket)));
	}

	private void sendTicketResults(Request request, String ticket) throws IOException
	{
		String xml = "<results status=\"success\"><ticket>" + ticket + "</ticket></results>";
		send(request.exchange, 200, XML_TYPE, xml.getBytes(StandardCharsets.UTF_8));
	}

	// =============================================================================================
	// Entitlement server
	// =============================================================================================

	private void handleEntitlement(Request request) throws IOException
	{
		String ticket = request.param("ticket");
		if (request.path.equals("/ticket")) {
			if (isNullOrEmpty(request.param("store"))) {
				sendResult(request.exchange, 400, "InvalidArguments", "store is required");
			} else {
				// a known previous ticket is kept (device re-registration), otherwise a new anonymous one
				String registered = ticket != null && _tickets.containsKey(ticket) ? ticket : newTicket(false);
				sendTicketResult(request, registered, null);
			}
			return;
		}
		if (!request.isPost()) {
			sendResult(request.exchange, 405, "InvalidArguments", "POST expected");
		} else if (ticket == null || !_tickets.containsKey(ticket)) {
			sendResult(request.exchange, 401, "InvalidTicket", "Unknown ticket");
		} else if (RECEIPT_PATH.matcher(request.path).matches()) {
			// the stand-in stores answer unpaid, so no receipt is a purchase
			sendResult(request.exchange, isNullOrEmpty(request.param("receipt")) ? 400 : 403,
					isNullOrEmpty(request.param("receipt")) ? "InvalidArguments" : "InvalidPurchase", "Receipt not accepted");
		} else if (ACCOUNT_PATH.matcher(request.path).matches()) {
			List<String> wanted = request.params.get("productId");
			StringBuilder entitlements = new StringBuilder("<entitlements>");
			for (String productId : entitledProducts(ticket)) {
				if (wanted == null || wanted.contains(productId)) {
					entitlements.append("<entitlement productId=\"").append(escape(productId)).append("\" type=\"receipt\"/>");
				}
			}
			entitlements.append("</entitlements>");
			sendTicketResult(request, ticket, entitlements.toString());
		} else if (request.path.equals("/user/logout")) {
			_tickets.put(ticket, false);
			sendTicketResult(request, ticket, null);
		} else if (TOKEN_PATH.matcher(request.path).matches()) {
			if (_authTokens.remove(request.param("authToken"))) {
				_tickets.put(ticket, true);
				sendTicketResult(request, ticket, null);
			} else {
				sendResult(request.exchange, 401, "InvalidCredentials", "Unknown authToken");
			}
		} else {
			sendResult(request.exchange, 404, "NotFound", "Not found");
		}
	}

	/**
	 * The products a ticket is entitled to. Only a registered purchase receipt grants one, and the
	 * stand-in stores make no purchase, so there are none.
	 */
	private List<String> entitledProducts(String ticket)
	{
		return Collections.emptyList();
	}

	private void sendTicketResult(Request request, String ticket, String entitlements) throws IOException
	{
		String xml = "<result httpResponseCode=\"200\"><ticket>" + ticket + "</ticket><isLoggedIn>"
				+ _tickets.get(ticket) + "</isLoggedIn>" + (entitlements != null ? entitlements : "") + "</result>";
		send(request.exchange, 200, XML_TYPE, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendResult(HttpExchange exchange, int status, String errorCode, String message) throws IOException
	{
		String xml = "<result httpResponseCode=\"" + status + "\" errorCode=\"" + errorCode + "\" message=\""
				+ escape(message) + "\"/>";
		send(exchange, status, XML_TYPE, xml.getBytes(StandardCharsets.UTF_8));
	}

	// =============================================================================================
	// Direct sign-in
	// =============================================================================================

	private void handleDirectEntitlement(Request request) throws IOException
	{
		if (!request.path.equals("/SignInWithCredentials") || !request.isPost()) {
			sendResult(request.exchange, 404, "NotFound", "Not found");
			return;
		}
		String emailAddress = null;
		String password = null;
		try {
			Element credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.body)).getDocumentElement();
			Element email = firstElement(credentials, "emailAddress");
			Element secret = firstElement(credentials, "password");
			emailAddress = email == null ? null : email.getTextContent();
			password = secret == null ? null : secret.getTextContent();
		} catch (Exception e) {
			sendResult(request.exchange, 400, "InvalidArguments", "Unreadable credentials");
			return;
		}
		if (isNullOrEmpty(emailAddress) || isNullOrEmpty(password)) {
			sendResult(request.exchange, 401, "InvalidCredentials", "Invalid credentials");
			return;
		}
		String token = randomString();
		_authTokens.add(token);
		String xml = "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + token + "</authToken></result>";
		send(request.exchange, 200, XML_TYPE, xml.getBytes(StandardCharsets.UTF_8));
	}

	// =============================================================================================
	// Helpers
	// =============================================================================================

	private String newTicket(boolean isLoggedIn)
	{
		String ticket = randomString();
		_tickets.put(ticket, isLoggedIn);
		return ticket;
	}

	private String randomString()
	{
		byte[] bytes = new byte[16];
		_random.nextBytes(bytes);
		return hex(bytes);
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	/** Appends a simple text element; empty values are left out, since the parsers read text right after the start tag. */
	private static void element(StringBuilder xml, String tag, String text)
	{
		if (text != null && !text.isEmpty()) {
			xml.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
		}
	}

	private static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendResults(HttpExchange exchange, int status, String result, String message) throws IOException
	{
		String xml = "<results status=\"" + result + "\"" + (message != null ? " message=\"" + escape(message) + "\"" : "") + "/>";
		send(exchange, status, XML_TYPE, xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
