package com.valvinex.listener;

/**
 * Callbacks the SDK reports login and payment results through.
 */
public interface ISdkCB {
    void onLoginSuccess(long userId, String userName);

    void onLoginFailure();

    void onPaySuccess(String orderNo, String extData);

    void onPayFailure(String error);
}
