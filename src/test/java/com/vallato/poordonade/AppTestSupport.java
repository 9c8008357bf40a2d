package com.vallato.poordonade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test helpers: one backend replacement for the whole run (UrlUtils reads its address once), a
 * clean log-in state for each test, the app's own start, and bounded waits for real HTTP replies.
 */
public final class AppTestSupport {
    private static BackendServer backend;

    /** Starts the backend once and clears what the app keeps in static fields. */
    public static void reset() throws Exception {
        // The lock keeps it to one backend per JVM, even if tests start in parallel.
        synchronized (AppTestSupport.class) {
            if (backend == null) {
                backend = new BackendServer(new File(System.getProperty("poordonade.stubs", "stubs")));
                // Both properties must be set before UrlUtils is loaded. Later changes are never
                // read.
                System.setProperty("poordonade.server", backend.url());
                System.setProperty("poordonade.wechat", backend.url());
            }
        }
        MyApplication.isLogin = false;
        MyApplication.user_id = null;
        MyApplication.likeCount = 0;
        MyApplication.mlpBean = null;
        MyApplication.userDataBean = null;
        // MainActivity instances of earlier tests stay registered on the default bus
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // A null url never equals a request url, so every request passes and any earlier failure
        // rule is dropped.
        fail(null);
    }

    /** The app's HTTP client. */
    public static OkHttpClient client() throws Exception {
        Field field = OkHttpClientManager.class.getDeclaredField("client");
        field.setAccessible(true);
        return (OkHttpClient) field.get(null);
    }

    /** From now on requests to url fail as without a connection; null lets every request through. */
    public static void fail(String url) throws Exception {
        // Clearing first leaves exactly one rule in place. Repeated calls replace the previous one
        // instead of stacking.
        client().interceptors().clear();
        client().interceptors().add(chain -> {
            if (chain.request().urlString().equals(url)) {
                throw new IOException("no connection");
            }
            return chain.proceed(chain.request());
        });
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the main-thread callbacks that OkHttpClientManager posts. The sleep
            // gives OkHttp's worker threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // The deadline is wall-clock time, and the condition is checked once more before each
            // timeout check.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Starts SplashActivity as the launcher does and follows it to MainActivity. */
    public static MainActivity startApp() throws Exception {
        final SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // SplashActivity shows this toast after its version check. The three seconds of looper
        // time then let its delayed start of MainActivity run.
        waitForToast("当前版本为最新版本");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The page that the content frame of MainActivity shows. */
    public static View page(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.fl_content_main)).getChildAt(0);
    }

    public static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row as the list's adapter builds it. */
    public static View row(ListView list, int position) {
        // A new row is built with a null convertView, independent of what the list is currently
        // showing.
        return list.getAdapter().getView(position, null, list);
    }

    /** Logs in on the mine page with QQ, answering as the QQ app does. */
    public static void loginByQQ(MainActivity main, String openid) throws Exception {
        tab(main, R.id.rb_mine_home);
        page(main).findViewById(R.id.tv_qq_login).performClick();
        // The reply carries the openid, access_token and expires_in keys that qqLogin reads. A
        // missing key would end in its failure toast.
        Intent answer = new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"ret\":0,\"openid\":\"" + openid + "\",\"access_token\":\"token\",\"expires_in\":\"7776000\"}");
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // This result goes through MainActivity.onActivityResult to the QQ listener. That leads to
        // the user-info request and then the server login that sets isLogin.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyApplication.isLogin;
            }
        });
    }

    /** Every text shown below the view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Invisible views and everything under them are skipped, for example the login panel once
        // the user is logged in.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
