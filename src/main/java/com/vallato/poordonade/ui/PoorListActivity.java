/*
 * Lists households returned by a name search. initView wires the header text, the search box, the
 * search button and the back arrow. Tapping search posts the box text as "name" to
 * SEARCH_POOR_URL; the reply is either reported in a toast or parsed into data, and a new
 * PoorAdapter is attached. initData does nothing, so the list stays empty until a search returns.
 * getDataFromNet fetches POOR_URL with GET and fills the list the same way, but without the "0"
 * check.
 */
package com.vallato.poordonade.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.bean.PoorBean;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;

public class PoorListActivity extends Activity implements View.OnClickListener {
    private EditText et_head_title_hint;
    private ImageView iv_header_good_left;
    private ListView rlv_poorlist;
    private PoorAdapter adapter;
    /**
     * Rows read by PoorAdapter; it is set in a response handler just before a new adapter is
     * attached.
     */
    private List<PoorBean.ResultBean> data;
    private TextView tv_good_head, tv_search;
    private PDUtils pdUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poor_list);
        pdUtils = new PDUtils(this);
        initView();
        initData();
    }

    private void initData() {
    }

    /**
     * 请求网络数据
     */
    private void getDataFromNet() {
        // Plain GET with no parameters; a failure is only logged, with no toast.
        OkHttpClientManager.getAsyn(UrlUtils.POOR_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("TAG", "连接失败!" + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Log.e("TAG", "请求到的数据" + response);
                if (response != null) {
                    // A reply starting with "<" shows a toast; any other text is parsed as JSON,
                    // and "0" is not treated as a special case here.
                    if (!response.startsWith("<")) {
                        PoorBean poorBean = pdUtils.parseJson(response, PoorBean.class);
                        data = poorBean.getResult();
                        adapter = new PoorAdapter();
                        rlv_poorlist.setAdapter(adapter);
                    } else {
                        pdUtils.showToast("服务器异常");
                    }
                }
            }
        });
    }

    private void initView() {
        tv_good_head = (TextView) findViewById(R.id.tv_good_head);
        rlv_poorlist = (ListView) findViewById(R.id.rlv_poorlist);
        et_head_title_hint = (EditText) findViewById(R.id.et_head_title_hint);
        tv_search = (TextView) findViewById(R.id.tv_search);

        // The same header view is reused with this screen's title.
        tv_good_head.setText("贫困户");

        iv_header_good_left = (ImageView) findViewById(R.id.iv_header_good_left);
        iv_header_good_left.setOnClickListener(this);
        tv_search.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The search button and the back arrow are the only views that use this listener.
        switch (v.getId()) {
            case R.id.tv_search:
                searchPoor();
                break;
            case R.id.iv_header_good_left:
                finish();
                break;
        }
    }

    /**
     * 搜索贫困户
     */
    private void searchPoor() {
        // The box text is sent as it stands, even when it is empty.
        String searchStr = et_head_title_hint.getText().toString();
        OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                new OkHttpClientManager.Param("name", searchStr),
        };
        OkHttpClientManager.postAsyn(UrlUtils.SEARCH_POOR_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                pdUtils.showToast("服务器连接失败");
            }

            @Override
            public void onResponse(String response) {
                // A null reply or one starting with "<" counts as a server error. "0" means no
                // match: it shows a toast and leaves the previous rows on screen.
                if (response != null && !response.startsWith("<")) {
                    if (response.equals("0")) {
                        pdUtils.showToast("没有查找到对应的贫困户");
                    } else {
                        Log.e("TAG", "搜索到的数据" + response);
                        PoorBean poorBean = pdUtils.parseJson(response, PoorBean.class);
                        data = poorBean.getResult();
                        // Each successful search attaches a new adapter, so earlier results are
                        // replaced, not added to.
                        adapter = new PoorAdapter();
                        rlv_poorlist.setAdapter(adapter);
                    }
                } else {
                    pdUtils.showToast("服务器异常");
                }
            }
        }, params);
    }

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
            // Uses the same row layout as the followed list, but the follow icon is never looked
            // up or set here.
            PoorAdapter.ViewHolder holder = new ViewHolder();
            View view = View.inflate(PoorListActivity.this, R.layout.item_poor, null);
            holder.circleImageView = (CircleImageView) view.findViewById(R.id.iv_user_head_portrait);
            holder.name = (TextView) view.findViewById(R.id.tv_user_name);
            holder.gender = (TextView) view.findViewById(R.id.tv_gender);
            holder.address = (TextView) view.findViewById(R.id.tv_address);
            holder.cause = (TextView) view.findViewById(R.id.tv_cause);
            holder.poorCount = (TextView) view.findViewById(R.id.tv_population);

            view.setTag(holder);

            // The picture is loaded only for a non-empty path, appended to SERVICE_URL.
            if (!data.get(position).getPic_path().equals("")) {
                ImageLoader.getInstance().displayImage(UrlUtils.SERVICE_URL + data.get(position).getPic_path(), holder.circleImageView);
            }

            // Every listed character is removed from the name with a literal replace; "a.b|c"
            // becomes "abc".
            String[] fbsArr = {"\\", "$", "(", ")", "*", "?", ".", "[", "]", "？", "^", "{", "}", "|"};
            String name = data.get(position).getV6();
            for (String key : fbsArr) {
                if (name.contains(key)) {
                    name = name.replace(key, "");
                }
            }
            holder.name.setText(name);
            holder.gender.setText(data.get(position).getV7());
            // The address is the three parts joined with no separator.
            holder.address.setText(data.get(position).getV3() + data.get(position).getV4() + data.get(position).getV5());
            holder.cause.setText(data.get(position).getV23());
            // The family size text is prefixed with a fixed label.
            holder.poorCount.setText("家庭人口：" + data.get(position).getV9());
            return view;
        }

        class ViewHolder {
            CircleImageView circleImageView;
            TextView name, gender, address, cause, poorCount;
        }
    }
}
