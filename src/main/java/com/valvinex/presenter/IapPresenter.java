/*
 * Runs Google Play in-app purchases over the bound billing service (API version 3) and reports
 * each consumed purchase to the game server. start binds the service, and on connection any
 * purchases still owned are consumed and reported with placeholder fields. pay looks up the
 * default account and stores the request in _midData, then payImpl, on a worker thread, queries
 * the SKU and launches the store's buy flow with request code 1001. onActivityResult takes that
 * result, consumes the purchase and posts it, and postToServer retries once on an I/O error. The
 * outcome goes to the SDK callback as success with the server's sku and order, or as failure with
 * the SKU.
 */
package com.valvinex.presenter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.valvinex.Global;
import com.valvinex.config.Config;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the billing binder and the in-flight purchase, so start must run before pay, and
 * onActivityResult depends on a prior pay.
 */
public class IapPresenter implements BasePresenter {
    /**
     * Null until onServiceConnected runs and again after a disconnect; pay refuses to start while
     * it is null.
     */
    private IInAppBillingService _service;
    /**
     * Context for one purchase, filled in stages: pay sets account, sku, role, serverId and extra,
     * payImpl sets price and currency, and the purchase result adds purchaseData and signature.
     */
    private  class Data {
        public Account account;
        public String sku;
        public String currency;
        /**
         * Set to 0 on every path shown and sent to the server as the string "0".
         */
        public int    price;
        public String role;
        public String serverId;
        public String extra;

        /**
         * Raw purchase JSON from the billing result, sent Base64-encoded together with its
         * signature.
         */
        public String purchaseData;
        public String signature;
    }

    /**
     * The single purchase in progress, shared between pay, onActivityResult and its consume
     * thread; each new pay call replaces it, so only the latest request is matched to a result.
     */
    private Data _midData;

    /**
     * Callbacks from the platform when the billing service binds or drops; the connect callback
     * also recovers purchases left unconsumed.
     */
    private ServiceConnection _serviceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("Valvinex", "Google Billing connected");
            // Wraps the raw binder in the AIDL proxy used for every billing call below.
            _service = IInAppBillingService.Stub.asInterface(service);

