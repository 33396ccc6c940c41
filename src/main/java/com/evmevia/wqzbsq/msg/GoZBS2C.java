package com.evmevia.wqzbsq.msg;

/**
 * 制作结果：Status "1" 时 Msg 为图片路径（接在 getImgServer() 之后），"0" 时为提示信息
 */
public class GoZBS2C {

	public String Status;
	public String Msg;
}
