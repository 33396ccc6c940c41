/*
 * Holds one ad configuration entry. The fields are public and mutable and the getters only return
 * them, so code can read or write the fields directly.
 */
package com.evmevia.wqzbsq.module.advertisement;

/**
 * 广告配置（服务器ad_config返回，Gson按字段名解析）
 * KeyCode "200": 首页横幅，Uri为页面地址，LastNumber为宽高比；
 * KeyCode "300": 更新提示，Uri为提示文本（可含%s）。
 */
public class ADConfig {
    public String KeyCode;
    public boolean Usefull;
    public String Uri;
    public float LastNumber;

    public String getKeyCode() {
        return KeyCode;
    }

    public boolean getUsefull() {
        return Usefull;
    }

    public String getUri() {
        return Uri;
    }

    public float getLastNumber() {
        return LastNumber;
    }
}
