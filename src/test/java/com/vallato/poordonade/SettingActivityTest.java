/*
 * Tests SettingActivity's save. One test logs in by QQ and opens the screen from the mine page's
 * setting button, so the activity gets the extras the app passes; it then fills two fields and
 * checks the stored user record. The other test starts the screen with an unknown id and expects
 * the save to fail.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.UserDataBean;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private static void type(SettingActivity setting, int id, String text) {
        ((EditText) setting.findViewById(id)).setText(text);
    }

    @Test
    public void savesTheFilledFields() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        AppTestSupport.loginByQQ(main, "qq-openid-setting-" + System.nanoTime());
        AppTestSupport.page(main).findViewById(R.id.tv_mine_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent recorded from the click is replayed, so the activity is built with the same
        // extras.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        UserDataBean.ResultBean user = MyApplication.userDataBean.getResult().get(0);
        // The nickname shown is the user's v1.
        assertEquals(user.getV1(), ((TextView) setting.findViewById(R.id.tv_nickname)).getText().toString());

        // Only the name and phone fields are filled before saving.
        type(setting, R.id.et_z_name, "王志愿");
        type(setting, R.id.et_phone, "13800000000");
        setting.findViewById(R.id.tv_enter_update).performClick();
        waitForToast("修改成功");
        // The ResultBean fetched before the save is the one checked, so the save must update it in
        // place. v2 gets the name, v3 from the untouched field becomes "", and v4 gets the phone.
        assertEquals("王志愿", user.getV2());
        assertEquals("", user.getV3());
        assertEquals("13800000000", user.getV4());
    }

    @Test
    public void unknownUserFails() throws Exception {
        // No login runs here, and the id 999999 is not a known user, so saving ends in the failure
        // toast.
        Intent intent = new Intent().putExtra("user_id", "999999").putExtra("name", "无此人");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        type(setting, R.id.et_address, "平顺县");
        setting.findViewById(R.id.tv_enter_update).performClick();
        waitForToast("修改失败");
    }
}
