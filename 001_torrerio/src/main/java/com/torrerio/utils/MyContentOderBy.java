package com.torrerio.utils;

/**
 * OnlineAPI协议下获取用户数据信息排序类型
 */
public enum MyContentOderBy {
    /**
     * Declaration order fixes ordinal(), and renaming a constant changes name().
     */
    FILENAME,// 文件名
    SIZE,    //大小
    TYPE,    //文件类型
    LASTMODIFIEDTIME  //最后修改时间
}
