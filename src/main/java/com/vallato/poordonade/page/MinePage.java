/*
 * Shows either the login panel or the user panel on the mine tab, and starts QQ or WeChat login.
 * Both logins end in login, which registers the third-party account with the server and stores the
 * reply in MyApplication's static fields. It then redraws the panel and fetches the followed
 * households, so likeCount and mlpBean follow the server. QQ answers through the IUiListener kept
 * in listener; WeChat answers through getEventBusData. initView must run before initData, because
 * showUser uses the views that initView finds.
 */
package com.vallato.poordonade.page;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.base.BasePage;
import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.bean.UserDataBean;
import com.vallato.poordonade.bean.WXUserInfoBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.ui.MyLikeActivity;
import com.vallato.poordonade.ui.SettingActivity;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;

/**
 * 我的：QQ、微信登录，我的关注，修改资料
 */
public class MinePage extends BasePage implements View.OnClickListener, Serializable {

    private LinearLayout ll_mine_login;
    private LinearLayout ll_mine_user;
    private CircleImageView iv_mine_head;
    private TextView tv_mine_name;
    private PDUtils pdUtils;
    private Tencent tencent;
    /**
     * Set only from the picture passed to a successful login. A page showing an already logged-in
     * state therefore has it null, and no head image is loaded.
     */
    private String headUrl;     // 头像地址

