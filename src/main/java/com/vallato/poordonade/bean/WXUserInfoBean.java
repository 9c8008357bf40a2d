/*
 * Read-only JSON holder for the WeChat profile reply; a null openid is treated as a failed login
 * by its caller.
 */
package com.vallato.poordonade.bean;

/**
 * 微信的用户信息（/sns/userinfo 的返回）
 */
public class WXUserInfoBean {

    private String openid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
