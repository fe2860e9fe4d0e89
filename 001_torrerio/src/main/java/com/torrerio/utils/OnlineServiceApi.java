/*
 * Collects fixed REST endpoint addresses of the hosted online service and its sign-on service.
 * Some entries are complete JSON addresses. Those ending in a slash, and the suffix constants, are
 * only pieces of an address.
 */
package com.torrerio.utils;

/**
 * SuperMap Online Service RESTFul API地址文件
 */
public class OnlineServiceApi {
    public static final String serviceList="https://www.supermapol.com/web/mycontent/services.json"; //获取用户服务
    public static final String userData="https://www.supermapol.com/web/datas.json";  //搜索用户数据。
    public static final String userDataDetail="https://www.supermapol.com/web/datas/"; //删除用户数据
    public static final String myContentData="https://www.supermapol.com/web/mycontent/datas/";//获取我的数据内容
    public static final String myContentDataJson="https://www.supermapol.com/web/mycontent/datas.json";//获取我的数据内容

    /**
     * Starts with a slash and has no host, so it only works when appended after a data address and
     * identifier.
     */
    public static final String changeDataSuffix="/sharesetting.json";//修改分享方式
    public static final String changeServiceSuffix="https://www.supermapol.com/web/services/sharesetting.json";//修改分享方式

    public static final String verifyCodeImage="https://sso.torrerio.com/verifycodeimage";//验证码

    public static final String retrievePasswordProRul="https://sso.torrerio.com/password?service=https://www.supermapol.com";

    public static final String deleteDataSuffix=".json";//删除用户数据
    public static final String deleteServiceSuffix="/publishstatus.json";//删除用户服务
}
