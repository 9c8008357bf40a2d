/*
 * ListView that reports two gestures to one listener: a downward drag from the top beyond a set
 * distance, and scrolling coming to rest with the last item visible. The pull is detected from the
 * DOWN and UP touch positions; the bottom is detected by the view's own scroll listener.
 * isRefreshing stops further pulls until the owner calls OnFinishRefresh. Load-more is reported on
 * every idle stop at the bottom.
 */
package com.vallato.poordonade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.vallato.poordonade.utils.DensityUtil;

/**
 * 下拉刷新、滑到底部加载更多的 ListView
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    // 下拉超过这个距离（dp）才刷新
    private static final int PULL_DISTANCE = 60;
    private OnRefreshListener onRefreshListener;
    /**
     * Y of the last ACTION_DOWN, relative to this view, used as the start of the pull.
     */
    private float downY;
    private boolean isRefreshing;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own scrolling. Another setOnScrollListener call would replace
        // this listener and stop load-more detection.
        setOnScrollListener(this);
    }

    // 顶部的轮播图和排行榜
    public void addTopNewsView(View view) {
        addHeaderView(view);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    // 刷新结束
    public void OnFinishRefresh(boolean success) {
        isRefreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // The threshold is converted on each release. At density 2, 60 dp is 120 px, so a
                // release 121 px below the press counts and one 120 px below does not.
                boolean pulled = ev.getY() - downY > DensityUtil.dip2px(getContext(), PULL_DISTANCE);
                // A header counts as position 0, so a pull starts a refresh while the top header
                // is visible, no refresh is running and a listener is set.
                if (pulled && getFirstVisiblePosition() == 0 && !isRefreshing && onRefreshListener != null) {
                    isRefreshing = true;
                    onRefreshListener.onPullDownRefresh();
                }
                break;
        }
        // The event always continues to ListView, so normal scrolling and item clicks still work.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Counts include headers. A list short enough to fit on screen fires load-more on any
        // stop, because its last position is always visible.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
                && onRefreshListener != null) {
            onRefreshListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnRefreshListener {
        void onPullDownRefresh();

        void onLoadMore();
    }
}
