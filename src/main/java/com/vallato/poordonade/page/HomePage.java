/*
 * Builds the home page: a pull-to-refresh list of poor households whose header holds a four-image
 * banner with dot indicators, a horizontal donation ranking and shortcuts to other screens.
 * initView inflates the layout and header, prepares the banner bitmaps and dots, and wires
 * listeners; initData then starts the network requests and the banner timer. Household JSON from
 * POOR_URL is parsed into the shared data list, replaced by getDataFromNet and appended by
 * getMoreDataFromNet, then marked by setLike before PoorAdapter renders it. The like icon on a row
 * flips local state and posts the change through addLike, while the handler advances the banner
 * every three seconds until the activity finishes.
 */
package com.vallato.poordonade.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.base.BasePage;
import com.vallato.poordonade.bean.DonateLogBean;
import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.bean.PoorBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.ui.DonateActivity;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.ui.MyLikeActivity;
import com.vallato.poordonade.ui.PoorListActivity;
import com.vallato.poordonade.utils.DensityUtil;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.vallato.poordonade.view.HorizontalListView;
import com.vallato.poordonade.view.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */

public class HomePage extends BasePage implements View.OnClickListener, Serializable {

    /**
     * Message code for the banner timer; it is the only value the handler acts on.
     */
    private static final int AUTO = 1;
    private EditText et_head_title_hint;
    private ImageView iv_home_like;
    private RefreshListView rlv_poor;
    /**
     * Shared household list read live by PoorAdapter; null until the first successful load,
     * replaced on each full load and extended by load-more.
     */
    private List<PoorBean.ResultBean> data;
    private PoorAdapter adapter;
    private TextView tv_morepoor;
    private PoorBean poorBean;
    private LinearLayout ll_tab_detail_point;
    /**
     * Index of the dot currently drawn as selected (disabled); onPageSelected keeps it in step
     * with the banner page.
     */
    private int prePoint;
    private PDUtils pdutils;
    private TextView tv_loading;
    private ImageView iv_loading;
    private AnimationDrawable animDra;
    private TextView tv_home_car_number;
    private LinearLayout view;
    private HorizontalListView hlv_donate;
    private TextView tv_donate_tz;
    private List<DonateLogBean.ResultBean> donateLogs;
    private HLVAdapter hlvAdapter;
    private TextView tv_home_hyp;
    /**
     * Banner bitmaps; their count sets both the number of ViewPager pages and the number of
     * indicator dots.
     */
    private List<Bitmap> topics;
    private boolean isAuto;
    private TopicsAdapter topicsAdapter;
    private ViewPager vp_home_header;
    /**
     * Handler bound to the thread that creates the page; each AUTO message moves the banner
     * forward one page and posts the next AUTO, forming a self-repeating loop.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AUTO:
                    if (mActivity.isFinishing() || mActivity.isChangingConfigurations()) {   // 页面已关闭，停止轮播
                        break;
                    }
                    // Wraps past the last page, e.g. with 4 topics the step from page 3 goes to (3
                    // + 1) % 4 = 0.
                    vp_home_header.setCurrentItem((vp_home_header.getCurrentItem() + 1) % topics.size());
                    // Dropping any pending AUTO before posting keeps exactly one in the queue, so
                    // an extra trigger cannot make the banner rotate faster.
                    handler.removeMessages(AUTO);
                    isAuto = true;
                    handler.sendEmptyMessageDelayed(AUTO, 3000);
            }
        }
    };

    public HomePage(Activity mActivity) {
        super(mActivity);
    }

    @Override
    public View initView() {
        pdutils = new PDUtils(mActivity);
        // Root layout of the page; the banner and ranking live in a separate header view that is
        // added to the list below.
        view = (LinearLayout) View.inflate(mActivity, R.layout.homepage_layout, null);
        et_head_title_hint = (EditText) view.findViewById(R.id.et_head_title_hint);
        rlv_poor = (RefreshListView) view.findViewById(R.id.lv_home_poor);
        iv_home_like = (ImageView) view.findViewById(R.id.iv_home_like);
        tv_loading = (TextView) view.findViewById(R.id.tv_loading);
        iv_loading = (ImageView) view.findViewById(R.id.iv_loading);
        tv_home_car_number = (TextView) view.findViewById(R.id.tv_home_car_number);
        //  关注数量确定
        if (MyApplication.isLogin) {
            tv_home_car_number.setVisibility(View.VISIBLE);
            tv_home_car_number.setText("" + MyApplication.likeCount);
        } else {
            tv_home_car_number.setVisibility(View.GONE);
        }

        iv_loading.setBackgroundResource(R.drawable.progressbar_loading);
        // The cast assumes progressbar_loading is a frame-animation drawable; any other drawable
        // type would throw here.
        animDra = (AnimationDrawable) iv_loading.getBackground();
        // Stopping first makes the following start run the frames from the beginning even if the
        // animation was already running.
        animDra.stop();
        animDra.start();
        View viewHeader = View.inflate(mActivity, R.layout.layout_home_lvheader, null);
        vp_home_header = (ViewPager) viewHeader.findViewById(R.id.vp_home_header);
        ll_tab_detail_point = (LinearLayout) viewHeader.findViewById(R.id.ll_tab_detail_point);
        hlv_donate = (HorizontalListView) viewHeader.findViewById(R.id.hlv_donate);
        tv_donate_tz = (TextView) viewHeader.findViewById(R.id.tv_donate_tz);
        tv_home_hyp = (TextView) viewHeader.findViewById(R.id.tv_home_hyp);
        tv_morepoor = (TextView) viewHeader.findViewById(R.id.tv_morepoor);

        //准备图片
        Resources res = mActivity.getResources();
        // All four banner images are decoded up front and kept in memory for the life of the page.
        Bitmap bitmap1 = BitmapFactory.decodeResource(res, R.drawable.vp1);
        Bitmap bitmap2 = BitmapFactory.decodeResource(res, R.drawable.vp2);
        Bitmap bitmap3 = BitmapFactory.decodeResource(res, R.drawable.vp3);
        Bitmap bitmap4 = BitmapFactory.decodeResource(res, R.drawable.vp4);
        et_head_title_hint.setOnClickListener(this);
        tv_morepoor.setOnClickListener(this);
        iv_home_like.setOnClickListener(this);
        tv_home_hyp.setOnClickListener(this);
        tv_donate_tz.setOnClickListener(this);
        topics = new ArrayList<>();
        topics.add(bitmap1);
        topics.add(bitmap2);
        topics.add(bitmap3);
        topics.add(bitmap4);
        // Must come after topics is filled, because one dot is created per bitmap; with no dots
        // onPageSelected would find no child views.
        addHeaderPoint();
        topicsAdapter = new TopicsAdapter();
        vp_home_header.setAdapter(topicsAdapter);
        // Attaching the header to the list makes the banner, ranking and shortcuts scroll together
        // with the household rows.
        rlv_poor.addTopNewsView(viewHeader);
        //viewPager切换的事件监听
        vp_home_header.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swaps the dot states, e.g. moving from page 0 to 1 disables dot 1, re-enables
                // dot 0 and sets prePoint to 1.
                if (position != prePoint) {
                    ll_tab_detail_point.getChildAt(position).setEnabled(false);
                    ll_tab_detail_point.getChildAt(prePoint).setEnabled(true);
                    prePoint = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        rlv_poor.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onPullDownRefresh() {
                Log.e("TAG", "下拉刷新了后面呢？？");
                // Installing a fresh empty list and notifying empties the rows while the new
                // request runs; adapter is non-null here because it is created in the same success
                // path that first sets data.
                if (data != null) {
                    data.clear();
                    data = new ArrayList<>();
                    adapter.notifyDataSetChanged();
                }
                // A full load replaces data with the freshly parsed result and creates a new
                // adapter.
                getDataFromNet();
            }

            @Override
            public void onLoadMore() {
                // Load-more requests the same POOR_URL and appends whatever comes back.
                getMoreDataFromNet();

            }
        });
        return view;
    }


    @Override
    public void onClick(View view) {
        // Both the search hint and the "more" link open PoorListActivity; tv_home_hyp reloads the
        // list without clearing it first.
        switch (view.getId()) {
            case R.id.et_head_title_hint:
                //贫困户列表
                mActivity.startActivity(new Intent(mActivity, PoorListActivity.class));
                break;
            case R.id.tv_donate_tz:
                mActivity.startActivity(new Intent(mActivity, DonateActivity.class));
                break;
            // The like list is only opened when logged in; otherwise a toast asks the user to log
            // in.
            case R.id.iv_home_like:
                //点击关注小车，必须是登录状态
                if (!MyApplication.isLogin) {
                    pdutils.showToast("请登录后查看关注信息");
                } else {
                    mActivity.startActivity(new Intent(mActivity, MyLikeActivity.class));

                }
                break;
            case R.id.tv_home_hyp:
                getDataFromNet();
                break;
            case R.id.tv_morepoor:
                mActivity.startActivity(new Intent(mActivity, PoorListActivity.class));
                break;
        }
    }

    @Override
    public void initData() {
        //请求数据
        getDataFromNet();
        //捐款排行榜
        setPHData();
        // Starts the banner loop; from here on the handler reschedules itself.
        handler.sendEmptyMessageDelayed(AUTO, 3000);
        // Refreshes the like badge, which may have changed since initView; this branch only shows
        // it, hiding for logged-out users is done in initView.
        if (MyApplication.isLogin) {
            Log.e("TAG", "测试首页初始化的关注个数" + MyApplication.likeCount);
            tv_home_car_number.setVisibility(View.VISIBLE);
            tv_home_car_number.setText("" + MyApplication.likeCount);
        }
    }

    /**
     * 捐赠排行榜
     */
    private void setPHData() {
        //此处请求排行榜的数据
        OkHttpClientManager.getAsyn(UrlUtils.DONATE_LOG_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "服务器连接失败");
            }

