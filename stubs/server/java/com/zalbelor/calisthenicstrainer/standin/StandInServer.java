/*
 * Stands in for the three servers the app's community part talks to, all on one local port:
 * - the PHP web service, <HOST>webservice/v59/<name>.php (accounts, shared items, comments,
 *   groups, messages, notifications, photos, backups, the home page blog post);
 * - the geonames service, countryInfoJSON and childrenJSON (data from standin/geonames.txt);
 * - the image bucket, <bucket>exampleuserimages/<file>.
 * Requests are routed on the last path segment; the host and the folders before it are ignored.
 * Everything is kept in memory. The contract is what the app sends and reads, described at each
 * handler below. A request whose version is below the system property standin.min_version is
 * answered 666 (update the app); without that property no version is too old.
 */
package com.zalbelor.calisthenicstrainer.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static com.zalbelor.calisthenicstrainer.standin.Json.obj;

public final class StandInServer {

	private static final String BUCKET = "exampleuserimages";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Answers that carry a list: they always get "items", whatever the outcome. */
	private static final Set<String> LISTS = new HashSet<>(Arrays.asList(
			"appitems.php", "commentsbyitem.php", "listgroups.php", "groupbsbyid.php", "postsbygroup.php",
			"membersbygroup.php", "group_notifications_by_group.php", "inbox.php", "conversation.php",
			"notifications.php", "userimagesbyuserid.php", "getbackgrounds.php"));

	/** Calls that send credentials_id / credentials_key and are answered 66 when they don't match. */
	private static final Set<String> NEEDS_LOGIN = new HashSet<>(Arrays.asList(
			"register_firebase_token.php", "logout.php", "update_username.php", "update_email.php",
			"update_password.php", "delete_account.php", "update_user_phrase.php",
			"appitems.php", "countdownload.php", "createappitem.php", "delete_app_item.php",
			"addcomment.php", "editcomment.php",
			"listgroups.php", "groupbsbyid.php", "creategroup.php", "joingroup.php", "leavegroup.php",
			"postsbygroup.php", "post_to_group.php", "censor_post.php", "membersbygroup.php",
			"update_banned_status.php", "update_operator_level.php", "update_group_info.php",
			"inbox.php", "conversation.php", "newmessage.php", "deletemessagecopy.php",
			"deleteconversationcopy.php", "notifications.php",
			"photoinfo.php", "edituploadedimage.php", "upload_profile_image_to_bucket.php",
			"upload_image_to_bucket.php", "createbackup.php", "getbackup.php"));

	// ---------------------------------------------------------------------------------------------
	// Records

	static final class User {
		int id;
		String username, email, password, name, photoUrl, phrase, backgroundUrl, language;
		String verifyCode, fbId, fbToken;
		boolean verified;
		int logins;
		final Set<String> firebaseTokens = new LinkedHashSet<>();
		Backup backup;
	}

	static final class Backup {
		String speedDial = "[]", exercises = "[]", routines = "[]", projects = "[]";
		long date;
	}

	static final class Item {
		int id, type, uploaderId, version, downloads;
		String title, description, videoId, encodedJson, level, bodyPart, duration;
		long updated;
	}

	static final class Comment {
		int id, code, itemId, userId;
		String text;
		long date;
	}

	static final class Group {
		int id;
		String name, topic, photoUrl, backgroundUrl, countryId, stateId, cityId;
		long created;
	}

	static final class Member {
		int id, groupId, userId, level;
		boolean banned;
	}

	static final class Post {
		int id, groupId, userId;
		String text;
		long date;
		boolean censored;
	}

	static final class Action {
		int id, groupId, code, doerId, affectedId;
		long date;
	}

	static final class Message {
		int id, ownerId, fromId, toId;
		String text;
		long date;
		boolean read;
	}

	static final class Notice {
		int id, userId, byId, actionCode, objectCode, objectId;
		String comment;
		long date;
		boolean read;
	}

	static final class Photo {
		int id, userId;
		String file, subtitle;
		long date;
	}

	static final class Place {
		final String id, name, code;
		final List<Place> children = new ArrayList<>();

		Place(String id, String name, String code) {
			this.id = id;
			this.name = name;
			this.code = code;
		}
	}

	/** Everything the server knows; reset() replaces it with a fresh, seeded one. */
	static final class State {
		int nextId = 1;
		final Map<Integer, User> users = new LinkedHashMap<>();
		final Map<Integer, Item> items = new LinkedHashMap<>();
		final Map<Integer, Comment> comments = new LinkedHashMap<>();
		final Map<Integer, Group> groups = new LinkedHashMap<>();
		final Map<Integer, Member> members = new LinkedHashMap<>();
		final Map<Integer, Post> posts = new LinkedHashMap<>();
		final List<Action> actions = new ArrayList<>();
		final Map<Integer, Message> messages = new LinkedHashMap<>();
		final Map<Integer, Notice> notices = new LinkedHashMap<>();
		final Map<Integer, Photo> photos = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final List<String> backgrounds = new ArrayList<>();
		final List<String> outbox = new ArrayList<>();
		int blogAuthorId;
		String blogPicFile, blogTitle, blogText;
		long blogUpdated;

		int id() {
			return nextId++;
		}
	}

	/** One request's parameters (query and form body, first value of a name wins). */
	static final class Req {
		final Map<String, String> p = new LinkedHashMap<>();
		ZoneId zone = ZoneOffset.UTC;

		boolean has(String name) {
			return p.containsKey(name);
		}

		String str(String name) {
			return p.get(name);
		}

		/** The value trimmed, or "" when absent. */
		String text(String name) {
			String v = p.get(name);
			return v == null ? "" : v.trim();
		}

