/*
 * Base for a page that builds its own view for a host Activity. The constructor stores the
 * Activity and then calls the subclass's initView(), so subclass field initializers run only after
 * initView returns.
 */
package com.vallato.poordonade.base;

import android.app.Activity;
import android.view.View;

import com.vallato.poordonade.bean.WXUserInfoBean;
import com.tencent.tauth.IUiListener;

import java.io.Serializable;

public abstract class BasePage implements Serializable {

    public Activity mActivity;
    public View rootView;
    public IUiListener listener;

    //初始化控件
    public abstract View initView();

    public BasePage(Activity activity) {
        mActivity = activity;
        rootView = initView();
    }

    public void initData() {

    }

    public IUiListener getIUiListener() {
        return listener;
    }

    public void getEventBusData(WXUserInfoBean wxUserInfoBean) {

    }

}
