/*
 * Holds the template category list as one lazily created instance, so several screens read and
 * replace the same list. getInstance has no locking; the first call creates the instance.
 */
package com.evmevia.wqzbsq.module.homepage;

import com.evmevia.wqzbsq.module.homepage.vo.TemplateTypeVo;

import java.util.List;

/**
 * 首页数据：服务器返回的模板分类（及各分类已加载的模板），在界面之间共享
 */
public class TemplateSelectData {

    private static TemplateSelectData instance;

    private List<TemplateTypeVo> templateTypeVoList;

    private TemplateSelectData() {
    }

    public static TemplateSelectData getInstance() {
        if (instance == null) {
            instance = new TemplateSelectData();
        }
        return instance;
    }

    /** 尚未从服务器取得时为 null */
    public List<TemplateTypeVo> getTemplateTypeVoList() {
        return templateTypeVoList;
    }

    public void setTemplateTypeVoList(List<TemplateTypeVo> templateTypeVoList) {
        this.templateTypeVoList = templateTypeVoList;
    }
}
