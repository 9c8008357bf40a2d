/*
 * Edits a user's volunteer name, address and phone. The launching Intent supplies user_id, name,
 * z_name, address and phone. The name is shown as the nickname, and the other three become hints,
 * so the edit fields start empty. Pressing the confirm view reads the three fields and posts them
 * with user_id to UPDATE_USER_URL. A reply of exactly "1" shows success and copies each non-empty
 * field into the first result entry of the shared MyApplication.userDataBean. The back icon only
 * closes the screen.
 */
package com.vallato.poordonade.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.application.MyApplication;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.squareup.okhttp.Request;

import java.io.IOException;

public class SettingActivity extends Activity implements View.OnClickListener{

    private TextView tv_nickname;      // 用户昵称
    private TextView tv_good_head;     //标题
    private ImageView iv_header_good_left;    //返回
    private TextView tv_enter_update;      // 确定修改
    /**
     * Read from the Intent extra "user_id" and sent unchanged with every update request.
     */
    private String user_id;            // 用户的id
    private EditText et_z_name;        // 志愿者姓名
    private EditText et_address;       // 志愿者地址
    private EditText et_phone;         // 电话
    private PDUtils pdUtils;
    private String name;               // 用户名
    private String address;
    private String z_name;
    private String phone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Created before the views are set up, because the response callback in updateInfo uses it
        // for toasts.
        pdUtils = new PDUtils(this);
        // initView must run first, because initData writes into the views that initView looks up.
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        user_id = intent.getStringExtra("user_id");
        name = intent.getStringExtra("name");
        z_name = intent.getStringExtra("z_name");
        address = intent.getStringExtra("address");
        phone = intent.getStringExtra("phone");
        Log.e("TAG", "得到的用户ID" + user_id);
        tv_nickname.setText(name);
        // Values go in as hints, not text, so a field the user leaves alone still reads as empty
        // in updateInfo. A missing extra is null, and null also passes this check.
        if (!"".equals(z_name)){
            et_z_name.setHint(z_name);
        }
        if (!"".equals(address)){
            et_address.setHint(address);
        }
        if (!"".equals(phone)){
            et_phone.setHint(phone);
        }
    }

    private void initView() {
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_good_head = (TextView) findViewById(R.id.tv_good_head);
        tv_enter_update = (TextView) findViewById(R.id.tv_enter_update);
        iv_header_good_left = (ImageView) findViewById(R.id.iv_header_good_left);
        et_z_name = (EditText) findViewById(R.id.et_z_name); // 志愿者姓名
        et_address = (EditText) findViewById(R.id.et_address);
        et_phone = (EditText) findViewById(R.id.et_phone);
        tv_good_head.setText("修改资料");
        setListener();
    }

    private void setListener() {
        iv_header_good_left.setOnClickListener(this);
        tv_enter_update.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_enter_update:
                updateInfo();
                break;
            case R.id.iv_header_good_left:
                this.finish();
                break;
        }
    }
    // 修改姓名、地址和电话
    private void updateInfo() {
        Log.e("TAG", "修改个人信息" + user_id);
        // These assignments replace the Intent values, so a field left blank is sent as an empty
        // string rather than as the old value.
        address = et_address.getText().toString();
        z_name = et_z_name.getText().toString();
        phone = et_phone.getText().toString();
        OkHttpClientManager.Param params[] = {
                new OkHttpClientManager.Param("user_id", user_id),  // 用户id
                new OkHttpClientManager.Param("address", address),  // 地址
                new OkHttpClientManager.Param("z_name", z_name),    // 志愿者名字
                new OkHttpClientManager.Param("phone", phone)       // 电话
        };
        OkHttpClientManager.postAsyn(UrlUtils.UPDATE_USER_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A connection failure only writes to the log; the user sees no message.
                Log.e("TAG", "连接失败！");
            }

            @Override
            public void onResponse(String response) {
                // A body starting with "<" is taken as an HTML page rather than a result, and it
                // is dropped without a toast.
                if (response != null && !response.startsWith("<")) {
                    if (response.equals("1")) {
                        pdUtils.showToast("修改成功");
                        // Only non-empty fields overwrite the cache, so blanks keep their old
                        // cached values even though blanks were posted. getResult() must hold at
                        // least one entry.
                        if (!"".equals(z_name)){
                            MyApplication.userDataBean.getResult().get(0).setV2(z_name);
                        }
                        if (!"".equals(address)){
                            MyApplication.userDataBean.getResult().get(0).setV3(address);
                        }
                        if (!"".equals(phone)){
                            MyApplication.userDataBean.getResult().get(0).setV4(phone);
                        }
                    }else{
                        pdUtils.showToast("修改失败");
                    }
                }
            }
        }, params);
    }
}
