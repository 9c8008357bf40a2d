/*
 * Shows one page chosen by position from a shared list. It refreshes that page's data each time
 * the view is created, then returns the page's existing root view instead of inflating a new one.
 */
package com.vallato.poordonade.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallato.poordonade.base.BasePage;

import java.util.List;

/**
 * 显示一个页面的 rootView，每次显示时都执行页面的 initData
 */
public class ContentFragment extends Fragment {

    private int position;
    private List<BasePage> pages;

    public ContentFragment(int position, Activity activity, List<BasePage> pages) {
        this.position = position;
        this.pages = pages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData runs on every view creation, so returning to this fragment reloads the page's
        // data.
        BasePage page = pages.get(position);
        page.initData();
        // 页面的 View 会被重复使用，先从上一次的父布局中移除
        ViewGroup parent = (ViewGroup) page.rootView.getParent();
        // A view that still has a parent cannot be added to another container, so without this
        // step attaching the reused root would throw.
        if (parent != null) {
            parent.removeView(page.rootView);
        }
        return page.rootView;
    }
}
