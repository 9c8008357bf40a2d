/*
 * Tests the mine tab's QQ and WeChat logins and what a logged-in user reaches from that tab.
 * answerFromQQ returns a QQ reply to MainActivity as an activity result. answerFromWeChat builds
 * WXEntryActivity with a reply bundle in the SDK's format. After each reply the tests wait for the
 * page to show the user, or check that it still offers login. The last test follows a household on
 * the home tab, finds it in MyLikeActivity, and checks the extras passed to SettingActivity.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.page;
import static com.vallato.poordonade.AppTestSupport.row;
import static com.vallato.poordonade.AppTestSupport.tab;
import static com.vallato.poordonade.AppTestSupport.texts;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.MyLikeActivity;
import com.vallato.poordonade.ui.SettingActivity;
import com.vallato.poordonade.view.RefreshListView;
import com.vallato.poordonade.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MinePageTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        main = AppTestSupport.startApp();
    }

    private String shownName() {
        return ((TextView) page(main).findViewById(R.id.tv_mine_name)).getText().toString();
    }

    /** WeChat's answer, delivered as WeChat delivers it: by starting WXEntryActivity. */
    private WXEntryActivity answerFromWeChat(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // toBundle writes the reply into the SDK's own extras, so WXEntryActivity receives it as
        // it would a real reply.
        resp.toBundle(bundle);
        Intent intent = new Intent(main, WXEntryActivity.class).putExtras(bundle);
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private void answerFromQQ(int resultCode, String response) {
        // The click must start Tencent's login action for a result. That request is answered with
        // resultCode, and the JSON is placed under KEY_RESPONSE.
        page(main).findViewById(R.id.tv_qq_login).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_LOGIN, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, resultCode, new Intent().putExtra(Tencent.KEY_RESPONSE, response));
    }

    @Test
    public void qqLogInThroughMainActivity() throws Exception {
        String openid = "qq-openid-" + System.nanoTime();
        AppTestSupport.loginByQQ(main, openid);
        // The displayed name is the QQ prefix followed by the openid's last four characters.
        waitFor(() -> shownName().equals("QQ用户" + openid.substring(openid.length() - 4)));
        assertTrue(page(main).findViewById(R.id.ll_mine_user).isShown());
        assertFalse(page(main).findViewById(R.id.ll_mine_login).isShown());
        // After login, the global user_id equals the pkid of the first user record.
        assertEquals(MyApplication.userDataBean.getResult().get(0).getPkid(), MyApplication.user_id);
    }

    @Test
    public void weChatLogInThroughWXEntryActivityAndEventBus() throws Exception {
        tab(main, R.id.rb_mine_home);
        // The request leaves as an intent with the SDK's send action and the userinfo scope.
        // Switching back to home afterwards shows that the reply itself selects the mine tab.
        page(main).findViewById(R.id.tv_wx_login).performClick();
        Intent toWeChat = shadowOf(main).getNextStartedActivity();
        assertEquals(WXAPIFactory.ACTION_SEND_REQ, toWeChat.getAction());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));
        tab(main, R.id.rb_main_home);

        // With ERR_OK and this code, the login is expected to end with a particular user name
        // shown.
        WXEntryActivity entry = answerFromWeChat(BaseResp.ErrCode.ERR_OK, "code-linhai");
        waitFor(() -> MyApplication.isLogin && "林海".equals(shownName()));
        // The entry activity finishes once it has handled the reply.
        assertTrue(entry.isFinishing());
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.rb_mine_home)).isChecked());
    }

    @Test
    public void refusedLogInsLeaveTheUserLoggedOut() throws Exception {
        tab(main, R.id.rb_mine_home);
        // A cancelled QQ result and a reply with a nonzero ret each give their own toast, and the
        // second one repeats the reply's msg.
        answerFromQQ(Activity.RESULT_CANCELED, null);
        assertEquals("取消了QQ登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        answerFromQQ(Activity.RESULT_OK, "{\"ret\":100044,\"msg\":\"签名错误\"}");
        assertEquals("QQ登录失败：签名错误", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A cancelled WeChat reply finishes the entry activity at once. A code that is refused
        // finishes it after the failure toast.
        assertTrue(answerFromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals("取消了微信登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        final WXEntryActivity refused = answerFromWeChat(BaseResp.ErrCode.ERR_OK, "code-unknown");
        waitForToast("微信登录失败");
        assertTrue(refused.isFinishing());
        // None of the four refusals may log the user in or hide the login layout.
        assertFalse(MyApplication.isLogin);
        assertTrue(page(main).findViewById(R.id.ll_mine_login).isShown());
    }

    @Test
    public void followsFromHomeReachMyLikeAndProfileOpensSetting() throws Exception {
        AppTestSupport.loginByQQ(main, "qq-openid-follow-" + System.nanoTime());
        tab(main, R.id.rb_main_home);
        final RefreshListView home = (RefreshListView) page(main).findViewById(R.id.lv_home_poor);
        // The raw adapter counts six items: five households plus one header.
        waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() == 6);
        String name = texts(row(home, 1)).get(0);
        row(home, 1).findViewById(R.id.iv_tjgz).performClick();
        waitForToast("已添加关注");

        tab(main, R.id.rb_mine_home);
        // likeCount reaching one shows that the new follow was counted for this user.
        waitFor(() -> MyApplication.likeCount == 1);
        page(main).findViewById(R.id.tv_mine_like).performClick();
        Intent like = shadowOf(main).getNextStartedActivity();
        // The recorded intent is replayed into a fresh MyLikeActivity. Its list must hold only the
        // followed household, under the same name.
        final ListView followed = (ListView) Robolectric.buildActivity(MyLikeActivity.class, like).setup().get()
                .findViewById(R.id.rlv_poorlist);
        waitFor(() -> followed.getAdapter() != null && followed.getAdapter().getCount() == 1);
        assertEquals(name, texts(row(followed, 0)).get(0));

        page(main).findViewById(R.id.tv_mine_setting).performClick();
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        // The user id and shown name travel as extras, and a user who has just logged in has an
        // empty phone.
        assertEquals(MyApplication.user_id, setting.getStringExtra("user_id"));
        assertEquals(shownName(), setting.getStringExtra("name"));
        assertEquals("", setting.getStringExtra("phone"));
    }
}
