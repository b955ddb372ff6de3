package com.valvinex.model;

/**
 * One stored login: the server's user id and name, the game it belongs to, the login type, the
 * access token with its expiry (seconds since the epoch), whether it is the default account, and
 * the name of the drawable shown beside it.
 */
public class Account {
    private long id;
    private String name;
    private int appId;
    private int type;
    /**
     * Seconds, not milliseconds: for example, currentTimeMillis() / 1000 + 86400 is one day from
     * now. Listing drops accounts that expire within a day.
     */
    private long expire;
    private boolean defaultAccount;
    private String token;
    /**
     * This is a drawable name resolved through ResourceUtil. An unknown name resolves to 0.
     */
    private String headImg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }
}
