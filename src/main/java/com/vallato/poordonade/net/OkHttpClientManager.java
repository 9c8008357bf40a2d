/*
 * Wraps one shared OkHttp client for asynchronous GET and form POST requests. Both paths go
 * through deliver, which enqueues the call and posts the outcome to the main looper, so callbacks
 * may update views directly. The body is read on the worker thread and handed over whatever the
 * HTTP status is. Only transport errors reach onFailure.
 */
package com.vallato.poordonade.net;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 异步请求，回调都在主线程执行；不论状态码都把返回内容交给调用者（错误页以 "<" 开头）
 */
public class OkHttpClientManager {

    /**
     * One client for the whole process, so every request shares its interceptors and connection
     * pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void getAsyn(String url, StringCallback callback) {
        deliver(new Request.Builder().url(url).build(), callback);
    }

    public static void postAsyn(String url, StringCallback callback, Param... params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Parameters are added in the order given; an empty array posts an empty form.
        for (Param param : params) {
            builder.add(param.key, param.value);
        }
        deliver(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    private static void deliver(final Request request, final StringCallback callback) {
        // The handler is bound to the main looper explicitly, so callbacks land on the main thread
        // no matter which thread started the request.
        final Handler handler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads and closes the body here on the worker thread. Only the finished
                // string is passed to the main thread.
                final String body = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(body);
                    }
                });
            }
        });
    }

    public static abstract class StringCallback {
        public abstract void onFailure(Request request, IOException e);

        public abstract void onResponse(String response);
    }

    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
