/*
 * Groups helpers around the Context given at construction, which showToast and isNetworkAvailable
 * use. It also parses JSON with Gson and reads a text asset through a Context passed in by the
 * caller. Other helpers sort donation records and split them into amount ranges; both parse each
 * record's money string as an int. A static lookup returns the installed version name.
 */
package com.vallato.poordonade.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.vallato.poordonade.bean.DonateLogBean;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 自己封装的各种常用的工具类
 */
public class PDUtils {
    private Context context;

    public PDUtils(Context context) {
        this.context = context;
    }

    // 提示信息
    public void showToast(String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 使用Gson解析Json字符串
     *
     * @param jsonResult  json字符串
     * @param resultClass bean类的字节码
     * @return 返回解析完的结果
     */
    public <T> T parseJson(String jsonResult, Class<T> resultClass) {
        T o = null;
        try {
            // Any parse exception is logged and swallowed, so callers receive null and must check
            // for it.
            o = new Gson().fromJson(jsonResult, resultClass);
        } catch (Exception e) {
            Log.e("TAG", "解析异常" + e.toString());
        }
        return o;
    }
    // 读取Assets文件下面的json文件
    public String getJsonData(Context context,String jsonName) {
        // Lines are appended without separators, so the result is the file's content with its line
        // breaks removed.
        StringBuffer sb = new StringBuffer();
        String line;
        InputStream is = null;
        try {
            is = context.getAssets().open(jsonName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            //取出资源文件中的数据
            while ((line = bufferedReader.readLine()) != null){
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("TAG", "流异常" + e.toString());
            e.printStackTrace();
        }finally {
            // Closing the underlying stream also releases the readers built on top of it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
    // 排序（根据金额）
    public List<DonateLogBean.ResultBean> qySort(List<DonateLogBean.ResultBean> result){
        // 将获取到的数据源进行排序（降序）
        Collections.sort(result, new Comparator<DonateLogBean.ResultBean>() {
            @Override
            public int compare(DonateLogBean.ResultBean resultBean, DonateLogBean.ResultBean t1) {
                if (Integer.parseInt(resultBean.getMoney()) > Integer.parseInt(t1.getMoney())) {
                    return -1;
                }
                if (Integer.parseInt(resultBean.getMoney()) < Integer.parseInt(t1.getMoney())) {
                    return 1;
                }
                return 0;
            }
        });
        return result;
    }
    // 筛选捐献数据
    public List<DonateLogBean.ResultBean> screenDonate(int screenItem, List<DonateLogBean.ResultBean> temp){
        // Fills a new list and leaves the input untouched. A screenItem outside 0 to 3 matches no
        // case and yields an empty list. Example: money "2500" lands only in bucket 1.
        List<DonateLogBean.ResultBean> list = new ArrayList<>();
        switch (screenItem) {
            case 0:
                for (int i = 0; i < temp.size(); i++) {
                    // There is no lower bound, so negative amounts also fall into this bucket.
                    if (Integer.parseInt(temp.get(i).getMoney()) < 1000) {  // 0-999
                        list.add(temp.get(i));
                    }
                }
                break;
            case 1:
                for (int i = 0; i < temp.size(); i++) {
                    if (Integer.parseInt(temp.get(i).getMoney()) >= 1000 &&
                            Integer.parseInt(temp.get(i).getMoney()) < 10000) {  // 1000-9999
                        list.add(temp.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < temp.size(); i++) {
                    if (Integer.parseInt(temp.get(i).getMoney()) >= 10000 &&
                            Integer.parseInt(temp.get(i).getMoney()) < 100000) {  // 10000-99999
                        list.add(temp.get(i));
                    }
                }
                break;
            case 3:
                for (int i = 0; i < temp.size(); i++) {
                    if (Integer.parseInt(temp.get(i).getMoney()) >= 100000) {  // 10万-
                        list.add(temp.get(i));
                    }
                }
                break;
        }
        return list;
    }
    //得到版本号
    public static String getVersion(Context context) {
        // Returned unchanged if the package lookup fails.
        String version = "未知版本";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            Log.e("TAG", "当前版本" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 判断手机是否有网络连接
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    // 判断获得的网络状态是否是处于连接状态
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        NetworkInfo netWorkInfo = netInfo[i];
                        if (netWorkInfo.getType() == (ConnectivityManager.TYPE_MOBILE)
                                || netWorkInfo.getType() == (ConnectivityManager.TYPE_WIFI)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
