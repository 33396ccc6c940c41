/*
 * Pairs an icon resource id with a title; both fields are public and can be changed.
 */
package com.evmevia.wqzbsq.module.homepage.vo;

/**
 * 排序弹出菜单的一项：图标和文字
 */
public class PopVo {

    public int image;
    public String title;

    public PopVo(int image, String title) {
        this.image = image;
        this.title = title;
    }
}
