/*
 * Holds the server endpoint addresses as constants. Every constant except WX_URL is SERVICE_URL
 * followed by a path. All values are computed once, when the class is initialized, so setting
 * either system property afterwards changes nothing. WX_URL reads its own property with a fixed
 * fallback and does not depend on SERVICE_URL.
 */
package com.vallato.poordonade.utils;

public class UrlUtils {

    //服务器的地址（Java 系统属性 poordonade.server 可指向别的服务器）
    public static final String SERVICE_URL = System.getProperty("poordonade.server", "http://203.0.113.10:10303");
    //登陆 && 注册 的计划任务
    public static final String THREE_USER_URL = SERVICE_URL + "/don/threeUser.do";
    // 修改用户信息
    public static final String UPDATE_USER_URL = SERVICE_URL + "/don/updateThreeUser.do";
    //扶贫对象信息的计划任务
    public static final String POOR_URL = SERVICE_URL + "/assa/getSuiji.do";
    // 检查版本更新
    public static final String VERSION_URL = SERVICE_URL + "/don/saveVersion.do";
    // 赞
    public static final String ZAN_URL = SERVICE_URL + "/don/pushController.do";
    // 记录
    public static final String DONATE_LOG_URL = SERVICE_URL + "/don/recordController.do";
    // 我的扶贫记录
    public static final String MY_RECORD = SERVICE_URL + "/don/myRecord.do";
    // 搜索贫困户
    public static final String SEARCH_POOR_URL = SERVICE_URL + "/assa/getDoSpoor.do";
    // 我的扶贫对象
    public static final String MY_POORID_URL = SERVICE_URL + "/don/myPoor.do";
    // 扶贫对象的基本情况
    public static final String MY_POOR_MESSAGE_URL = SERVICE_URL + "/assa/myPoorMessage.do";
    // 我喜欢的扶贫对象
    public static final String LIKE_POOR_URL = SERVICE_URL + "/don/concernController.do";
    // 微信登录接口的地址（Java 系统属性 poordonade.wechat）
    public static final String WX_URL = System.getProperty("poordonade.wechat", "https://api.weixin.qq.com");


}
