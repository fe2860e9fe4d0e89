package com.torrerio.utils;

/**
 * Sort keys for the service list. Renaming a constant changes name().
 */
public enum ServiceListOderBy {
    RESTITLE, //显示时的标题。
    TYPE,    //服务类型。
    UPDATETIME //最后更新日期。
}
