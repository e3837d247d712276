/*
 * Declares a type with no fields or methods; CoreProxyService returns null where one is asked for.
 */
package com.tm.sdk.common;

public class NetworkSettings {
}
