/*
 * Request naming a template and the text for each of its signs.
 */
package com.evmevia.wqzbsq.msg;

import com.evmevia.wqzbsq.bean.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 制作请求（zbsq_goZB）：模板和每个签名的文字
 */
public class GoZBC2S extends Entity {

	private static final long serialVersionUID = 1L;

	public int TemplateId;
	public List<Sign> SignList = new ArrayList<Sign>();

	/**
	 * Each call appends one Sign, so order follows the calls and a repeated signId gives two
	 * entries.
	 */
	public void add(int signId, String text) {
		Sign sign = new Sign();
		sign.SignId = signId;
		sign.SignText = text;
		SignList.add(sign);
	}

	public static class Sign implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		public int SignId;
		public String SignText;
	}
}
