/*
 * Robolectric tests for the home tab's household list, a RefreshListView that wraps its data
 * adapter together with header views. start() launches the app and waits for the first five
 * households. households() unwraps the HeaderViewListAdapter, so counts and identity checks see
 * only the data adapter; a new instance of that adapter marks a reload. loadMore() and pull()
 * stand in for the scroll-to-end and pull-down gestures behind paging and refresh. setUp only
 * resets, so a test can set login state before calling start().
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.row;
import static com.vallato.poordonade.AppTestSupport.texts;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.ui.DonateActivity;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.MyLikeActivity;
import com.vallato.poordonade.ui.PoorListActivity;
import com.vallato.poordonade.utils.UrlUtils;
import com.vallato.poordonade.view.RefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private MainActivity main;
    private RefreshListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    private void start() throws Exception {
        main = AppTestSupport.startApp();
        list = (RefreshListView) main.findViewById(R.id.lv_home_poor);
        // Five households make the first page. The count comes from the wrapped adapter, so header
        // rows are not included.
        waitFor(() -> households() != null && households().getCount() == 5);
    }

    private ListAdapter households() {
        ListAdapter adapter = list.getAdapter();
        // Returns null until the first load sets an adapter. The cast relies on the list having
        // header views, which makes ListView wrap its adapter.
        return adapter == null ? null : ((HeaderViewListAdapter) adapter).getWrappedAdapter();
    }

    /** Comes to rest at the last row: the next handful is appended. */
    private void loadMore() throws Exception {
        // Position 0 is a header, so position 5 is the last of the five data rows. Idling for 100
        // ms lets the selection settle before the idle scroll state is reported. That report must
        // append the next five, making ten.
        list.setSelection(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> households().getCount() == 10);
    }

    /** Pulls the list down from its top. */
    private void pull() {
        // The pointer goes down at y 10 and comes up at y 600 300 ms later, a 590-pixel drag from
        // the top.
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private void assertOpens(Class<?> activity, int id) {
        page().findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded intent, so each call sees only the activity
        // started by this click.
        assertEquals(activity.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private View page() {
        return AppTestSupport.page(main);
    }

    @Test
    public void rowsAndRankingShowTheServersData() throws Exception {
        start();
        for (int i = 1; i <= 5; i++) {
            // Rows 1 to 5 are the data rows. The first text may hold no brackets, asterisk or dot;
            // the second is 男 or 女; the third is a village in one of two counties; the fifth is
            // the family size.
            List<String> row = texts(row(list, i));
            assertFalse(row.get(0), row.get(0).matches(".*[()*.].*"));
            assertTrue(row.get(1).matches("[男女]"));
            assertTrue(row.get(2).matches("(平顺县|壶关县).+村"));
            assertTrue(row.get(4).matches("家庭人口：\\d"));
        }
        // The first child of the ranking container holds one view per donor. It fills after its
        // own load, hence the separate wait for twelve.
        ViewGroup ranking = (ViewGroup) ((ViewGroup) page().findViewById(R.id.hlv_donate)).getChildAt(0);
        waitFor(() -> ranking.getChildCount() == 12);
        // Each entry reads rank, donor, and amount with a 元 suffix, from rank 1 at 200000 down to
        // rank 12 at 0.
        assertEquals("[1, 长治爱心协会, 200000元]", texts(ranking.getChildAt(0)).toString());
        assertEquals("[12, 匿名, 0元]", texts(ranking.getChildAt(11)).toString());
    }

    @Test
    public void reloadsOnChangeAndPullAndAppendsAtTheEnd() throws Exception {
        start();
        ListAdapter first = households();
        // Clicking tv_home_hyp reloads the list. A different adapter instance, not a different
        // count, shows that the reload happened.
        page().findViewById(R.id.tv_home_hyp).performClick();
        waitFor(() -> households() != first);

        ListAdapter second = households();
        pull();
        // Just after the pull, the list counts only one item until the refreshed data arrives.
        assertEquals(1, list.getCount());
        waitFor(() -> households() != second);

        // Paging must still append after two reloads.
        loadMore();
    }

    @Test
    public void failedLoadEndsLoadingAndRefreshAndLoadMoreWaitsForTheList() throws Exception {
        AppTestSupport.fail(UrlUtils.POOR_URL);
        main = AppTestSupport.startApp();
        list = (RefreshListView) main.findViewById(R.id.lv_home_poor);
        waitForToast("服务器连接失败");
        assertFalse(page().findViewById(R.id.iv_loading).isShown());
        // With nothing loaded, a pull must not crash.
        pull();
        // Passing null to fail clears the failing URL. The idle scroll that follows must not break
        // anything while the list is empty.
        AppTestSupport.fail(null);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Once no call is running and the looper has idled, any request started by the scroll has
        // finished and been delivered before the last pull.
        waitFor(() -> AppTestSupport.client().getDispatcher().getRunningCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        pull();
        // After the earlier failure, a pull alone must bring in the first page of five.
        waitFor(() -> households() != null && households().getCount() == 5);
    }

    @Test
    public void headerPicturesTurnEveryThreeSecondsWithTheirDots() throws Exception {
        start();
        ViewPager pictures = (ViewPager) page().findViewById(R.id.vp_home_header);
        ViewGroup dots = (ViewGroup) page().findViewById(R.id.ll_tab_detail_point);
        int before = pictures.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The carousel advances one picture every three seconds and wraps after four, so from item
        // 3 it moves to 0.
        int now = (before + 1) % 4;
        assertEquals(now, pictures.getCurrentItem());
        for (int i = 0; i < 4; i++) {
            // Every dot is enabled except the one for the current picture.
            assertEquals(i != now, dots.getChildAt(i).isEnabled());
        }
    }

    @Test
    public void starAsksForLoginWhenLoggedOut() throws Exception {
        start();
        row(list, 1).findViewById(R.id.iv_tjgz).performClick();
        // Logged out, the star shows this toast and, once the looper runs, selects the mine tab.
        assertEquals("添加关注请先登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_mine_home)).isChecked());
    }

    @Test
    public void starFollowsAndUnfollowsAndShowsFollowedHouseholds() throws Exception {
        // Login state, follow count and followed ids 1 to 12 go straight into MyApplication before
        // start(), so the first rows load already marked as followed.
        MyApplication.isLogin = true;
        MyApplication.user_id = "home-" + System.nanoTime();
        MyApplication.likeCount = 12;
        MyApplication.mlpBean = new Gson().fromJson("{\"result\":[{\"da_household_id\":1},{\"da_household_id\":2},"
                + "{\"da_household_id\":3},{\"da_household_id\":4},{\"da_household_id\":5},{\"da_household_id\":6},"
                + "{\"da_household_id\":7},{\"da_household_id\":8},{\"da_household_id\":9},{\"da_household_id\":10},"
                + "{\"da_household_id\":11},{\"da_household_id\":12}]}", MLPBean.class);
        start();
        // The likeCount of 12 set above is what tv_home_car_number shows.
        assertEquals("12", texts(page().findViewById(R.id.tv_home_car_number)).get(0));
        View star = row(list, 1).findViewById(R.id.iv_tjgz);
        assertTrue(star.isSelected());
        // The star's selection flips on the click itself, and the toast confirming the change
        // follows.
        star.performClick();
        assertFalse(star.isSelected());
        waitForToast("已取消关注");
        star.performClick();
        assertTrue(star.isSelected());
        waitForToast("已添加关注");

        loadMore();
        // Row 10 is on the appended page, so it is also marked from the followed ids.
        assertTrue(row(list, 10).findViewById(R.id.iv_tjgz).isSelected());
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        start();
        // Logged out, the follows icon shows a toast instead of opening MyLikeActivity.
        page().findViewById(R.id.iv_home_like).performClick();
        assertEquals("请登录后查看关注信息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        MyApplication.isLogin = true;
        assertOpens(MyLikeActivity.class, R.id.iv_home_like);
        assertOpens(PoorListActivity.class, R.id.et_head_title_hint);
        assertOpens(PoorListActivity.class, R.id.tv_morepoor);
        assertOpens(DonateActivity.class, R.id.tv_donate_tz);
        // Each row also has a tv_donate_tz, and clicking it opens DonateActivity as the page's
        // does.
        row(list, 1).findViewById(R.id.tv_donate_tz).performClick();
        assertEquals(DonateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