            @Override
            public void onResponse(String response) {
                Log.e("TAG", "全部捐款记录" + response);
                // A body starting with '<' is treated as an HTML error page and ignored, as is
                // null.
                if (response == null || response.startsWith("<")) {
                } else {
                    DonateLogBean dlb = pdutils.parseJson(response, DonateLogBean.class);
                    // HLVAdapter reads donateLogs directly, so the adapter is created only after
                    // the sorted list is assigned.
                    donateLogs = pdutils.qySort(dlb.getResult());
                    hlvAdapter = new HLVAdapter();
                    hlv_donate.setAdapter(hlvAdapter);
                }
            }
        });
    }

    private void getDataFromNet() {
        OkHttpClientManager.getAsyn(UrlUtils.POOR_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "连接失败!" + e.toString());
                // On failure the refresh header is closed with false and the loading text and
                // spinner are hidden, so the page does not stay in its loading state.
                rlv_poor.OnFinishRefresh(false);
                pdutils.showToast("服务器连接失败");
                tv_loading.setVisibility(View.INVISIBLE);
                iv_loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onResponse(String response) {
                //隐藏刷新头
                rlv_poor.OnFinishRefresh(true);
                Log.e("TAG", "请求到的数据" + response);
                if (response == null) return;
                // A response starting with '<' is taken as an HTML error page rather than JSON.
                if (response.startsWith("<")) {
                    pdutils.showToast("服务器异常");
                } else {
                    // setLike runs before setAdapter so the first render already shows each
                    // household's liked state.
                    poorBean = pdutils.parseJson(response, PoorBean.class);
                    data = poorBean.getResult();
                    setLike();
                    setAdapter();
                }
            }
        });
    }

    /**
     * 根据得到的id判断关注情况,设置状态
     */
    private void setLike() {
        // Marks households the user follows by comparing each numeric pkid with da_household_id
        // from the cached list, e.g. pkid "12" matches id 12. The scan is n times m, only ever
        // sets true, and Integer.parseInt throws if a pkid is not numeric. Skipped entirely when
        // logged out or when mlpBean is null.
        if (MyApplication.isLogin && MyApplication.mlpBean != null) {
            List<MLPBean.ResultBean> mlps = MyApplication.mlpBean.getResult();
            for (int i = 0; i < data.size(); i++) {
                for (int j = 0; j < mlps.size(); j++) {
                    //如果是已经喜欢的，将实体中的关注状态改成true
                    if (Integer.parseInt(data.get(i).getPkid()) == mlps.get(j).getDa_household_id()) {
                        data.get(i).setLiked(true);
                    }
                }
            }
        }
    }

    private void setAdapter() {
        // A new adapter is installed on every full load; it reads the data field, so later
        // reassignment is picked up on the next notify.
        adapter = new PoorAdapter();
        rlv_poor.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Closes the refresh header and hides the initial loading text and spinner once rows are
        // available.
        rlv_poor.OnFinishRefresh(true);
        tv_loading.setVisibility(View.INVISIBLE);
        iv_loading.setVisibility(View.INVISIBLE);
    }


    private void getMoreDataFromNet() {
        OkHttpClientManager.getAsyn(UrlUtils.POOR_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "连接失败!" + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Log.e("TAG", "请求到的数据" + response);
                // Returns if no response arrived or no first batch exists to append to.
                if (response == null || data == null) return;   // 第一批还没有加载成功时没有可追加的列表
                if (response.startsWith("<")) {
                    pdutils.showToast("服务器异常");
                } else {
                    PoorBean morepoor = pdutils.parseJson(response, PoorBean.class);
                    List<PoorBean.ResultBean> moredata = morepoor.getResult();
                    // The parsed batch is appended as is, with no check for households already in
                    // the list; setLike then rescans the whole list.
                    data.addAll(moredata);
                    setLike();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * 捐款金额排行榜适配器
     */
    private class HLVAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // donateLogs is set before this adapter is created, so it is non-null whenever the
            // count is asked for.
            return donateLogs.size();
        }

        @Override
        public Object getItem(int i) {
            return donateLogs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Standard recycling: a new row and holder only when no recycled view is given,
            // otherwise the holder stored in the tag is reused.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(mActivity, R.layout.donate_topten, null);
                holder.topten = (TextView) view.findViewById(R.id.tv_topten);
                holder.qyname = (TextView) view.findViewById(R.id.tv_qy_name);
                holder.qyjk = (TextView) view.findViewById(R.id.tv_qyjk);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Ranks are shown 1-based, so position 0 shows "1".
            holder.topten.setText((i + 1) + "");
            holder.qyname.setText(donateLogs.get(i).getV2());
            holder.qyjk.setText(donateLogs.get(i).getMoney() + "元");
            return view;
        }

        private class ViewHolder {
            TextView topten;
            TextView qyname;
            TextView qyjk;
            ImageView paihang;
        }
    }

    /**
     * 贫困列表适配器
     */
    private class PoorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field on each call, so swapping the list in pull-down refresh takes effect
            // at the next notifyDataSetChanged.
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and ignores the recycled view, so the holder captured
            // by the like listener always belongs to this row and index i.
            final ViewHolder holder = new ViewHolder();
            View itemView = View.inflate(mActivity, R.layout.item_poor, null);
            holder.circleImageView = (CircleImageView) itemView.findViewById(R.id.iv_user_head_portrait);
            holder.name = (TextView) itemView.findViewById(R.id.tv_user_name);
            holder.gender = (TextView) itemView.findViewById(R.id.tv_gender);
            holder.address = (TextView) itemView.findViewById(R.id.tv_address);
            holder.cause = (TextView) itemView.findViewById(R.id.tv_cause);
            holder.poorCount = (TextView) itemView.findViewById(R.id.tv_population);
            holder.juank = (TextView) itemView.findViewById(R.id.tv_donate_tz);
            holder.tjgz = (ImageView) itemView.findViewById(R.id.iv_tjgz);
            itemView.setTag(holder);

            //添加图片
            if (!(data.get(i).getPic_path().equals(""))) {
                ImageLoader.getInstance().displayImage(UrlUtils.SERVICE_URL + data.get(i).getPic_path(), holder.circleImageView);
            }


            //去除特殊字符
            String name = data.get(i).getV6();
            // Each listed character is removed with literal String.replace, not a regex, e.g.
            // "Li(Wang)?" becomes "LiWang"; the full-width question mark is included.
            String[] fbsArr = {"\\", "$", "(", ")", "*", "?", ".", "[", "]", "？", "^", "{", "}", "|"};
            for (String key : fbsArr) {
                if (name.contains(key)) {
                    name = name.replace(key, "");
                }
            }
            holder.name.setText(name);
            holder.gender.setText(data.get(i).getV7());
            // Address is the plain concatenation of three fields with no separator.
            holder.address.setText(data.get(i).getV3() + data.get(i).getV4() + data.get(i).getV5());
            holder.cause.setText(data.get(i).getV23());
            holder.poorCount.setText("家庭人口：" + data.get(i).getV9());
            holder.juank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.startActivity(new Intent(mActivity, DonateActivity.class));
                }
            });
            // The icon's selected state mirrors the liked flag set by setLike or by earlier taps.
            if (data.get(i).isLiked()) {
                holder.tjgz.setSelected(true);
            } else {
                holder.tjgz.setSelected(false);
            }
            holder.tjgz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged-out users get a toast and the login flow; the cast assumes the page
                    // is hosted by MainActivity.
                    if (!MyApplication.isLogin) {
                        pdutils.showToast("添加关注请先登录");
                        MainActivity main = (MainActivity) mActivity;
                        main.goLogin();
                    } else {
                        // Selected means followed, so a tap sends type 0 to remove it; otherwise
                        // type 1 adds it. The icon and flag change at once, without waiting for
                        // the server reply.
                        if (holder.tjgz.isSelected()) {
                            holder.tjgz.setSelected(false);
                            //移除关注
                            data.get(i).setLiked(false);
                            addLike(0, data.get(i).getPkid());
                        } else {
                            //添加关注
                            addLike(1, data.get(i).getPkid());
                            holder.tjgz.setSelected(true);
                            data.get(i).setLiked(true);
                        }
                    }
                }
            });
            return itemView;
        }

        class ViewHolder {
            CircleImageView circleImageView;
            TextView address;
            TextView cause;
            TextView poorCount;
            TextView juank;
            TextView name;
            TextView gender;
            ImageView tjgz;
        }
    }

    /**
     * 添加关注状态(使用POST方式)
     *
     * @param pkid 贫困户id
     */
    private void addLike(int i, String pkid) {
        // Form fields sent to LIKE_POOR_URL: the current user id, the household pkid and the type,
        // which the callers pass as 1 to add and 0 to remove.
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[3];
        params[0] = new OkHttpClientManager.Param("user_id", MyApplication.user_id);
        //贫困户的编号
        params[1] = new OkHttpClientManager.Param("da_household_id", pkid);
        //状态
        params[2] = new OkHttpClientManager.Param("type", i + "");
        OkHttpClientManager.postAsyn(UrlUtils.LIKE_POOR_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(String response) {
                // Reply "1" means added and "2" means removed; any other non-HTML reply shows a
                // failure toast, while null, HTML and network errors stay silent.
                if (response == null || response.startsWith("<")) {
                    return;
                } else if (response.equals("1")) {
                    pdutils.showToast("已添加关注");
                } else if (response.equals("2")) {
                    pdutils.showToast("已取消关注");
                } else {
                    pdutils.showToast("操作失败");
                }
            }
        }, params);
    }

    /**
     * HeaderView 的ViewPager设置
     */
    private void addHeaderPoint() {
        // Clearing first keeps repeated calls from piling up duplicate dots.
        ll_tab_detail_point.removeAllViews();
        for (int i = 0; i < topics.size(); i++) {
            ImageView imageView = new ImageView(mActivity);
            //图片的样式选择器
            imageView.setBackgroundResource(R.drawable.point_selector);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(DensityUtil.dip2px(mActivity, 7), DensityUtil.dip2px(mActivity, 7));
            params.leftMargin = DensityUtil.dip2px(mActivity, 4);
            params.rightMargin = DensityUtil.dip2px(mActivity, 4);

            // Resetting to 0 makes the first dot the selected one, matching the pager's initial
            // page.
            prePoint = 0;
            if (i == prePoint) {
                imageView.setEnabled(false);
            } else {
                imageView.setEnabled(true);
            }
            imageView.setLayoutParams(params);
            ll_tab_detail_point.addView(imageView);
        }
    }

    /**
     * HeaderView ViewPager的适配器
     */
    private class TopicsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the view returned from instantiateItem, so the object and
            // the view are the same instance.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Every page inflates a new layout but shows a shared bitmap from topics.
            View view = View.inflate(mActivity, R.layout.home_top_pic, null);
            ImageView iv_home_top_pic = (ImageView) view.findViewById(R.id.iv_home_top_pic);
            iv_home_top_pic.setImageBitmap(topics.get(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, keeping the container in step with
            // the pages the pager holds.
            container.removeView((View) object);
        }
    }
}
