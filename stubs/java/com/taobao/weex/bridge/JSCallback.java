/*
 * Stand-in for the Weex host's callback into JavaScript: the host hands one in, the module
 * answers through it once (invoke) or many times (invokeAndKeepAlive).
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
