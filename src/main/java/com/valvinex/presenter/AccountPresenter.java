/*
 * Connects the account screen to login, registration and password recovery. On start it hands
 * every stored account from the DbModel singleton to the view. The login and register actions
 * check credentials against fixed patterns, show a loading state and pass the work to
 * AccountModel, whose callbacks hide that state again. On a successful login the view closes and,
 * when an SDK callback is registered in Global, the account id and token go to it and a welcome is
 * shown. Logging in with an unregistered name registers it and then logs in again.
 */
package com.valvinex.presenter;

import com.valvinex.Global;
import com.valvinex.model.Account;
import com.valvinex.model.AccountModel;
import com.valvinex.model.DbModel;
import com.valvinex.view.AccountView;

import java.util.List;

public class AccountPresenter implements BasePresenter {

    private AccountView _view;
    private AccountModel _model;

    /**
     * The model handles the login, registration and password-recovery calls, while stored accounts
     * are read and changed through the DbModel singleton instead.
     */
    public AccountPresenter(AccountView view) {
        this._model = new AccountModel();
        this._view = view;
    }

    @Override
    public void start() {
        List<Account> accounts = DbModel.getInstance().getAllAccounts();
        this._view.onDataLoad(accounts);
    }

    /**
     * The view closes whether or not an SDK callback is set; without one nothing else happens.
     */
    public void doLoginFalse(){
        _view.close();
        if (Global.getInstance().getSdkCB() != null)
            Global.getInstance().getSdkCB().onLoginFailure();
    }

    public void doLoginSuccess(long accountId) {
        _view.close();
        // The account is marked as the default before it is read back, so the id and token passed
        // on come from the stored record for accountId.
        DbModel.getInstance().updateDefaultAccount(accountId);
        Account account = DbModel.getInstance().getAccount(accountId);
        // The welcome is shown only together with the SDK notification, so with no callback
        // registered the user sees neither.
        if (Global.getInstance().getSdkCB() != null) {
            Global.getInstance().getSdkCB().onLoginSuccess(account.getId(), account.getToken());
            Global.getInstance().showWelcome(account.getName(), account.getType());
        }
    }

    public void deleteAccount(long id) {
        DbModel.getInstance().deleteAccount(id);
    }

    public void doLogin(final String username, final String password, final int type) {
        // only type 0 is validated locally
        if (type == 0) {
            // The pattern must match the whole name: a letter, then 5 to 60 letters or digits, so
            // 6 to 61 characters in all. "a12345" passes, while "abc12" (too short) and "1abcde"
            // (starts with a digit) fail.
            if (username.isEmpty() || !username.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")) {
                _view.showTip("tip_username_err");
                return;
            }
            // Only letters and digits, 8 to 32 of them: "pass1234" passes, "pass-123" fails
            // because of the hyphen.
            if (password.isEmpty() || !password.matches("[a-zA-Z0-9]{8,32}")) {
                _view.showTip("tip_password_err");
                return;
            }
        }
        // Every callback below hides the loading state, so it stays visible until the model
        // answers.
        _view.showLoading();
        _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
            @Override
            public void onLoginSuccess(long id, String userName, String token) {
                _view.hideLoading();
                _view.close();
                if (Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onLoginSuccess(id, token);
                    Global.getInstance().showWelcome(userName, type);
                }
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
            }

            @Override
            public void onNoReg() {
                // An unregistered name is registered on the spot with an empty email and the same
                // credentials, then logged in again, so the first login also signs the user up.
                _model.doRegist(username, password, "", type, new AccountModel.IRegistCB() {
                    @Override
                    public void onRegistSuccess() {
                        _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
                            @Override
                            public void onLoginSuccess(long id, String userName, String token) {
                                _view.hideLoading();
                                _view.close();
                                if (Global.getInstance().getSdkCB() != null) {
                                    Global.getInstance().getSdkCB().onLoginSuccess(id, token);
                                    Global.getInstance().showWelcome(userName, type);
                                }
                            }

                            @Override
                            public void onFailure() {
                                _view.hideLoading();
                            }

                            @Override
                            public void onNoReg() {
                                _view.hideLoading();
                            }
                        });
                    }

                    // Failures along this chain only hide the loading state and show no tip.
                    @Override
                    public void onFailure() {
                        _view.hideLoading();
                    }
                });


            }
        });
    }

    public void doRegist(final String username, final String password, final String email, final int type) {
        if (username.isEmpty() || !username.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")) {
            _view.showTip("tip_username_err");
            return;
        }

        if (password.isEmpty() || !password.matches("[a-zA-Z0-9]{8,32}")) {
            _view.showTip("tip_password_err");
            return;
        }

        if (!email.isEmpty() && !email.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
            _view.showTip("tip_email_err");
            return;
        }

        _view.showLoading();
        _model.doRegist(username, password, email, type, new AccountModel.IRegistCB() {
            @Override
            public void onRegistSuccess() {
                _model.doLogin(username, password, type, new AccountModel.ILoginCB() {
                    @Override
                    public void onLoginSuccess(long id, String userName, String token) {
                        _view.hideLoading();
                        _view.close();
                        if (Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onLoginSuccess(id, token);
                            Global.getInstance().showWelcome(userName, type);
                        }
                    }

                    @Override
                    public void onFailure() {
                        _view.hideLoading();
                    }

                    @Override
                    public void onNoReg() {
                        _view.hideLoading();
                    }
                });
            }

            // A failed registration shows a tip, while a failed login afterwards only hides the
            // loading state.
            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("tip_regist_fail");
            }
        });
    }

    public void findPwd(String username) {
        if (username.isEmpty() || !username.matches("[a-zA-Z][a-zA-Z0-9]{5,60}")) {
            _view.showTip("tip_username_err");
            return;
        }
        _model.findPwd(username);
        // The success tip appears as soon as the model call returns; no result from the model is
        // checked.
        _view.showTip("tip_findpwd_success");
    }
}
