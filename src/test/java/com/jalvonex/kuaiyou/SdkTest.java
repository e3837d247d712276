package com.jalvonex.kuaiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.tm.sdk.proxy.Address;
import com.tm.sdk.proxy.Proxy;

/** The bundled SDK's public calls (com.tm.sdk.proxy.Proxy) against the local tunnel and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

	@Before
	public void setUp() {
		backend.BackendServer.start();
	}

	@After
	public void tearDown() {
		Proxy.stop();
	}

	/** README's path: start with a Context, read the address, fetch a page through getProxifiedUrl, stop; then again. */
	@Test
	public void startFetchThroughTunnelStopAndStartAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 2; round++) {
			assertEquals(0, Proxy.start(context, null));
			Address address = Proxy.getAddress();
			assertEquals("127.0.0.1", address.getHost());
			String url = Proxy.getProxifiedUrl("http://www.bjtime.cn/");
			assertEquals("http://127.0.0.1:" + address.getPort() + "/www.bjtime.cn/", url);
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, page.getResponseCode());
			assertEquals("1.1 mtunnel", page.getHeaderField("Via"));
			java.time.Instant.parse(read(page.getInputStream())); // the time page's body

			Proxy.stop();
			assertNull(Proxy.getAddress());
			assertEquals("http://www.bjtime.cn/", Proxy.getProxifiedUrl("http://www.bjtime.cn/"));
			try {
				new URL(url).openConnection().connect();
				fail("the tunnel still listens after stop");
			} catch (IOException expected) {
			}
		}
	}

	/** connect gives a socket through the tunnel to the named host and port (also after update), close releases it; none when stopped. */
	@Test
	public void connectAndCloseOnlyWhileRunning() throws Exception {
		assertNull(Proxy.connect("www.bjtime.cn", 80, 0));
		Proxy.start(RuntimeEnvironment.getApplication(), null);
		Proxy.update();
		Socket socket = Proxy.connect("www.bjtime.cn", 80, 0);
		assertEquals(Proxy.getAddress().getPort(), socket.getPort());
		socket.getOutputStream().write("GET / HTTP/1.0\r\nHost: www.bjtime.cn\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(read(socket.getInputStream()).startsWith("HTTP/1.1 200"));
		Proxy.close(socket);
		assertTrue(socket.isClosed());
	}

	/** isTrafficQuotaExceeded answers from the stored user status: "2" means used up. */
	@Test
	public void quotaFollowsStoredStatus() {
		Context context = RuntimeEnvironment.getApplication();
		Proxy.start(context, null);
		assertFalse(Proxy.isTrafficQuotaExceeded());
		context.getSharedPreferences("tm_sdk_proxy", Context.MODE_PRIVATE).edit().putString("userInfoStatus", "2").commit();
		assertTrue(Proxy.isTrafficQuotaExceeded());
		context.getSharedPreferences("tm_sdk_proxy", Context.MODE_PRIVATE).edit().putString("userInfoStatus", "1").commit();
		assertFalse(Proxy.isTrafficQuotaExceeded());
	}

	static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
