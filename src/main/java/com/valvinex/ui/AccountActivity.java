package com.valvinex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valvinex.presenter.AccountPresenter;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.view.AccountView;

/**
 * What the SDK's two login screens share: the presenter they drive, and the tips, loading dialog
 * and closing that the presenter asks for, each moved to the UI thread because the presenter also
 * calls from network threads.
 */
abstract class AccountActivity extends Activity implements AccountView {
    protected AccountPresenter _presenter;
    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made before the subclass sets its layout, because subclasses call super first and then
        // use _presenter.
        _presenter = new AccountPresenter(this);
        _progressDialog = new ProgressDialog(this);
        // The player cannot dismiss the dialog while a request runs. Only hideLoading closes it.
        _progressDialog.setCancelable(false);
    }

    protected View findView(String name) {
        // getIdentifier gives 0 for an unknown name, so no view is found.
        return findViewById(ResourceUtil.getViewId(this, name));
    }

    @Override
    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finish runs on the UI thread because close may come from a network thread.
                finish();
            }
        });
    }

    @Override
    public void showTip(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // name is a string resource name, not the text itself.
                Toast.makeText(AccountActivity.this, ResourceUtil.getStringId(AccountActivity.this, name), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.show();
            }
        });
    }

    @Override
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }
}
