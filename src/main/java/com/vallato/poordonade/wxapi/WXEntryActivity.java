/*
 * Receives the WeChat authorization answer and exchanges its code for an access token and openid.
 * It uses them to fetch the profile, posts the profile on the default EventBus, then closes. Each
 * step starts the next from its callback, so the chain runs in order on the main thread. Network
 * errors, token replies without the expected keys and profiles without an openid all end in
 * loginFailed. A cancel closes with its own toast.
 */
package com.vallato.poordonade.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.WXUserInfoBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.squareup.okhttp.Request;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 微信登录的回调：用 code 换取 access_token 和用户信息，经 EventBus 交给 MainActivity
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private PDUtils pdUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdUtils = new PDUtils(this);
        // handleIntent passes the launching intent to onReq or onResp on this object. When it
        // cannot handle the intent, the activity closes at once.
        IWXAPI api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID, false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth answer carries the one-time code. Other successful answer
        // types fall through to loginFailed.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            getAccessToken(((SendAuth.Resp) resp).code);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            pdUtils.showToast("取消了微信登录");
            finish();
        } else {
            loginFailed();
        }
    }

    private void getAccessToken(String code) {
        // The token endpoint of the WeChat OAuth flow takes the app id, the app secret and the
        // code, with grant_type authorization_code.
        String url = UrlUtils.WX_URL + "/sns/oauth2/access_token?appid=" + MyApplication.WX_APP_ID
                + "&secret=" + MyApplication.WX_APP_SECRET + "&code=" + code + "&grant_type=authorization_code";
        OkHttpClientManager.getAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loginFailed();
            }

            @Override
            public void onResponse(String response) {
                try {
                    // An error reply has no access_token or openid, so getString throws and the
                    // chain ends in loginFailed.
                    JSONObject json = new JSONObject(response);
                    getUserInfo(json.getString("access_token"), json.getString("openid"));
                } catch (JSONException e) {
                    loginFailed();
                }
            }
        });
    }

    private void getUserInfo(String accessToken, String openid) {
        // The openid sent here is the one returned by the token reply, paired with its token.
        String url = UrlUtils.WX_URL + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openid;
        OkHttpClientManager.getAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loginFailed();
            }

            @Override
            public void onResponse(String response) {
                WXUserInfoBean userInfo = pdUtils.parseJson(response, WXUserInfoBean.class);
                // The check covers parseJson returning null, and a reply with no openid field,
                // which is also treated as a failed login.
                if (userInfo == null || userInfo.getOpenid() == null) {
                    loginFailed();
                } else {
                    // The profile is posted before finish, so it is handed to subscribers before
                    // this activity closes.
                    EventBus.getDefault().post(userInfo);
                    finish();
                }
            }
        });
    }

    /**
     * Common end of every failure path: show a toast, then close, returning to the screen that
     * started the login.
     */
    private void loginFailed() {
        pdUtils.showToast("微信登录失败");
        finish();
    }
}
