package com.tm.sdk.utils;

import com.mato.android.matoid.service.mtunnel.HttpHandler;
import com.tm.sdk.proxy.Address;
import com.tm.sdk.proxy.ProxyFacade;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

/**
 * Points connections at the local tunnel while the proxy runs (ProxyFacade has an address) and
 * leaves them direct otherwise.
 */
public class ProxyHooks {
	// marks a client whose default proxy was set here
	private static final String PROXY_MARK = "com.tm.sdk.proxy";
	private static boolean webviewProxySet;

	public static java.net.Proxy getProxy() {
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			return null;
		}
		return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(addr.getHost(), addr.getPort()));
	}

	/** Sets the tunnel as the client's default proxy, and takes it off again once the proxy has stopped. */
	public static void applyProxy(HttpClient client) {
		HttpParams params = client.getParams();
		Address addr = ProxyFacade.getAddress();
		if (addr != null) {
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(addr.getHost(), addr.getPort()));
			params.setBooleanParameter(PROXY_MARK, true);
		} else if (params.getBooleanParameter(PROXY_MARK, false)) {
			params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			params.removeParameter(PROXY_MARK);
		}
	}

	/** The socket already goes to the tunnel and its destination is mapped: nothing more to do. */
	public static void applyProxy(Socket socket) {
	}

	/** Connects to the tunnel and maps the socket's local port to the destination. */
	public static void connectSocket(Socket socket, SocketAddress endpoint, int timeout) throws IOException {
		Address addr = ProxyFacade.getAddress();
		if (addr == null || !(endpoint instanceof InetSocketAddress)) {
			socket.connect(endpoint, timeout);
			return;
		}
		InetSocketAddress dest = (InetSocketAddress) endpoint;
		if (!socket.isBound()) {
			socket.bind(null);
		}
		HttpHandler.addPortMapping(dest.getHostString(), dest.getPort(), socket.getLocalPort());
		socket.connect(new InetSocketAddress(addr.getHost(), addr.getPort()), timeout);
	}

	public static boolean connectChannel(SocketChannel channel, SocketAddress endpoint) throws IOException {
		Address addr = ProxyFacade.getAddress();
		if (addr == null || !(endpoint instanceof InetSocketAddress)) {
			return channel.connect(endpoint);
		}
		InetSocketAddress dest = (InetSocketAddress) endpoint;
		if (!channel.socket().isBound()) {
			channel.socket().bind(null);
		}
		HttpHandler.addPortMapping(dest.getHostString(), dest.getPort(), channel.socket().getLocalPort());
		return channel.connect(new InetSocketAddress(addr.getHost(), addr.getPort()));
	}

	/**
	 * Sets the process's proxy properties (read by the default ProxySelector) to the tunnel, or
	 * clears the ones set here once the proxy has stopped.
	 */
	public static synchronized void applyWebviewProxy() {
		Address addr = ProxyFacade.getAddress();
		if (addr != null) {
			for (String scheme : new String[] {"http", "https"}) {
				System.setProperty(scheme + ".proxyHost", addr.getHost());
				System.setProperty(scheme + ".proxyPort", String.valueOf(addr.getPort()));
			}
			webviewProxySet = true;
		} else if (webviewProxySet) {
			for (String scheme : new String[] {"http", "https"}) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			webviewProxySet = false;
		}
	}
}
