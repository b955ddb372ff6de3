package com.valvinex.view;

import com.valvinex.model.Account;

import java.util.List;

/**
 * The screen an AccountPresenter drives. The presenter calls it from network threads too.
 */
public interface AccountView {
    /**
     * May be called from any thread; implementations post their work to the UI thread.
     */
    void onDataLoad(List<Account> accounts);

    void close();

    /** Shows the string resource of this name. */
    void showTip(String name);

    void showLoading();

    void hideLoading();
}
