/*
 * Stand-in for the float library's default show/hide animator (the library is not served).
 * Animation is not rebuilt: the builder accepts it and draws no animation.
 */
package com.lzf.easyfloat.anim;

/**
 * Has no members here, unlike EasyFloat's DefaultAnimator, which builds the enter and exit
 * animators.
 */
public class DefaultAnimator {
}
