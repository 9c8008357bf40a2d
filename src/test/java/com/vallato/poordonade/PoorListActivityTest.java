/*
 * Drives PoorListActivity's search. find() types a name into the header field and clicks search.
 * The tests then wait for the result list, or for the toast shown when nothing matches.
 */
package com.vallato.poordonade;

import static com.vallato.poordonade.AppTestSupport.row;
import static com.vallato.poordonade.AppTestSupport.texts;
import static com.vallato.poordonade.AppTestSupport.waitFor;
import static com.vallato.poordonade.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.vallato.poordonade.ui.PoorListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoorListActivityTest {
    private PoorListActivity search;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        search = Robolectric.setupActivity(PoorListActivity.class);
    }

    private void find(String name) {
        ((EditText) search.findViewById(R.id.et_head_title_hint)).setText(name);
        search.findViewById(R.id.tv_search).performClick();
    }

    @Test
    public void listsTheMatches() throws Exception {
        find("大山");
        final ListView list = (ListView) search.findViewById(R.id.rlv_poorlist);
        // Results arrive asynchronously, so the adapter is awaited before the two matches are
        // counted.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The first match's five fixed fields are checked in full; for the second, only the first
        // text is checked.
        assertEquals("[王大山, 男, 平顺县北耽车乡东坡村, 因病致贫, 家庭人口：4]", texts(row(list, 0)).subList(0, 5).toString());
        assertEquals("郑大山", texts(row(list, 1)).get(0));
    }

    @Test
    public void noMatchShowsToast() throws Exception {
        find("不存在");
        // A query that matches nobody is reported by a toast.
        waitForToast("没有查找到对应的贫困户");
    }
}
