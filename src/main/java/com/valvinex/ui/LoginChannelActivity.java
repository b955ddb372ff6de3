/*
 * A single login screen for four actions, each read from the same three text fields and handed to
 * the presenter. Account login and guest login both call doLogin; only the type argument and the
 * source of the credentials differ. Global's showBack flag drives both the back button's
 * visibility and what the back key does, so the two always agree: either return to a freshly
 * started account list, or report a failed login.
 */
package com.valvinex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.utils.ResourceUtil;

import java.util.List;

/**
 * Account login, registration, password recovery and guest login. The back button shows only
 * when the account list opened this screen, and returns to it; without it, back reports a failed
 * login.
 */
public class LoginChannelActivity extends AccountActivity {
    private EditText _username;
    private EditText _password;
    private EditText _email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "valvinex_login_channel"));
        _username = (EditText) findView("username");
        _password = (EditText) findView("password");
        _email = (EditText) findView("email");
        findView("login").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _presenter.doLogin(_username.getText().toString(), _password.getText().toString(), 0);
            }
        });
        findView("regist").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email field is read only here, for registration.
                _presenter.doRegist(_username.getText().toString(), _password.getText().toString(), _email.getText().toString(), 0);
            }
        });
        findView("find_pwd").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovery sends only the user name.
                _presenter.findPwd(_username.getText().toString());
            }
        });
        findView("guest").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest is the device: its ANDROID_ID is both the user name and the password.
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                _presenter.doLogin(deviceId, deviceId, 1);
            }
        });
        View back = findView("back");
        // The same flag is read in onBackPressed, so the hidden button and the back key never
        // disagree.
        back.setVisibility(Global.getInstance().getShowBack() ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToList();
            }
        });
    }

    /** This screen lists no accounts. */
    @Override
    public void onDataLoad(List<Account> accounts) {
    }

    @Override
    public void onBackPressed() {
        if (Global.getInstance().getShowBack()) {
            backToList();
        } else {
            // Like AccountListActivity, this skips super and leaves the outcome to the presenter.
            _presenter.doLoginFalse();
        }
    }

    private void backToList() {
        // A new list activity is started because the list finished itself when it opened this
        // screen.
        startActivity(new Intent(this, AccountListActivity.class));
        finish();
    }
}
