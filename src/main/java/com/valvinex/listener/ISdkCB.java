/*
 * Callbacks by which the SDK reports login and payment outcomes.
 */
package com.valvinex.listener;

public interface ISdkCB {
    void onLoginSuccess(long userId, String token);

    void onLoginFailure();

    void onPaySuccess(String sku, String orderNo);

    void onPayFailure(String sku);
}
