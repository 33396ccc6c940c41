/*
 * Statistic request naming a template id and the item counted for it.
 */
package com.evmevia.wqzbsq.msg;

import com.evmevia.wqzbsq.bean.Entity;

/**
 * 统计请求（zbsq_stat），如分享时 Item 为 "Share"
 */
public class StatisticC2S extends Entity {

	private static final long serialVersionUID = 1L;

	public int TemplateId;
	public String Item;
}
