/*
 * Stands in for the native mtunnel engine (the local proxy tunnel), which can't be had.
 */
package com.mato.android.matoid.service.mtunnel;

public enum WspVersion {
	DEFAULT
}
