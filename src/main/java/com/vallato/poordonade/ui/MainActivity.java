/*
 * Runs the app's main screen: a bottom RadioGroup picks one of three pages, kept in pageLists at
 * indexes 0, 1 and 2. Checking a button maps its id to an index in position, and setFragment
 * replaces the content frame with a new ContentFragment built from that index and the shared list.
 * The activity is registered with the default EventBus from onCreate until onDestroy. A
 * WXUserInfoBean event switches to the third tab and hands the data to the page at index 2.
 * Activity results also go to that page's listener, and Back has to be pressed twice within 2
 * seconds to leave.
 */
package com.vallato.poordonade.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.vallato.poordonade.R;
import com.vallato.poordonade.base.BasePage;
import com.vallato.poordonade.bean.WXUserInfoBean;
import com.vallato.poordonade.page.DiscoverPage;
import com.vallato.poordonade.page.HomePage;
import com.vallato.poordonade.page.MinePage;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.view.ContentFragment;
import com.tencent.tauth.Tencent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FragmentActivity implements Serializable {

    private FrameLayout fl_content_main;
    /**
     * Index into pageLists of the selected tab, 0 to 2; the listener sets it before setFragment
     * reads it.
     */
    private int position;
    /**
     * Order matters: index 2 is read directly by onActivityResult and helloEventBus.
     */
    private List<BasePage> pageLists;
    private RadioGroup rg_bottom;
    /**
     * Time in milliseconds of the last Back press that showed the hint; it starts at 0, so the
     * first press always shows the hint.
     */
    private long mExitTime;
    private PDUtils pdUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pdUtils = new PDUtils(this);
        EventBus.getDefault().register(this);
        // initView must run before initPage, because initPage calls methods on rg_bottom.
        initView();
        initPage();
    }

    private void initPage() {
        pageLists = new ArrayList<>();
        pageLists.add(new HomePage(this));
        pageLists.add(new DiscoverPage(this));
        pageLists.add(new MinePage(this));

        // The listener is attached before the check call so that the check can reach it and load
        // the home page at start.
        rg_bottom.setOnCheckedChangeListener(new MainOnCheckedChangeListener());
        rg_bottom.check(R.id.rb_main_home);
    }

    private void initView() {
        fl_content_main = (FrameLayout) findViewById(R.id.fl_content_main);
        rg_bottom = (RadioGroup) findViewById(R.id.rg_bottom);
    }

    class MainOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.e("TAG", "初始化数据方法执行");
            // The default branch covers rb_main_home and any other id, so an unknown id falls back
            // to index 0; rb_mine_home, for example, gives 2.
            switch (checkedId) {
                default:
                    position = 0;
                    break;
                case R.id.rb_discover_home:
                    position = 1;
                    break;
                case R.id.rb_mine_home:
                    position = 2;
                    break;

            }
            setFragment();
        }
    }

    private void setFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A new fragment is built on every tab change, from the current position and the shared
        // page list.
        Fragment mf = new ContentFragment(position, this, pageLists);
        ft.replace(R.id.fl_content_main, mf);
        ft.commit();
    }

    /**
     * 更具位置得到对应的页面
     */
    private BasePage getBasePage() {
        // Returns the page at the current position, calling initData on it first; a null entry is
        // returned unchanged.
        BasePage page = pageLists.get(position);
        if (page != null) {
            page.initData();
        }
        return page;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to Tencent.onActivityResultData with the listener of the page at
        // index 2.
        Tencent.onActivityResultData(requestCode, resultCode, data,
                pageLists.get(2).getIUiListener());
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * 去登录
     */
    public void goLogin() {
        // Checking the third button runs the listener, which sets position to 2 and swaps in that
        // page.
        rg_bottom.check(R.id.rb_mine_home);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a Back press is handled, and returning true consumes it so
        // the default Back handling never runs. Example: a press at 10000 ms with mExitTime 0
        // gives 10000 > 2000, so the hint shows and mExitTime becomes 10000. A press at 11500
        // gives 1500, so the activity finishes; a press at 12500 would show the hint again.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(this, "再按一次退出应用程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it changes views; the tab switch happens before the message
     * is passed to the page at index 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(WXUserInfoBean message) {
        rg_bottom.check(R.id.rb_mine_home);
        pageLists.get(2).getEventBusData(message);
    }
}
