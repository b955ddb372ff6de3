/*
 * Process-wide singleton holding the SDK's shared UI state: a weak reference to the host activity,
 * a spinner dialog built from it, the game's result callback and a flag the login screens read.
 * setRootActivity must run before showWelcome, showLoading, hideLoading or getRootActivity,
 * because all of them dereference the stored reference. showLoading and hideLoading post to the UI
 * thread, so they can be called from background threads.
 */
package com.valvinex;

import android.app.Activity;
import android.app.ProgressDialog;

import com.valvinex.listener.ISdkCB;
import com.valvinex.utils.ResourceUtil;
import com.valvinex.utils.Utility;

import java.lang.ref.WeakReference;

public class Global {
    private static final Global instance = new Global();
    /**
     * Weak, so the SDK does not keep the activity alive; get() returns null once it has been
     * collected.
     */
    private WeakReference<Activity> _rootActivity;
    private ProgressDialog _progressDialog;
    private ISdkCB _sdkCB;
    private boolean _showBack = false;

    public static Global getInstance() {
        return instance;
    }

    public ISdkCB getSdkCB() {
        return _sdkCB;
    }

    public void setSdkCB(ISdkCB sdkCB) {
        this._sdkCB = sdkCB;
    }

    public void setRootActivity(Activity activity) {
        _rootActivity = new WeakReference<>(activity);
        // The dialog is recreated on every call, so it always belongs to the latest root activity.
        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置对话框以外的区域是否可点.默认可点
        _progressDialog.setCanceledOnTouchOutside(false);    //如果设定为不可点,点击屏幕或物理按键,对话框均不消失.
    }

    public Activity getRootActivity() {
        return _rootActivity.get();
    }

    public void setShowBack(boolean showBack) {
        _showBack = showBack;
    }

    public boolean getShowBack() {
        return _showBack;
    }

    /**
     * Login type 1 shows the guest icon, 4 facebook and 2 google; any other value keeps the
     * default valvinex icon.
     */
    public void showWelcome(String username, int loginType) {
        int icon = ResourceUtil.getDrawableId(_rootActivity.get(), "valvinex");

        if (loginType == 1) {
            icon = ResourceUtil.getDrawableId(_rootActivity.get(), "guest");
        } else if (loginType == 4) {
            icon = ResourceUtil.getDrawableId(_rootActivity.get(), "facebook");
        } else if (loginType == 2) {
            icon = ResourceUtil.getDrawableId(_rootActivity.get(), "google");
        }

        // The text is the user name followed by the tip_welcome string resource.
        Utility.showToast(_rootActivity.get(), icon, username + _rootActivity.get().getString(ResourceUtil.getStringId(_rootActivity.get(), "tip_welcome")), 5);
    }

    public void showLoading() {
        _rootActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.show();
            }
        });
    }

    public void hideLoading() {
        _rootActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressDialog.dismiss();
            }
        });
    }
}
