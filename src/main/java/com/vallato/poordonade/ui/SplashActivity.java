/*
 * Shows the splash screen with the installed version. When a network is available, it asks the
 * server whether a newer APK exists and offers to download it. A downloaded APK goes to the system
 * installer only if its package name and signatures match the installed app. Every path ends with
 * a WHAT_TO_MAIN message to the handler, which closes the splash and starts MainActivity. toMainUI
 * delays that message so the splash lasts SPLASH_LENGTH from onCreate. The skip view sets istg and
 * jumps at once, and istg makes any later check result leave navigation alone.
 */
package com.vallato.poordonade.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.vallato.poordonade.R;
import com.vallato.poordonade.net.APIClient;
import com.vallato.poordonade.net.OkHttpClientManager;
import com.vallato.poordonade.utils.PDUtils;
import com.vallato.poordonade.utils.UrlUtils;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * APP启动
 */
public class SplashActivity extends Activity {
    /**
     * Minimum time, in milliseconds, that the splash stays up, counted from onCreate by toMainUI.
     */
    private final long SPLASH_LENGTH = 3000;      // 欢迎页显示时间
    private Handler handler;
    private static final int WHAT_TO_MAIN = 0;    // 跳转到主界面
    private static final int WHAT_DOWNLOAD_SUCCESS = 2;   // 下载完成标签
    private static final int WHAT_DOWNLOAD_ERROR = 3;     // 下载失败
    private TextView tv_welcome_version;    // 版本号
    private TextView tv_tg;                 // 跳过
    private String version;
    private String apkFileUrl;     // apk文件的地址
    private ProgressDialog pd;     // 进度条
    private File apkFile;          // apk文件
    private String userName;
    private long startTime;     // 获取开始运行时间
    private boolean istg;
    private PDUtils pdUtils;

    // 安装APK
    private void installAPK(){
        Log.e("TAG", "开始安装了" + apkFile);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Uses request code 0; onActivityResult handles the return from the installer.
        startActivityForResult(intent, 0);
    }

