/*
 * Entry point the game calls. init wires up the local account database, the configuration, shared
 * Global state and the payment presenter, and the other methods route through them. init has to
 * run first: login reads the database and root activity, and pay, destroy and onActivityResult use
 * the presenter it creates.
 */
package com.valvinex;

import android.app.Activity;
import android.content.Intent;

import com.valvinex.config.Config;
import com.valvinex.listener.ISdkCB;
import com.valvinex.model.Account;
import com.valvinex.model.DbModel;
import com.valvinex.presenter.IapPresenter;
import com.valvinex.ui.AccountListActivity;
import com.valvinex.ui.LoginChannelActivity;

import java.util.List;

public class ValvinexSdk {
    private static final ValvinexSdk instance = new ValvinexSdk();
    private IapPresenter _iapPresenter;

    public static ValvinexSdk getInstance() {
        return instance;
    }

    public void init(Activity rootActivity, ISdkCB cb) {
        DbModel.getInstance().open(rootActivity);
        Config.getInstance().load(rootActivity);
        Global.getInstance().setRootActivity(rootActivity);
        Global.getInstance().setSdkCB(cb);
        _iapPresenter = new IapPresenter();
        _iapPresenter.start();
    }

    /**
     * getAllAccounts also deletes expired rows, so only valid accounts steer the choice. If any
     * remain, the account list opens with the back flag set; otherwise the login channel screen
     * opens without it.
     */
    public void login() {
        List<Account> accounts = DbModel.getInstance().getAllAccounts();
        if (accounts.size() > 0) {
            Global.getInstance().setShowBack(true);
            Intent intentAccount = new Intent(Global.getInstance().getRootActivity(), AccountListActivity.class);
            Global.getInstance().getRootActivity().startActivity(intentAccount);
        } else {
            Global.getInstance().setShowBack(false);
            Intent intent = new Intent(Global.getInstance().getRootActivity(), LoginChannelActivity.class);
            Global.getInstance().getRootActivity().startActivity(intent);
        }
    }

    public void pay(String productId, String roleId, String serverId, String extData) {
        _iapPresenter.pay(productId, roleId, serverId, extData);
    }

    public void destroy() {
        _iapPresenter.destroy();
    }

    /**
     * Forward the host activity's results here so the presenter can handle them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _iapPresenter.onActivityResult(requestCode, resultCode, data);
    }
}
