// Stand-in for QQ's open SDK (sign-in is not rebuilt here). login() asks the QQ app for an answer
// with startActivityForResult; the QQ app answers with RESULT_OK and KEY_RESPONSE, a JSON object
// holding ret, openid, access_token and expires_in (ret other than 0 carries msg), or with
// RESULT_CANCELED.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";
    public static final String KEY_RESPONSE = "key_response";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("appid", token.getAppId());
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * expiresIn is dropped in this stub; QQ's SDK stores it as the token's expiry.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(KEY_RESPONSE) == null) {
            listener.onCancel();
            return true;
        }
        String response = data.getStringExtra(KEY_RESPONSE);
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("ret", -1) == 0) {
                listener.onComplete(json);
            } else {
                listener.onError(new UiError(json.optInt("ret", -1), json.optString("msg"), response));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "无法解析QQ的返回", response));
        }
        return true;
    }
}
