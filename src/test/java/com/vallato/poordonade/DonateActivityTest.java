/*
 * Starts DonateActivity on its own and checks its header title and notice text, then checks that
 * the header's left icon finishes it.
 */
package com.vallato.poordonade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.vallato.poordonade.ui.DonateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    @Test
    public void showsTheNoticeAndGoesBack() {
        DonateActivity donate = Robolectric.setupActivity(DonateActivity.class);
        assertEquals("捐款须知", ((TextView) donate.findViewById(R.id.tv_good_head)).getText().toString());
        // The notice may be in any view of the window, since it is matched against all texts under
        // the decor view.
        assertTrue(AppTestSupport.texts(donate.getWindow().getDecorView())
                .contains(donate.getString(R.string.donate_notice)));
        donate.findViewById(R.id.iv_header_good_left).performClick();
        assertTrue(donate.isFinishing());
    }
}