            try {
                // When several accounts are marked default, the loop keeps the last one; it stays
                // null when none is.
                Account account = null;
                List<Account> accounts = DbModel.getInstance().getAllAccounts();
                for (Account a : accounts) {
                    if (a.isDefaultAccount()) {
                        account = a;
                    }
                }
                // A null continuation token asks for the first batch of owned in-app items, and
                // only what this call returns is processed.
                Bundle ownedItems = _service.getPurchases(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", null);
                int responseCode = ownedItems.getInt("RESPONSE_CODE");
                Log.d("Valvinex", ownedItems.toString());
                if (responseCode == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String>  purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String>  signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    Log.d("Valvinex", "find owned sku");
                    // The three lists run in parallel, so index i gives the data, signature and
                    // SKU of one purchase.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);
                        final Data data;
                        Log.d("Valvinex", purchaseData);
                        try {
                            JSONObject o = new JSONObject(purchaseData);
                            String purchaseToken = o.getString("purchaseToken");

                            // Consumption comes before the report; an item whose consume does not
                            // return 0 is skipped and stays owned, so the next connection sees it
                            // again.
                            int response = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                            if (response == 0) {
                                // Without a default account there is no token for the
                                // Authorization header, so the purchase is consumed but not
                                // reported.
                                if (account != null) {
                                    // report a purchase that was left unconsumed
                                    data = new Data();
                                    data.account = account;
                                    data.sku = sku;
                                    // Role, serverId and extra are fixed to "leak" and the price
                                    // to 0 in USD, which marks this as a recovered purchase rather
                                    // than one started through pay.
                                    data.role = "leak";
                                    data.currency = "USD";
                                    data.price = 0;
                                    data.serverId = "leak";
                                    data.extra = "leak";
                                    data.signature = signature;
                                    data.purchaseData = purchaseData;

                                    // postToServer performs a blocking HTTP call, so each
                                    // recovered purchase is reported on its own thread.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            postToServer(data);
                                        }
                                    }).start();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i("Valvinex", "not own sku");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Valvinex", "Google Billing disconnected");
            // Cleared so that pay fails fast and destroy does not unbind a connection that is
            // already gone.
            _service = null;
        }
    };

    @Override
    public void start() {
        // The package is set so the intent is explicit, because the platform rejects implicit
        // intents passed to bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        Global.getInstance().getRootActivity().bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
    }

    public void destroy() {
        // Unbinds only after a connection was made, since _service is set only in
        // onServiceConnected.
        if (_service != null) {
            Global.getInstance().getRootActivity().unbindService(_serviceConn);
        }
    }

    /**
     * Handles the buy-flow result started in payImpl; results for other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Defaults to 0 when the extra is absent; it is only logged, and branching uses
            // resultCode.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.i("Valvinex", "code: " + responseCode);
            if (signature != null) {
                Log.i("Valvinex", signature);
                Log.i("Valvinex", purchaseData);
            }

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Any missing field throws JSONException, which is only printed, so neither
                    // success nor failure is reported to the callback.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String orderId = jo.getString("orderId");
                    String packageName = jo.getString("packageName");
                    long purchaseTime = jo.getLong("purchaseTime");
                    int purchaseState = jo.getInt("purchaseState");
                    final String purchaseToken = jo.getString("purchaseToken");
                    Log.i("Valvinex", sku);
                    Log.i("Valvinex", orderId);
                    Log.i("Valvinex", packageName);
                    Log.i("Valvinex", "" + purchaseTime);
                    Log.i("Valvinex", "" + purchaseState);
                    Log.i("Valvinex", purchaseToken);

                    // Attaches the proof of purchase to the stored request so postToServer can
                    // send it with the role and server fields from pay.
                    _midData.purchaseData = purchaseData;
                    _midData.signature = signature;

                    // consumePurchase is a blocking binder call and postToServer does network I/O,
                    // so both run off the thread that delivers the result.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                int response = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                                // Only a consumed purchase is reported; codes 1 to 8 are logged
                                // without a failure callback, and any other code does nothing.
                                if (response == 0) {
                                    // consumed, report to the server
                                    postToServer(_midData);
                                } else if (response == 1) {
                                    // 用户取消支付
                                    Log.e("Valvinex", "用户取消支付");
                                } else if (response == 2) {
                                    // 网络链接丢失
                                    Log.e("Valvinex", "网络链接丢失");
                                } else if (response == 3) {
                                    // Billing API 版本不受所请求类型的支持
                                    Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                                } else if (response == 4) {
                                    // 请求的商品不可以购买
                                    Log.e("Valvinex", "请求的商品不可以购买");
                                } else if (response == 5) {
                                    // 向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限
                                    Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                                } else if (response == 6) {
                                    // API 操作期间发生致命错误
                                    Log.e("Valvinex", "API 操作期间发生致命错误");
                                } else if (response == 7) {
                                    // 由于已经拥有该商品，购买失败
                                    Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                                } else if (response == 8) {
                                    // 由于未拥有该商品，消耗失败
                                    Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                                }
                            } catch (RemoteException e) {
                                // A failed binder call reports failure for the SKU saved by pay.
                                e.printStackTrace();
                                if (Global.getInstance().getSdkCB() != null) {
                                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                                }
                            }
                        }
                    }).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any result other than RESULT_OK, for example when the user backs out of the
                // store screen, reports failure.
                Log.e("valvinex", "pay cancel");
                if (Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                }
            }
        }
    }

    /**
     * Starts a purchase for one SKU; role, serverId and extra are passed to the server when the
     * purchase is reported.
     */
    public void pay(String sku, String role, String serverId, String extra) {
        final Data data = new Data();

        List<Account> accounts = DbModel.getInstance().getAllAccounts();
        for (Account a : accounts) {
            if (a.isDefaultAccount()) {
                data.account = a;
            }
        }

        // Both a default account and a bound service are required; otherwise failure is reported
        // at once and no loading indicator is shown.
        if (data.account == null || _service == null) {
            Log.e("Valvinex", "have not current account or billing service not install");
            if (Global.getInstance().getSdkCB() != null) {
                Global.getInstance().getSdkCB().onPayFailure(sku);
            }
            return;
        }

        data.role = role;
        data.serverId = serverId;
        data.extra = extra;
        data.sku = sku;
        // Stored before the worker starts so that onActivityResult can find this request when the
        // store returns.
        _midData = data;
        // Stays visible until payImpl hides it before the buy flow or payFail hides it on an
        // error.
        Global.getInstance().showLoading();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Billing queries are blocking binder calls, so the whole lookup and launch runs
                // on this worker.
                payImpl(data);
            }
        }).start();
    }

    private void payImpl(final Data data) {
        ArrayList<String> skuList = new ArrayList<> ();
        skuList.add(data.sku);
        Bundle querySkus = new Bundle();
        // Only one SKU is queried, so DETAILS_LIST holds at most one entry.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = _service.getSkuDetails(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.d("Valvinex", querySkus.toString());
            Log.d("Valvinex", skuDetails.toString());
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                // An empty list means the store knows no such in-app product for this package, so
                // the purchase fails here.
                if (responseList.size() == 0) {
                    Log.e("Valvinex", "have not sku in google");
                    payFail(data.sku);
                    return;
                }
                for (String thisResponse : responseList) {
                    // Hidden before the buy flow starts because the store screen takes over from
                    // here.
                    Global.getInstance().hideLoading();
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String type = object.getString("type");
                    String price = object.getString("price");
                    String price_amount_micros = object.getString("price_amount_micros");
                    String price_currency_code = object.getString("price_currency_code");
                    String title = object.getString("title");
                    String desc = object.getString("description");
                    Log.i("Valvinex", sku);
                    Log.i("Valvinex", type);
                    Log.i("Valvinex", price);
                    Log.i("Valvinex", price_amount_micros);
                    Log.i("Valvinex", price_currency_code);
                    Log.i("Valvinex", title);
                    Log.i("Valvinex", desc);
                    // Only the currency code from the store details is kept, for example "EUR",
                    // while the price is fixed at 0.
                    data.price = 0;
                    data.currency = price_currency_code;
                    // The developer payload is an empty string, so the purchase JSON carries
                    // nothing extra back to match this request.
                    Bundle buyIntentBundle = _service.getBuyIntent(3, Global.getInstance().getRootActivity().getPackageName(), data.sku, "inapp",
                            "");

                    response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // Request code 1001 is what onActivityResult checks; the empty fill-in
                        // Intent and zero flags leave the store intent as it is.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        Global.getInstance().getRootActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                    } else if (response == 1) {
                        // 用户取消支付
                        Log.e("Valvinex", "用户取消支付");
                        payFail(data.sku);
                    } else if (response == 2) {
                        // 网络链接丢失
                        Log.e("Valvinex", "网络链接丢失");
                        payFail(data.sku);
                    } else if (response == 3) {
                        // Billing API 版本不受所请求类型的支持
                        Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                        payFail(data.sku);
                    } else if (response == 4) {
                        // 请求的商品不可以购买
                        Log.e("Valvinex", "请求的商品不可以购买");
                        payFail(data.sku);
                    } else if (response == 5) {
                        // 向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限
                        Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                        payFail(data.sku);
                    } else if (response == 6) {
                        // API 操作期间发生致命错误
                        Log.e("Valvinex", "API 操作期间发生致命错误");
                        payFail(data.sku);
                    } else if (response == 7) {
                        // 由于已经拥有该商品，购买失败
                        Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                        payFail(data.sku);
                    } else if (response == 8) {
                        // 由于未拥有该商品，消耗失败
                        Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                        payFail(data.sku);
                    }
                }
            } else if (response == 1) {
                // 用户取消支付
                Log.e("Valvinex", "用户取消支付");
                payFail(data.sku);
            } else if (response == 2) {
                // 网络链接丢失
                Log.e("Valvinex", "网络链接丢失");
                payFail(data.sku);
            } else if (response == 3) {
                // Billing API 版本不受所请求类型的支持
                Log.e("Valvinex", "Billing API 版本不受所请求类型的支持");
                payFail(data.sku);
            } else if (response == 4) {
                // 请求的商品不可以购买
                Log.e("Valvinex", "请求的商品不可以购买");
                payFail(data.sku);
            } else if (response == 5) {
                // 向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限
                Log.e("Valvinex", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
                payFail(data.sku);
            } else if (response == 6) {
                // API 操作期间发生致命错误
                Log.e("Valvinex", "API 操作期间发生致命错误");
                payFail(data.sku);
            } else if (response == 7) {
                // 由于已经拥有该商品，购买失败
                Log.e("Valvinex", "由于已经拥有该商品，购买失败");
                payFail(data.sku);
            } else if (response == 8) {
                // 由于未拥有该商品，消耗失败
                Log.e("Valvinex", "由于未拥有该商品，消耗失败");
                payFail(data.sku);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            payFail(data.sku);
        } catch (JSONException e) {
            e.printStackTrace();
            payFail(data.sku);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            payFail(data.sku);
        }
    }

    /**
     * Common failure exit: hides the loading indicator and passes the SKU to the callback when one
     * is registered.
     */
    private void payFail(String sku) {
        Global.getInstance().hideLoading();
        if (Global.getInstance().getSdkCB() != null) {
            Global.getInstance().getSdkCB().onPayFailure(sku);
        }
    }

    /**
     * Sends one purchase to the server synchronously, so callers run it on a background thread.
     */
    private void postToServer(final Data data) {
        Global.getInstance().showLoading();
        String url = Config.getInstance().getServerUrl() + "/api/pay/google";
        JSONObject jo = new JSONObject();
        try {
            // NO_WRAP produces a single-line string with no line breaks; the default charset turns
            // the JSON into bytes.
            jo.put("googleOriginalJson", Base64.encodeToString(data.purchaseData.getBytes(), Base64.NO_WRAP));
            jo.put("googleSignature", data.signature);
            jo.put("gameRoleId", data.role);
            jo.put("serverId", data.serverId);
            jo.put("cparam", data.extra);
            jo.put("price", "" + data.price);
            jo.put("currencyCode", data.currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each attempt builds its own client with 10-second limits on connecting, writing and
        // reading.
        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jo.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The server links the purchase to the player through the default account's token.
        builder.addHeader("Authorization", "Bearer " + data.account.getToken());
        builder.post(body);
        Log.d("Valvinex", "url: " + url + ", body: " + jo.toString());
        Request request = builder.build();
        // try-with-resources closes the response and frees its connection on every exit path.
        try (Response resp = okClient.newCall(request).execute()) {
            int code = resp.code();
            ResponseBody respBody = resp.body();
            // With a null body neither the success nor the failure callback runs.
            if (respBody != null) {
                String bodyString = respBody.string();
                Log.d("Valvinex", bodyString);
                if (code == 200) {
                    Global.getInstance().hideLoading();
                    try {
                        // A 200 reply must be JSON with "sku" and "order"; if either is missing,
                        // the exception is only printed and no callback fires.
                        final JSONObject object = new JSONObject(bodyString);
                        if (Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onPaySuccess(object.getString("sku"), object.getString("order"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any HTTP status other than 200 is reported as failure for the SKU in data.
                    payFail(data.sku);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only transport errors are retried, once, with the same serialized body, so at most
            // two requests are sent.
            retryPostToServer(jo.toString(), data);
        }

    }

    /**
     * Sends the same request as postToServer from the JSON string already built; a second
     * IOException reports failure instead of retrying again.
     */
    private void retryPostToServer(String json, final Data data) {
        String url = Config.getInstance().getServerUrl() + "/api/pay/google";
        OkHttpClient okClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Authorization", "Bearer " + data.account.getToken());
        builder.post(body);
        Log.d("Valvinex", "url: " + url + ", body: " + json);
        Request request = builder.build();
        try (Response resp = okClient.newCall(request).execute()) {
            int code = resp.code();
            ResponseBody respBody = resp.body();
            if (respBody != null) {
                String bodyString = respBody.string();
                Log.d("Valvinex", bodyString);
                if (code == 200) {
                    // The indicator shown by postToServer is hidden only on the success path;
                    // payFail hides it on the others.
                    Global.getInstance().hideLoading();
                    try {
                        final JSONObject object = new JSONObject(bodyString);
                        if (Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onPaySuccess(object.getString("sku"), object.getString("order"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-200 reply on the retry is final and reported as failure.
                    payFail(data.sku);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            payFail(data.sku);
        }
    }
}
