/*
 * Shows the stored accounts as a list of rows. onCreate wires the "another account" button and
 * calls presenter.start, which delivers accounts through onDataLoad, possibly from another thread.
 * Each delivery rebuilds every row on the UI thread. A row click logs in with that account's id,
 * and its delete button removes the account and calls start again so the list refills. Back
 * reports a failed login through the presenter instead of simply closing the screen.
 */
package com.valvinex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvinex.model.Account;
import com.valvinex.utils.ResourceUtil;

import java.util.List;

/**
 * Lists the stored accounts that are still valid. Tapping a row logs in with it, its delete button
 * removes it, "another account" opens the login screen, and back reports a failed login.
 */
public class AccountListActivity extends AccountActivity {
    private LinearLayout _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "valvinex_account_list"));
        _list = (LinearLayout) findView("account_list");
        findView("other_account").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountListActivity.this, LoginChannelActivity.class));
                // Finishes so this list is not left behind the login screen; the login screen's
                // back re-creates a fresh list.
                finish();
            }
        });
        _presenter.start();
    }

    @Override
    public void onDataLoad(final List<Account> accounts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first keeps a reload after a delete from duplicating rows. An empty
                // list leaves no rows.
                _list.removeAllViews();
                for (final Account account : accounts) {
                    View row = getLayoutInflater().inflate(ResourceUtil.getLayoutId(AccountListActivity.this, "valvinex_account_item"), _list, false);
                    ImageView icon = row.findViewById(ResourceUtil.getViewId(AccountListActivity.this, "account_icon"));
                    // The account's headImg is a drawable name, such as "guest" in DbModelTest,
                    // looked up by name.
                    icon.setImageResource(ResourceUtil.getDrawableId(AccountListActivity.this, account.getHeadImg()));
                    TextView name = row.findViewById(ResourceUtil.getViewId(AccountListActivity.this, "account_name"));
                    name.setText(account.getName());
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // account is final per loop pass, so each row logs in with its own id.
                            _presenter.doLoginSuccess(account.getId());
                        }
                    });
                    row.findViewById(ResourceUtil.getViewId(AccountListActivity.this, "account_delete")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _presenter.deleteAccount(account.getId());
                            // Reloads so the deleted row disappears.
                            _presenter.start();
                        }
                    });
                    _list.addView(row);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this screen by itself.
        _presenter.doLoginFalse();
    }
}
