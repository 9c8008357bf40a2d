/*
 * Robolectric tests for the discover tab's donation-record list. Each setUp starts the app,
 * switches to this tab and waits until the list adapter holds twelve records. The tests then drive
 * the sort and filter popups, a failed load and the like button. shown() reads the results back by
 * copying the adapter's items in display order. choose() opens a header popup and clicks one item
 * in it.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.page;
import static com.vallato.poordonade.AppTestSupport.row;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.DonateLogBean;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.utils.UrlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoverPageTest {
    private MainActivity main;
    private ListView records;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // The nanoTime suffix gives every run its own user id, so likes recorded under an earlier
        // id cannot make this run's first like count as a repeat.
        MyApplication.user_id = "discover-" + System.nanoTime();
        main = AppTestSupport.startApp();
        AppTestSupport.tab(main, R.id.rb_discover_home);
        records = (ListView) page(main).findViewById(R.id.rlv_donade);
        // The records load asynchronously; waiting for a count of 12 makes every test begin from
        // the full, unfiltered list.
        waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 12);
    }

    /**
     * Items are read through the adapter rather than the row views, so rows not laid out on screen
     * are included, in their sorted order.
     */
    private List<DonateLogBean.ResultBean> shown() {
        List<DonateLogBean.ResultBean> shown = new ArrayList<>();
        for (int i = 0; i < records.getAdapter().getCount(); i++) {
            shown.add((DonateLogBean.ResultBean) records.getAdapter().getItem(i));
        }
        return shown;
    }

    /** Opens a popup with its header button and clicks one of its items. */
    private TextView choose(int button, int item) {
        page(main).findViewById(button).performClick();
        // The popup is not part of the activity's view tree, so the item is looked up in the
        // content view of the last popup window that Robolectric recorded.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView chosen = (TextView) popup.findViewById(item);
        chosen.performClick();
        return chosen;
    }

    @Test
    public void listsRecordsLargestFirstAndSortsThem() {
        assertEquals("200000", shown().get(0).getMoney());
        // A row's text joins the donor with the amount, and the amount gets thousands separators:
        // the money value 200000 appears as ¥200,000.
        assertEquals("长治爱心协会捐款¥200,000元", ((TextView) row(records, 0).findViewById(R.id.tv_donadelog)).getText().toString());

        // tv_jkrq orders by date with the newest first, and the header label changes to name the
        // chosen order.
        choose(R.id.tv_sort, R.id.tv_jkrq);
        assertEquals("日期最近", ((TextView) page(main).findViewById(R.id.tv_sort)).getText().toString());
        assertEquals("2026-11-25", shown().get(0).getDate());
        assertEquals("2025-12-31", shown().get(11).getDate());

        // tv_dzzd orders by like count, running from 30 at the top down to 0 in the last of the
        // twelve rows.
        choose(R.id.tv_sort, R.id.tv_dzzd);
        assertEquals(30, shown().get(0).getNum());
        assertEquals(0, shown().get(11).getNum());

        // tv_jkje brings back the amount order seen at start-up, from 200000 down to 0.
        choose(R.id.tv_sort, R.id.tv_jkje);
        assertEquals("200000", shown().get(0).getMoney());
        assertEquals("0", shown().get(11).getMoney());
    }

    @Test
    public void filtersByRangeAndResets() {
        // Confirming before any range is picked leaves all twelve records.
        choose(R.id.tv_screen, R.id.tv_screen_enter);
        assertEquals(12, shown().size());
        // The picked range turns rgb(255, 78, 0). Range 2 keeps amounts from 1000 through 9999,
        // which is four of the twelve records.
        TextView range = choose(R.id.tv_screen, R.id.tv_screen_2);
        assertEquals(Color.rgb(255, 78, 0), range.getCurrentTextColor());
        // The confirm button sits in the same popup as the clicked item, so it is found through
        // that item's root view rather than the page.
        range.getRootView().findViewById(R.id.tv_screen_enter).performClick();
        assertEquals(4, shown().size());
        for (DonateLogBean.ResultBean record : shown()) {
            int money = Integer.parseInt(record.getMoney());
            assertTrue(money >= 1000 && money <= 9999);
        }

        // Reset clears the picked range, so confirming afterwards shows all twelve again.
        TextView reset = choose(R.id.tv_screen, R.id.tv_screen_reset);
        reset.getRootView().findViewById(R.id.tv_screen_enter).performClick();
        assertEquals(12, shown().size());
    }

    @Test
    public void failedLoadEndsLoadingAndSortOrFilterWaitForTheRecords() throws Exception {
        // DONATE_LOG_URL is set to fail before a second app start, so this MainActivity's record
        // load must end in the connection-failure toast.
        AppTestSupport.fail(UrlUtils.DONATE_LOG_URL);
        main = AppTestSupport.startApp();
        AppTestSupport.tab(main, R.id.rb_discover_home);
        waitForToast("服务器连接失败");
        // A failed load must hide the loading image.
        assertFalse(page(main).findViewById(R.id.iv_loading).isShown());
        // Sorting and filtering with no records loaded must not throw; the test passes if both
        // clicks return.
        choose(R.id.tv_sort, R.id.tv_jkrq);
        choose(R.id.tv_screen, R.id.tv_screen_enter);
    }

    @Test
    public void likeAsksForLoginWhenLoggedOut() {
        // Nothing here sets isLogin, so the click takes the logged-out path.
        row(records, 0).findViewById(R.id.tv_donadezan).performClick();
        assertEquals("请先登录再点赞", ShadowToast.getTextOfLatestToast());
        // The main looper runs its pending work before the mine tab's radio button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rb_mine_home)).isChecked());
    }

    @Test
    public void likeCountsOnceAndTheServerRefusesASecond() throws Exception {
        // Setting the flag alone is enough for the click to take the logged-in path; no login flow
        // runs.
        MyApplication.isLogin = true;
        final TextView zan = (TextView) row(records, 0).findViewById(R.id.tv_donadezan);
        final int likes = Integer.parseInt(zan.getText().toString());
        zan.performClick();
        // The row becomes selected only once the like has been answered. Then both the label and
        // the bean's num have grown by one.
        waitFor(() -> zan.isSelected());
        assertEquals(String.valueOf(likes + 1), zan.getText().toString());
        assertEquals(likes + 1, shown().get(0).getNum());

        // The view is fetched from the list again instead of reusing zan. A second like from the
        // same user id must end in the already-liked toast.
        row(records, 0).findViewById(R.id.tv_donadezan).performClick();
        waitForToast("您已经赞过这项捐款");
    }
}
