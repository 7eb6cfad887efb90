// Stand-in for the uni-app runtime: the JS function that a module method answers through.
package com.taobao.weex.bridge;

public interface JSCallback {
    /** Answers once; the runtime then drops the JS function. */
    void invoke(Object data);

    /** Answers and keeps the JS function, so that later answers reach it too. */
    void invokeAndKeepAlive(Object data);
}
