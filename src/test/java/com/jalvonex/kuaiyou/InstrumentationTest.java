/*
 * Checks the SDK's instrumentation wrappers around HTTP clients, sockets, WebView and
 * Activity.setContentView, both while Proxy runs and after it stops. While it runs, responses
 * fetched through the wrappers carry the tunnel's Via value, sockets connect to the tunnel's local
 * port, and WebView loads set the http.proxyHost and http.proxyPort system properties. After stop,
 * responses have no Via header, sockets go to the target port and the properties are cleared.
 * Proxy.stop runs after each test so a proxy started in one test does not carry into the next.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.tm.sdk.instrumentation.ActivityInstrumentation;
import com.tm.sdk.instrumentation.CommonsHttpClientInstrumentation;
import com.tm.sdk.instrumentation.HttpInstrumentation;
import com.tm.sdk.instrumentation.TcpInstrumentation;
import com.tm.sdk.instrumentation.WebviewInstrumentation;
import com.tm.sdk.proxy.Proxy;

/** The SDK's instrumentation helpers: through the running proxy's tunnel, direct when it is not running. */
@RunWith(RobolectricTestRunner.class)
public class InstrumentationTest {
	private static final String PAGE = "http://www.bjtime.cn/";
	/**
	 * The Via value that marks a response as having passed through the tunnel, while a direct
	 * response has no Via header.
	 */
	private static final String VIA = "1.1 mtunnel";

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so later tests start without a running proxy.
		Proxy.stop();
	}

	/** URLConnection, Apache HttpClient and commons-httpclient requests reach the backend through the tunnel (its Via), then direct. */
	@Test
	public void httpHelpersUseTunnelWhileRunning() throws Exception {
		// The same Apache client is reused after stop, so the direct check also shows the wrapper
		// left that client's own settings pointing past the tunnel.
		DefaultHttpClient apache = new DefaultHttpClient();
		assertEquals(0, Proxy.start(RuntimeEnvironment.getApplication(), null));
		assertEquals(VIA, urlConnectionVia());
		assertEquals(VIA, apacheVia(apache));
		assertEquals(VIA, commonsVia());

		// After stop the same helpers must reach the page directly, so each one returns no Via
		// header.
		Proxy.stop();
		assertNull(urlConnectionVia());
		assertNull(apacheVia(apache));
		assertNull(commonsVia());
	}

	/** Sockets made by the helpers go to the tunnel, which relays their bytes to the named host; direct when stopped. */
	@Test
	public void tcpHelpersMapSocketsToTunnel() throws Exception {
		Proxy.start(RuntimeEnvironment.getApplication(), null);
		// The tunnel's local port is what wrapped sockets should connect to instead of port 80.
		int tunnel = Proxy.getAddress().getPort();
		assertFetches(TcpInstrumentation.newSocket("www.bjtime.cn", 80), tunnel);
		assertFetches(TcpInstrumentation.createSocket(SocketFactory.getDefault(), "www.bjtime.cn", 80), tunnel);
		Socket plain = new Socket();
		// TcpInstrumentation.connect redirects the connection of a plainly constructed,
		// unconnected Socket, so it also lands on the tunnel.
		TcpInstrumentation.connect(plain, new InetSocketAddress("www.bjtime.cn", 80));
		assertFetches(plain, tunnel);

		Proxy.stop();
		// With the proxy stopped, the wrapped socket connects straight to port 80.
		assertFetches(TcpInstrumentation.newSocket("www.bjtime.cn", 80), 80);
		// a refused connection is an error, not a missing socket
		int closed;
		// The port comes from a server socket that is closed at once, so nothing listens there and
		// a connection to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			// The wrapper must throw ConnectException here rather than return without a socket.
			TcpInstrumentation.createSocket("127.0.0.1", closed, Socket.class.getName());
			fail("no socket and no error");
		} catch (ConnectException expected) {
		}
	}

	/** setContentView starts the proxy and sets the layout; WebView loads then use the tunnel as proxy, cleared once stopped. */
	@Test
	public void activityStartsProxyAndWebviewUsesIt() throws Exception {
		// READ_PHONE_STATE is granted here, and the last test covers the case without it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The wrapped setContentView both inflates the layout, shown by finding the view pager,
		// and starts the proxy whose port is read next.
		ActivityInstrumentation.setContentView(activity, R.layout.guide);
		assertNotNull(activity.findViewById(R.id.viewpager));
		String port = String.valueOf(Proxy.getAddress().getPort());

		WebView web = new WebView(activity);
		WebviewInstrumentation.loadUrl(web, PAGE);
		// The WebView still receives the URL unchanged, and only the JVM proxy properties change.
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals(port, System.getProperty("http.proxyPort"));

		Proxy.stop();
		WebviewInstrumentation.loadUrl(web, PAGE);
		// After stop, a new load clears http.proxyHost instead of leaving the tunnel address set.
		assertNull(System.getProperty("http.proxyHost"));
	}

	/** Without the phone-state permission setContentView still starts the proxy and sets the layout. */
	@Test
	public void activityWithoutPhonePermissionSetsLayout() throws Exception {
		// Denies READ_PHONE_STATE through the shadowed TelephonyManager, so reading phone state is
		// refused.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		ActivityInstrumentation.setContentView(activity, R.layout.guide);
		assertNotNull(activity.findViewById(R.id.viewpager));
		// A non-null address shows the proxy started despite the refused permission.
		assertNotNull(Proxy.getAddress());
	}

	private static String urlConnectionVia() throws Exception {
		HttpURLConnection c = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(PAGE));
		assertEquals(200, c.getResponseCode());
		// The body stream is closed before the header is read, and getHeaderField gives null when
		// the response has no Via header.
		c.getInputStream().close();
		return c.getHeaderField("Via");
	}

	private static String apacheVia(DefaultHttpClient client) throws Exception {
		HttpResponse r = HttpInstrumentation.execute(client, new HttpGet(PAGE));
		assertEquals(200, r.getStatusLine().getStatusCode());
		// Consuming the entity releases the connection so the same client can be used again by the
		// later call.
		r.getEntity().consumeContent();
		Header via = r.getFirstHeader("Via");
		return via == null ? null : via.getValue();
	}

	private static String commonsVia() throws Exception {
		GetMethod get = new GetMethod(PAGE);
		assertEquals(200, CommonsHttpClientInstrumentation.executeMethod(new org.apache.commons.httpclient.HttpClient(), null, get, null));
		get.releaseConnection();
		org.apache.commons.httpclient.Header via = get.getResponseHeader("Via");
		return via == null ? null : via.getValue();
	}

	/**
	 * Checks the socket's remote port, then sends a raw HTTP/1.0 request and expects a 200 status
	 * line back, showing the bytes were relayed to the host, and closes the socket through
	 * TcpInstrumentation.closeSocket.
	 */
	private static void assertFetches(Socket socket, int port) throws Exception {
		assertEquals(port, socket.getPort());
		socket.getOutputStream().write("GET / HTTP/1.0\r\nHost: www.bjtime.cn\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(SdkTest.read(socket.getInputStream()).startsWith("HTTP/1.1 200"));
		TcpInstrumentation.closeSocket(socket);
	}
}
