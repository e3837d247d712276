/*
 * Contract for supplying the View shown for a tab position.
 */
package com.jalvonex.kuaiyou.adapters;

import android.view.View;

public interface TabAdapter {
    public View getView(int position);
}
