package com.evmevia.wqzbsq.loaders;

import com.evmevia.wqzbsq.interfaces.IFileUpLoader;

/**
 * 文件上传（暂无上传功能）
 */
public class FileUploader implements IFileUpLoader {

}
