/*
 * Stand-in for the float library's callback that hands over the inflated float view.
 */
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