    public MinePage(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        pdUtils = new PDUtils(mActivity);
        View view = View.inflate(mActivity, R.layout.minepage_layout, null);
        ll_mine_login = (LinearLayout) view.findViewById(R.id.ll_mine_login);
        ll_mine_user = (LinearLayout) view.findViewById(R.id.ll_mine_user);
        iv_mine_head = (CircleImageView) view.findViewById(R.id.iv_mine_head);
        tv_mine_name = (TextView) view.findViewById(R.id.tv_mine_name);
        view.findViewById(R.id.tv_qq_login).setOnClickListener(this);
        view.findViewById(R.id.tv_wx_login).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_like).setOnClickListener(this);
        view.findViewById(R.id.tv_mine_setting).setOnClickListener(this);
        return view;
    }

    @Override
    public void initData() {
        // showUser first draws from the cached static state. getMyPoor then refreshes the follow
        // data in the background without redrawing the panel.
        showUser();
        if (MyApplication.isLogin) {
            // 首页的关注变化要同步到我的关注
            getMyPoor();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_qq_login:
                qqLogin();
                break;
            case R.id.tv_wx_login:
                wxLogin();
                break;
            case R.id.tv_mine_like:
                mActivity.startActivity(new Intent(mActivity, MyLikeActivity.class));
                break;
            case R.id.tv_mine_setting:
                // Reads the first entry of the login reply, so this branch expects a completed
                // login. The profile values are passed to SettingActivity as intent extras.
                UserDataBean.ResultBean user = MyApplication.userDataBean.getResult().get(0);
                Intent intent = new Intent(mActivity, SettingActivity.class);
                intent.putExtra("user_id", MyApplication.user_id);
                intent.putExtra("name", user.getV1());
                intent.putExtra("z_name", user.getV2());
                intent.putExtra("address", user.getV3());
                intent.putExtra("phone", user.getV4());
                mActivity.startActivity(intent);
                break;
        }
    }

    /**
     * QQ登录，结果经 MainActivity.onActivityResult 交给 listener
     */
    private void qqLogin() {
        // A new instance is created for each attempt. It is kept in the field so the nested
        // callbacks set the openid and token on the same instance.
        tencent = Tencent.createInstance(MyApplication.QQ_APP_ID, mActivity.getApplicationContext());
        listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                try {
                    // The QQ reply must carry openid, access_token and expires_in. A missing key
                    // throws JSONException, which shows the failure toast.
                    JSONObject json = (JSONObject) response;
                    final String openid = json.getString("openid");
                    tencent.setOpenId(openid);
                    // The openid and token are stored before getQQToken is read, so the profile
                    // request carries them.
                    tencent.setAccessToken(json.getString("access_token"), json.getString("expires_in"));
                    new UserInfo(mActivity, tencent.getQQToken()).getUserInfo(new IUiListener() {
                        @Override
                        public void onComplete(Object info) {
                            JSONObject user = (JSONObject) info;
                            // optString returns an empty string for a missing key, so login still
                            // runs. showUser then skips the empty head URL.
                            login(openid, user.optString("nickname"), user.optString("figureurl_qq_2"));
                        }

                        @Override
                        public void onError(UiError uiError) {
                            pdUtils.showToast("获取QQ用户信息失败");
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } catch (JSONException e) {
                    pdUtils.showToast("QQ登录失败");
                }
            }

            @Override
            public void onError(UiError uiError) {
                pdUtils.showToast("QQ登录失败：" + uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                pdUtils.showToast("取消了QQ登录");
            }
        };
        tencent.login(mActivity, "all", listener);
    }

    /**
     * 微信登录，结果经 WXEntryActivity 和 EventBus 交给 getEventBusData
     */
    private void wxLogin() {
        // registerApp is called before sendReq so that the request goes out under this app id.
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, MyApplication.WX_APP_ID, true);
        api.registerApp(MyApplication.WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope is what lets the returned code be exchanged for the profile
        // later. WeChat sends state back unchanged with the answer.
        req.scope = "snsapi_userinfo";
        req.state = "poordonade";
        api.sendReq(req);
    }

    @Override
    public void getEventBusData(WXUserInfoBean wxUserInfoBean) {
        // By this point the sender has already rejected profiles without an openid, so the server
        // login starts directly.
        login(wxUserInfoBean.getOpenid(), wxUserInfoBean.getNickname(), wxUserInfoBean.getHeadimgurl());
    }

    /**
     * 用第三方账号登录到服务器
     */
    private void login(String openid, String name, final String pic) {
        // The server identifies the account by openid. name and pic are posted as given, so an
        // empty nickname or picture is sent as an empty field.
        OkHttpClientManager.Param[] params = {
                new OkHttpClientManager.Param("openid", openid),
                new OkHttpClientManager.Param("name", name),
                new OkHttpClientManager.Param("pic", pic)
        };
        OkHttpClientManager.postAsyn(UrlUtils.THREE_USER_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                pdUtils.showToast("服务器连接失败");
            }

            @Override
            public void onResponse(String response) {
                // Error pages begin with "<" because the HTTP client passes every status through.
                // Such a reply leaves the login state unchanged.
                if (response == null || response.startsWith("<")) {
                    pdUtils.showToast("服务器异常");
                    return;
                }
                // The order matters: userDataBean must be stored before isLogin turns true,
                // because showUser reads its first entry whenever isLogin is set.
                MyApplication.userDataBean = pdUtils.parseJson(response, UserDataBean.class);
                // An empty result list makes get(0) throw here, before isLogin is set, so the page
                // stays logged out.
                MyApplication.user_id = MyApplication.userDataBean.getResult().get(0).getPkid();
                MyApplication.isLogin = true;
                headUrl = pic;
                showUser();
                // This runs after user_id is assigned, because getMyPoor posts it as its only form
                // field.
                getMyPoor();
            }
        }, params);
    }

    /**
     * 我关注的贫困户，"0" 表示没有关注
     */
    private void getMyPoor() {
        OkHttpClientManager.postAsyn(UrlUtils.MY_POORID_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(String response) {
                // Transport failures and error pages are dropped without notice, so the previous
                // follow state stays in place.
                if (response == null || response.startsWith("<")) {
                    return;
                }
                // A "0" reply clears the state instead of being parsed. Otherwise likeCount is the
                // list size: three entries give 3.
                if (response.equals("0")) {
                    MyApplication.mlpBean = null;
                    MyApplication.likeCount = 0;
                } else {
                    MyApplication.mlpBean = pdUtils.parseJson(response, MLPBean.class);
                    MyApplication.likeCount = MyApplication.mlpBean.getResult().size();
                }
            }
        }, new OkHttpClientManager.Param("user_id", MyApplication.user_id));
    }

    private void showUser() {
        // The name shown is the nickname v1 from the first reply entry.
        if (MyApplication.isLogin) {
            ll_mine_login.setVisibility(View.GONE);
            ll_mine_user.setVisibility(View.VISIBLE);
            tv_mine_name.setText(MyApplication.userDataBean.getResult().get(0).getV1());
            // An image is loaded only for a non-empty URL; otherwise the view keeps whatever it
            // already shows.
            if (headUrl != null && !headUrl.equals("")) {
                ImageLoader.getInstance().displayImage(headUrl, iv_mine_head);
            }
        } else {
            ll_mine_login.setVisibility(View.VISIBLE);
            ll_mine_user.setVisibility(View.GONE);
        }
    }
}
