/*
 * Request carrying only the id of the template whose signs are wanted.
 */
package com.evmevia.wqzbsq.msg;

import com.evmevia.wqzbsq.bean.Entity;

/**
 * 请求模板的签名列表（zbsq_listSign）
 */
public class SignListC2S extends Entity {

	private static final long serialVersionUID = 1L;

	public int TemplateId;
}
