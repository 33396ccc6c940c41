/*
 * Runs start-up work once the configuration is loaded: initApp stores the LoaderManager singleton
 * in GG.loaderMgr and starts fetching the advertisement configuration list. The list arrives
 * asynchronously through LoaderListManager and is written to the static
 * AdvertisementActivity.ADConfigs. That list stays null until a reply comes, and also when there
 * is no network, on failure, or when the reply is empty.
 */
package com.evmevia.wqzbsq.manager;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.loaders.LoaderListManager;
import com.evmevia.wqzbsq.loaders.LoaderManager;
import com.evmevia.wqzbsq.module.advertisement.ADConfig;
import com.evmevia.wqzbsq.module.advertisement.AdvertisementActivity;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.wqzbsq.utils.TLog;

import java.util.List;

/**
 * 应用启动钩子：MainApplication.onCreate在加载配置后调用initApp()（主线程）。
 */
public class Hook {

    private static Hook _instance;

    private Hook() {
    }

    public static Hook instance() {
        if (_instance == null) {
            _instance = new Hook();
        }
        return _instance;
    }

    public void initApp() {
        // LoaderManager needs MainApplication.getContext() and the main thread's Looper.
        GG.loaderMgr = LoaderManager.getInstance();
        loadADConfigs();
    }

    /**
     * 从模板服务器读取广告配置，填入AdvertisementActivity.ADConfigs。
     * The reply comes back on the main thread; MainActivity reads the list when it is created.
     */
    private void loadADConfigs() {
        // Reset first, so a stale list from an earlier call cannot outlive a failed or skipped
        // request.
        AdvertisementActivity.ADConfigs = null;
        // 广告可有可无：无网络时不请求，避免启动时弹出无网络界面
        if (!TDevice.hasInternet()) {
            return;
        }
        String url = GG.configMgr.getServerUrl("ad_config");
        LoaderListManager<ADConfig> loaderListManager = new LoaderListManager<ADConfig>();
        // Passes no Activity and an empty JSON object as the request body; params is null because
        // the callbacks ignore it.
        loaderListManager.loaderServerObjList(null, url, "{}", new IServerRemoteObjListCallback<ADConfig>() {
            @Override
            public void onSucess(List<ADConfig> dList, Object params) {
                AdvertisementActivity.ADConfigs = dList;
            }

            @Override
            public void onFailure(Object params) {
                TLog.error("Hook", "ad_config failed");
            }
        }, ADConfig.class, null);
    }
}
