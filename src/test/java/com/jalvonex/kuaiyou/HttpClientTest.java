/*
 * Exercises the app's HTTP layer (AsyncHttpClient, SyncHttpClient, RequestParams and
 * MsgpackHttpResponseHandler) against the local backend, and in one test against a raw loopback
 * socket. The get helper issues an asynchronous signed GET and collects the decoded reply, the
 * error and the handler's cached body into a three-slot array for the tests to inspect. Signed
 * URLs are recovered from the "AsyncHttpRequest" log tag that Robolectric's ShadowLog keeps, then
 * replayed through status with HttpURLConnection to see which variants the backend accepts. The
 * cache test relies on a good reply being stored under the handler's cache key, so that a later
 * failure under the same key can read it back.
 */
package com.jalvonex.kuaiyou;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;

import com.jalvonex.kuaiyou.constant.URLs;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.http.SyncHttpClient;

/** The app's http client (com.jalvonex.kuaiyou.http) against the stand-in: signing, msgpack both ways, cache. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	/**
	 * The Robolectric application context, set before each test and passed to every client and
	 * handler.
	 */
	Context app;

	@Before
	public void setUp() {
		backend.BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** A signed GET on the main thread; the reply (or failure) and getCache() as seen in the callbacks. */
	Object[] get(String url, RequestParams params, String cacheKey) throws Exception {
		// Slot 0 holds the decoded reply, slot 1 the failure, and slot 2 the cached body read
		// inside onFailure.
		final Object[] out = new Object[3];
		// The cacheKey given to the handler decides which stored reply getCache returns on
		// failure, so callers pass the url when a good call and a failed call must share one
		// entry.
		new AsyncHttpClient().get(app, url, params, new MsgpackHttpResponseHandler(app, cacheKey, true) {
			@Override
			public void onSuccess(JSONObject response) {
				out[0] = response;
			}

			@Override
			public void onFailure(Throwable error) {
				// getCache is read inside the callback, while the handler is still in hand, and
				// gives null when nothing was stored under its key.
				out[2] = getCache();
				out[1] = error;
			}
		});
		// Polls until either callback has run, so a request that neither succeeds nor fails fails
		// this assertion after 5 seconds.
		assertTrue(Host.until(() -> out[0] != null || out[1] != null, 5000));
		return out;
	}

	/** A comment posted as ShareDialogActivity posts it (msgpack body, SyncHttpClient on a worker thread) is listed back by a signed GET. */
	@Test
	public void msgpackPostReachesServerAndSignedGetDecodesIt() throws Exception {
		JSONObject user = WebPagesTest.newUser(app);
		// System.nanoTime makes the comment unique to this run, so the check below cannot match a
		// comment left by an earlier test on the same backend.
		final String comment = "好玩 " + System.nanoTime();
		final String url = String.format(URLs.SUBMIT_COMMENT_URL, "1001", user.getString("uid"), user.getString("aid"));
		final JSONObject[] posted = new JSONObject[1];
		// The synchronous client blocks until the reply is handled, so it runs on its own thread
		// instead of the test thread.
		Thread worker = new Thread(() -> {
			Map<String, String> body = new HashMap<String, String>();
			body.put("appid", "1001");
			body.put("comment", comment);
			body.put("replycid", "");
			try {
				new SyncHttpClient() {
					@Override
					public String onRequestFailed(Throwable error, String content) {
						return null;
					}
				}.post(app, url, new ByteArrayEntity(new MessagePack().write(body)), null,
						new MsgpackHttpResponseHandler(app, url, false) {
							@Override
							public void onSuccess(JSONObject response) {
								posted[0] = response;
							}
						});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// join waits at most 10 seconds, and because post is synchronous, posted[0] is set before
		// the thread ends.
		worker.join(10000);
		assertEquals("answered before post returned", 200, posted[0].getInt("c"));
		// Asks for page 0 with 5 items and expects the comment just posted at index 0, which is
		// the newest entry.
		JSONObject list = (JSONObject) get(String.format(URLs.LOADMORE_COMMENT_URL, "1001", 0, 5), null, "k")[0];
		assertEquals(200, list.getInt("c"));
		assertEquals(comment, list.getJSONObject("v").getJSONArray("list").getJSONObject(0).getString("content"));
	}

	/** A failed request gives the failure as it came (404 here) and getCache() the last good reply for the url, or null. */
	@Test
	public void failureGetsCachedReply() throws Exception {
		String url = String.format(URLs.LOADMORE_COMMENT_URL, "1001", 0, 5);
		// The first call succeeds with the url as cache key, which stores its reply under that
		// key.
		JSONObject good = (JSONObject) get(url, null, url)[0];
		// Same cache key but an unknown path: the backend answers 404 and onFailure sees the
		// stored good reply through getCache.
		Object[] failed = get("http://api.example/app/nosuchendpoint", null, url);
		assertEquals(404, ((HttpResponseException) failed[1]).getStatusCode());
		assertEquals(good.toString(), new JSONObject((String) failed[2]).toString());
		// A key that never had a successful reply gives null from getCache.
		assertNull(get("http://api.example/app/nosuchendpoint", null, "http://never.fetched/")[2]);
	}

	/** The stand-in takes what addKey signs (Chinese and spaces too) and refuses the same query once changed (400). */
	@Test
	public void serverRefusesWrongSignature() throws Exception {
		RequestParams params = new RequestParams();
		params.put("keyword", "王国 纪元");
		// The keyword holds Chinese characters and a space, so signing has to work on
		// percent-encoded values.
		JSONObject reply = (JSONObject) get("http://v1.android.search.example/api/searchindex", params, "k")[0];
		assertEquals(200, reply.getInt("c"));
		String signed = null;
		// The last matching log line wins, so the most recent signed searchindex URL is the one
		// replayed.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncHttpRequest")) {
			if (item.msg.startsWith("url加密处理后：") && item.msg.contains("searchindex")) {
				signed = item.msg.substring("url加密处理后：".length());
			}
		}
		// The signature travels as a key parameter after the others in the query.
		assertTrue(signed, signed.contains("&key="));
		assertEquals(200, status(signed));
		// Changing one parameter value makes the signature stale, so the backend answers 400.
		assertEquals(400, status(signed.replace("keyword=", "keyword=x")));
		// The regex "key=." replaces the first character after "key=" with "-", corrupting the
		// signature itself while the rest of the query stays the same.
		assertEquals(400, status(signed.replaceFirst("key=.", "key=-")));
	}

	/** A value with a comma is sent and signed whole (the stand-in checks the signature). */
	@Test
	public void commaInValueIsSentWhole() throws Exception {
		RequestParams params = new RequestParams();
		params.put("keyword", "王国,纪元");
		assertEquals(200, ((JSONObject) get("http://v1.android.search.example/api/searchindex", params, "k")[0]).getInt("c"));
		String sent = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AsyncHttpRequest")) {
			if (item.msg.startsWith("url加密处理后：") && item.msg.contains("searchindex")) {
				sent = item.msg;
			}
		}
		// URLEncoder turns the comma into %2C, and finding the whole encoded value followed by "&"
		// shows the value was neither split at the comma nor cut short.
		assertTrue(sent, sent.contains("keyword=" + URLEncoder.encode("王国,纪元", "UTF-8") + "&"));
	}

	/** A reply whose body can't be read (its chunks are broken) is reported once, as the read error. */
	@Test
	public void unreadableBodyFailsOnce() throws Exception {
		// Port 0 picks a free port, the loopback address keeps the server local, and
		// try-with-resources closes it when the test ends.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads request header lines up to the blank line that ends them, so the reply
					// is written only after the whole request has arrived.
					while (!in.readLine().isEmpty()) {
					}
					// Declares chunked encoding and then sends "zz" as the chunk size, which is
					// not hexadecimal, so reading the body fails.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
				}
			}).start();
			final List<Throwable> failures = new ArrayList<Throwable>();
			new AsyncHttpClient().get(app, "http://127.0.0.1:" + server.getLocalPort() + "/", null, new MsgpackHttpResponseHandler(app, "k", false) {
				@Override
				public void onFailure(Throwable error) {
					failures.add(error);
				}
			});
			// Waits for the first failure, then pumps 500 ms more so that a second onFailure would
			// be counted before the size check.
			assertTrue(Host.until(() -> !failures.isEmpty(), 5000));
			Host.pump(500);
			assertEquals(1, failures.size());
			assertTrue(failures.get(0) instanceof IOException);
		}
	}

	/**
	 * Opens a plain connection outside the app's client, so the URL goes out exactly as given with
	 * no new signature, and disconnect runs even if getResponseCode throws.
	 */
	static int status(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
