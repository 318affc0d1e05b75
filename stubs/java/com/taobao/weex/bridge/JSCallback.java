package com.taobao.weex.bridge;

/**
 * Stand-in for the runtime's callback that carries a module's answer back to the JavaScript caller.
 */
public interface JSCallback {
    void invoke(Object data);
}
