/*
 * Stands in for the native mtunnel engine (the local proxy tunnel), which can't be had.
 * It listens on 127.0.0.1 at an ephemeral port and relays what comes to it straight to the
 * destination: sockets recorded with addPortMapping (raw bytes, so TLS too), CONNECT host:port,
 * plain proxy requests (GET http://host/path) and the /host/path form of Proxy.getProxifiedUrl.
 * Each HTTP request is sent with "Connection: close", one request per connection. Settings,
 * custom headers and the direct flag are kept as given; there is no remote proxy behind it.
 */
package com.mato.android.matoid.service.mtunnel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpHandler {
	private static final String LOCAL_IP = "127.0.0.1";
	// how long a connection may stay silent with no port mapping before it is dropped
	private static final int MAPPING_WAIT_MS = 30000;

	private static volatile int localPort;
	private static volatile int priority;
	private static volatile int threadCount;
	private static final AtomicInteger activeConnections = new AtomicInteger();
	// app socket's local port -> where its bytes go
	private static final Map<Integer, InetSocketAddress> portMappings = new ConcurrentHashMap<Integer, InetSocketAddress>();

	private final Thread thread = new Thread(this::serve, "mtunnel");
	private final Map<Integer, byte[]> settings = new ConcurrentHashMap<Integer, byte[]>();
	private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
	private volatile String[] customHeaders = new String[0];
	private volatile boolean direct;
	private volatile int bufferSize = 8192;
	private volatile ServerSocket server;
	private volatile boolean terminated;

	public HttpHandler() {
		thread.setDaemon(true);
	}

	public static boolean isAvailable() {
		return true;
	}

	/** 0 until a handler has bound its port, and again once it has stopped. */
	public static int getLocalPort() {
		return localPort;
	}

	public static void setPriority(int p) {
		priority = p;
	}

	public static void setThreadCount(int count) {
		threadCount = count;
	}

	public static int getActiveConnections() {
		return activeConnections.get();
	}

	public static void addPortMapping(String host, int port, int localPort) {
		portMappings.put(localPort, InetSocketAddress.createUnresolved(host, port));
	}

	public static void removePortMapping(int localPort) {
		portMappings.remove(localPort);
	}

	public void start() {
		thread.start();
	}

	public void join(long millis) throws InterruptedException {
		thread.join(millis);
	}

	public boolean isAlive() {
		return thread.isAlive();
	}

	public void interrupt() {
		thread.interrupt();
	}

	public void setSettings(byte[] settings, int networkType, boolean force) {
		this.settings.put(networkType, settings);
	}

	/** Settings are read from the stored bytes when needed, so there is nothing to reload. */
	public void reload(boolean force) {
	}

	public void setCustomHeaders(String[] headers, int count) {
		String[] copy = new String[count];
		System.arraycopy(headers, 0, copy, 0, count);
		customHeaders = copy;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public void setBufferSize(int size) {
		bufferSize = size;
	}

	/** Stops listening and closes every relayed connection; the thread then ends. */
	public void terminate() {
		terminated = true;
		closeQuietly(server);
	}

	public String convertUrl(String url) {
		return proxifyUrl(url, "", 0);
	}

	/** scheme://host/path -> scheme://127.0.0.1:port/host/path, as Proxy.getProxifiedUrl does. */
	public String proxifyUrl(String url, String unused, int unusedFlags) {
		int i = url.indexOf("://");
		String scheme = i < 0 ? "" : url.substring(0, i + 3);
		return scheme + LOCAL_IP + ":" + localPort + "/" + url.substring(i < 0 ? 0 : i + 3);
	}

	private void serve() {
		ServerSocket ss;
		try {
			ss = new ServerSocket(0, 50, InetAddress.getByName(LOCAL_IP));
		} catch (IOException e) {
			return;
		}
		server = ss;
		int port = ss.getLocalPort();
		localPort = port;
		try {
			while (!terminated) {
				Socket client = ss.accept();
				Thread t = new Thread(() -> handle(client), "mtunnel-" + client.getPort());
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed by terminate
		} finally {
			closeQuietly(ss);
			for (Socket s : openSockets) {
				closeQuietly(s);
			}
			if (localPort == port) {
				localPort = 0;
			}
		}
	}

	private void handle(Socket client) {
		activeConnections.incrementAndGet();
		openSockets.add(client);
		Socket dest = null;
		try {
			InputStream in = client.getInputStream();
			byte[] first = new byte[bufferSize];
			int n = 0;
			// Instrumented sockets are mapped just after they connect, before they send anything:
			// wait for the mapping or for the first bytes.
			InetSocketAddress mapped = portMappings.get(client.getPort());
			client.setSoTimeout(200);
			long deadline = System.currentTimeMillis() + MAPPING_WAIT_MS;
			while (mapped == null) {
				try {
					n = in.read(first);
					break;
				} catch (SocketTimeoutException e) {
					if (System.currentTimeMillis() > deadline) {
						return;
					}
					mapped = portMappings.get(client.getPort());
				}
			}
			client.setSoTimeout(0);
			if (n < 0) {
				return;
			}
			if (mapped == null) {
				mapped = portMappings.get(client.getPort());
			}
			InputStream clientIn = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(first, 0, n), in));
			OutputStream clientOut = client.getOutputStream();
			if (mapped != null) {
				dest = open(mapped);
				relay(clientIn, dest, dest.getInputStream(), clientOut);
				return;
			}
			String head = readHead(clientIn);
			if (head == null) {
				return;
			}
			String[] lines = head.split("\r\n");
			String[] request = lines[0].split(" ");
			if (request.length != 3) {
				reply(clientOut, "400 Bad Request");
				return;
			}
			if (request[0].equals("CONNECT")) {
				dest = openOrReply(authority(request[1], 443), clientOut);
				if (dest != null) {
					clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					relay(clientIn, dest, dest.getInputStream(), clientOut);
				}
				return;
			}
			// http://host[:port]/path (proxy form) or /host[:port]/path (proxified URL)
			String target = request[1];
			String rest = target.startsWith("http://") ? target.substring(7) : target.startsWith("/") ? target.substring(1) : null;
			if (rest == null || rest.isEmpty()) {
				reply(clientOut, "400 Bad Request");
				return;
			}
			int slash = rest.indexOf('/');
			String host = slash < 0 ? rest : rest.substring(0, slash);
			String path = slash < 0 ? "/" : rest.substring(slash);
			dest = openOrReply(authority(host, 80), clientOut);
			if (dest == null) {
				return;
			}
			String requestHead = request[0] + " " + path + " " + request[2] + "\r\nHost: " + host;
			dest.getOutputStream().write(rewriteHead(requestHead, lines, "Host"));
			InputStream destIn = new BufferedInputStream(dest.getInputStream());
			pumpInBackground(clientIn, dest);
			String responseHead = readHead(destIn);
			if (responseHead != null) {
				String[] responseLines = responseHead.split("\r\n");
				clientOut.write(rewriteHead(responseLines[0], responseLines, null));
				pump(destIn, clientOut);
			}
		} catch (IOException e) {
			// the connection ends
		} finally {
			closeQuietly(client);
			closeQuietly(dest);
			openSockets.remove(client);
			activeConnections.decrementAndGet();
		}
	}

	private static InetSocketAddress authority(String hostPort, int defaultPort) {
		int colon = hostPort.lastIndexOf(':');
		if (colon > hostPort.lastIndexOf(']')) {
			return InetSocketAddress.createUnresolved(hostPort.substring(0, colon).replace("[", "").replace("]", ""),
					Integer.parseInt(hostPort.substring(colon + 1)));
		}
		return InetSocketAddress.createUnresolved(hostPort.replace("[", "").replace("]", ""), defaultPort);
	}

	private Socket open(InetSocketAddress address) throws IOException {
		Socket s = new Socket(address.getHostString(), address.getPort());
		openSockets.add(s);
		return s;
	}

	private Socket openOrReply(InetSocketAddress address, OutputStream clientOut) throws IOException {
		try {
			return open(address);
		} catch (IOException e) {
			reply(clientOut, "502 Bad Gateway");
			return null;
		}
	}

	private static void reply(OutputStream out, String status) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/** The first line, the header lines without the connection headers (and without dropHeader), then Via and Connection: close. */
	private static byte[] rewriteHead(String firstLine, String[] lines, String dropHeader) {
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			String name = colon < 0 ? lines[i] : lines[i].substring(0, colon).trim();
			if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")
					&& !name.equalsIgnoreCase("Keep-Alive") && !name.equalsIgnoreCase(dropHeader)) {
				sb.append(lines[i]).append("\r\n");
			}
		}
		sb.append("Via: 1.1 mtunnel\r\nConnection: close\r\n\r\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Reads up to the blank line; the head without it, or null at end of stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0 || head.size() > 65536) {
				return null;
			}
			head.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		String s = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.substring(0, s.length() - 4);
	}

	/** Both directions; when the destination side ends, handle closes both sockets. */
	private void relay(InputStream clientIn, Socket dest, InputStream destIn, OutputStream clientOut) {
		pumpInBackground(clientIn, dest);
		pump(destIn, clientOut);
	}

	private void pumpInBackground(InputStream from, Socket to) {
		Thread t = new Thread(() -> {
			try {
				pump(from, to.getOutputStream());
				to.shutdownOutput();
			} catch (IOException e) {
				// the other side closed
			}
		}, "mtunnel-up");
		t.setDaemon(true);
		t.start();
	}

	private void pump(InputStream in, OutputStream out) {
		byte[] buf = new byte[bufferSize];
		try {
			for (int n; (n = in.read(buf)) >= 0; ) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the other side closed
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
