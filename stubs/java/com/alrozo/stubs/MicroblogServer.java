/*
 * Replacement for the microblog API server (Twitter's v1 XML API, or a StatusNet server speaking
 * it), which can't be had here. It serves exactly the calls AlrozoService makes, keeps users,
 * statuses, direct messages, favourites, friendships, lists and subscriptions in memory from a
 * seed file, checks basic authentication and answers in the same XML. Not part of the app.
 */
package com.alrozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MicroblogServer implements HttpHandler {

	public static class User {
		public final int id;
		public final String screenName;
		public String password;
		public String name = "";
		public String location = "";
		public String url = "";
		public String description = "";
		public final Set<User> friends = new LinkedHashSet<>();
		public final Set<User> followers = new LinkedHashSet<>();
		public final Set<Post> favorites = new LinkedHashSet<>();

		User(int id, String screenName, String password) {
			this.id = id;
			this.screenName = screenName;
			this.password = password;
		}
	}

	public static class Post {
		public final int id;
		public final User user;
		public final String text;
		public final Date created = new Date();
		public final Post retweetOf;

		Post(int id, User user, String text, Post retweetOf) {
			this.id = id;
			this.user = user;
			this.text = text;
			this.retweetOf = retweetOf;
		}
	}

	public static class Message {
		public final int id;
		public final User sender;
		public final User recipient;
		public final String text;
		public final Date created = new Date();

		Message(int id, User sender, User recipient, String text) {
			this.id = id;
			this.sender = sender;
			this.recipient = recipient;
			this.text = text;
		}
	}

	public static class UserList {
		public final int id;
		public final User owner;
		public final String name;
		public final String mode;
		public String description = "";
		public final Set<User> members = new LinkedHashSet<>();
		public final Set<User> subscribers = new LinkedHashSet<>();

		UserList(int id, User owner, String name, String mode) {
			this.id = id;
			this.owner = owner;
			this.name = name;
			this.mode = mode;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	/** Newest first. */
	public final List<Post> posts = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<UserList> lists = new ArrayList<>();
	private int nextId = 1;

	/**
	 * Reads the seed: one line each of "user name password Real name|location|url|description",
	 * "follows a b", "status name text", "dm from to text", "favorite name text" and
	 * "list owner name mode member...".
	 */
	public MicroblogServer(Path seed) throws IOException {
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] w = line.trim().split(" ", 4);
			switch (w[0]) {
			case "user":
				User u = new User(nextId++, w[1], w[2]);
				String[] about = (w.length > 3 ? w[3] : "").split("\\|", -1);
				u.name = about[0];
				u.location = about.length > 1 ? about[1] : "";
				u.url = about.length > 2 ? about[2] : "";
				u.description = about.length > 3 ? about[3] : "";
				users.put(u.screenName.toLowerCase(), u);
				break;
			case "follows":
				follow(user(w[1]), user(w[2]));
				break;
			case "status":
				posts.add(0, new Post(nextId++, user(w[1]), line.trim().split(" ", 3)[2], null));
				break;
			case "dm":
				messages.add(0, new Message(nextId++, user(w[1]), user(w[2]), w[3]));
				break;
			case "favorite":
				String text = line.trim().split(" ", 3)[2];
				for (Post p : posts)
					if (p.text.equals(text))
						user(w[1]).favorites.add(p);
				break;
			case "list":
				UserList list = new UserList(nextId++, user(w[1]), w[2], w[3].split(" ")[0]);
				for (String member : w[3].split(" "))
					if (user(member) != null)
						list.members.add(user(member));
				lists.add(list);
				break;
			case "google":
				// the photo hosts' accounts
				break;
			default:
				throw new IOException("unknown seed line: " + line);
			}
		}
	}

	public synchronized User user(String screenName) {
		return screenName == null ? null : users.get(screenName.toLowerCase());
	}

	private static void follow(User follower, User friend) {
		follower.friends.add(friend);
		friend.followers.add(follower);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Http http = new Http(exchange);
			// the API sits under the first path segment: /1/ for Twitter, /api/ for StatusNet
			String path = exchange.getRequestURI().getPath().replaceFirst("^/[^/]+/", "");
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI().getPath().replaceFirst("^(/[^/]+/).*", "$1");
			if (path.startsWith("profile_images/")) {
				User u = user(path.replaceAll("^profile_images/|\\.png$", ""));
				if (u == null)
					http.reply(404, "text/plain", "no such user");
				else
					http.reply(200, "image/png", picture(u));
				return;
			}
			// Only a Basic Authorization header checked against the seeded password is accepted
			// here, whereas the real v1 API also accepted OAuth-signed requests.
			User me = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (me == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"microblog\"");
				http.reply(401, "application/xml", error("Could not authenticate you."));
				return;
			}
			String answer = answer(http, me, path, base);
			if (answer == null)
				http.reply(404, "application/xml", error("Not found"));
			else if (answer.startsWith("<error>"))
				http.reply(403, "application/xml", answer);
			else
				http.reply(200, "application/xml", answer);
		} catch (RuntimeException e) {
			new Http(exchange).reply(500, "text/plain", String.valueOf(e));
		}
	}

	private User authenticate(String header) {
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] account = new String(Base64.getDecoder().decode(header.substring(6)),
				StandardCharsets.UTF_8).split(":", 2);
		User u = user(account[0]);
		return u != null && account.length == 2 && u.password.equals(account[1]) ? u : null;
	}

	private String answer(Http http, User me, String path, String base) throws IOException {
		Matcher m;
		// Only count and per_page are read, falling back to 20. since_id, max_id and page are
		// ignored, unlike the real API, which filters and pages timelines by them, so every call
		// starts from the newest status.
		int count = http.intParam("count", http.intParam("per_page", 20));
		boolean post = http.isPost();
		if (!post && path.equals("account/verify_credentials.xml"))
			return user(me, base);
		if (!post && path.equals("statuses/friends_timeline.xml"))
			return statuses(me, base, count, p -> p.user == me || me.friends.contains(p.user));
		// Here a mention is any status containing "@" plus the screen name in any case, so
		// "@alicex" also counts for alice. The real service matches whole screen names.
		if (!post && path.equals("statuses/mentions.xml"))
			return statuses(me, base, count, p -> p.text.toLowerCase().contains("@" + me.screenName.toLowerCase()));
		if (!post && path.equals("statuses/user_timeline.xml")) {
			User who = http.param("screen_name") == null ? me : user(http.param("screen_name"));
			return who == null ? null : statuses(me, base, count, p -> p.user == who);
		}
		if (!post && (m = match("favorites(?:/([^/]+))?\\.xml", path)) != null) {
			User who = m.group(1) == null ? me : user(m.group(1));
			return who == null ? null : statuses(me, base, count, who.favorites::contains);
		}
		if (!post && path.equals("direct_messages.xml")) {
			StringBuilder xml = new StringBuilder("<direct-messages type=\"array\">");
			int n = 0;
			for (Message dm : messages)
				if (dm.recipient == me && n++ < count)
					xml.append(message(dm, base));
			return xml.append("</direct-messages>").toString();
		}
		if (!post && (m = match("(friends|followers)/ids\\.xml", path)) != null) {
			StringBuilder xml = new StringBuilder("<ids>");
			for (User u : m.group(1).equals("friends") ? me.friends : me.followers)
				xml.append(tag("id", u.id));
			return xml.append("</ids>").toString();
		}
		if (!post && path.equals("users/show.xml")) {
			for (User u : users.values())
				if (String.valueOf(u.id).equals(http.param("user_id"))
						|| u.screenName.equalsIgnoreCase(String.valueOf(http.param("screen_name"))))
					return user(u, base);
			return null;
		}
		if (post && path.equals("statuses/update.xml")) {
			String text = http.param("status") == null ? null : http.param("status").trim();
			if (text == null || text.isEmpty() || text.length() > 140)
				return error("Status is missing or over 140 characters.");
			Post p = new Post(nextId++, me, text, null);
			posts.add(0, p);
			return status(p, me, base);
		}
		if (post && (m = match("statuses/(retweet|destroy)/(\\d+)\\.xml", path)) != null) {
			Post p = post(m.group(2));
			if (p == null)
				return null;
			if (m.group(1).equals("destroy")) {
				if (p.user != me)
					return error("You may not delete another user's status.");
				posts.remove(p);
				return status(p, me, base);
			}
			Post retweet = new Post(nextId++, me, "RT @" + p.user.screenName + ": " + p.text, p);
			posts.add(0, retweet);
			return status(retweet, me, base);
		}
		if (post && (m = match("favorites/(create|destroy)/(\\d+)\\.xml", path)) != null) {
			Post p = post(m.group(2));
			if (p == null)
				return null;
			if (m.group(1).equals("create"))
				me.favorites.add(p);
			else
				me.favorites.remove(p);
			return status(p, me, base);
		}
		if (post && path.equals("direct_messages/new.xml")) {
			User to = user(http.param("user"));
			if (to == null || http.param("text") == null || http.param("text").isEmpty())
				return null;
			Message dm = new Message(nextId++, me, to, http.param("text"));
			messages.add(0, dm);
			return message(dm, base);
		}
		if (post && (m = match("direct_messages/destroy/(\\d+)\\.xml", path)) != null) {
			for (Message dm : messages)
				if (String.valueOf(dm.id).equals(m.group(1)) && (dm.recipient == me || dm.sender == me)) {
					messages.remove(dm);
					return message(dm, base);
				}
			return null;
		}
		if (post && (m = match("friendships/(create|destroy)/([^/]+)\\.xml", path)) != null) {
			User friend = user(m.group(2));
			if (friend == null || friend == me)
				return null;
			if (m.group(1).equals("create")) {
				follow(me, friend);
			} else {
				me.friends.remove(friend);
				friend.followers.remove(me);
			}
			return user(friend, base);
		}
		if ((m = match("([^/]+)/lists\\.xml", path)) != null) {
			User owner = user(m.group(1));
			if (owner == null)
				return null;
			if (post) {
				if (owner != me || http.param("name") == null || http.param("name").isEmpty())
					return error("You may only create your own lists.");
				UserList list = new UserList(nextId++, me, http.param("name"),
						"private".equals(http.param("mode")) ? "private" : "public");
				lists.add(list);
				return list(list, base);
			}
			return lists(base, l -> l.owner == owner && (l.mode.equals("public") || owner == me));
		}
		if (!post && (m = match("([^/]+)/lists/subscriptions\\.xml", path)) != null) {
			User who = user(m.group(1));
			return who == null ? null : lists(base, l -> l.subscribers.contains(who));
		}
		if (!post && (m = match("([^/]+)/lists/(\\d+)/statuses\\.xml", path)) != null) {
			UserList list = list(m.group(1), m.group(2));
			return list == null ? null : statuses(me, base, count, p -> list.members.contains(p.user));
		}
		if (post && (m = match("([^/]+)/(\\d+)/subscribers\\.xml", path)) != null) {
			UserList list = list(m.group(1), m.group(2));
			if (list == null)
				return null;
			list.subscribers.add(me);
			return list(list, base);
		}
		return null;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private Post post(String id) {
		for (Post p : posts)
			if (String.valueOf(p.id).equals(id))
				return p;
		return null;
	}

	private UserList list(String owner, String id) {
		for (UserList l : lists)
			if (l.owner.screenName.equalsIgnoreCase(owner) && String.valueOf(l.id).equals(id))
				return l;
		return null;
	}

	private String statuses(User me, String base, int count, Predicate<Post> which) {
		StringBuilder xml = new StringBuilder("<statuses type=\"array\">");
		int n = 0;
		for (Post p : posts)
			if (which.test(p) && n++ < count)
				xml.append(status(p, me, base));
		return xml.append("</statuses>").toString();
	}

	private String lists(String base, Predicate<UserList> which) {
		StringBuilder xml = new StringBuilder("<lists_list><lists type=\"array\">");
		for (UserList l : lists)
			if (which.test(l))
				xml.append(list(l, base));
		return xml.append("</lists></lists_list>").toString();
	}

	private String status(Post p, User me, String base) {
		// source is always "web" and favorited is judged for the caller, whereas the real API
		// names the client that posted each status.
		return "<status>" + tag("created_at", date(p.created)) + tag("id", p.id) + tag("text", p.text)
				+ tag("source", "web") + tag("favorited", me.favorites.contains(p)) + user(p.user, base)
				+ (p.retweetOf == null ? "" : status(p.retweetOf, me, base).replace("status>", "retweeted_status>"))
				+ "</status>";
	}

	private String message(Message dm, String base) {
		return "<direct_message>" + tag("id", dm.id) + tag("sender_id", dm.sender.id) + tag("text", dm.text)
				+ tag("recipient_id", dm.recipient.id) + tag("created_at", date(dm.created))
				+ tag("sender_screen_name", dm.sender.screenName)
				+ tag("recipient_screen_name", dm.recipient.screenName)
				+ user(dm.sender, base).replace("user>", "sender>")
				+ user(dm.recipient, base).replace("user>", "recipient>") + "</direct_message>";
	}

	private String list(UserList l, String base) {
		return "<list>" + tag("id", l.id) + tag("name", l.name) + tag("full_name", "@" + l.owner.screenName + "/" + l.name)
				+ tag("slug", l.name) + tag("description", l.description) + tag("subscriber_count", l.subscribers.size())
				+ tag("member_count", l.members.size()) + tag("uri", "/" + l.owner.screenName + "/" + l.name)
				+ tag("mode", l.mode) + user(l.owner, base) + "</list>";
	}

	private String user(User u, String base) {
		int statuses = 0;
		for (Post p : posts)
			if (p.user == u)
				statuses++;
		// protected is always false and every account's created_at is the epoch, whereas the real
		// API reports each account's own setting and creation time.
		return "<user>" + tag("id", u.id) + tag("name", u.name) + tag("screen_name", u.screenName)
				+ tag("location", u.location) + tag("description", u.description)
				+ tag("profile_image_url", base + "profile_images/" + u.screenName + ".png") + tag("url", u.url)
				+ tag("protected", false) + tag("followers_count", u.followers.size())
				+ tag("friends_count", u.friends.size()) + tag("created_at", date(new Date(0)))
				+ tag("favourites_count", u.favorites.size()) + tag("statuses_count", statuses) + "</user>";
	}

	private static String error(String message) {
		return "<error>" + Http.escape(message) + "</error>";
	}

	private static String tag(String name, Object value) {
		return "<" + name + ">" + Http.escape(String.valueOf(value)) + "</" + name + ">";
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		return format.format(date);
	}

	/** A small square in a colour of the user's own. */
	private static byte[] picture(User u) throws IOException {
		// A profile picture is a 48-pixel square of one colour derived from the screen name's
		// hash, not the image a user uploaded as on the real service.
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.floorMod(u.screenName.hashCode() * 47, 360) / 360f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
