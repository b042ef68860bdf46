/*
 * Replacements for the photo hosts, which can't be had here: Picasa Web Albums (albums and photo
 * uploads), Flickr (its REST calls and the upload) and Moby (the upload, with the microblog
 * account). They keep what they receive and answer with its ids and URLs. Google's ClientLogin
 * (with its captcha step) and Flickr's frob and token sign-in are sign-in services: these are
 * plain stand-ins for them. Not part of the app.
 */
package com.alrozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PhotoHosts {

	/** A picture a host received. */
	public static class Photo {
		public final String host;
		public final String id;
		public final String title;
		public final String description;
		public final byte[] data;
		public final String url;

		Photo(String host, String id, String title, String description, byte[] data, String url) {
			this.host = host;
			this.id = id;
			this.title = title;
			this.description = description;
			this.data = data;
			this.url = url;
		}
	}

	public final List<Photo> photos = new ArrayList<>();
	/** Picasa albums: id to title. */
	public final Map<String, String> albums = new HashMap<>();
	/** The answer of each captcha asked, by its token. */
	public final Map<String, String> captchas = new HashMap<>();

	private MicroblogServer microblog;
	private final Map<String, String> googleAccounts = new HashMap<>();
	private final Set<String> captchaAccounts = new HashSet<>();
	private final Set<String> googleTokens = new HashSet<>();
	private final Set<String> frobs = new HashSet<>();
	private final Set<String> flickrTokens = new HashSet<>();
	private final Random random = new Random();
	private int nextId = 1;

	/**
	 * Reads the Google accounts from the seed's "google email password [captcha]" lines.
	 */
	public PhotoHosts(Path seed, MicroblogServer microblog) throws IOException {
		this.microblog = microblog;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			String[] w = line.trim().split(" ");
			if (w[0].equals("google")) {
				googleAccounts.put(w[1], w[2]);
				if (w.length > 3 && w[3].equals("captcha"))
					captchaAccounts.add(w[1]);
			}
		}
	}

	private String token() {
		return Long.toString(Math.abs(random.nextLong()), 36);
	}

	/** ClientLogin: an auth token for a right password, a captcha first where the account asks. */
	public final HttpHandler clientLogin = handler((exchange, http) -> {
		String email = http.param("Email");
		String password = googleAccounts.get(email);
		if (password == null || !password.equals(http.param("Passwd"))) {
			http.reply(403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String token = http.param("logintoken");
		if (captchaAccounts.contains(email) && (token == null || captchas.get(token) == null
				|| !captchas.get(token).equalsIgnoreCase(String.valueOf(http.param("logincaptcha"))))) {
			String captchaToken = token();
			captchas.put(captchaToken, token().substring(0, 5));
			// The captcha demand is answered with status 200, unlike Google's ClientLogin, which
			// sends Error=CaptchaRequired with the 403 of a failed login.
			http.reply(200, "text/plain", "Error=CaptchaRequired\nCaptchaToken=" + captchaToken
					+ "\nCaptchaUrl=Captcha?ctoken=" + captchaToken + "\n");
			return;
		}
		String auth = token();
		googleTokens.add(auth);
		http.reply(200, "text/plain", "SID=" + token() + "\nLSID=" + token() + "\nAuth=" + auth + "\n");
	});

	/** The captcha's picture: a pattern of its own; the answer is kept in captchas. */
	public final HttpHandler captchaImage = handler((exchange, http) -> {
		String answer = captchas.get(http.param("ctoken"));
		if (answer == null) {
			http.reply(404, "text/plain", "no such captcha");
			return;
		}
		BufferedImage image = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, answer.charAt(x / 20) * 0x10101 * ((x + y) % 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		http.reply(200, "image/png", out.toByteArray());
	});

	/** Picasa Web Albums: a new album, or a photo into an album. */
	public final HttpHandler picasa = handler((exchange, http) -> {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!googleTokens.contains(authorization.replaceFirst("^GoogleLogin auth=", ""))) {
			http.reply(403, "text/plain", "Token invalid");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/data/feed/api/user/", "").split("/");
		String head = "<?xml version='1.0' encoding='UTF-8'?><entry xmlns='http://www.w3.org/2005/Atom'>";
		if (path.length == 1) {
			String title = between(new String(http.body, StandardCharsets.UTF_8), "<title type='text'>", "</title>");
			String albumId = String.valueOf(nextId++);
			albums.put(albumId, title);
			http.reply(201, "application/atom+xml", head + "<id>https://picasaweb.google.com/data/entry/api/user/"
					+ path[0] + "/albumid/" + albumId + "</id><title type='text'>" + title + "</title></entry>");
			return;
		}
		String albumId = path.length > 2 ? path[2] : "";
		if (!albums.containsKey(albumId)) {
			http.reply(404, "text/plain", "No album found.");
			return;
		}
		byte[] picture = null;
		String entry = "";
		for (Map.Entry<String, byte[]> part : http.parts.entrySet()) {
			String text = new String(part.getValue(), StandardCharsets.UTF_8);
			if (text.startsWith("<entry"))
				entry = text;
			else
				picture = part.getValue();
		}
		if (picture == null) {
			http.reply(400, "text/plain", "No photo.");
			return;
		}
		Element atom;
		try {
			atom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(entry))).getDocumentElement();
		} catch (Exception e) {
			http.reply(400, "text/plain", "Malformed entry: " + e.getMessage());
			return;
		}
		String photoId = String.valueOf(nextId++);
		String url = "https://picasaweb.google.com/data/media/" + albumId + "/" + photoId + ".jpg";
		photos.add(new Photo("picasa", photoId, text(atom, "title"), text(atom, "summary"), picture, url));
		http.reply(201, "application/atom+xml", head + "<id>https://picasaweb.google.com/data/entry/api/user/default/albumid/"
				+ albumId + "/photoid/" + photoId + "</id><content type='image/jpeg' src='" + url + "'/></entry>");
	});

	/** Flickr's REST calls: the frob and token sign-in and the upload status. */
	public final HttpHandler flickrRest = handler((exchange, http) -> {
		String method = String.valueOf(http.param("method"));
		String answer;
		if (method.equals("flickr.auth.getFrob")) {
			String frob = token();
			frobs.add(frob);
			answer = "<frob>" + frob + "</frob>";
		} else if (method.equals("flickr.auth.getToken") && frobs.remove(http.param("frob"))) {
			String token = "72157" + Math.abs(random.nextLong());
			flickrTokens.add(token);
			answer = "<auth><token>" + token + "</token><perms>write</perms>"
					+ "<user nsid=\"10000001@N00\" username=\"alrozo\" fullname=\"\" /></auth>";
		} else if (method.equals("flickr.people.getUploadStatus") && flickrTokens.contains(http.param("auth_token"))) {
			answer = "<user id=\"10000001@N00\" ispro=\"0\"><username>alrozo</username></user>";
		} else {
			http.reply(200, "text/xml", "<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\" /></rsp>");
			return;
		}
		http.reply(200, "text/xml", "<rsp stat=\"ok\">" + answer + "</rsp>");
	});

	/** Flickr's upload. */
	public final HttpHandler flickrUpload = handler((exchange, http) -> {
		// api_sig only has to be present and is never checked against the call's arguments, unlike
		// Flickr, which rejects a call whose signature does not match.
		if (!flickrTokens.contains(http.param("auth_token")) || http.param("api_sig") == null
				|| http.parts.get("photo") == null) {
			http.reply(200, "text/xml", "<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\" /></rsp>");
			return;
		}
		String photoId = String.valueOf(nextId++);
		photos.add(new Photo("flickr", photoId, http.param("title"), http.param("description"),
				http.parts.get("photo"), "http://www.flickr.com/photos/10000001@N00/" + photoId));
		http.reply(200, "text/xml", "<rsp stat=\"ok\"><photoid>" + photoId + "</photoid></rsp>");
	});

	/** Moby's upload, with the microblog account. */
	public final HttpHandler moby = handler((exchange, http) -> {
		MicroblogServer.User user = microblog.user(http.param("u"));
		if (user == null || !user.password.equals(http.param("p")) || http.parts.get("i") == null) {
			http.reply(401, "text/xml", "<rsp><err msg=\"Invalid username or password\" /></rsp>");
			return;
		}
		String mediaId = String.valueOf(nextId++);
		String url = "http://moby.to/" + mediaId;
		photos.add(new Photo("moby", mediaId, http.param("t"), http.param("d"), http.parts.get("i"), url));
		http.reply(200, "text/xml", "<rsp><media><mediaid>" + mediaId + "</mediaid><mediaurl>" + url
				+ "</mediaurl></media></rsp>");
	});

	private interface Handling {
		void handle(HttpExchange exchange, Http http) throws IOException;
	}

	private HttpHandler handler(Handling handling) {
		return exchange -> {
			synchronized (PhotoHosts.this) {
				handling.handle(exchange, new Http(exchange));
			}
		};
	}

	private static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static String between(String text, String from, String to) {
		int start = text.indexOf(from);
		int end = text.indexOf(to, start + 1);
		return start < 0 || end < 0 ? "" : text.substring(start + from.length(), end);
	}
}
