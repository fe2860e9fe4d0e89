/*
 * Names the two REST service kinds: a map service and a real-scene service.
 */
package com.torrerio.utils;

public enum EnumServiceType {
    /**
     * 服务类型：REST地图
     */
    RESTMAP,
    /**
     * 服务类型:REST实景
     */
    RESTREALSPACE
}
