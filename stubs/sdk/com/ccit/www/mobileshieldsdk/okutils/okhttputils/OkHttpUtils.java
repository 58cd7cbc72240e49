// Stand-in for the okhttputils helper bundled in the CCIT SDK: form POST through the served okhttp3,
// answers on the main thread.
package com.ccit.www.mobileshieldsdk.okutils.okhttputils;

import android.os.Handler;
import android.os.Looper;

import com.ccit.www.mobileshieldsdk.okutils.okhttputils.callback.StringCallback;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostFormBuilder url(String url) {
            this.url = url;
            return this;
        }

        public PostFormBuilder addParams(String key, String value) {
            // A null value is sent as an empty field here; in okhttputils the null goes on to
            // OkHttp's FormBody.Builder.add, which throws a NullPointerException.
            form.add(key, value == null ? "" : value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            final okhttp3.Call raw = CLIENT.newCall(request);
            final com.ccit.www.mobileshieldsdk.okutils.okhttp3.Call call = new com.ccit.www.mobileshieldsdk.okutils.okhttp3.Call(raw);
            raw.enqueue(new Callback() {
                @Override
                public void onFailure(okhttp3.Call c, IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(okhttp3.Call c, Response response) {
                    try {
                        final String body = response.body().string();
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        main.post(() -> callback.onResponse(body, 0));
                    } catch (IOException e) {
                        main.post(() -> callback.onError(call, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
