package com.evmevia.wqzbsq.bean;

import java.io.Serializable;

/**
 * 请求实体基类：发往服务器的消息都继承它，由 Gson 序列化为 JSON。
 */
public class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

}
