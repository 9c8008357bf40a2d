/*
 * Shows the server's donation log as a list with a like button on each row, plus two drop-down
 * popups: one to sort the rows and one to filter them. initView builds the layout and starts a
 * loading animation. initData fetches the records, and only the reply creates the adapter, which
 * reads donatelogs directly. Sorting reorders donatelogs in place. Filtering points donatelogs at
 * a list derived from dltemps, and reset points it back at dltemps. The two list fields start as
 * the same list object, so a sort made before any filter also reorders dltemps.
 */
package com.vallato.poordonade.page;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.base.BasePage;
import com.vallato.poordonade.bean.DonateLogBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.ui.MainActivity;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DiscoverPage extends BasePage implements View.OnClickListener, Serializable {
    private LinearLayout view;
    private ImageView iv_header_good_left;
    private ListView rlv_donade;
    private TextView tv_sort;
    private TextView tv_screen;
    private TextView tv_jkrq;
    private TextView tv_jkje;
    private TextView tv_dzzd;
    private TextView tv_screen_1;
    private TextView tv_screen_2;
    private TextView tv_screen_3;
    private TextView tv_screen_4;
    private TextView tv_screen_enter;
    private TextView tv_screen_reset;
    private TextView tv_loading;
    private ImageView iv_loading;
    private AnimationDrawable animDra;
    private PopupWindow popSort;
    private PopupWindow popscreen;

    /**
     * The four filter option views in popup order, so index i matches screenItem i. The list is
     * rebuilt each time the filter popup is built.
     */
    private List<TextView> tv_screens;

    /**
     * 0 sorts by date, 1 by amount and 2 by likes. The list keeps its loaded order until an option
     * is tapped.
     */
    private int sortItem;
    private int screenItem = -1;   // no range chosen yet: the full list

    /**
     * The list the adapter shows. It is null until the server reply arrives.
     */
    private List<DonateLogBean.ResultBean> donatelogs;
    /**
     * The full loaded list, used as the source for every filter and for reset.
     */
    private List<DonateLogBean.ResultBean> dltemps;
    private DonadeAdapter adapter;
    private PDUtils pdUtils;

    public DiscoverPage(Activity activity) {
        super(activity);
    }

    @Override
    public View initView() {
        // Set here because initView runs inside the superclass constructor, before this class's
        // field initializers.
        pdUtils = new PDUtils(mActivity);
        view = (LinearLayout) View.inflate(mActivity, R.layout.discoverpage_layout, null);
        rlv_donade = (ListView) view.findViewById(R.id.rlv_donade);
        iv_header_good_left = (ImageView) view.findViewById(R.id.iv_header_good_left);
        tv_sort = (TextView) view.findViewById(R.id.tv_sort);
        tv_screen = (TextView) view.findViewById(R.id.tv_screen);
        tv_loading = (TextView) view.findViewById(R.id.tv_loading);
        iv_loading = (ImageView) view.findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.progressbar_loading);
        iv_header_good_left.setVisibility(View.GONE);
        tv_sort.setOnClickListener(this);
        tv_screen.setOnClickListener(this);
        // The background set from progressbar_loading is cast to AnimationDrawable. Calling stop
        // before start restarts it from its first frame.
        animDra = (AnimationDrawable) iv_loading.getBackground();
        animDra.stop();
        animDra.start();

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sort:
                // Tapping either header while any popup shows only closes that popup. The field is
                // set to null so that the next tap builds a fresh popup.
                if (popSort != null && popSort.isShowing()) {
                    popSort.dismiss();
                    popSort = null;
                } else if (popscreen != null && popscreen.isShowing()) {
                    popscreen.dismiss();
                    popscreen = null;
                } else {
                    initSortPop();
                    popSort.showAsDropDown(view);
                }
                break;

            case R.id.tv_screen:
                if (popscreen != null && popscreen.isShowing()) {
                    popscreen.dismiss();
                    popscreen = null;
                } else if (popSort != null && popSort.isShowing()) {
                    popSort.dismiss();
                    popSort = null;
                } else {
                    initScreenPop();
                    popscreen.showAsDropDown(view);
                }
                break;
            // Option taps only record the choice and recolor the options. The list changes only
            // when enter is tapped.
            case R.id.tv_screen_1:
                screenItem = 0;
                setColor();
                break;
            case R.id.tv_screen_2:
                screenItem = 1;
                setColor();
                break;
            case R.id.tv_screen_3:
                screenItem = 2;
                setColor();
                break;
            case R.id.tv_screen_4:
                screenItem = 3;
                setColor();
                break;
            case R.id.tv_screen_reset:
                screenItem = -1;
                setColor();
                break;
            // Applies the chosen filter, then closes the popup. The recorded screenItem persists
            // for the next time the popup opens.
            case R.id.tv_screen_enter:
                screenDonate();
                popscreen.dismiss();
                popscreen = null;
                break;
            // Each sort option sets sortItem, closes the popup, relabels the sort header and
            // reorders the rows.
            case R.id.tv_jkrq:
                sortItem = 0;
                popSort.dismiss();
                popSort = null;
                tv_sort.setText("日期最近");
                sortDonateLog();
                break;
            case R.id.tv_jkje:
                sortItem = 1;
                popSort.dismiss();
                popSort = null;
                tv_sort.setText("捐款最多");
                sortDonateLog();
                break;
            case R.id.tv_dzzd:
                sortItem = 2;
                popSort.dismiss();
                popSort = null;
                tv_sort.setText("点赞最多");
                sortDonateLog();
                break;
        }
    }

    /**
     * Colors the option whose index equals screenItem orange and all others black, so -1 turns all
     * four black. This needs tv_screens, which exists only once the filter popup has been built.
     */
    private void setColor() {
        for (int i = 0; i < tv_screens.size(); i++) {
            if (screenItem == i) {
                tv_screens.get(i).setTextColor(Color.rgb(255, 78, 0));
            } else {
                tv_screens.get(i).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * A screenItem of -1 (set by reset) shows the full list again; 0 to 3 select one of the four
     * filter options from dltemps. Before the records arrive there is nothing to filter.
     */
    private void screenDonate() {
        if (adapter == null) {
            return;
        }
        if (screenItem == -1) {
            // Restores the full list object, including any sort that was applied to it.
            donatelogs = dltemps;
            adapter.notifyDataSetChanged();
        } else {
            // The filtered list becomes the shown list, so a later sort reorders only that list.
            donatelogs = pdUtils.screenDonate(screenItem, dltemps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * sortItem 0 sorts by date, newest first; 1 by amount, largest first; any other value by like
     * count, largest first. The sort is in place; before the records arrive there is nothing to sort.
     */
    private void sortDonateLog() {
        if (adapter == null) {
            return;
        }
        if (sortItem == 0) {
            Collections.sort(donatelogs, new Comparator<DonateLogBean.ResultBean>() {
                @Override
                public int compare(DonateLogBean.ResultBean resultBean, DonateLogBean.ResultBean t1) {
                    int ret = 0;
                    // Each compared date is parsed as yyyy-MM-dd. A later day gives -1 so it sorts
                    // first, and any parse failure leaves ret at 0, so that pair counts as equal.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date dt1 = df.parse(resultBean.getDate());
                        Date dt2 = df.parse(t1.getDate());
                        if (dt1.getTime() > dt2.getTime()) {
                            ret = -1;
                        } else if (dt1.getTime() < dt2.getTime()) {
                            ret = 1;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return ret;
                }
            });
        } else if (sortItem == 1) {
            Collections.sort(donatelogs, new Comparator<DonateLogBean.ResultBean>() {
                @Override
                public int compare(DonateLogBean.ResultBean resultBean, DonateLogBean.ResultBean t1) {
                    // Money is text and is parsed on every comparison. For example, "500" against
                    // "20" gives -1, so 500 comes first. Text that is not an integer throws
                    // NumberFormatException out of the sort.
                    return Integer.parseInt(resultBean.getMoney()) > Integer.parseInt(t1.getMoney()) ? -1 : Integer.parseInt(resultBean.getMoney()) < Integer.parseInt(t1.getMoney()) ? 1 : 0;
                }
            });
        } else {
            Collections.sort(donatelogs, new Comparator<DonateLogBean.ResultBean>() {
                @Override
                public int compare(DonateLogBean.ResultBean resultBean, DonateLogBean.ResultBean t1) {
                    // Higher like counts come first, and equal counts return 0.
                    return resultBean.getNum() > t1.getNum() ? -1 : resultBean.getNum() < t1.getNum() ? 1 : 0;
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    private void initScreenPop() {
        // A new view is inflated on every call, and all option fields and listeners are taken from
        // it. A new PopupWindow is made only when the field is null, which is the case after each
        // dismissal in onClick.
        View screenView = mActivity.getLayoutInflater().inflate(R.layout.pop_screen_donate, null, false);
        if (popscreen == null) {
            // MATCH_PARENT on both sides makes the popup fill the space below its anchor.
            popscreen = new PopupWindow(screenView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popscreen.setAnimationStyle(R.style.AnimationFade);
        }
        tv_screen_1 = (TextView) screenView.findViewById(R.id.tv_screen_1);
        tv_screen_2 = (TextView) screenView.findViewById(R.id.tv_screen_2);
        tv_screen_3 = (TextView) screenView.findViewById(R.id.tv_screen_3);
        tv_screen_4 = (TextView) screenView.findViewById(R.id.tv_screen_4);
        tv_screens = new ArrayList<>();
        tv_screens.add(tv_screen_1);
        tv_screens.add(tv_screen_2);
        tv_screens.add(tv_screen_3);
        tv_screens.add(tv_screen_4);
        tv_screen_1.setOnClickListener(this);
        tv_screen_2.setOnClickListener(this);
        tv_screen_3.setOnClickListener(this);
        tv_screen_4.setOnClickListener(this);
        tv_screen_enter = (TextView) screenView.findViewById(R.id.tv_screen_enter);
        tv_screen_enter.setOnClickListener(this);
        tv_screen_reset = (TextView) screenView.findViewById(R.id.tv_screen_reset);
        tv_screen_reset.setOnClickListener(this);
    }

    private void initSortPop() {
        // Builds the sort popup in the same way as the filter popup, from a newly inflated view.
        View sortView = mActivity.getLayoutInflater().inflate(R.layout.pop_sort_donate, null, false);
        if (popSort == null) {
            popSort = new PopupWindow(sortView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popSort.setAnimationStyle(R.style.AnimationFade);
        }
        tv_jkrq = (TextView) sortView.findViewById(R.id.tv_jkrq);
        tv_jkje = (TextView) sortView.findViewById(R.id.tv_jkje);
        tv_dzzd = (TextView) sortView.findViewById(R.id.tv_dzzd);
        tv_jkrq.setOnClickListener(this);
        tv_jkje.setOnClickListener(this);
        tv_dzzd.setOnClickListener(this);
    }

    /**
     * i is the position in donatelogs when the row was drawn. The reply counts the like on that
     * record even if the list is re-sorted or filtered meanwhile, and marks zan only while it still
     * shows that record.
     */
    private void addZan(int pkid, final TextView zan, final int num, final int i) {
        // The record is captured now, so the reply updates the record that was tapped even if
        // donatelogs is reordered or replaced while the request runs.
        final DonateLogBean.ResultBean record = donatelogs.get(i);
        // Sends the logged-in user's id and the record's pkid as text.
        OkHttpClientManager.Param[] params = {new OkHttpClientManager.Param("user_id", MyApplication.user_id), new OkHttpClientManager.Param("record_id", pkid + "")};
        OkHttpClientManager.postAsyn(UrlUtils.ZAN_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "点赞失败，连接问题");
            }

            @Override
            public void onResponse(String response) {
                // A reply starting with "<" is an HTML page, not a result, so it is ignored.
                if (response == null || response.startsWith("<")) {
                    return;
                }
                // "1" means the like was counted; any other reply is taken as an earlier like by
                // this user.
                if (response.equals("1")) {
                    // The tag is compared by identity, so a recycled row that now shows a
                    // different record is left alone.
                    if (zan.getTag() == record) {
                        zan.setSelected(true);
                        zan.setText((num + 1) + "");
                    }
                    // Stores the count captured when the row was drawn plus one. For example, a
                    // row drawn with 7 stores 8.
                    record.setNum(num + 1);
                } else {
                    pdUtils.showToast("您已经赞过这项捐款");
                }
            }
        }, params);
    }


    @Override
    public void initData() {
        // Starts the fetch; the base initData does nothing.
        getDataFromNet();
        super.initData();
    }

    private void getDataFromNet() {
        OkHttpClientManager.getAsyn(UrlUtils.DONATE_LOG_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "服务器连接失败");
                pdUtils.showToast("服务器连接失败");
                // On failure only the loading views are hidden. No adapter is made, so the list
                // stays empty and the sort and filter taps return early.
                tv_loading.setVisibility(View.GONE);
                iv_loading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                Log.e("TAG", "全部捐款记录" + response);
                // 以 "<" 开头的是 HTML 错误页，不是 JSON
                if (response == null || response.startsWith("<")) {
                    return;
                }
                DonateLogBean dlb = pdUtils.parseJson(response, DonateLogBean.class);
                // The parsed result list is passed through pdUtils.qySort before it is shown.
                donatelogs = pdUtils.qySort(dlb.getResult());
                // Both fields now refer to the same list object.
                dltemps = donatelogs;
                // The adapter is created only after data arrives; sort and filter do nothing before.
                adapter = new DonadeAdapter();
                rlv_donade.setAdapter(adapter);
                tv_loading.setVisibility(View.GONE);
                iv_loading.setVisibility(View.GONE);
            }
        });
    }

    private class DonadeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is read on every call, so reassigning donatelogs and calling
            // notifyDataSetChanged shows the new list.
            return donatelogs.size();
        }

        @Override
        public Object getItem(int i) {
            return donatelogs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(mActivity, R.layout.item_user_dis, null);
                holder.log = (TextView) view.findViewById(R.id.tv_donadelog);
                holder.date = (TextView) view.findViewById(R.id.tv_dondedate);
                holder.zan = (TextView) view.findViewById(R.id.tv_donadezan);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Groups digits by thousands; for example, 1234567 is shown as "1,234,567".
            DecimalFormat df = new DecimalFormat("#,###,###");
            // Money text that is not an integer throws NumberFormatException while the row is
            // drawn.
            int money = Integer.parseInt(donatelogs.get(i).getMoney());
            holder.log.setText(donatelogs.get(i).getV2() + "捐款¥" + df.format(money) + "元");
            holder.date.setText(donatelogs.get(i).getDate());
            holder.zan.setText(donatelogs.get(i).getNum() + "");
            holder.zan.setTag(donatelogs.get(i));   // a like's reply marks only a row still showing it
            // A recycled row view must not keep the previous row's liked mark. This also means a
            // redraw clears the mark, and the server reply then decides.
            holder.zan.setSelected(false);
            // The like count at draw time. addZan adds one to this value.
            final int num = donatelogs.get(i).getNum();
            final ViewHolder finalHolder = holder;
            holder.zan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A guest is sent to login instead. This cast requires the host Activity to be
                    // a MainActivity.
                    if (!MyApplication.isLogin) {
                        pdUtils.showToast("请先登录再点赞");
                        MainActivity main = (MainActivity) mActivity;
                        main.goLogin();
                    } else {
                        // A selected button means this row view was already liked since it was
                        // last drawn, so no request is sent.
                        if (finalHolder.zan.isSelected()) {
                            pdUtils.showToast("您已经赞过这项捐款");
                        } else {

                            // Sends the pkid of the record currently at position i, along with the
                            // position, so addZan can capture that record.
                            addZan(donatelogs.get(i).getPkid(), finalHolder.zan, num, i);
                        }
                    }
                }
            });

            return view;
        }

        /**
         * Caches the row's three text views on the row view, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView log;
            TextView date;
            TextView zan;
        }
    }
}
