/*
 * Starts the replacement servers of stubs/ on this machine's loopback only: HTTP on port 80 and
 * HTTPS on port 443, where the JVM hosts file stubs/hosts sends the host names that the app's
 * code writes. Not part of the app.
 */
package com.alrozo.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {

	public final MicroblogServer microblog;
	public final PhotoHosts photoHosts;
	private final HttpServer http;
	private final HttpsServer https;

	/**
	 * Reads the seed and starts the servers; the microblog API answers under /1/ (Twitter's
	 * domain string) and /api/ (a StatusNet server name such as localhost/api).
	 */
	public Stubs(Path seed, Path keyStore) throws Exception {
		microblog = new MicroblogServer(seed);
		photoHosts = new PhotoHosts(seed, microblog);
		InetAddress loopback = InetAddress.getLoopbackAddress();

		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		http.createContext("/1/", microblog);
		http.createContext("/api/", microblog);
		http.createContext("/accounts/Captcha", photoHosts.captchaImage);
		http.createContext("/services/rest/", photoHosts.flickrRest);
		http.createContext("/services/upload/", photoHosts.flickrUpload);

		char[] password = "alrozo".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/accounts/ClientLogin", photoHosts.clientLogin);
		https.createContext("/data/feed/api/user/", photoHosts.picasa);
		https.createContext("/", photoHosts.moby);

		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** java com.alrozo.stubs.Stubs [seed [keystore]]: runs until stopped. */
	public static void main(String[] args) throws Exception {
		new Stubs(Paths.get(args.length > 0 ? args[0] : "stubs/seed.txt"),
				Paths.get(args.length > 1 ? args[1] : "stubs/stubs.p12"));
		System.out.println("stand-ins listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
	}
}
