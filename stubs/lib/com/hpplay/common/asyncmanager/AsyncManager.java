// Stand-in for the maker's common library (not available): runs HTTP requests on worker threads.
package com.hpplay.common.asyncmanager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncManager {
    private static final AsyncManager INSTANCE = new AsyncManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static AsyncManager getInstance() {
        return INSTANCE;
    }

    public void exeHttpTask(final AsyncHttpParameter parameter, final AsyncHttpRequestListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request(parameter);
                if (listener != null) {
                    listener.onRequestResult(parameter);
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread and fills parameter.out.
     */
    public static void request(AsyncHttpParameter parameter) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(parameter.in.requestUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (parameter.in.params != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(parameter.in.params.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            parameter.out.responseCode = connection.getResponseCode();
            InputStream in = parameter.out.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            parameter.out.result = body.toString("UTF-8");
            parameter.out.resultType = parameter.out.responseCode / 100 == 2 ? 0 : 1;
        } catch (Exception e) {
            parameter.out.resultType = 1;
            parameter.out.result = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
