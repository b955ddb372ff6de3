/*
 * Lets a game host the SDK and print every SDK callback. onCreate hands the SDK this activity and
 * a callback before asking it to log in, so the callback is in place when a login result comes
 * back. buy starts a purchase, and onActivityResult passes the buy screen's result back to the SDK
 * so the purchase can finish. Each callback goes through print into the shared callbacks list.
 */
package com.valvinex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valvinex.ValvinexSdk;
import com.valvinex.listener.ISdkCB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A game's activity hosting the SDK: it starts the SDK and logs in when it opens, buys when the
 * player asks, hands purchase results on and closes the SDK with itself. Each callback is printed.
 */
public class GameActivity extends Activity {
    /**
     * RunExample polls the size of this list to count the callbacks that have arrived. The
     * synchronized wrapper lets callbacks add to it while another thread reads it.
     */
    final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ValvinexSdk.getInstance().init(this, new ISdkCB() {
            @Override
            public void onLoginSuccess(long userId, String token) {
                print("onLoginSuccess userId=" + userId + " token=" + token);
            }

            @Override
            public void onLoginFailure() {
                print("onLoginFailure");
            }

            @Override
            public void onPaySuccess(String sku, String order) {
                print("onPaySuccess sku=" + sku + " order=" + order);
            }

            @Override
            public void onPayFailure(String sku) {
                print("onPayFailure sku=" + sku);
            }
        });
        // Runs after init because the login result reaches the callback registered just above.
        ValvinexSdk.getInstance().login();
    }

    /**
     * Writes to standard output for a person watching and appends to callbacks for code waiting on
     * it.
     */
    private void print(String callback) {
        System.out.println(callback);
        callbacks.add(callback);
    }

    public void buy(String productId) {
        // Only the product id varies; the role, server and extra strings are fixed.
        ValvinexSdk.getInstance().pay(productId, "role1", "server1", "level 3");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK never sees the buy screen's answer, so a purchase is
        // never reported.
        ValvinexSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy; PayTest shows that destroy unbinds the billing service
        // connection.
        ValvinexSdk.getInstance().destroy();
        super.onDestroy();
    }
}
