package com.evmevia.wqzbsq.interfaces;

/**
 * 文件上传
 */
public interface IFileUpLoader {

}
