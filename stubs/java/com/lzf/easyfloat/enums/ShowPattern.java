/*
 * Stand-in for the float library's show patterns (the library is not served).
 * ALL_TIME floats above other apps, so its window is an application overlay.
 */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    /**
     * Only ALL_TIME exists here; EasyFloat's enum also has the current-activity, foreground and
     * background patterns.
     */
    ALL_TIME
}
