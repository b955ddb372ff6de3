package com.valvinex.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read once by load from assets/config.properties: the server's base URL,
 * this game's app id and the key that signs its requests.
 */
public class Config {
    /**
     * One shared instance. Its values stay null and 0 until load runs.
     */
    private static final Config instance = new Config();
    private String serverUrl;
    private int appId;
    private String appKey;

    public static Config getInstance() {
        return instance;
    }

    public void load(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // An unreadable file fails at once, so no code goes on with null settings.
            throw new IllegalStateException("assets/config.properties cannot be read", e);
        }
        serverUrl = properties.getProperty("serverUrl");
        // A missing or non-numeric appId throws NumberFormatException.
        appId = Integer.parseInt(properties.getProperty("appId"));
        appKey = properties.getProperty("appKey");
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
