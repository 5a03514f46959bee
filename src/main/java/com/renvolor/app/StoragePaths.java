/*
 * Defines storage paths as constants under a yipai folder at the external storage root, computed
 * once when the class loads. createDirectories makes only that root folder, not the TVLogos or xml
 * folders.
 */
package com.renvolor.app;

import android.os.Environment;

import java.io.File;

/**
 * 存储路径配置类
 * 统一管理项目中使用的所有存储路径
 */
public class StoragePaths {
    
    // 根目录
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + File.separator + "yipai";
    /**
     * The PREFIX forms end with a separator so file names can be appended directly, as the file
     * path constants below do.
     */
    public static final String ROOT_PREFIX = ROOT_DIR + File.separator;
    
    // 子目录
    public static final String LOGO_DIR = ROOT_PREFIX + "TVLogos";
    public static final String LOGO_PREFIX = LOGO_DIR + File.separator;
    
    public static final String XML_DIR = ROOT_PREFIX + "xml";
    
    // 文件路径
    public static final String FLASH_IMAGE_PATH = ROOT_PREFIX + "flash_image.jpg";
    public static final String REGULAR_IMAGE_PATH = ROOT_PREFIX + "regular_image.jpg";
    public static final String ALARM_FILE_PATH = ROOT_PREFIX + "alarm.in";
    
    /**
     * 初始化所有必要的目录
     */
    public static void createDirectories() {
        ensureDirectory(ROOT_DIR);
    }
    
    /**
     * 确保目录存在
     * @param path 目录路径
     */
    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
    }
}
