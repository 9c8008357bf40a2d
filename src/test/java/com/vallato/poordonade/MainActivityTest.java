/*
 * Checks MainActivity's bottom tabs and its back key. Each tab is expected to show a view that
 * only its page holds, and the discover tab must also load its twelve records. The back key has to
 * be pressed twice before the activity finishes.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.page;
import static com.vallato.poordonade.AppTestSupport.tab;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.vallato.poordonade.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void tabsShowTheirPagesAndLoadThem() throws Exception {
        final MainActivity main = AppTestSupport.startApp();
        assertNotNull(page(main).findViewById(R.id.lv_home_poor));

        tab(main, R.id.rb_discover_home);
        // The lookup runs inside the wait because the page and its list may not exist right after
        // the switch.
        waitFor(() -> {
            ListView records = (ListView) page(main).findViewById(R.id.rlv_donade);
            return records != null && records.getAdapter() != null && records.getAdapter().getCount() == 12;
        });

        tab(main, R.id.rb_mine_home);
        assertTrue(page(main).findViewById(R.id.tv_qq_login).isShown());

        // Returning to the home tab must show its list again.
        tab(main, R.id.rb_main_home);
        assertNotNull(page(main).findViewById(R.id.lv_home_poor));
    }

    @Test
    public void backOnceWarnsTwiceExits() throws Exception {
        MainActivity main = AppTestSupport.startApp();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and only warns with a toast, leaving the activity running. A
        // second press finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
