package com.jalvonex.kuaiyou.http;

/**
 * Marks a handler that takes the raw bytes: AsyncHttpRequest then sends its failures with a
 * byte[] body.
 */
public class BinaryHttpResponseHandler extends ByteHttpResponseHandler {
}
