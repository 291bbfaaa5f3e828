/*
 * Stand-in for the web servers the app reads: the network time (the Date header of any page)
 * and the update download (/apk/DKlock.apk). A small HTTP server on 127.0.0.1 that the app
 * reaches as its HTTP proxy, so the URLs in the code stay as written.
 */
package com.garveza.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeServer {

	private final ServerSocket server;
	private volatile byte[] apk = new byte[0];
	/** How long each answer is held back, in milliseconds: a slow network. */
	public volatile long delay;
	/** Requests answered so far. */
	public final AtomicInteger requests = new AtomicInteger();

	/** Starts the server and points the JVM's HTTP proxy at it. */
	public TimeServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "time-server");
		thread.setDaemon(true);
		thread.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
	}

	/** The file served at /apk/DKlock.apk. */
	public void serveApk(byte[] file) {
		apk = file;
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String[] request = in.readLine().split(" ");
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					// headers are not needed
				}
				Thread.sleep(delay);
				// Every path but the apk gets 200 with an empty body; the method and headers are
				// ignored.
				byte[] body = "/apk/DKlock.apk".equals(URI.create(request[1]).getPath()) ? apk : new byte[0];
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nDate: " + format.format(new Date()) + "\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
				requests.incrementAndGet();
			} catch (IOException | InterruptedException e) {
				// closed by stop(), or a client that went away
			}
		}
	}

	/** Stops the server; the proxy then points at a port where nothing listens. */
	public void stop() throws IOException {
		server.close();
		System.setProperty("http.proxyPort", "9");
	}
}
