/*
 * Declares a type with no fields or methods; CoreProxyService's getSensorInfo returns null for it.
 */
package com.tm.sdk.sensor;

public class SensorInfo {
}
