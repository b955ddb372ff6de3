/*
 * Stand-in for Google Play's billing service, which only a device with the Play Store has. It
 * sells the products its caller lists and answers every purchase unpaid: only a test's own
 * markPaid call makes the next purchase of a product paid. install registers it with Robolectric
 * for the intent that IapPresenter binds.
 */
package com.valvinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingService extends IInAppBillingService.Stub {
    private final Application application;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    /** Purchase JSON by purchase token, until consumed. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();

    private BillingService(Application application) {
        this.application = application;
    }

    public static BillingService install(Application application) {
        BillingService service = new BillingService(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), service);
        return service;
    }

    public synchronized void sell(String sku, long priceMicros, String currency, String title, String description) throws JSONException {
        JSONObject product = new JSONObject();
        product.put("productId", sku);
        product.put("type", "inapp");
        // Formats the price as the amount with two decimals followed by the currency code, so
        // 990000 micros in USD gives "0.99 USD"; Play instead formats this price for the user's
        // locale, usually with a currency symbol.
        product.put("price", String.format("%.2f %s", priceMicros / 1e6, currency));
        product.put("price_amount_micros", priceMicros);
        product.put("price_currency_code", currency);
        product.put("title", title);
        product.put("description", description);
        products.put(sku, product);
    }

    /** Test only: the next purchase of this sku is paid. */
    public synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public synchronized boolean owns(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("productId").equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku).toString());
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Unlike Play, which answers 7 for an item that is owned and not yet consumed, this stub
        // hands out a buy intent for an owned sku too. It also ignores developerPayload, which
        // Play returns in the purchase data.
        Bundle reply = new Bundle();
        // 4: the item is not for sale
        reply.putInt("RESPONSE_CODE", products.containsKey(sku) ? 0 : 4);
        if (products.containsKey(sku)) {
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("packageName", packageName);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return reply;
    }

    /** The buy screen's answer to the intent that BUY_INTENT started. */
    public synchronized ActivityResult answer(Intent buy) throws JSONException {
        String sku = buy.getStringExtra("sku");
        if (!paid.remove(sku)) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        JSONObject purchase = new JSONObject();
        purchase.put("productId", sku);
        purchase.put("orderId", "GPA." + UUID.randomUUID());
        purchase.put("packageName", buy.getStringExtra("packageName"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        owned.put(purchase.getString("purchaseToken"), purchase);
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString())));
    }

    /**
     * type and continuationToken are ignored, and every owned purchase comes back in one reply
     * with no INAPP_CONTINUATION_TOKEN, whereas Play splits long lists across replies using that
     * token.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** 0 consumes an owned purchase; 8 means it is not owned. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Play signs with its private key; this stand-in signs with a digest of the data. */
    private static String sign(String data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
