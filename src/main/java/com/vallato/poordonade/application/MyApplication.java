/*
 * Keeps the app-wide login state and user data in static fields that the pages read and write. It
 * also sets up the shared image loader once, when the process starts.
 */
package com.vallato.poordonade.application;

import android.app.Application;

import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.bean.UserDataBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局的登录状态和用户数据
 */
public class MyApplication extends Application {

    // QQ 和微信开放平台的应用信息
    public static final String QQ_APP_ID = "1106052150";
    public static final String WX_APP_ID = "wx4f0c5e9d7b2a1c38";
    public static final String WX_APP_SECRET = "5ba4f7c844e36fc010c9849c4a55d525";

    public static boolean isLogin;
    public static String user_id;
    // 关注的贫困户个数
    public static int likeCount;
    // 关注的贫困户编号，没有关注时为 null
    public static MLPBean mlpBean;
    public static UserDataBean userDataBean;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any ImageLoader.displayImage call, such as the head image on the
        // mine page.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