    // 安装界面返回后的回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("TAG", "安装后回调的requestCode" + requestCode);
        Log.e("TAG", "resultCode" + resultCode);
        // Runs for any request and result code, so the cancel toast and the move to the main
        // screen happen however the installer screen was left.
        pdUtils.showToast("取消了更新安装");
        toMainUI();
        super.onActivityResult(requestCode, resultCode, data);
    }

    //创建handler
    {
        // Built in an instance initializer, so the handler exists from construction onward and is
        // bound to the thread that constructs the activity. The download thread posts here, so
        // dialogs, toasts and navigation run on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_TO_MAIN:
                        // finish() makes isFinishing true, so a second WHAT_TO_MAIN message cannot
                        // start MainActivity twice.
                        if (isFinishing()) {   // 已经进入主界面
                            break;
                        }
                        finish();
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        break;
                    case WHAT_DOWNLOAD_ERROR:
                        pdUtils.showToast("下载失败");
                        // pd is set in startDownLoadAPK, which is the only sender of the two
                        // download messages, so it is non-null here.
                        pd.dismiss();
                        toMainUI();
                        break;
                    case WHAT_DOWNLOAD_SUCCESS:
                        pdUtils.showToast("下载完成");
                        pd.dismiss();
                        installAPK();
                        break;
                }
            }
        };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pdUtils = new PDUtils(this);
        // Recorded before the version check so that toMainUI can subtract the time already spent.
        startTime = System.currentTimeMillis();
        // initView must come before initData, because it reads the version that checkUpdate sends.
        initView();
        initData();
    }

    private void initData() {
        if (pdUtils.isNetworkAvailable()) {
            checkUpdate();
        } else {
            pdUtils.showToast("当前没有网络，请设置网络连接！");
            toMainUI();
        }
    }
    // 版本更新
    private void checkUpdate() {
        // Posts the installed version name; the server decides whether that version is out of
        // date.
        OkHttpClientManager.Param params[] = {
                new OkHttpClientManager.Param("version", version)
        };

        OkHttpClientManager.postAsyn(UrlUtils.VERSION_URL, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                pdUtils.showToast("版本更新检查失败!");
                if (!istg) {   // 点击了跳过时已经进入主界面
                    toMainUI();
                }
            }
            @Override
            public void onResponse(String response) {
                Log.e("TAG", "版本更新检查结果" + response);
                if (!istg) {   // 如果点击了跳过，那么下面的代码都将不执行
                    // Reply rules: a body starting with "<" is a server error page, "0" means up
                    // to date, any other non-empty text is a path appended to SERVICE_URL to form
                    // the APK address, and an empty body goes straight on.
                    if (response.startsWith("<")) {
                        pdUtils.showToast("服务器连接异常，版本更新检查失败");
                        toMainUI();
                    } else if ("0".equals(response)) {
                        pdUtils.showToast("当前版本为最新版本");
                        toMainUI();
                    } else if (!"".equals(response)) {
                        apkFileUrl = UrlUtils.SERVICE_URL + response;
                        showHintDowloadDialog();
                    } else {
                        toMainUI();
                    }
                }
            }
        }, params);
    }
    // 提示下载的对话框
    private void showHintDowloadDialog() {
        new AlertDialog.Builder(this)
                .setTitle("更新")
                .setMessage("有新版本请选择是否更新")
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startDownLoadAPK();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        toMainUI();
                    }
                }).show();
    }
    // 下载apk
    private void startDownLoadAPK() {
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Touches outside the dialog don't close it; it stays until the handler dismisses it.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        // Fixed file name in the app-specific external files directory. The signature check and
        // installAPK both read this same field.
        apkFile = new File(getExternalFilesDir(null), "updatepd.apk");
        // Download and verification run off the main thread, and their results come back only as
        // handler messages.
        new Thread() {
            @Override
            public void run() {
                try {
                    APIClient.downLoadApk(pd, apkFile, apkFileUrl);
                    // A file that downloads but fails the package and signature check is treated
                    // like a failed download and is never installed.
                    if (isSignedAsThisApp(apkFile)) {
                        handler.sendEmptyMessage(WHAT_DOWNLOAD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(WHAT_DOWNLOAD_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one from the download, ends in the same error path,
                    // which dismisses the dialog and moves on to the main screen.
                    handler.sendEmptyMessage(WHAT_DOWNLOAD_ERROR);
                }
            }
        }.start();
    }

    // 校验apk的包名和签名与当前应用一致
    private boolean isSignedAsThisApp(File file) {
        PackageManager pm = getPackageManager();
        // Reads the APK's manifest and signing certificates without installing it. Null means the
        // file could not be parsed.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same certificates in the same order; the installed package's
            // own signatures are the reference.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void initView() {
        tv_welcome_version = (TextView) findViewById(R.id.tv_welcome_version);
        tv_tg = (TextView) findViewById(R.id.tv_tg);
        version = PDUtils.getVersion(this);
        tv_welcome_version.setText("版本号：V" + version);
        //跳过欢迎页
        tv_tg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                istg = true;
                // Removing the pending delayed message and sending a new one now makes skip take
                // effect at once.
                handler.removeMessages(WHAT_TO_MAIN);
                handler.sendEmptyMessage(WHAT_TO_MAIN);
            }
        });

    }

    //到主界面
    private void toMainUI() {
        long endTime = System.currentTimeMillis();
        long runTime = endTime - startTime;
        // Example: if the check finishes 1200 ms after onCreate, the jump waits 1800 ms more. If
        // it finishes after 4000 ms, the delay is -1000, which Handler treats as zero.
        long sleepTime = SPLASH_LENGTH - runTime;
        handler.sendEmptyMessageDelayed(WHAT_TO_MAIN, sleepTime);
    }
}
