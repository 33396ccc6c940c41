package com.evmevia.wqzbsq.msg;

import java.io.Serializable;

/**
 * 模板（get_list_template 返回的一项），经 Intent 传给各编辑界面
 */
public class TemplateS2C implements Serializable {

	private static final long serialVersionUID = 1L;

	public int TemplateId;
	public String TemplateMemo;
	/** 使用次数 */
	public int Hot;
	/** 带示例文字的图片，文件名接在 getImgServer() 之后 */
	public String TemplateDemoUrl;
	/** 无文字的图片，接在 getEmptyImgServer() + "/" 之后 */
	public String TemplateUrl;
	/** "NOT_SIGN" 表示不需要签名 */
	public String TemplateKey;
}
