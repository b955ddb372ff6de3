/*
 * Talks to the account server over HTTP with OkHttp. Login, registration and password recovery
 * each build a request against Config's server URL, sign it with an MD5 over the app id, request
 * fields and app key, and send it asynchronously. Login and registration put the user name and
 * password in a Basic Authorization header and report through their own callback interfaces. A
 * successful login decodes the returned token, stores the account as the default in DbModel and
 * then notifies the caller. Callbacks run on OkHttp's background thread, so any UI work in them
 * must be posted to the main thread.
 */
package com.valvinex.model;

import android.net.Uri;
import android.util.Log;

import com.valvinex.config.Config;
import com.valvinex.utils.Utility;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountModel {
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Results of doLogin: onNoReg for HTTP 404, and onFailure for network errors, other statuses
     * and malformed responses.
     */
    public interface ILoginCB {
        void onLoginSuccess(long userId, String userName, String token);
        void onFailure();
        void onNoReg();
    }

    public interface IRegistCB {
        void onRegistSuccess();
        void onFailure();
    }

    public void doLogin(String username, String password, final int loginType, final ILoginCB cb) {
        String url = Config.getInstance().getServerUrl() + "/api/user/token";
        // The leading empty string forces string concatenation instead of numeric addition; e.g.
        // app id 7, login type 1 and key k give the md5 of "71k".
        String sign = Utility.md5encode("" + Config.getInstance().getAppId() + loginType + Config.getInstance().getAppKey());
        JSONObject json = new JSONObject();
        try {
            json.put("appId", Config.getInstance().getAppId());
            json.put("type", loginType);
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new client with 10-second connect, write and read timeouts is built for each request.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        String up = username + ":" + password;
        String authorization = "Basic " + Utility.b64encode(up);
        requestBuilder.addHeader("Authorization", authorization);
        requestBuilder.post(body);

        Log.d("Valvinex", "url: " + url + ", body: " + json.toString());
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("Valvinex", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // The body can be read only once, so it is read here before any branch.
                int code = response.code();
                String responseBody = response.body().string();
                // the body carries the access token, so only the status is logged
                Log.d("Valvinex", "code: " + code);
                if (code == 200) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String accessToken = json.getString("access_token");
                        // The value is unused, but a missing expires_in throws JSONException and
                        // so leads to onFailure.
                        json.getLong("expires_in");
                        // The token must have exactly three dot-separated parts. The middle one is
                        // base64url-decoded and parsed as JSON holding the account fields; any
                        // other part count reports onFailure.
                        String[] ss = accessToken.split("\\.");
                        if (ss.length == 3) {
                            String oriPayload = Utility.base64UrlDecode(ss[1]);
                            JSONObject oPayload = new JSONObject(oriPayload);
                            Log.d("Valvinex", oPayload.toString());
                            Account account = new Account();
                            account.setId(oPayload.getLong("userId"));
                            account.setName(oPayload.getString("username"));
                            account.setAppId(oPayload.getInt("appId"));
                            account.setType(oPayload.getInt("loginType"));
                            account.setExpire(oPayload.getLong("exp"));
                            account.setDefaultAccount(true);
                            account.setToken(accessToken);
                            // Saved before the callback, so the stored default already matches
                            // when the caller reacts.
                            DbModel.getInstance().saveDefaultAccount(account);
                            cb.onLoginSuccess(account.getId(), account.getName(), account.getToken());
                        } else {
                            cb.onFailure();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.onFailure();
                    }
                } else if (response.code() == 404) {
                    // A 404 is reported separately from other failures so the caller can take a
                    // different path.
                    cb.onNoReg();
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Registration sends deviceId in the email field and also signs it, between login type and app
     * key. Only HTTP 201 counts as success.
     */
    public void doRegist(String username, String password, String deviceId, final int loginType, final IRegistCB cb) {
        String url = Config.getInstance().getServerUrl() + "/api/user";
        String sign = Utility.md5encode("" + Config.getInstance().getAppId() + loginType + deviceId + Config.getInstance().getAppKey());
        JSONObject json = new JSONObject();
        try {
            json.put("appId", Config.getInstance().getAppId());
            json.put("email", deviceId);
            json.put("type", loginType);
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);

        String up = username + ":" + password;
        String authorization = "Basic " + Utility.b64encode(up);
        requestBuilder.addHeader("Authorization", authorization);
        requestBuilder.post(body);

        Log.d("Valvinex", "url: " + url + ", body: " + json.toString());
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("Valvinex", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                int code = response.code();
                String responseBody = response.body().string();
                Log.d("Valvinex", "code: " + code + ", body: " + responseBody);
                if (code == 201) {
                    cb.onRegistSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Sends a GET with user name, app id and signature in the query string. The user name is
     * percent-encoded by Uri.encode, and the signature is the md5 of app id, user name and app
     * key. The outcome is only logged.
     */
    public void findPwd(String username) {
        String url = Config.getInstance().getServerUrl() + "/api/user/pwd";
        String sign = Utility.md5encode(Config.getInstance().getAppId() + username + Config.getInstance().getAppKey());

        url = url + "?username=" + Uri.encode(username) + "&appId=" + Config.getInstance().getAppId() + "&sign=" + sign;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("Valvinex", "exception: " + e.getMessage());
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                int code = response.code();
                String responseBody = response.body().string();
                Log.d("Valvinex", "code: " + code + ", body: " + responseBody);
            }
        });
    }
}
