// Stand-in for WeChat's open SDK (sign-in is not rebuilt here). sendReq stands for opening WeChat:
// it starts ACTION_SEND_REQ with the request in its extras. WeChat answers by starting the app's
// wxapi.WXEntryActivity with the answer's bundle (BaseResp.toBundle), which handleIntent reads.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static final String ACTION_SEND_REQ = "com.tencent.mm.action.SEND_REQ";

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && id.equals(appId);
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                Intent intent = new Intent(ACTION_SEND_REQ).putExtras(bundle)
                        .putExtra("_wxapi_appid", appId)
                        .putExtra("_wxapi_package", context.getPackageName());
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Any answer is read as SendAuth.Resp and onReq is never called; WeChat's SDK
                // dispatches on _wxapi_command_type.
                if (intent == null || !intent.hasExtra(BaseResp.KEY_ERRCODE)) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.fromBundle(intent.getExtras());
                handler.onResp(resp);
                return true;
            }
        };
    }
}
