package com.evmevia.wqzbsq.msg;

/**
 * 版本检查结果：Flag 为 true 时强制更新
 */
public class CheckVersionS2C {

	public String Version;
	public boolean Flag;
	public String AppUrl;
}
