/*
 * Checks MyLikeActivity in three states. Logged out, it shows one layout and a login toast; logged
 * in with no follows, it shows the empty layout; with follows, it lists them. The followed ids are
 * parsed from JSON straight into MyApplication.mlpBean, so no login flow is needed. A last step
 * makes MY_POOR_MESSAGE_URL fail to check the failure path.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.row;
import static com.vallato.poordonade.AppTestSupport.texts;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.Gson;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.ui.MyLikeActivity;
import com.vallato.poordonade.utils.UrlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyLikeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void loggedOutShowsItsLayout() {
        MyLikeActivity like = Robolectric.setupActivity(MyLikeActivity.class);
        assertTrue(like.findViewById(R.id.ll_poor_hwdl).isShown());
        assertFalse(like.findViewById(R.id.ll_poor_myjzg).isShown());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followingNobodyShowsTheEmptyLayout() {
        MyApplication.isLogin = true;
        MyLikeActivity like = Robolectric.setupActivity(MyLikeActivity.class);
        assertTrue(like.findViewById(R.id.ll_poor_myjzg).isShown());
        assertFalse(like.findViewById(R.id.ll_poor_hwdl).isShown());
        // The first start used whatever mlpBean reset left. An explicitly empty result list must
        // give the same empty layout.
        MyApplication.mlpBean = new Gson().fromJson("{\"result\":[]}", MLPBean.class);
        assertTrue(Robolectric.setupActivity(MyLikeActivity.class).findViewById(R.id.ll_poor_myjzg).isShown());
    }

    @Test
    public void listsFollowedHouseholdsWithTheStarSelected() throws Exception {
        MyApplication.isLogin = true;
        // Ids 3 and 7 come back in that order. Every listed row is a followed household, so its
        // star is selected.
        MyApplication.mlpBean = new Gson().fromJson("{\"result\":[{\"da_household_id\":3},{\"da_household_id\":7}]}", MLPBean.class);
        final ListView list = (ListView) Robolectric.setupActivity(MyLikeActivity.class).findViewById(R.id.rlv_poorlist);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("张建国", texts(row(list, 0)).get(0));
        // subList(0, 5) compares only the five fixed text fields and ignores any later texts in
        // the row.
        assertEquals("[杨树林, 男, 平顺县龙溪镇南庄村, 缺资金, 家庭人口：4]", texts(row(list, 1)).subList(0, 5).toString());
        assertTrue(row(list, 1).findViewById(R.id.iv_tjgz).isSelected());

        // A new activity is started after the failure is set. It must end with the loading image
        // hidden once the failure toast appears.
        AppTestSupport.fail(UrlUtils.MY_POOR_MESSAGE_URL);
        MyLikeActivity failed = Robolectric.setupActivity(MyLikeActivity.class);
        waitForToast("服务器连接失败");
        assertFalse(failed.findViewById(R.id.iv_loading).isShown());
    }
}
