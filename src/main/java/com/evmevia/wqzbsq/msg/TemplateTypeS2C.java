/*
 * Server category entry. TypeId and TypeName are read by TemplateTypeVo.getId and getTypeName; all
 * fields are public.
 */
package com.evmevia.wqzbsq.msg;

import com.evmevia.wqzbsq.bean.Entity;

/**
 * 模板分类（get_list_templateType / get_list_templateSubType 返回的一项）
 */
public class TemplateTypeS2C extends Entity {

	private static final long serialVersionUID = 1L;

	public int TypeId;
	public String TypeName;
	/** 分类图标，文件名接在 getImgServer() 之后 */
	public String ImgUrl;
}
