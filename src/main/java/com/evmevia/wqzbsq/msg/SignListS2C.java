/*
 * One sign, with its id, server text and edited text, all public fields.
 */
package com.evmevia.wqzbsq.msg;

/**
 * 签名列表的一项；ModifiedText 是用户输入的文字，只在本地使用
 */
public class SignListS2C {

	public int SignId;
	public String SignText;
	public String ModifiedText;
}
