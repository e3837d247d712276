/*
 * Declares a type with no fields or methods; CoreProxyService's getLocationInfo returns null for
 * it.
 */
package com.tm.sdk.location;

public class LocationInfo {
}