		int num(String name, int fallback) {
			try {
				return Integer.parseInt(text(name));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Life cycle and the API used by tests

	private final HttpServer http;
	private final ExecutorService pool;
	private final List<Place> countries;
	private final Map<String, Place> places = new LinkedHashMap<>();
	private final Object lock = new Object();
	private State s;

	private StandInServer(HttpServer http) {
		this.http = http;
		this.countries = loadPlaces();
		this.pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		reset();
	}

	/** Listens on 127.0.0.1, port from system property standin.port (0 = any free port). */
	public static StandInServer start() {
		int port = Integer.parseInt(System.getProperty("standin.port", "0"));
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			StandInServer server = new StandInServer(http);
			// Started from a daemon thread, the server's dispatcher is a daemon too and does not
			// keep the JVM of a test run alive.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return server;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Points the app's Globals here (read once, when Globals is first loaded). */
	public void pointAppHere() {
		System.setProperty("calisthenics.host", baseUrl());
		System.setProperty("calisthenics.bucket", baseUrl() + BUCKET + "/");
		System.setProperty("calisthenics.geonames", baseUrl() + "geonames/");
	}

	/** Back to the start state: seed data only. */
	public void reset() {
		synchronized (lock) {
			s = new State();
			seed();
		}
	}

	/** A ready (verified) account, for test setup. Returns its user_id. */
	public int registerVerifiedUser(String username, String email, String password) {
		synchronized (lock) {
			if (userByName(username) != null || userByEmail(email) != null) {
				throw new IllegalArgumentException("username or e-mail already registered");
			}
			User u = newUser(username, email, password);
			u.verified = true;
			return u.id;
		}
	}

	/** The mails the server would have sent, oldest first. */
	public List<String> outbox() {
		synchronized (lock) {
			return new ArrayList<>(s.outbox);
		}
	}

	/** The push tokens the server holds for a user (where it would send his pushes). */
	public List<String> firebaseTokens(int userId) {
		synchronized (lock) {
			User u = s.users.get(userId);
			return u == null ? new ArrayList<>() : new ArrayList<>(u.firebaseTokens);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		StandInServer server = start();
		System.out.println(server.baseUrl());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------------
	// Seed data

	private void seed() {
		User author = newUser("trainer_team", "team@trainer.example", "blog-author");
		author.verified = true;
		author.logins = 1;
		author.name = "Trainer Team";
		author.phrase = "Tips and news for your training.";
		author.photoUrl = url(store("avatar_trainer_team.png", png(64, 64, 0x2e7d32)));
		s.blogAuthorId = author.id;
		s.blogPicFile = store("blog_banner_0001.png", png(160, 90, 0xef6c00));
		s.blogTitle = "Welcome to the community";
		s.blogText = "Share your exercises, routines and projects, find a group near you and "
				+ "train together. Start with a few honest reps and add one more every day.";
		s.blogUpdated = System.currentTimeMillis();
		int[] colours = {0x1565c0, 0xc62828, 0x6a1b9a, 0x00838f};
		String[] names = {"blue", "red", "purple", "teal"};
		for (int i = 0; i < colours.length; i++) {
			s.backgrounds.add(store("background_" + (i + 1) + "_" + names[i] + ".png", png(96, 64, colours[i])));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = ex.getRequestBody().readAllBytes();
			Req r = new Req();
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), r.p);
			}
			try {
				if (r.has("client_time_zone")) {
					r.zone = ZoneId.of(r.text("client_time_zone"));
				}
			} catch (RuntimeException e) {
				r.zone = ZoneOffset.UTC;
			}
			if (path.contains("/" + BUCKET + "/")) {
				byte[] bytes;
				synchronized (lock) {
					bytes = s.files.get(name);
				}
				if (bytes == null) {
					send(ex, 404, "text/plain; charset=UTF-8", "no such image".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, contentType(bytes), bytes);
				}
			} else if (name.equals("verify")) {
				boolean ok;
				synchronized (lock) {
					ok = verify(r.text("code"));
				}
				String page = ok ? "<html><body><p>Your e-mail address is verified. You can log in now.</p></body></html>"
						: "<html><body><p>This verification link is not valid.</p></body></html>";
				send(ex, ok ? 200 : 404, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("countryInfoJSON") || name.equals("childrenJSON")) {
				// Like the real geonames service: UTF-8, non-ASCII left as is (the app runs the
				// names through Globals.toIso88591).
				Object answer = name.equals("countryInfoJSON") ? countryInfo() : children(r.text("geonameId"));
				send(ex, 200, "application/json; charset=UTF-8", Json.write(answer, false).getBytes(StandardCharsets.UTF_8));
			} else {
				Map<String, Object> answer;
				synchronized (lock) {
					answer = route(name, r);
				}
				int status = answer == null ? 404 : 200;
				if (answer == null) {
					answer = obj("success", 0, "message", "unknown call " + name);
				}
				send(ex, status, "application/json", Json.write(answer, true).getBytes(StandardCharsets.US_ASCII));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json", Json.write(obj("success", 0, "message", "server error: " + e), true)
					.getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Form / query decoding. The app percent-encodes ISO-8859-1 characters; the text it ran
	 * through Globals.toUTF8 therefore arrives as UTF-8 bytes. A value whose bytes are valid
	 * UTF-8 is read as UTF-8, any other as ISO-8859-1.
	 */
	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			into.putIfAbsent(key, value);
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				bytes.write(' ');
			} else if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				bytes.write(c & 0xff);
			}
		}
		byte[] b = bytes.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static boolean isHex(String s, int i) {
		return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Routing

	private Map<String, Object> route(String name, Req r) {
		if (r.has("version") && isOlder(r.text("version"), System.getProperty("standin.min_version", ""))) {
			return fail(name, 666, "please update the app");
		}
		User u = null;
		if (NEEDS_LOGIN.contains(name)) {
			u = auth(r);
			if (u == null) {
				if (name.equals("register_firebase_token.php") && r.num("credentials_id", 0) == 0) {
					return ok();
				}
				return fail(name, 66, "invalid credentials");
			}
		}
		switch (name) {
			case "login.php": return login(r);
			case "fb_login.php": return fbLogin(r);
			case "register.php": return register(r);
			case "register_firebase_token.php": return registerToken(r, u);
			case "account_recovery.php": return accountRecovery(r);
			case "resend_verification.php": return resendVerification(r);
			case "getuserinfo.php": return userInfo(r);
			case "is_username_available.php": return usernameAvailable(r);
			case "is_name_available.php": return groupNameAvailable(r);
			case "update_user_phrase.php": return updatePhrase(r, u);
			case "update_username.php": return updateUsername(r, u);
			case "update_email.php": return updateEmail(r, u);
			case "update_password.php": return updatePassword(r, u);
			case "delete_account.php": return deleteAccount(u);
			case "logout.php": return logout(r, u);
			case "appitems.php": return appItems(r, u);
			case "getappiteminfo.php": return itemInfo(r);
			case "countdownload.php": return countDownload(r);
			case "createappitem.php": return createItem(r, u);
			case "delete_app_item.php": return deleteItem(r, u);
			case "get_highlighted_appitem_test.php": return highlight(r);
			case "commentsbyitem.php": return comments(r);
			case "addcomment.php": return addComment(r, u);
			case "editcomment.php": return editComment(r, u);
			case "listgroups.php": return listGroups(r, u);
			case "groupbsbyid.php": return myGroups(r, u);
			case "creategroup.php": return createGroup(r, u);
			case "getgroupinfo.php": return groupInfo(r);
			case "update_group_info.php": return updateGroup(r, u);
			case "joingroup.php": return joinGroup(r, u);
			case "leavegroup.php": return leaveGroup(r, u);
			case "postsbygroup.php": return posts(r, u);
			case "post_to_group.php": return postToGroup(r, u);
			case "getpostinfo.php": return postInfo(r);
			case "censor_post.php": return censorPost(r, u);
			case "membersbygroup.php": return membersOf(r, u);
			case "update_banned_status.php": return updateBanned(r, u);
			case "update_operator_level.php": return updateLevel(r, u);
			case "group_notifications_by_group.php": return groupActions(r);
			case "inbox.php": return inbox(r, u);
			case "conversation.php": return conversation(r, u);
			case "newmessage.php": return newMessage(r, u);
			case "deletemessagecopy.php": return deleteMessage(r, u);
			case "deleteconversationcopy.php": return deleteConversation(r, u);
			case "checkmail.php": return checkMail(r);
			case "notifications.php": return notifications(r, u);
			case "userimagesbyuserid.php": return userImages(r);
			case "photoinfo.php": return photoInfo(r);
			case "edituploadedimage.php": return editImage(r, u);
			case "upload_image_to_bucket.php": return uploadImage(r, u);
			case "upload_profile_image_to_bucket.php": return uploadProfileImage(r, u);
			case "getbackgrounds.php": return backgrounds();
			case "createbackup.php": return createBackup(r, u);
			case "getbackup.php": return getBackup(r, u);
			case "homepage_blog_post.php": return blogPost(r);
			default: return null;
		}
	}

	private static Map<String, Object> ok() {
		return obj("success", 1, "message", "ok");
	}

	private static Map<String, Object> res(int success, String message) {
		return obj("success", success, "message", message);
	}

	private static Map<String, Object> list(List<Object> items) {
		return obj("success", 1, "message", "ok", "items", items);
	}

	/** Whether the dotted version comes before the minimum, number by number; "" is no minimum. */
	private static boolean isOlder(String version, String minimum) {
		if (minimum.isEmpty()) {
			return false;
		}
		String[] have = version.split("\\."), need = minimum.split("\\.");
		for (int i = 0; i < need.length; i++) {
			int a = i < have.length ? parse(have[i]) : 0, b = parse(need[i]);
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A failure answer that still carries the keys the caller reads before looking at success. */
	private static Map<String, Object> fail(String name, int success, String message) {
		Map<String, Object> m = res(success, message);
		if (name.equals("membersbygroup.php")) {
			m = obj("this_user_operator_level", 0, "success", success, "message", message);
		}
		if (LISTS.contains(name)) {
			m.put("items", new ArrayList<>());
		}
		return m;
	}

	private User auth(Req r) {
		User u = s.users.get(r.num("credentials_id", 0));
		String key = r.str("credentials_key");
		if (u == null || key == null || key.isEmpty()) {
			return null;
		}
		return key.equals(u.password) || key.equals(u.fbToken) ? u : null;
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers

	private String url(String file) {
		return baseUrl() + BUCKET + "/" + file;
	}

	private String store(String file, byte[] bytes) {
		s.files.put(file, bytes);
		return file;
	}

	private static String date(long millis, Req r) {
		return DATE.format(Instant.ofEpochMilli(millis).atZone(r.zone));
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private static String emptyToNull(String v) {
		return v == null || v.trim().isEmpty() ? null : v;
	}

	private User newUser(String username, String email, String password) {
		User u = new User();
		u.id = s.id();
		u.username = username;
		u.email = email;
		u.password = password;
		u.name = username;
		s.users.put(u.id, u);
		return u;
	}

	private User userByName(String username) {
		for (User u : s.users.values()) {
			if (u.username != null && u.username.equalsIgnoreCase(username)) {
				return u;
			}
		}
		return null;
	}

	private User userByEmail(String email) {
		for (User u : s.users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private String nameOf(int userId) {
		User u = s.users.get(userId);
		return u == null ? null : u.name;
	}

	private String photoOf(int userId) {
		User u = s.users.get(userId);
		return u == null ? null : u.photoUrl;
	}

	private void addToken(User u, String token) {
		if (token != null && !token.trim().isEmpty()) {
			u.firebaseTokens.add(token.trim());
		}
	}

	private void mail(String to, String subject, String body) {
		String text = "To: " + to + "\nSubject: " + subject + "\n\n" + body;
		s.outbox.add(text);
		System.out.println("[stand-in mail]\n" + text + "\n");
	}

	private void sendVerification(User u) {
		mail(u.email, "Please verify your e-mail address",
				"Open this link to verify your e-mail address:\n" + baseUrl() + "verify?code=" + u.verifyCode);
	}

	private boolean verify(String code) {
		if (code.isEmpty()) {
			return false;
		}
		for (User u : s.users.values()) {
			if (code.equals(u.verifyCode)) {
				u.verified = true;
				u.verifyCode = null;
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	// Accounts

	/** login.php: username (or e-mail), password → 1 status_b4_login, user_id, name; 2 wrong; 3 unverified. */
	private Map<String, Object> login(Req r) {
		String who = r.text("username");
		User u = userByName(who);
		if (u == null) {
			u = userByEmail(who);
		}
		if (u == null || u.password == null || !u.password.equals(r.str("password"))) {
			return res(2, "invalid username or password");
		}
		if (!u.verified) {
			return res(3, "e-mail address not verified yet");
		}
		addToken(u, r.str("firebase_token"));
		u.logins++;
		if (r.has("language_code")) {
			u.language = r.text("language_code");
		}
		Map<String, Object> m = ok();
		m.put("status_b4_login", u.logins == 1 ? 1 : 0);
		m.put("user_id", u.id);
		m.put("name", u.name);
		return m;
	}

	/** fb_login.php: fb_id, fb_email, fb_token, name, photo_url → as login.php; the token becomes the key. */
	private Map<String, Object> fbLogin(Req r) {
		String fbId = r.text("fb_id");
		String token = r.text("fb_token");
		if (fbId.isEmpty() || token.isEmpty()) {
			return res(2, "invalid Facebook login");
		}
		User u = null;
		for (User x : s.users.values()) {
			if (fbId.equals(x.fbId)) {
				u = x;
			}
		}
		String email = r.text("fb_email");
		if (u == null && !email.isEmpty() && !email.equals("null")) {
			u = userByEmail(email);
		}
		if (u == null) {
			String username = "fb_" + fbId;
			while (userByName(username) != null) {
				username += "_";
			}
			u = newUser(username, email.isEmpty() || email.equals("null") ? null : email, null);
			u.verified = true;
			String name = r.text("name");
			u.name = name.isEmpty() ? username : name;
		}
		u.fbId = fbId;
		u.fbToken = token;
		if (u.photoUrl == null) {
			u.photoUrl = emptyToNull(r.str("photo_url"));
		}
		addToken(u, r.str("firebase_token"));
		u.logins++;
		Map<String, Object> m = ok();
		m.put("status_b4_login", u.logins == 1 ? 1 : 0);
		m.put("user_id", u.id);
		m.put("name", u.name);
		return m;
	}

	/**
	 * register.php: username, email, password, language_code, firebase_token, version →
	 * 1 created (a verification mail goes to the outbox), 2 username taken, 3 e-mail registered,
	 * 0 a field is blank.
	 */
	private Map<String, Object> register(Req r) {
		String username = r.text("username");
		String email = r.text("email");
		String password = r.str("password");
		if (username.isEmpty() || email.isEmpty() || password == null || password.isEmpty()) {
			return res(0, "username, e-mail and password are required");
		}
		if (userByName(username) != null) {
			return res(2, "username taken");
		}
		if (userByEmail(email) != null) {
			return res(3, "e-mail already registered");
		}
		User u = newUser(username, email, password);
		u.language = r.text("language_code");
		u.verifyCode = randomHex(16);
		addToken(u, r.str("firebase_token"));
		sendVerification(u);
		return ok();
	}

	private Map<String, Object> registerToken(Req r, User u) {
		addToken(u, r.str("firebase_token"));
		return ok();
	}

	/** account_recovery.php: email, subject, text_before_pass, text_after_pass → 1 mailed, 2 unknown. */
	private Map<String, Object> accountRecovery(Req r) {
		User u = userByEmail(r.text("email"));
		if (u == null) {
			return res(2, "unknown e-mail");
		}
		u.password = randomHex(5);
		String subject = r.text("subject").isEmpty() ? "Account recovery" : r.text("subject");
		String before = r.has("text_before_pass") ? r.str("text_before_pass") : "Your password has been temporarily set to ";
		String after = r.has("text_after_pass") ? r.str("text_after_pass") : ".";
		mail(u.email, subject, before + u.password + after);
		return ok();
	}

	/** resend_verification.php: email → 1 mailed again, 2 nothing pending for that address. */
	private Map<String, Object> resendVerification(Req r) {
		User u = userByEmail(r.text("email"));
		if (u == null || u.verified) {
			return res(2, "no pending verification");
		}
		sendVerification(u);
		return ok();
	}

	/** getuserinfo.php: user_id → 1 photo_url, name, phrase, background_url; 3 no such user. */
	private Map<String, Object> userInfo(Req r) {
		User u = s.users.get(r.num("user_id", 0));
		if (u == null) {
			return res(3, "user not found");
		}
		Map<String, Object> m = ok();
		m.put("photo_url", u.photoUrl);
		m.put("name", u.name);
		m.put("phrase", u.phrase);
		m.put("background_url", u.backgroundUrl);
		return m;
	}

	/** is_username_available.php: username → 1 free, 0 taken (or blank). */
	private Map<String, Object> usernameAvailable(Req r) {
		String username = r.text("username");
		return username.isEmpty() || userByName(username) != null ? res(0, "taken") : res(1, "available");
	}

	/** is_name_available.php: name, optional group_id (its own name counts as free) → 1 free, 0 taken. */
	private Map<String, Object> groupNameAvailable(Req r) {
		String name = r.text("name");
		if (name.isEmpty()) {
			return res(0, "taken");
		}
		Group g = groupByName(name);
		return g != null && g.id != r.num("group_id", 0) ? res(0, "taken") : res(1, "available");
	}

	/** update_user_phrase.php: optional phrase, optional background_url → 1. Blank clears. */
	private Map<String, Object> updatePhrase(Req r, User u) {
		if (r.has("phrase")) {
			u.phrase = emptyToNull(r.str("phrase"));
		}
		if (r.has("background_url")) {
			u.backgroundUrl = emptyToNull(r.str("background_url"));
		}
		return ok();
	}

	/** update_username.php: username → 1, 2 taken, 0 blank. */
	private Map<String, Object> updateUsername(Req r, User u) {
		String username = r.text("username");
		if (username.isEmpty()) {
			return res(0, "username is required");
		}
		User other = userByName(username);
		if (other != null && other != u) {
			return res(2, "username taken");
		}
		if (u.name == null || u.name.equals(u.username)) {
			u.name = username;
		}
		u.username = username;
		return ok();
	}

	/** update_email.php: email → 1, 2 taken, 0 blank. */
	private Map<String, Object> updateEmail(Req r, User u) {
		String email = r.text("email");
		if (email.isEmpty()) {
			return res(0, "e-mail is required");
		}
		User other = userByEmail(email);
		if (other != null && other != u) {
			return res(2, "e-mail taken");
		}
		u.email = email;
		return ok();
	}

	/** update_password.php: old_password, new_password → 1, 2 wrong old password, 0 blank new one. */
	private Map<String, Object> updatePassword(Req r, User u) {
		if (u.password == null || !u.password.equals(r.str("old_password"))) {
			return res(2, "wrong password");
		}
		String pw = r.str("new_password");
		if (pw == null || pw.isEmpty()) {
			return res(0, "new password is required");
		}
		u.password = pw;
		return ok();
	}

	/** delete_account.php → 1; the user and what is his alone are removed. */
	private Map<String, Object> deleteAccount(User u) {
		int id = u.id;
		s.users.remove(id);
		for (Item it : new ArrayList<>(s.items.values())) {
			if (it.uploaderId == id) {
				removeItem(it);
			}
		}
		for (Photo p : new ArrayList<>(s.photos.values())) {
			if (p.userId == id) {
				removePhoto(p);
			}
		}
		for (Post p : new ArrayList<>(s.posts.values())) {
			if (p.userId == id) {
				removePost(p);
			}
		}
		s.comments.values().removeIf(c -> c.userId == id);
		s.members.values().removeIf(m -> m.userId == id);
		for (Group g : s.groups.values()) {
			// A group whose founder left gets the highest-ranked, longest-standing member as founder.
			Member next = null;
			boolean founder = false;
			for (Member m : s.members.values()) {
				if (m.groupId == g.id && !m.banned) {
					founder |= m.level == 1;
					if (next == null || m.level < next.level) {
						next = m;
					}
				}
			}
			if (!founder && next != null) {
				next.level = 1;
			}
		}
		s.messages.values().removeIf(m -> m.ownerId == id);
		s.notices.values().removeIf(n -> n.userId == id || n.byId == id);
		return ok();
	}

	/** logout.php: firebase_token → forgotten for this user; 1. */
	private Map<String, Object> logout(Req r, User u) {
		u.firebaseTokens.remove(r.text("firebase_token"));
		return ok();
	}

	// ---------------------------------------------------------------------------------------------
	// Shared items

	/**
	 * appitems.php: type 1/2/3 by kind, 5 search (searchfor), 66 home list, 4 the uploads of
	 * user_id (with by_this_user); order 1 most recent, 2 most downloaded.
	 */
	private Map<String, Object> appItems(Req r, User u) {
		int type = r.num("type", 0);
		String search = r.text("searchfor").toLowerCase();
		int owner = r.num("user_id", 0);
		List<Item> found = new ArrayList<>();
		for (Item it : s.items.values()) {
			boolean take;
			switch (type) {
				case 1: case 2: case 3: take = it.type == type; break;
				case 4: take = it.uploaderId == owner; break;
				case 5: take = !search.isEmpty() && (it.title.toLowerCase().contains(search)
						|| it.description.toLowerCase().contains(search)); break;
				case 66: take = true; break;
				default: take = false;
			}
			if (take) {
				found.add(it);
			}
		}
		Comparator<Item> recent = Comparator.comparingLong((Item it) -> it.updated).thenComparingInt(it -> it.id).reversed();
		if (r.num("order", 1) == 2) {
			found.sort(Comparator.comparingInt((Item it) -> it.downloads).reversed().thenComparing(recent));
		} else {
			found.sort(recent);
		}
		if (type == 66 && found.size() > 20) {
			found = found.subList(0, 20);
		}
		List<Object> rows = new ArrayList<>();
		for (Item it : found) {
			Map<String, Object> row = obj("id", it.id, "item_title", it.title, "video_id", emptyToNull(it.videoId),
					"uploaded_by", nameOf(it.uploaderId), "downloads", it.downloads, "type", it.type);
			if (type == 4) {
				row.put("by_this_user", owner == u.id ? "true" : "false");
			}
			rows.add(row);
		}
		return list(rows);
	}

	/** getappiteminfo.php: appitem_id, user_id → the item; 3 gone. */
	private Map<String, Object> itemInfo(Req r) {
		Item it = s.items.get(r.num("appitem_id", 0));
		if (it == null) {
			return res(3, "item not found");
		}
		Map<String, Object> m = ok();
		m.put("title", it.title);
		m.put("description", it.description);
		m.put("downloads", it.downloads);
		m.put("updated_on", date(it.updated, r));
		m.put("name", nameOf(it.uploaderId));
		m.put("photo_url", photoOf(it.uploaderId));
		m.put("video_id", emptyToNull(it.videoId));
		m.put("type", it.type);
		m.put("uploaded_by", it.uploaderId);
		m.put("encoded_json", it.encodedJson);
		m.put("item_version", it.version);
		return m;
	}

	/** countdownload.php: item_id → 1 (downloads + 1); 3 gone. */
	private Map<String, Object> countDownload(Req r) {
		Item it = s.items.get(r.num("item_id", 0));
		if (it == null) {
			return res(3, "item not found");
		}
		it.downloads++;
		return ok();
	}

	/**
	 * createappitem.php: network_item_id 0 (or an id that is gone) creates, an own item's id
	 * updates and bumps item_version; someone else's id → 10; a bad type or blank title → 0.
	 */
	private Map<String, Object> createItem(Req r, User u) {
		int type = r.num("type", 0);
		String title = r.text("title");
		if (type < 1 || type > 3 || title.isEmpty()) {
			return res(0, "type 1-3 and a title are required");
		}
		Item it = s.items.get(r.num("network_item_id", 0));
		if (it != null && it.uploaderId != u.id) {
			return res(10, "this item belongs to someone else");
		}
		if (it == null) {
			it = new Item();
			it.id = s.id();
			it.uploaderId = u.id;
			it.version = 1;
			s.items.put(it.id, it);
		} else {
			it.version++;
		}
		it.type = type;
		it.title = title;
		it.description = r.text("description");
		it.videoId = r.text("video_id");
		it.encodedJson = r.has("encoded_json") ? r.str("encoded_json") : "";
		it.level = r.text("level");
		it.bodyPart = r.text("body_part");
		it.duration = r.text("duration");
		it.updated = System.currentTimeMillis();
		Map<String, Object> m = ok();
		m.put("network_item_id", it.id);
		m.put("item_version", it.version);
		return m;
	}

	/** delete_app_item.php: item_id → 1 deleted, 2 not the uploader, 3 gone. */
	private Map<String, Object> deleteItem(Req r, User u) {
		Item it = s.items.get(r.num("item_id", 0));
		if (it == null) {
			return res(3, "item not found");
		}
		if (it.uploaderId != u.id) {
			return res(2, "not the uploader");
		}
		removeItem(it);
		return ok();
	}

	private void removeItem(Item it) {
		s.items.remove(it.id);
		s.comments.values().removeIf(c -> c.code == 1 && c.itemId == it.id);
		s.notices.values().removeIf(n -> n.objectCode == 1 && n.objectId == it.id);
	}

	/**
	 * get_highlighted_appitem_test.php: position 1 the most downloaded item with a video,
	 * position 2 the most recent other one; none → video_id null (the app hides the box).
	 */
	private Map<String, Object> highlight(Req r) {
		List<Item> withVideo = new ArrayList<>();
		for (Item it : s.items.values()) {
			if (emptyToNull(it.videoId) != null) {
				withVideo.add(it);
			}
		}
		withVideo.sort(Comparator.comparingInt((Item it) -> it.downloads).thenComparingLong(it -> it.updated)
				.thenComparingInt(it -> it.id).reversed());
		Item pick = withVideo.isEmpty() ? null : withVideo.get(0);
		if (pick != null && r.num("position", 1) == 2 && withVideo.size() > 1) {
			Item top = pick;
			withVideo.remove(top);
			withVideo.sort(Comparator.comparingLong((Item it) -> it.updated).thenComparingInt(it -> it.id).reversed());
			pick = withVideo.get(0);
		}
		Map<String, Object> m = ok();
		m.put("text1", pick == null ? null : pick.title);
		m.put("text2", null);
		m.put("text3", null);
		m.put("text4", null);
		m.put("video_id", pick == null ? null : pick.videoId);
		m.put("appitem_id", pick == null ? 0 : pick.id);
		return m;
	}

	// ---------------------------------------------------------------------------------------------
	// Comments (code 1 app item, 2 photo, 3 group post)

	/** commentsbyitem.php: code, appitem_id, user_id → items, oldest first. */
	private Map<String, Object> comments(Req r) {
		int code = r.num("code", 0);
		int itemId = r.num("appitem_id", 0);
		int viewer = r.num("user_id", 0);
		List<Object> rows = new ArrayList<>();
		for (Comment c : s.comments.values()) {
			if (c.code == code && c.itemId == itemId) {
				rows.add(obj("name", nameOf(c.userId), "comment", c.text, "date", date(c.date, r),
						"photo_url", photoOf(c.userId), "user_id", c.userId, "id", c.id, "item_id", c.itemId,
						"by_this_user", c.userId == viewer));
			}
		}
		return list(rows);
	}

	/** The owner of a thread's object, or -1 when it is gone. */
	private int ownerOf(int code, int itemId) {
		if (code == 1) {
			Item it = s.items.get(itemId);
			return it == null ? -1 : it.uploaderId;
		} else if (code == 2) {
			Photo p = s.photos.get(itemId);
			return p == null ? -1 : p.userId;
		} else if (code == 3) {
			Post p = s.posts.get(itemId);
			return p == null ? -1 : p.userId;
		}
		return -1;
	}

	/**
	 * addcomment.php: code, appitem_id, comment → 1. The owner of the item / photo / post gets a
	 * notification when he is not the commenter (worked out here; concerns_id and is_notify are
	 * not needed). Group post gone or commenter not a member (or banned) → 2; item or photo gone → 3.
	 */
	private Map<String, Object> addComment(Req r, User u) {
		int code = r.num("code", 0);
		int itemId = r.num("appitem_id", 0);
		int owner = ownerOf(code, itemId);
		if (owner < 0) {
			return res(code == 3 ? 2 : 3, "not found");
		}
		if (code == 3) {
			Member m = membership(s.posts.get(itemId).groupId, u.id);
			if (m == null || m.banned) {
				return res(2, "not a member of this group");
			}
		}
		String text = r.text("comment");
		if (text.isEmpty()) {
			return res(0, "empty comment");
		}
		Comment c = new Comment();
		c.id = s.id();
		c.code = code;
		c.itemId = itemId;
		c.userId = u.id;
		c.text = text;
		c.date = System.currentTimeMillis();
		s.comments.put(c.id, c);
		if (owner != u.id && s.users.containsKey(owner)) {
			Notice n = new Notice();
			n.id = s.id();
			n.userId = owner;
			n.byId = u.id;
			n.actionCode = 1;
			n.objectCode = code;
			n.objectId = itemId;
			n.comment = text;
			n.date = c.date;
			s.notices.put(n.id, n);
		}
		return ok();
	}

	/**
	 * editcomment.php: code 1/2/3 comment_id, or code 4 comment_id = group_posts_id (the post
	 * itself); delete=true or comment=new text → 1; not found or not the author → 2.
	 */
	private Map<String, Object> editComment(Req r, User u) {
		int code = r.num("code", 0);
		int id = r.num("comment_id", 0);
		boolean delete = "true".equalsIgnoreCase(r.text("delete"));
		String text = r.text("comment");
		if (code == 4) {
			Post p = s.posts.get(id);
			if (p == null || p.userId != u.id) {
				return res(2, "not allowed");
			}
			if (delete) {
				removePost(p);
			} else if (!text.isEmpty()) {
				p.text = text;
			}
			return ok();
		}
		Comment c = s.comments.get(id);
		if (c == null || c.code != code || c.userId != u.id) {
			return res(2, "not allowed");
		}
		if (delete) {
			s.comments.remove(c.id);
		} else if (!text.isEmpty()) {
			c.text = text;
		}
		return ok();
	}

	// ---------------------------------------------------------------------------------------------
	// Groups

	private Group groupByName(String name) {
		for (Group g : s.groups.values()) {
			if (g.name.equalsIgnoreCase(name)) {
				return g;
			}
		}
		return null;
	}

	private Member membership(int groupId, int userId) {
		for (Member m : s.members.values()) {
			if (m.groupId == groupId && m.userId == userId) {
				return m;
			}
		}
		return null;
	}

	/** The viewer's membership when it lets him act in the group, else null. */
	private Member activeMember(int groupId, int userId) {
		Member m = membership(groupId, userId);
		return m == null || m.banned ? null : m;
	}

	private int memberCount(int groupId) {
		int n = 0;
		for (Member m : s.members.values()) {
			if (m.groupId == groupId && !m.banned) {
				n++;
			}
		}
		return n;
	}

	private Map<String, Object> groupRow(Group g, int viewer, Req r) {
		Member m = membership(g.id, viewer);
		return obj("group_id", g.id, "group_name", g.name, "members", memberCount(g.id), "group_photo_url", g.photoUrl,
				"created_on", date(g.created, r), "membership_id", m == null ? 0 : m.id,
				"operator_level", m == null ? 0 : m.level, "is_banned", m != null && m.banned ? 1 : 0);
	}

	private void log(int groupId, int code, int doerId, int affectedId) {
		Action a = new Action();
		a.id = s.id();
		a.groupId = groupId;
		a.code = code;
		a.doerId = doerId;
		a.affectedId = affectedId;
		a.date = System.currentTimeMillis();
		s.actions.add(a);
	}

	/** listgroups.php: order (1 newest, other: most members), location_param + geoname_id filter. */
	private Map<String, Object> listGroups(Req r, User u) {
		String where = r.text("location_param");
		String geonameId = r.text("geoname_id");
		boolean filter = isLocation(where) && !geonameId.isEmpty() && !geonameId.equals("null");
		List<Group> found = new ArrayList<>();
		for (Group g : s.groups.values()) {
			String at = where.equals("country_id") ? g.countryId : where.equals("state_id") ? g.stateId : g.cityId;
			if (!filter || geonameId.equals(at)) {
				found.add(g);
			}
		}
		if (r.num("order", 1) == 1) {
			found.sort(Comparator.comparingInt((Group g) -> g.id).reversed());
		} else {
			found.sort(Comparator.comparingInt((Group g) -> memberCount(g.id)).reversed());
		}
		List<Object> rows = new ArrayList<>();
		for (Group g : found) {
			rows.add(groupRow(g, u.id, r));
		}
		return list(rows);
	}

	private static boolean isLocation(String param) {
		return param.equals("country_id") || param.equals("state_id") || param.equals("city_id");
	}

	/** groupbsbyid.php: the viewer's groups (banned ones too), latest joined first. */
	private Map<String, Object> myGroups(Req r, User u) {
		List<Object> rows = new ArrayList<>();
		List<Member> mine = new ArrayList<>();
		for (Member m : s.members.values()) {
			if (m.userId == u.id && s.groups.containsKey(m.groupId)) {
				mine.add(m);
			}
		}
		mine.sort(Comparator.comparingInt((Member m) -> m.id).reversed());
		for (Member m : mine) {
			rows.add(groupRow(s.groups.get(m.groupId), u.id, r));
		}
		return list(rows);
	}

	/** creategroup.php: group_name → 1 group_id (creator is founder), 3 name in use, 0 blank. */
	private Map<String, Object> createGroup(Req r, User u) {
		String name = r.text("group_name");
		if (name.isEmpty()) {
			return res(0, "a group name is required");
		}
		if (groupByName(name) != null) {
			return res(3, "group name is already in use");
		}
		Group g = new Group();
		g.id = s.id();
		g.name = name;
		g.created = System.currentTimeMillis();
		s.groups.put(g.id, g);
		Member m = new Member();
		m.id = s.id();
		m.groupId = g.id;
		m.userId = u.id;
		m.level = 1;
		s.members.put(m.id, m);
		Map<String, Object> answer = ok();
		answer.put("group_id", g.id);
		return answer;
	}

	/**
	 * getgroupinfo.php: group_id, user_id → the group (with its country_id, state_id, city_id
	 * geonameIds) and the viewer's membership; 3 gone.
	 */
	private Map<String, Object> groupInfo(Req r) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		Member m = membership(g.id, r.num("user_id", 0));
		Map<String, Object> answer = ok();
		answer.put("group_name", g.name);
		answer.put("group_topic", g.topic);
		answer.put("group_photo_url", g.photoUrl);
		answer.put("group_background_url", g.backgroundUrl);
		answer.put("country_id", g.countryId);
		answer.put("state_id", g.stateId);
		answer.put("city_id", g.cityId);
		answer.put("membership_id", m == null ? 0 : m.id);
		answer.put("operator_level", m == null ? 0 : m.level);
		answer.put("is_banned", m != null && m.banned ? 1 : 0);
		return answer;
	}

	/**
	 * update_group_info.php: group_id + any of group_name, group_topic, group_photo_url,
	 * group_background_url (and country_id, state_id, city_id geonameIds, used by listgroups'
	 * location filter) → 1; 2 name taken; 3 group gone; 4 not founder or operator. A blank
	 * group_name is ignored; other blank fields clear.
	 */
	private Map<String, Object> updateGroup(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		Member m = activeMember(g.id, u.id);
		if (m == null || m.level > 2) {
			return res(4, "not allowed");
		}
		String name = r.text("group_name");
		if (!name.isEmpty()) {
			Group other = groupByName(name);
			if (other != null && other != g) {
				return res(2, "group name is already in use");
			}
			g.name = name;
		}
		if (r.has("group_topic")) {
			g.topic = emptyToNull(r.str("group_topic"));
		}
		if (r.has("group_photo_url")) {
			g.photoUrl = emptyToNull(r.str("group_photo_url"));
		}
		if (r.has("group_background_url")) {
			g.backgroundUrl = emptyToNull(r.str("group_background_url"));
		}
		if (r.has("country_id")) {
			g.countryId = emptyToNull(r.text("country_id"));
		}
		if (r.has("state_id")) {
			g.stateId = emptyToNull(r.text("state_id"));
		}
		if (r.has("city_id")) {
			g.cityId = emptyToNull(r.text("city_id"));
		}
		return ok();
	}

	/** joingroup.php: group_id → 1 (member, level 66; a ban stays); 3 gone. */
	private Map<String, Object> joinGroup(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		if (membership(g.id, u.id) == null) {
			Member m = new Member();
			m.id = s.id();
			m.groupId = g.id;
			m.userId = u.id;
			m.level = 66;
			s.members.put(m.id, m);
			log(g.id, 11, u.id, 0);
		}
		return ok();
	}

	/** leavegroup.php: group_id → 1; 3 gone; 4 founder (must hand over first) or banned. */
	private Map<String, Object> leaveGroup(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		Member m = membership(g.id, u.id);
		if (m == null) {
			return ok();
		}
		if (m.level == 1 || m.banned) {
			return res(4, "not allowed");
		}
		s.members.remove(m.id);
		log(g.id, 12, u.id, 0);
		return ok();
	}

	private int commentCount(int code, int itemId) {
		int n = 0;
		for (Comment c : s.comments.values()) {
			if (c.code == code && c.itemId == itemId) {
				n++;
			}
		}
		return n;
	}

	/** postsbygroup.php: group_id, order_by (1 newest, 2 most commented) → items; 3 gone; 4 not a member. */
	private Map<String, Object> posts(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return fail("postsbygroup.php", 3, "group not found");
		}
		if (activeMember(g.id, u.id) == null) {
			return fail("postsbygroup.php", 4, "not a member");
		}
		List<Post> found = new ArrayList<>();
		for (Post p : s.posts.values()) {
			if (p.groupId == g.id) {
				found.add(p);
			}
		}
		Comparator<Post> newest = Comparator.comparingInt((Post p) -> p.id).reversed();
		if (r.num("order_by", 1) == 2) {
			found.sort(Comparator.comparingInt((Post p) -> commentCount(3, p.id)).reversed().thenComparing(newest));
		} else {
			found.sort(newest);
		}
		List<Object> rows = new ArrayList<>();
		for (Post p : found) {
			rows.add(obj("group_posts_id", p.id, "group_post", p.text, "date", date(p.date, r), "user_id", p.userId,
					"name", nameOf(p.userId), "photo_url", photoOf(p.userId), "comments_count", commentCount(3, p.id),
					"is_censored", p.censored ? 1 : 0));
		}
		return list(rows);
	}

	/** post_to_group.php: group_id, group_post → 1; 3 gone; 4 not a member or banned; 0 blank. */
	private Map<String, Object> postToGroup(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		if (activeMember(g.id, u.id) == null) {
			return res(4, "you can't post to this group");
		}
		String text = r.text("group_post");
		if (text.isEmpty()) {
			return res(0, "empty post");
		}
		Post p = new Post();
		p.id = s.id();
		p.groupId = g.id;
		p.userId = u.id;
		p.text = text;
		p.date = System.currentTimeMillis();
		s.posts.put(p.id, p);
		return ok();
	}

	private void removePost(Post p) {
		s.posts.remove(p.id);
		s.comments.values().removeIf(c -> c.code == 3 && c.itemId == p.id);
		s.notices.values().removeIf(n -> n.objectCode == 3 && n.objectId == p.id);
	}

	/** getpostinfo.php: group_posts_id → posted_by_id, name, group_post, date, photo_url; 3 gone. */
	private Map<String, Object> postInfo(Req r) {
		Post p = s.posts.get(r.num("group_posts_id", 0));
		if (p == null) {
			return res(3, "post not found");
		}
		Map<String, Object> m = ok();
		m.put("posted_by_id", p.userId);
		m.put("name", nameOf(p.userId));
		m.put("group_post", p.text);
		m.put("date", date(p.date, r));
		m.put("photo_url", photoOf(p.userId));
		return m;
	}

	/** censor_post.php: post_id, censor 1/0, group_id → 1 (logs 1 / 2); 3 gone; 4 not a moderator. */
	private Map<String, Object> censorPost(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		Post p = s.posts.get(r.num("post_id", 0));
		if (g == null || p == null || p.groupId != g.id) {
			return res(3, "not found");
		}
		Member m = activeMember(g.id, u.id);
		if (m == null || m.level > 3) {
			return res(4, "not allowed");
		}
		boolean censor = r.num("censor", 1) == 1;
		if (p.censored != censor) {
			p.censored = censor;
			log(g.id, censor ? 1 : 2, u.id, p.userId);
		}
		return ok();
	}

	/** membersbygroup.php: group_id, banned_list 0/1 → this_user_operator_level + items; 3 gone. */
	private Map<String, Object> membersOf(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return fail("membersbygroup.php", 3, "group not found");
		}
		boolean banned = r.num("banned_list", 0) == 1;
		List<Member> found = new ArrayList<>();
		for (Member m : s.members.values()) {
			if (m.groupId == g.id && m.banned == banned) {
				found.add(m);
			}
		}
		found.sort(Comparator.comparingInt((Member m) -> m.level).thenComparingInt(m -> m.id));
		List<Object> rows = new ArrayList<>();
		for (Member m : found) {
			rows.add(obj("membership_id", m.id, "operator_level", m.level, "user_id", m.userId, "name", nameOf(m.userId),
					"photo_url", photoOf(m.userId), "is_banned", m.banned ? "1" : "0"));
		}
		Member me = activeMember(g.id, u.id);
		return obj("this_user_operator_level", me == null ? 66 : me.level, "success", 1, "message", "ok", "items", rows);
	}

	/** The target membership of a moderation call: membership_id, else affected's membership. */
	private Member target(Req r, Group g) {
		Member t = s.members.get(r.num("membership_id", 0));
		if (t == null || t.groupId != g.id) {
			t = membership(g.id, r.num("affected", 0));
		}
		return t;
	}

	/** update_banned_status.php: membership_id, is_banned, affected, group_id → 1 (logs 4 / 5); 3; 4. */
	private Map<String, Object> updateBanned(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		Member me = activeMember(g.id, u.id);
		Member t = target(r, g);
		if (me == null || t == null || me.level > 2 || t.level <= me.level) {
			return res(4, "not allowed");
		}
		boolean ban = r.num("is_banned", 1) == 1;
		if (t.banned != ban) {
			t.banned = ban;
			log(g.id, ban ? 4 : 5, u.id, t.userId);
		}
		return ok();
	}

	/**
	 * update_operator_level.php: membership_id, new_level (2 operator, 3 moderator, 66 member,
	 * 1 with relinquish=1: founder hands over and becomes operator), affected, group_id → 1
	 * (logs 6 / 8 / 7 / 10); 3 gone; 4 not allowed.
	 */
	private Map<String, Object> updateLevel(Req r, User u) {
		Group g = s.groups.get(r.num("group_id", 0));
		if (g == null) {
			return res(3, "group not found");
		}
		Member me = activeMember(g.id, u.id);
		Member t = target(r, g);
		int level = r.num("new_level", 0);
		if (me == null || t == null || t.banned || t == me) {
			return res(4, "not allowed");
		}
		if (level == 1) {
			if (me.level != 1 || r.num("relinquish", 0) != 1) {
				return res(4, "not allowed");
			}
			t.level = 1;
			me.level = 2;
			log(g.id, 10, u.id, t.userId);
			return ok();
		}
		if (level != 2 && level != 3 && level != 66) {
			return res(0, "unknown level");
		}
		if (me.level > 2 || t.level <= me.level || level <= me.level) {
			return res(4, "not allowed");
		}
		if (t.level != level) {
			int code = level == 2 ? 6 : level == 3 ? 8 : 7;
			t.level = level;
			log(g.id, code, u.id, t.userId);
		}
		return ok();
	}

	/** group_notifications_by_group.php: group_id → the group's actions log, newest first. */
	private Map<String, Object> groupActions(Req r) {
		int groupId = r.num("group_id", 0);
		List<Object> rows = new ArrayList<>();
		for (int i = s.actions.size() - 1; i >= 0; i--) {
			Action a = s.actions.get(i);
			if (a.groupId == groupId) {
				String affected = a.affectedId == 0 ? "" : nameOf(a.affectedId);
				rows.add(obj("action_code", a.code, "doer_id", String.valueOf(a.doerId), "doer", nameOf(a.doerId),
						"photo_url", photoOf(a.doerId), "affected", affected == null ? "" : affected,
						"date", date(a.date, r)));
			}
		}
		return list(rows);
	}

	// ---------------------------------------------------------------------------------------------
	// Messages (each side keeps its own copy)

	private static int otherSide(Message m) {
		return m.fromId == m.ownerId ? m.toId : m.fromId;
	}

	/** inbox.php: one row per conversation (its latest message), newest first. */
	private Map<String, Object> inbox(Req r, User u) {
		Map<Integer, Message> latest = new LinkedHashMap<>();
		Set<Integer> unread = new HashSet<>();
		for (Message m : s.messages.values()) {
			if (m.ownerId == u.id) {
				latest.put(otherSide(m), m);
				if (!m.read) {
					unread.add(otherSide(m));
				}
			}
		}
		List<Message> rows = new ArrayList<>(latest.values());
		rows.sort(Comparator.comparingInt((Message m) -> m.id).reversed());
		List<Object> items = new ArrayList<>();
		for (Message m : rows) {
			int with = otherSide(m);
			items.add(obj("from_id", m.fromId, "to_id", m.toId, "date", date(m.date, r), "message", m.text,
					"is_read", unread.contains(with) ? 0 : 1, "name", nameOf(with), "photo_url", photoOf(with),
					"with_id", with));
		}
		return list(items);
	}

	/** conversation.php: with_id → the viewer's copies, oldest first; they are marked read. */
	private Map<String, Object> conversation(Req r, User u) {
		int with = r.num("with_id", 0);
		List<Object> items = new ArrayList<>();
		for (Message m : s.messages.values()) {
			if (m.ownerId == u.id && otherSide(m) == with) {
				items.add(obj("from_id", m.fromId, "to_id", m.toId, "message_id", m.id, "date", date(m.date, r),
						"message", m.text, "is_read", m.read ? 1 : 0));
				m.read = true;
			}
		}
		return list(items);
	}

	/** newmessage.php: to_id, message → 1; 2 no such user; 0 blank. */
	private Map<String, Object> newMessage(Req r, User u) {
		User to = s.users.get(r.num("to_id", 0));
		if (to == null) {
			return res(2, "no such user");
		}
		String text = r.text("message");
		if (text.isEmpty()) {
			return res(0, "empty message");
		}
		long now = System.currentTimeMillis();
		for (int owner : to.id == u.id ? new int[] {u.id} : new int[] {u.id, to.id}) {
			Message m = new Message();
			m.id = s.id();
			m.ownerId = owner;
			m.fromId = u.id;
			m.toId = to.id;
			m.text = text;
			m.date = now;
			m.read = owner == u.id;
			s.messages.put(m.id, m);
		}
		return ok();
	}

	/** deletemessagecopy.php: message_id → 1 (the viewer's copy only); 2 not his. */
	private Map<String, Object> deleteMessage(Req r, User u) {
		Message m = s.messages.get(r.num("message_id", 0));
		if (m == null || m.ownerId != u.id) {
			return res(2, "not allowed");
		}
		s.messages.remove(m.id);
		return ok();
	}

	/** deleteconversationcopy.php: with_id → 1 (the viewer's copies only). */
	private Map<String, Object> deleteConversation(Req r, User u) {
		int with = r.num("with_id", 0);
		s.messages.values().removeIf(m -> m.ownerId == u.id && otherSide(m) == with);
		return ok();
	}

	/** checkmail.php: user_id → new_mail, new_notification (unread counts); 3 no such user. */
	private Map<String, Object> checkMail(Req r) {
		int id = r.num("user_id", 0);
		if (!s.users.containsKey(id)) {
			return res(3, "user not found");
		}
		int mail = 0;
		int notes = 0;
		for (Message m : s.messages.values()) {
			if (m.ownerId == id && !m.read) {
				mail++;
			}
		}
		for (Notice n : s.notices.values()) {
			if (n.userId == id && !n.read) {
				notes++;
			}
		}
		Map<String, Object> answer = ok();
		answer.put("new_mail", mail);
		answer.put("new_notification", notes);
		return answer;
	}

	// ---------------------------------------------------------------------------------------------
	// Notifications

	/** notifications.php → the viewer's notifications, newest first; then all are marked read. */
	private Map<String, Object> notifications(Req r, User u) {
		List<Notice> mine = new ArrayList<>();
		for (Notice n : s.notices.values()) {
			if (n.userId == u.id) {
				mine.add(n);
			}
		}
		mine.sort(Comparator.comparingInt((Notice n) -> n.id).reversed());
		List<Object> rows = new ArrayList<>();
		for (Notice n : mine) {
			Item it = n.objectCode == 1 ? s.items.get(n.objectId) : null;
			Photo p = n.objectCode == 2 ? s.photos.get(n.objectId) : null;
			rows.add(obj("by_id", n.byId, "action_code", n.actionCode, "object_code", n.objectCode,
					"object_id", n.objectId, "comment", n.comment, "date", date(n.date, r), "name", nameOf(n.byId),
					"photo_url", photoOf(n.byId), "title", it == null ? null : it.title,
					"video_id", it == null ? null : emptyToNull(it.videoId), "image_url", p == null ? null : url(p.file),
					"is_read", n.read ? 1 : 0));
			n.read = true;
		}
		return list(rows);
	}

	// ---------------------------------------------------------------------------------------------
	// Photos and the bucket

	private static String contentType(byte[] b) {
		if (b.length >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
			return "image/jpeg";
		}
		if (b.length >= 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
			return "image/gif";
		}
		if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E'
				&& b[10] == 'B' && b[11] == 'P') {
			return "image/webp";
		}
		if (b.length >= 2 && b[0] == 'B' && b[1] == 'M') {
			return "image/bmp";
		}
		return "application/octet-stream";
	}

	private static String extension(byte[] b) {
		String type = contentType(b);
		return type.startsWith("image/") ? type.substring(6).replace("jpeg", "jpg") : "bin";
	}

	/** The bytes of a base64 parameter (line breaks and the URL-safe alphabet accepted), or null. */
	private static byte[] imageParam(Req r) {
		String b64 = r.text("image").replace('-', '+').replace('_', '/');
		if (b64.isEmpty()) {
			return null;
		}
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(b64);
			return bytes.length == 0 ? null : bytes;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private Photo addPhoto(User u, byte[] bytes, String subtitle) {
		Photo p = new Photo();
		p.id = s.id();
		p.userId = u.id;
		p.file = store("photo_" + u.id + "_" + p.id + "_" + randomHex(8) + "." + extension(bytes), bytes);
		p.subtitle = emptyToNull(subtitle);
		p.date = System.currentTimeMillis();
		s.photos.put(p.id, p);
		return p;
	}

	private void removePhoto(Photo p) {
		s.photos.remove(p.id);
		s.files.remove(p.file);
		s.comments.values().removeIf(c -> c.code == 2 && c.itemId == p.id);
		s.notices.values().removeIf(n -> n.objectCode == 2 && n.objectId == p.id);
		User owner = s.users.get(p.userId);
		if (owner != null && url(p.file).equalsIgnoreCase(owner.photoUrl)) {
			owner.photoUrl = null;
		}
	}

	/** userimagesbyuserid.php: user_id → that user's photos, newest first. */
	private Map<String, Object> userImages(Req r) {
		int owner = r.num("user_id", 0);
		List<Photo> found = new ArrayList<>();
		for (Photo p : s.photos.values()) {
			if (p.userId == owner) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingInt((Photo p) -> p.id).reversed());
		List<Object> rows = new ArrayList<>();
		for (Photo p : found) {
			rows.add(obj("image_id", String.valueOf(p.id), "uploaded_by", String.valueOf(p.userId), "url", url(p.file),
					"subtitle", p.subtitle, "date", date(p.date, r), "comments_count", commentCount(2, p.id)));
		}
		return list(rows);
	}

	/** photoinfo.php: image_id → uploaded_by (user id), url, subtitle, date; 3 gone. */
	private Map<String, Object> photoInfo(Req r) {
		Photo p = s.photos.get(r.num("image_id", 0));
		if (p == null) {
			return res(3, "photo not found");
		}
		Map<String, Object> m = ok();
		m.put("uploaded_by", p.userId);
		m.put("url", url(p.file));
		m.put("subtitle", p.subtitle);
		m.put("date", date(p.date, r));
		return m;
	}

	/** edituploadedimage.php: image_id + delete=true (file, is_profile_pic ignored) or subtitle → 1; 2 not his. */
	private Map<String, Object> editImage(Req r, User u) {
		Photo p = s.photos.get(r.num("image_id", 0));
		if (p == null || p.userId != u.id) {
			return res(2, "not allowed");
		}
		if ("true".equalsIgnoreCase(r.text("delete"))) {
			removePhoto(p);
		} else if (r.has("subtitle")) {
			p.subtitle = emptyToNull(r.str("subtitle"));
		}
		return ok();
	}

	/** upload_image_to_bucket.php: image (base64), optional subtitle → 1 url, image_id; 2 no usable image. */
	private Map<String, Object> uploadImage(Req r, User u) {
		byte[] bytes = imageParam(r);
		if (bytes == null) {
			return res(2, "no image");
		}
		Photo p = addPhoto(u, bytes, r.str("subtitle"));
		Map<String, Object> m = ok();
		m.put("url", url(p.file));
		m.put("image_id", p.id);
		return m;
	}

	/**
	 * upload_profile_image_to_bucket.php: user_id, code 1 + url (an existing image) or code 2 +
	 * image (base64, stored as a new photo of the user) → 1 url; 2 user_id is not the caller, or
	 * no url / no usable image, or another code.
	 */
	private Map<String, Object> uploadProfileImage(Req r, User u) {
		if (r.num("user_id", 0) != u.id) {
			return res(2, "not allowed");
		}
		int code = r.num("code", 0);
		String photoUrl;
		if (code == 1) {
			photoUrl = emptyToNull(r.text("url"));
		} else if (code == 2) {
			byte[] bytes = imageParam(r);
			photoUrl = bytes == null ? null : url(addPhoto(u, bytes, null).file);
		} else {
			photoUrl = null;
		}
		if (photoUrl == null) {
			return res(2, "no image");
		}
		u.photoUrl = photoUrl;
		Map<String, Object> m = ok();
		m.put("url", photoUrl);
		return m;
	}

	/** getbackgrounds.php → items of {url}. */
	private Map<String, Object> backgrounds() {
		List<Object> rows = new ArrayList<>();
		for (String file : s.backgrounds) {
			rows.add(obj("url", url(file)));
		}
		return list(rows);
	}

	// ---------------------------------------------------------------------------------------------
	// Backups

	/** createbackup.php: type 0 speed_dial_json, 1 exercises_json, 2 routines_json, 3 projects_json → 1. */
	private Map<String, Object> createBackup(Req r, User u) {
		int type = r.num("type", -1);
		String[] params = {"speed_dial_json", "exercises_json", "routines_json", "projects_json"};
		if (type < 0 || type > 3 || !r.has(params[type])) {
			return res(0, "type 0-3 with its part is required");
		}
		if (u.backup == null) {
			u.backup = new Backup();
		}
		String part = r.str(params[type]);
		switch (type) {
			case 0: u.backup.speedDial = part; break;
			case 1: u.backup.exercises = part; break;
			case 2: u.backup.routines = part; break;
			default: u.backup.projects = part;
		}
		u.backup.date = System.currentTimeMillis();
		return ok();
	}

	/** getbackup.php → the four parts ("[]" for a part never sent) and date; 2 no backup. */
	private Map<String, Object> getBackup(Req r, User u) {
		if (u.backup == null) {
			return res(2, "no backups found");
		}
		Map<String, Object> m = ok();
		m.put("exercises_json", u.backup.exercises);
		m.put("routines_json", u.backup.routines);
		m.put("projects_json", u.backup.projects);
		m.put("speed_dial_json", u.backup.speedDial);
		m.put("date", date(u.backup.date, r));
		return m;
	}

	// ---------------------------------------------------------------------------------------------
	// Home page

	/** homepage_blog_post.php → the seeded post, credited to its author. */
	private Map<String, Object> blogPost(Req r) {
		Map<String, Object> m = ok();
		m.put("pic_url", url(s.blogPicFile));
		m.put("title", s.blogTitle);
		m.put("text", s.blogText);
		m.put("updated_on", date(s.blogUpdated, r));
		User author = s.users.get(s.blogAuthorId);
		m.put("attribution1", author == null ? null : author.name);
		m.put("attribution1_url", null);
		m.put("attribution2", null);
		m.put("attribution2_url", null);
		m.put("attribution3", null);
		m.put("attribution3_url", null);
		m.put("credit_user_id", author == null ? 0 : author.id);
		return m;
	}

	// ---------------------------------------------------------------------------------------------
	// Geonames

	private List<Place> loadPlaces() {
		List<Place> result = new ArrayList<>();
		InputStream in = StandInServer.class.getResourceAsStream("/standin/geonames.txt");
		if (in == null) {
			System.err.println("stand-in server: standin/geonames.txt is not on the class path");
			return result;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			Place country = null;
			Place state = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|");
				Place place = new Place(f[1], f[2], f.length > 3 ? f[3] : null);
				places.put(place.id, place);
				if (f[0].equals("country")) {
					result.add(place);
					country = place;
					state = null;
				} else if (f[0].equals("state") && country != null) {
					country.children.add(place);
					state = place;
				} else if (f[0].equals("city") && state != null) {
					state.children.add(place);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read standin/geonames.txt", e);
		}
		return result;
	}

	private Map<String, Object> countryInfo() {
		List<Object> rows = new ArrayList<>();
		for (Place c : countries) {
			rows.add(obj("geonameId", Long.parseLong(c.id), "countryName", c.name, "countryCode", c.code));
		}
		return obj("geonames", rows);
	}

	private Map<String, Object> children(String geonameId) {
		Place parent = places.get(geonameId);
		List<Object> rows = new ArrayList<>();
		if (parent != null) {
			for (Place c : parent.children) {
				rows.add(obj("geonameId", Long.parseLong(c.id), "name", c.name, "toponymName", c.name));
			}
		}
		return obj("totalResultsCount", rows.size(), "geonames", rows);
	}

	// ---------------------------------------------------------------------------------------------
	// Tiny solid-colour PNGs for the seeded images

	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				byte[] row = new byte[1 + width * 3];
				for (int x = 0; x < width; x++) {
					row[1 + x * 3] = (byte) (rgb >> 16);
					row[2 + x * 3] = (byte) (rgb >> 8);
					row[3 + x * 3] = (byte) rgb;
				}
				for (int y = 0; y < height; y++) {
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
			ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height);
			header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
			chunk(out, "IHDR", header.array());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
