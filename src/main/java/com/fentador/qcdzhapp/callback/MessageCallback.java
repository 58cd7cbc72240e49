/*
 * Generic callback with one method for success, taking type S, and one for failure, taking type F.
 */
package com.fentador.qcdzhapp.callback;

/**
 * 通用结果回调
 */
public interface MessageCallback<S, F> {

    void success(S s);

    void fail(F f);
}
