/*
 * Downloads a URL into a local file on the calling thread and reports byte progress to a dialog.
 * The call blocks, so it has to run off the main thread.
 */
package com.vallato.poordonade.net;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步下载，在调用者的线程里执行
 */
public class APIClient {

    // 下载安装包，边下载边更新进度条
    public static void downLoadApk(ProgressDialog pd, File file, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 throws before the file is opened, so no output file is
            // created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("下载失败：" + conn.getResponseCode());
            }
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int total = 0;
                int len;
                // Progress is cumulative: after reads of 8192 and 1000 bytes, setProgress receives
                // 9192.
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    total += len;
                    pd.setProgress(total);
                }
            } finally {
                // Closing in finally releases the file even when a read fails. The outer finally
                // disconnects even when the status check throws.
                os.close();
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
