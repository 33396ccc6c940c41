/*
 * Wraps one server category and adds the local state the screens need: a sort type that starts at
 * 2 and the templates loaded so far. getId and getTypeName read through to the wrapped object, so
 * both throw if the wrapper was built with null.
 */
package com.evmevia.wqzbsq.module.homepage.vo;

import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.msg.TemplateTypeS2C;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个模板分类：服务器数据、当前排序方式（2=最新，1=最热）和已加载的模板列表
 */
public class TemplateTypeVo {

    private TemplateTypeS2C templateTypeS2C;
    private int sortType = 2;
    /** 尚未加载时为 null */
    private List<TemplateS2C> templateS2CList;

    public TemplateTypeVo(TemplateTypeS2C templateTypeS2C) {
        this.templateTypeS2C = templateTypeS2C;
    }

    /**
     * Wraps each server item in order, with the default sort and no templates. The list itself
     * must not be null; a null element gives a wrapper whose getId throws.
     */
    public static List<TemplateTypeVo> getTemplateTypeList(List<TemplateTypeS2C> list) {
        List<TemplateTypeVo> result = new ArrayList<TemplateTypeVo>();
        for (TemplateTypeS2C item : list) {
            result.add(new TemplateTypeVo(item));
        }
        return result;
    }

    public TemplateTypeS2C getTemplateTypeS2C() {
        return templateTypeS2C;
    }

    public int getId() {
        return templateTypeS2C.TypeId;
    }

    public String getTypeName() {
        return templateTypeS2C.TypeName;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public List<TemplateS2C> getTemplateS2CList() {
        return templateS2CList;
    }

    public void setTemplateS2CList(List<TemplateS2C> templateS2CList) {
        this.templateS2CList = templateS2CList;
    }
}
