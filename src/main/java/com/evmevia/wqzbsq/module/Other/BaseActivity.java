/*
 * Base activity that other screens extend. Its constructor builds one broadcast receiver, onCreate
 * registers it for the "No_NETWORK" and "Connected_Network" actions and adds the activity to
 * AppManager, and onDestroy unregisters it if isNeedNetwork is still true. onResume and onPause
 * forward to MobclickAgent analytics. onResume and onStop also flip the shared GG.isActive flag,
 * so the app-level foreground and background hooks fire once per transition rather than once per
 * activity. The wait-dialog methods share _waitDialog and are gated by _isVisible, which is true
 * from onCreate until onDestroy.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.IDialogControl;
import com.evmevia.wqzbsq.manager.AppManager;
import com.evmevia.wqzbsq.utils.DialogHelp;
import com.evmevia.zgbq.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 基础activity：网络状态广播监听、统计与等待对话框
 */
public class BaseActivity extends Activity implements IDialogControl {
    private BroadcastReceiver networkReceiver;
    private IntentFilter noNetworkIntentFilter;
    private IntentFilter connectedNetIntentFilter;
    /**
     * Records whether the receiver is registered; onDestroy reads it to decide whether to
     * unregister.
     */
    private boolean isNeedNetwork;
    private ProgressDialog _waitDialog;
    private boolean _isVisible;
    /**
     * Gates both MobclickAgent calls in onResume and onPause.
     */
    private boolean useYMTJ = true;

    public BaseActivity() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "No_NETWORK" opens NetworkActivity from this activity, reusing the one already in
                // the task when several activities receive it, and
                // "Connected_Network" calls the OnConnectedNetwork hook. Any other action is
                // ignored.
                if (intent.getAction().equals("No_NETWORK")) {
                    startActivity(new Intent(BaseActivity.this, NetworkActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else if (intent.getAction().equals("Connected_Network")) {
                    OnConnectedNetwork();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _isVisible = true;
        // Registers by default; a subclass that later calls setIsNeedNetwork(false), as
        // NetworkActivity does, unregisters again.
        setIsNeedNetwork(true);
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * Passing true registers the same receiver once per filter so it hears both actions, and
     * passing false unregisters it. The filters are created on first use and then reused.
     */
    public void setIsNeedNetwork(boolean isNeedNetwork) {
        this.isNeedNetwork = isNeedNetwork;
        if (isNeedNetwork) {
            if (noNetworkIntentFilter == null)
                noNetworkIntentFilter = new IntentFilter("No_NETWORK");
            if (connectedNetIntentFilter == null)
                connectedNetIntentFilter = new IntentFilter("Connected_Network");
            registerReceiver(networkReceiver, noNetworkIntentFilter);
            registerReceiver(networkReceiver, connectedNetIntentFilter);
        } else
            unregisterReceiver(networkReceiver);
    }

    /**
     * Empty hook called by the receiver on "Connected_Network"; subclasses override it to react
     * when connectivity returns.
     */
    public void OnConnectedNetwork() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (useYMTJ) {
            MobclickAgent.onResume(this);
        }
        // GG.isActive is shared by every activity, so only the first resume after the app went to
        // the background runs the foreground hooks. Switching between two screens while the app
        // stays in front leaves the flag true and skips them.
        if (!GG.isActive) {
            GG.isActive = true;
            onAppForground();
            GG.main_app.onAppForground();
        }
    }

    /**
     * Empty per-activity hook, called only on the background-to-foreground transition above.
     */
    protected void onAppForground() {

    }

    @Override
    public void onPause() {
        super.onPause();
        if (useYMTJ) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 应用退到后台：下次 onResume 时重新走 onAppForground
        if (!GG.main_app.isAppOnForeground()) {
            GG.isActive = false;
            GG.main_app.onAppBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isNeedNetwork)
            unregisterReceiver(networkReceiver);
        // Dismisses a showing wait dialog; later showWaitDialog calls then return null.
        hideWaitDialog();
        _isVisible = false;
    }

    @Override
    public void hideWaitDialog() {
        // Dismisses only while the activity is visible. Clearing the field lets the next
        // showWaitDialog build a fresh dialog through DialogHelp. If dismiss throws, the error is
        // printed and the field is kept.
        if (_isVisible && _waitDialog != null) {
            try {
                _waitDialog.dismiss();
                _waitDialog = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public ProgressDialog showWaitDialog() {
        return showWaitDialog(R.string.loading);
    }

    @Override
    public ProgressDialog showWaitDialog(int resid) {
        return showWaitDialog(getString(resid));
    }

    @Override
    public ProgressDialog showWaitDialog(String message) {
        // An existing dialog is reused with its message replaced, so repeated calls show one
        // dialog. Returns null once the activity is no longer visible, so callers must check for
        // null.
        if (_isVisible) {
            if (_waitDialog == null) {
                _waitDialog = DialogHelp.getWaitDialog(this, message);
            }
            if (_waitDialog != null) {
                _waitDialog.setMessage(message);
                _waitDialog.show();
            }
            return _waitDialog;
        }
        return null;
    }

    /**
     * True while a dialog object exists, even if it is hidden; isWaitingEx also requires it to be
     * showing.
     */
    public boolean isWaiting() {
        return _isVisible && _waitDialog != null;
    }

    public boolean isWaitingEx() {
        return _isVisible && _waitDialog != null && _waitDialog.isShowing();
    }
}
