/*
 * Shows the list of households the logged-in user follows. initView sets the starting visibility
 * from MyApplication.isLogin and starts the loading animation. getDataFromNet then joins the
 * followed household ids from MyApplication.mlpBean into one comma-separated string and posts it.
 * The response either shows the empty-follow layout, fills the ListView through PoorAdapter, or
 * shows a toast. PoorAdapter reads the activity's data field, which the response handler sets just
 * before it creates the adapter.
 */
package com.vallato.poordonade.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.bean.MLPBean;
import com.vallato.poordonade.bean.PoorBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

public class MyLikeActivity extends Activity implements View.OnClickListener {
    private ImageView iv_header_good_left;
    private ListView rlv_poorlist;
    private PoorAdapter adapter;
    /**
     * Rows read by PoorAdapter; it is assigned in onResponse before the adapter is created and
     * attached, so getCount never sees it unset.
     */
    private List<PoorBean.ResultBean> data;
    /**
     * ll_poor_hwdl is shown only when not logged in. ll_poor_myjzg is shown when the follow list
     * is empty or the server answers "0".
     */
    private LinearLayout ll_poor_hwdl;
    private LinearLayout ll_poor_myjzg;
    private PDUtils pdUtils;
    private ImageView iv_loading;
    private AnimationDrawable animDra;
    private TextView tv_loading;
    private TextView tv_good_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_like);
        pdUtils = new PDUtils(this);
        // initView must come first, because getDataFromNet changes the visibility of views that
        // initView looks up.
        initView();
        initData();
    }

    private void initData() {
        getDataFromNet();
    }

    /**
     * 根据用户关注的贫困户id获取数据
     */
    private void getDataFromNet() {
        // When not logged in, only a toast is shown; initView has already displayed the
        // not-logged-in layout and hidden the loading views.
        if (!MyApplication.isLogin) {
            pdUtils.showToast("请先登录");
        } else {
            // A null or empty follow list counts as following nobody; the empty layout is shown and
            // the loading views are hidden.
            if (MyApplication.mlpBean == null || MyApplication.mlpBean.getResult().isEmpty()) {
                ll_poor_myjzg.setVisibility(View.VISIBLE);
                tv_loading.setVisibility(View.GONE);
                iv_loading.setVisibility(View.GONE);
                pdUtils.showToast("您还没有关注的贫困户");
            } else {
                String postIDs = "";
                List<MLPBean.ResultBean> mlps = MyApplication.mlpBean.getResult();
                for (int i = 0; i < mlps.size(); i++) {
                    // Each id is followed by a comma; ids 12 and 7 build "12,7,", which the cut
                    // below turns into "12,7".
                    postIDs += mlps.get(i).getDa_household_id() + ",";
                }
                // The list holds at least one id here, so there is a trailing comma to cut.
                String pids = postIDs.substring(0, postIDs.length() - 1);
                // The whole id list goes in the single "poor_id" parameter.
                OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                        new OkHttpClientManager.Param("poor_id", pids),

                };
                OkHttpClientManager.postAsyn(UrlUtils.MY_POOR_MESSAGE_URL, new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // On failure the loading animation stops and a hint is shown.
                        Log.e("TAG", "连接失败!" + e.toString());
                        pdUtils.showToast("服务器连接失败");
                        tv_loading.setVisibility(View.GONE);
                        iv_loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e("TAG", "请求到的数据" + response);
                        // A null response changes nothing, so the loading views stay as they are.
                        if (response != null) {
                            // The answer "0" is handled like an empty follow list: the loading
                            // views are hidden and the empty layout is shown.
                            if (response.equals("0")) {
                                tv_loading.setVisibility(View.GONE);
                                iv_loading.setVisibility(View.GONE);
                                ll_poor_myjzg.setVisibility(View.VISIBLE);
                            } else if (!response.startsWith("<")) {
                                PoorBean poorBean = pdUtils.parseJson(response, PoorBean.class);
                                data = poorBean.getResult();
                                // A new adapter is created and attached on each successful
                                // response, so the list shows exactly the rows just parsed.
                                adapter = new PoorAdapter();
                                rlv_poorlist.setAdapter(adapter);
                                tv_loading.setVisibility(View.GONE);
                                iv_loading.setVisibility(View.GONE);
                            } else {
                                pdUtils.showToast("服务器异常");
                            }
                        }
                    }
                }, params);
            }
        }
    }

    private void initView() {
        tv_good_head = (TextView) findViewById(R.id.tv_good_head);
        rlv_poorlist = (ListView) findViewById(R.id.rlv_poorlist);
        ll_poor_hwdl = (LinearLayout) findViewById(R.id.ll_poor_hwdl);
        ll_poor_myjzg = (LinearLayout) findViewById(R.id.ll_poor_myjzg);
        tv_loading = (TextView) findViewById(R.id.tv_loading);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        // The animation is taken from the ImageView's background and stopped before start, so
        // start takes effect even if the drawable was already running.
        iv_loading.setBackgroundResource(R.drawable.progressbar_loading);
        animDra = (AnimationDrawable) iv_loading.getBackground();
        animDra.stop();
        animDra.start();

        // The empty-follow layout stays hidden until the server answers. A logged-in user sees the
        // loading views, and anyone else sees the login prompt layout.
        ll_poor_myjzg.setVisibility(View.GONE);
        if (MyApplication.isLogin) {
            ll_poor_hwdl.setVisibility(View.GONE);
            tv_loading.setVisibility(View.VISIBLE);
            iv_loading.setVisibility(View.VISIBLE);
        } else {
            ll_poor_hwdl.setVisibility(View.VISIBLE);
            tv_loading.setVisibility(View.GONE);
            iv_loading.setVisibility(View.GONE);
        }
        tv_good_head.setText("我关注的贫困户");

        iv_header_good_left = (ImageView) findViewById(R.id.iv_header_good_left);
        iv_header_good_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The back arrow is the only view that uses this listener.
        switch (v.getId()) {
            case R.id.iv_header_good_left:
                finish();
                break;
        }
    }

    /**
     * Row count is data.size(), and the item id is just the row position.
     */
    private class PoorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used; the holder is
            // stored as the view's tag.
            PoorAdapter.ViewHolder holder = new ViewHolder();
            View view = View.inflate(MyLikeActivity.this, R.layout.item_poor, null);
            holder.circleImageView = (CircleImageView) view.findViewById(R.id.iv_user_head_portrait);
            holder.name = (TextView) view.findViewById(R.id.tv_user_name);
            holder.gender = (TextView) view.findViewById(R.id.tv_gender);
            holder.address = (TextView) view.findViewById(R.id.tv_address);
            holder.cause = (TextView) view.findViewById(R.id.tv_cause);
            holder.poorCount = (TextView) view.findViewById(R.id.tv_population);
            holder.tjgz = (ImageView) view.findViewById(R.id.iv_tjgz);

            view.setTag(holder);

            // The picture is loaded only for a non-empty path, by prefixing SERVICE_URL; otherwise
            // the layout's default image stays.
            if (!data.get(position).getPic_path().equals("")) {
                ImageLoader.getInstance().displayImage(UrlUtils.SERVICE_URL + data.get(position).getPic_path(), holder.circleImageView);
            }

            // Each listed character is removed from the name with String.replace, which matches
            // literally, not as a regex: "Li(Wei)." becomes "LiWei".
            String[] fbsArr = {"\\", "$", "(", ")", "*", "?", ".", "[", "]", "？", "^", "{", "}", "|"};
            String name = data.get(position).getV6();
            for (String key : fbsArr) {
                if (name.contains(key)) {
                    name = name.replace(key, "");
                }
            }
            holder.name.setText(name);
            holder.gender.setText(data.get(position).getV7());
            // The three address parts are joined with no separator.
            holder.address.setText(data.get(position).getV3() + data.get(position).getV4() + data.get(position).getV5());
            holder.cause.setText(data.get(position).getV23());
            holder.poorCount.setText("家庭人口：" + data.get(position).getV9());

            holder.tjgz.setSelected(true);//既然是我关注的那么他肯定被关注了

            return view;
        }

        class ViewHolder {
            CircleImageView circleImageView;
            TextView name, gender, address, cause, poorCount, juank;
            ImageView tjgz;
        }
    }
}
