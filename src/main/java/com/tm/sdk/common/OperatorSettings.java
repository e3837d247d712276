/*
 * Carries one operator name, set once in the constructor; CoreProxyService fills it from the SIM
 * operator name.
 */
package com.tm.sdk.common;

public class OperatorSettings {
	private final String providerName;

	public OperatorSettings(String providerName) {
		this.providerName = providerName;
	}

	public String getProviderName() {
		return providerName;
	}
}
