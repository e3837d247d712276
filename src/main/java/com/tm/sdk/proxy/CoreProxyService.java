package com.tm.sdk.proxy;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mato.android.matoid.service.mtunnel.HttpHandler;
import com.mato.android.matoid.service.mtunnel.WebpSupport;
import com.tm.sdk.common.AppInfo;
import com.tm.sdk.common.NetworkSettings;
import com.tm.sdk.common.OperatorSettings;
import com.tm.sdk.common.ProxyException;
import com.tm.sdk.common.SimInfo;
import com.tm.sdk.config.NetworkSetting;
import com.tm.sdk.config.SdkConfig;
import com.tm.sdk.location.LocationInfo;
import com.tm.sdk.sensor.SensorInfo;
import com.tm.sdk.utils.ProxyHooks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * The running backend behind ProxyFacade: starts CoreService, and so the local tunnel, and
 * answers from it and from the device. One setting, with no remote proxy, serves every network
 * type. Location, sensor and network details are not gathered (null).
 */
final class CoreProxyService implements ProxyService {
	private static final String TAG = "CoreProxyService";

	private final Context context;
	private final String imsi;
	private final SdkConfig networkConfig = new SdkConfig(new NetworkSetting());
	private final String sessionId = UUID.randomUUID().toString();
	private CoreService core;
	private volatile boolean started;

	CoreProxyService(Context c, String imsi) {
		context = c.getApplicationContext();
		this.imsi = imsi == null ? "" : imsi;
	}

	/** Android decodes webp itself. */
	@Override
	public WebpSupport checkWebpSupport(boolean forceWsgDecode) {
		return WebpSupport.SUPPORTED;
	}

	/** The callers (TcpInstrumentation) pass the destination host and port: a tunnel socket mapped to them. */
	@Override
	public Socket connect(String host, int port, int timeout) {
		if (!started) {
			return null;
		}
		Socket socket = new Socket();
		try {
			ProxyHooks.connectSocket(socket, InetSocketAddress.createUnresolved(host, port), timeout);
			return socket;
		} catch (IOException e) {
			Log.e(TAG, "connect to " + host + ":" + port + " failed: " + e.getMessage());
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return null;
		}
	}

	@Override
	public void setupWebview(Context c) {
		ProxyHooks.applyWebviewProxy();
	}

	@Override
	public void close(Socket socket) throws IOException {
		HttpHandler.removePortMapping(socket.getLocalPort());
		socket.close();
	}

	@Override
	public boolean isAvailable() {
		return HttpHandler.isAvailable();
	}

	/** Throws with CoreService's code: 1 tunnel unavailable, 2 its thread died, 3 it did not bind in time. */
	@Override
	public synchronized void start() throws ProxyException {
		if (started) {
			return;
		}
		core = new CoreService();
		int result = core.start();
		if (result != 0) {
			core.stop();
			core = null;
			throw new ProxyException(result, "CoreService start failed: " + result);
		}
		started = true;
		Log.d(TAG, "tunnel listening on port " + CoreService.getBoundPort());
	}

	@Override
	public synchronized void stop() {
		started = false;
		if (core != null) {
			core.stop();
			core = null;
		}
		ProxyHooks.applyWebviewProxy();
	}

	@Override
	public Address getAddress() {
		return started ? new Address("127.0.0.1", CoreService.getBoundPort()) : null;
	}

	@Override
	public synchronized void resetNetwork() {
		if (started) {
			core.onNetworkChanged();
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public OperatorSettings getSettings() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return new OperatorSettings(tm.getSimOperatorName());
	}

	@Override
	public String getOperatorCode() {
		return ProxyFacade.getOperatorCode();
	}

	@Override
	public SdkConfig getNetworkConfig() {
		return networkConfig;
	}

	@Override
	public ProxyConfig getProxyInfo() {
		return new ProxyConfig(context);
	}

	@Override
	public AppInfo getAppInfo() {
		return new AppInfo(context.getPackageName(), context.getApplicationInfo().dataDir);
	}

	@Override
	public SimInfo getSimInfo() {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new SimInfo(imsi, deviceId, dm.widthPixels + "x" + dm.heightPixels);
	}

	@Override
	public LocationInfo getLocationInfo() {
		return null;
	}

	@Override
	public SensorInfo getSensorInfo() {
		return null;
	}

	@Override
	public NetworkSettings getNetworkSettings() {
		return null;
	}

	/** Sends the settings to the tunnel again. */
	@Override
	public synchronized void updateProxy() {
		if (started) {
			core.onSettingsChanged();
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	/** There is no order page in this build. */
	@Override
	public String getOrderUrl() {
		return null;
	}

	/** There is no remote server: the tunnel goes straight to the destinations. */
	@Override
	public String getServerInfo() {
		return null;
	}
}
