package com.vallato.poordonade;

import android.widget.ListView;

import com.vallato.poordonade.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric, its host here (not a test: the test run leaves it out). It
 * starts the backend replacement in stubs/ and points poordonade.server at it, starts
 * SplashActivity, lets it hand over to MainActivity, and prints the home screen once its
 * households have loaded: the header, then one line a household.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The backend and its address are set up before the app starts, because UrlUtils reads the
        // address only once.
        AppTestSupport.reset();
        MainActivity main = AppTestSupport.startApp();
        final ListView list = (ListView) main.findViewById(R.id.lv_home_poor);
        // The header view counts as a child, so more than one child means at least one household
        // row has loaded.
        AppTestSupport.waitFor(() -> list.getChildCount() > 1);
        System.out.println("== 首页 ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(String.join("  ", AppTestSupport.texts(list.getChildAt(i))));
        }
    }
}
