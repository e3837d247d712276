/*
 * Replaces socket and channel creation, connection and closing so that TCP traffic can go through
 * the SDK proxy. When ProxyFacade or Proxy supplies a proxy, sockets are opened to the proxy
 * instead of to the requested host. HttpHandler then records the socket's local port against the
 * original host and port, and the close methods drop that record. When proxy setup yields no
 * address or no socket, a method falls back to the direct connection the caller asked for.
 */
package com.tm.sdk.instrumentation;

import android.util.Log;

import com.mato.android.matoid.service.mtunnel.HttpHandler;
import com.tm.sdk.reflection.ReflectionHelper;
import com.tm.sdk.proxy.Address;
import com.tm.sdk.proxy.Proxy;
import com.tm.sdk.proxy.ProxyFacade;
import com.tm.sdk.utils.ProxyHooks;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class TcpInstrumentation {
	private static final String TAG = TcpInstrumentation.class.getSimpleName();

	/**
	 * When Proxy.connect returns null, a plain Socket to the requested host and port is made
	 * instead.
	 */
	public static Socket newSocket(String host, int port) throws IOException,
			UnknownHostException {
		Log.d(TAG, "socket init");
		Socket socket = Proxy.connect(host, port, 0);
		if (socket == null) {
			socket = new Socket(host, port);
		}
		return socket;
	}

	public static Socket newSocket(InetAddress address, int port)
			throws IOException {
		Log.d(TAG, "socket init2");
		Socket socket;
		// A null address skips the proxy, because its host name is needed for Proxy.connect, and
		// goes straight to the Socket constructor.
		if (address == null) {
			socket = new Socket(address, port);
		} else {
			socket = Proxy.connect(address.getHostName(), port, 0);
			if (socket == null) {
				socket = new Socket(address, port);
			}
		}
		return socket;
	}

	/**
	 * The mapping is keyed by the local port, so it is removed before closing, while the socket
	 * still reports that port.
	 */
	public static void closeSocket(Socket socket) throws IOException{
		HttpHandler.removePortMapping(socket.getLocalPort());
		socket.close();
	}

	/** connect(SocketAddress) 相当于 connect(endpoint, 0)。
	  * 第二个参数是连接有效时间，以毫秒为单位，0意味着不会有超时限制。
	  * 如果连接超时，就会抛出SocketTimeoutException异常。**/
	 public static void connect(Socket socket, SocketAddress endpoint) throws IOException{
		 connect(socket, endpoint, 0);
	 }
	 /**
	  * usingSocks is read from the socket by reflection. A socket already set up for SOCKS
	  * connects normally; any other socket is handed to ProxyHooks.connectSocket with the same
	  * timeout.
	  */
	 public static void connect(Socket socket, SocketAddress endpoint, int timeout) throws IOException {
		 Log.d(TAG, "socket connect");
		 boolean usingSocks = (Boolean) ReflectionHelper.invokeMethod(socket, "usingSocks", new Class[0], new Object[0]);
		 if (usingSocks) {
			 socket.connect(endpoint, timeout);
		 } else {
			 ProxyHooks.connectSocket(socket, endpoint, timeout);
		 }
	 }


	 public static boolean connect(SocketChannel socketChannel, SocketAddress endpoint) throws IOException{
		return ProxyHooks.connectChannel(socketChannel, endpoint);
	 }

	 /**
	  * The boolean from connect is dropped, so a channel whose connect is still pending is
	  * returned as it is.
	  */
	 public static SocketChannel open(SocketAddress endpoint) throws IOException{
		SocketChannel channel = SocketChannel.open();
		if(channel != null)
			connect(channel, endpoint);
		return channel;
	 }

	 public static void close(SocketChannel socketChannel) throws IOException{
			HttpHandler.removePortMapping(socketChannel.socket().getLocalPort());
			socketChannel.close();
     }


	/** Socket Factory **/
	/**
	 * @see SocketFactory#createSocket(InetAddress, int)
	 */
	public static Socket createSocket(SocketFactory factory, InetAddress host, int port) throws IOException{
		Socket socket = null;
		// With a proxy address, the socket is opened to the proxy and not to host. Example: a
		// request for some host on port 443 gives a socket to the proxy whose local port, say
		// 50000, is stored by HttpHandler.addPortMapping together with that host name and 443.
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			socket = factory.createSocket(host, port);
		} else {
			socket = factory.createSocket(addr.getHost(), addr.getPort());
			if (socket == null) {
				socket = factory.createSocket(host, port);
			} else {
				int lport = socket.getLocalPort();
				// A local port of -1 means the socket is unbound; bind(null) takes an ephemeral
				// local port so that the mapping has a real key.
				if (lport == -1) {
					socket.bind(null);
					lport = socket.getLocalPort();
				}
				HttpHandler.addPortMapping(host.getHostName(), port, lport);
				ProxyHooks.applyProxy(socket);
			}
		}

		return socket;
	}

	/**
	 * @see SocketFactory#createSocket(InetAddress, int, InetAddress, int)
	 */
	public static Socket createSocket(SocketFactory factory, InetAddress host, int port,
									  InetAddress localHost, int localPort) throws IOException{
		Socket socket = null;
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			socket = factory.createSocket(host, port, localHost, localPort);
		} else {
			// The proxy host is resolved with InetAddress.getByName to match this overload's
			// InetAddress parameter. No bind step is done here, since the caller sets the local
			// side through localHost and localPort.
			socket = factory.createSocket(InetAddress.getByName(addr.getHost()), addr.getPort(), localHost, localPort);
			if (socket == null) {
				socket = factory.createSocket(host, port, localHost, localPort);
			} else {
				HttpHandler.addPortMapping(host.getHostName(), port, socket.getLocalPort());
				ProxyHooks.applyProxy(socket);
			}
		}

		return socket;
	}

	/**
	 * @see SocketFactory#createSocket(String, int)
	 */
	public static Socket createSocket(SocketFactory factory, String host, int port) throws IOException, UnknownHostException {
		Socket socket = null;
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			socket = factory.createSocket(host, port);
		} else {
			socket = factory.createSocket(addr.getHost(), addr.getPort());
			if (socket == null) {
				socket = factory.createSocket(host, port);
			} else {
				int lport = socket.getLocalPort();
				if (lport == -1) {
					socket.bind(null);
					lport = socket.getLocalPort();
				}
				HttpHandler.addPortMapping(host, port, lport);
				ProxyHooks.applyProxy(socket);
			}
		}

		return socket;
	}

	/**
	 * @see SocketFactory#createSocket(String, int, InetAddress, int)
	 */
	public static Socket createSocket(SocketFactory factory, String host, int port,
									  InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		Socket socket = null;
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			socket = factory.createSocket(host, port, localHost, localPort);
		} else {
			socket = factory.createSocket(addr.getHost(), addr.getPort(), localHost, localPort);
			if (socket == null) {
				socket = factory.createSocket(host, port, localHost, localPort);
			} else {
				HttpHandler.addPortMapping(host, port, socket.getLocalPort());
				ProxyHooks.applyProxy(socket);
			}
		}

		return socket;
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(Socket, String, int, boolean)
	 */
	public static Socket createSocket(SSLSocketFactory factory, Socket socket, String host, int port, boolean autoClose) throws IOException {

		Socket sslSocket = null;
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			sslSocket = factory.createSocket(socket, host, port, autoClose);
		} else {
			// The SSL layer is built over the existing socket, with the proxy host and port given
			// in place of host and port; the mapping still records the host and port the caller
			// asked for.
			sslSocket = factory.createSocket(socket, addr.getHost(), addr.getPort(), autoClose);
			if (sslSocket == null) {
				sslSocket = factory.createSocket(socket, host, port, autoClose);
			} else {
				int lport = sslSocket.getLocalPort();
				if (lport == -1) {
					sslSocket.bind(null);
					lport = sslSocket.getLocalPort();
				}
				HttpHandler.addPortMapping(host, port, lport);
				ProxyHooks.applyProxy(sslSocket);
			}
		}

		return sslSocket;
	}

	@SuppressWarnings("unchecked")
	public static Object createSocket(String dest, int port, String socketClass) throws IOException, UnknownHostException {
		Log.d(TAG, "socket create");
		Object socket = null;
		Constructor constructor;
		try {
			// Any failure to load socketClass or to find its (String, int) constructor returns
			// null without trying a connection.
			constructor = Class.forName(socketClass).getConstructor(String.class, int.class);
		} catch (Exception e) {
			return socket;
		}
		Address addr = ProxyFacade.getAddress();
		if (addr == null) {
			try {
				socket = constructor.newInstance(dest, port);
			} catch (Exception e) {
				// Constructor.newInstance wraps a constructor's own exception in
				// InvocationTargetException. Its cause is rethrown when it is an IOException, and
				// anything else is wrapped in a new IOException.
				throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
			}
		} else {
			try {
				socket = constructor.newInstance(addr.getHost(), addr.getPort());
			} catch (Exception e) {
				// If constructing to the proxy fails, the direct socket is returned at once, with
				// no port mapping and no proxy hook.
				try {
					socket = constructor.newInstance(dest, port);
				} catch (Exception e2) {
					throw e2.getCause() instanceof IOException ? (IOException) e2.getCause() : new IOException(e2);
				}
				return socket;
			}
			// The cast requires socketClass to be a Socket subclass; the bind and mapping steps
			// then match the factory overloads.
			Socket tunnelSocket = (Socket) socket;
			int lport = tunnelSocket.getLocalPort();
			if (lport == -1) {
				tunnelSocket.bind(null);
				lport = tunnelSocket.getLocalPort();
			}

			HttpHandler.addPortMapping(dest, port, lport);
			ProxyHooks.applyProxy(tunnelSocket);
        }

		return socket;
	}

}
