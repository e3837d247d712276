/*
 * Stands in for the native mtunnel engine's settings message (the local proxy tunnel), which
 * can't be had. build().toByteArray() gives the settings as JSON; HttpHandler keeps them as given.
 */
package com.mato.android.matoid.service.mtunnel;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SettingsBuilder {
	public static class Settings {
		private final byte[] bytes;

		Settings(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] toByteArray() {
			return bytes;
		}
	}

	private ClientType clientType;
	private String appName;
	private String id;
	private String localIp;
	private int localPort;
	private String accessLog;
	private int httpReadTimeout;
	private String filteredUrlRegex;
	private String allowedUrlRegex;
	private String specialConnectRegex;
	private boolean compressBody;
	private int spdyInitWindow;
	private final List<String> customHeaders = new ArrayList<String>();
	private LogLevel logLevel;
	private String debugLogPath;
	private String destHost;
	private int destPort;
	private WorkMode workMode;
	private boolean bypassRemoteProxy;
	private boolean forceGzip;
	private boolean useUdp;
	private int compressionType;
	private boolean useWsp;
	private WspVersion wspVersion;
	private int wspTunnelNum;
	private boolean useWebp;
	private WebpSupport webpSupport;

	public Settings build() {
		return new Settings(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8));
	}

	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setAccessLog(String accessLog) {
		this.accessLog = accessLog;
	}

	public String getAccessLog() {
		return accessLog;
	}

	public void setHttpReadTimeout(int httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
	}

	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public void setFilteredUrlRegex(String filteredUrlRegex) {
		this.filteredUrlRegex = filteredUrlRegex;
	}

	public String getFilteredUrlRegex() {
		return filteredUrlRegex;
	}

	public void setAllowedUrlRegex(String allowedUrlRegex) {
		this.allowedUrlRegex = allowedUrlRegex;
	}

	public String getAllowedUrlRegex() {
		return allowedUrlRegex;
	}

	public void setSpecialConnectRegex(String specialConnectRegex) {
		this.specialConnectRegex = specialConnectRegex;
	}

	public String getSpecialConnectRegex() {
		return specialConnectRegex;
	}

	public void setCompressBody(boolean compressBody) {
		this.compressBody = compressBody;
	}

	public boolean getCompressBody() {
		return compressBody;
	}

	public void setSpdyInitWindow(int spdyInitWindow) {
		this.spdyInitWindow = spdyInitWindow;
	}

	public int getSpdyInitWindow() {
		return spdyInitWindow;
	}

	public void addCustomHeader(String header) {
		customHeaders.add(header);
	}

	public int getCustomHeaderCount() {
		return customHeaders.size();
	}

	public String getCustomHeader(int index) {
		return customHeaders.get(index);
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public void setDebugLogPath(String debugLogPath) {
		this.debugLogPath = debugLogPath;
	}

	public void setDestHost(String destHost) {
		this.destHost = destHost;
	}

	public String getDestHost() {
		return destHost;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public int getDestPort() {
		return destPort;
	}

	public void setWorkMode(WorkMode workMode) {
		this.workMode = workMode;
	}

	public WorkMode getWorkMode() {
		return workMode;
	}

	public void setBypassRemoteProxy(boolean bypassRemoteProxy) {
		this.bypassRemoteProxy = bypassRemoteProxy;
	}

	public boolean getBypassRemoteProxy() {
		return bypassRemoteProxy;
	}

	public void setForceGzip(boolean forceGzip) {
		this.forceGzip = forceGzip;
	}

	public boolean getForceGzip() {
		return forceGzip;
	}

	public void setUseUdp(boolean useUdp) {
		this.useUdp = useUdp;
	}

	public boolean getUseUdp() {
		return useUdp;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setUseWsp(boolean useWsp) {
		this.useWsp = useWsp;
	}

	public boolean getUseWsp() {
		return useWsp;
	}

	public void setWspVersion(WspVersion wspVersion) {
		this.wspVersion = wspVersion;
	}

	public WspVersion getWspVersion() {
		return wspVersion;
	}

	public void setWspTunnelNum(int wspTunnelNum) {
		this.wspTunnelNum = wspTunnelNum;
	}

	public int getWspTunnelNum() {
		return wspTunnelNum;
	}

	public void setUseWebp(boolean useWebp) {
		this.useWebp = useWebp;
	}

	public boolean getUseWebp() {
		return useWebp;
	}

	public void setWebpSupport(WebpSupport webpSupport) {
		this.webpSupport = webpSupport;
	}
}
