/*
 * Callback interface with a single no-argument method signalling that an image was touched.
 */
package com.jalvonex.kuaiyou.utils;

public interface OnImageTouchedListener {
    public abstract void onImageTouched();
}
