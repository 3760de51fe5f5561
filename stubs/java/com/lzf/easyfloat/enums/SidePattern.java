/*
 * Stand-in for the float library's side patterns (the library is not served).
 * Side snapping is not rebuilt: the builder accepts the pattern and does nothing with it.
 */
package com.lzf.easyfloat.enums;

public enum SidePattern {
    /**
     * Only three of EasyFloat's side patterns exist here; the library also has single-edge,
     * horizontal and vertical ones.
     */
    DEFAULT, RESULT_SIDE, AUTO_SIDE
}
