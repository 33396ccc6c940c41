package com.evmevia.wqzbsq.module.advertisement;

import java.util.List;

/**
 * 广告配置的持有者（Hook.initApp在启动时填入）。
 * Nothing starts it as a screen, so it is a plain class.
 */
public class AdvertisementActivity {

    public static List<ADConfig> ADConfigs;

    /**
     * 按KeyCode查找广告配置，没有时返回null
     */
    public static ADConfig getADConfigByKeyCode(String code) {
        List<ADConfig> configs = ADConfigs;
        if (configs == null || code == null)
            return null;
        for (ADConfig config : configs) {
            if (config != null && code.equals(config.getKeyCode()))
                return config;
        }
        return null;
    }
}
