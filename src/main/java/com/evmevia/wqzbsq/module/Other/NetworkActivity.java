/*
 * Screen shown when the app reports no network. Pulling to refresh checks TDevice.hasInternet.
 * With no connection it shows a toast and stays; otherwise it broadcasts "Connected_Network", so
 * registered BaseActivity screens run OnConnectedNetwork, and then it finishes. It unregisters the
 * network receiver that BaseActivity.onCreate registered, so it does not respond to further
 * "No_NETWORK" broadcasts. Back is handed to DoubleClickExitHelper instead of closing the screen.
 */
package com.evmevia.wqzbsq.module.Other;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.components.DoubleClickExitHelper;
import com.evmevia.wqzbsq.manager.UIHelper;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.zgbq.R;

/**
 * 网络连接activity(无网络的时候出现)
 */
public class NetworkActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private DoubleClickExitHelper mDoubleClickExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network2_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        refreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2,
                R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The connectivity check runs synchronously, so the loading state is set and
                // cleared inside this one callback, before the result is handled.
                setSwipeRefreshLoadingState();
                boolean hasInternet = TDevice.hasInternet();
                setSwipeRefreshLoadedState();

                if (!hasInternet) {
                    Toast.makeText(GG.main_app, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else {
                    UIHelper.sendBroadcast(NetworkActivity.this, "Connected_Network");
                    finish();
                }
            }
        });
        // Must follow super.onCreate, which registered the receiver; unregistering a receiver that
        // was never registered throws.
        setIsNeedNetwork(false);
        mDoubleClickExit = new DoubleClickExitHelper(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Back key is intercepted; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return mDoubleClickExit.onKeyDown(keyCode, event);
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置滚动刷新栏为加载中状态 禁止再次刷新
     */
    private void setSwipeRefreshLoadingState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
            // 防止多次重复刷新
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * 设置滚动刷新栏为加载结束状态 启用刷新
     */
    private void setSwipeRefreshLoadedState() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }
    }
}
