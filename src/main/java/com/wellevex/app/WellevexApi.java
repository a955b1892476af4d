package com.wellevex.app;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the app's API server. Each call POSTs a JSON body on a background executor and answers
 * through a Callback on that thread. The base URL is BASE_URL unless the system property
 * wellevex.api.url gives another.
 */
public class WellevexApi {
    private static final String TAG = "WellevexApi";
    private static final String BASE_URL = "http://127.0.0.1:8080/api";

    public interface Callback {
        void onSuccess(JSONObject json);

        void onError(String message);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void login(String username, String password, Callback callback) {
        post("/login", callback, "username", username, "password", password);
    }

    public void register(String username, String password, String securityQuestion,
                         String securityAnswer, Callback callback) {
        post("/register", callback, "username", username, "password", password,
                "securityQuestion", securityQuestion, "securityAnswer", securityAnswer);
    }

    public void shutdown() {
        executor.shutdown();
    }

    /** fields holds name and value pairs of the JSON body. */
    private void post(final String path, final Callback callback, final String... fields) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String error = null;
                HttpURLConnection conn = null;
                try {
                    JSONObject body = new JSONObject();
                    for (int i = 0; i < fields.length; i += 2) {
                        body.put(fields[i], fields[i + 1]);
                    }
                    String base = System.getProperty("wellevex.api.url", BASE_URL);
                    conn = (HttpURLConnection) new URL(base + path).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    try {
                        json = new JSONObject(read(ok ? conn.getInputStream() : conn.getErrorStream()));
                    } catch (JSONException e) {
                        Log.w(TAG, "unreadable answer from " + path, e);
                    }
                    if (!ok) {
                        String message = json != null ? json.optString("message", "") : "";
                        error = message.length() > 0 ? message : "请求失败 (HTTP " + code + ")";
                    } else if (json == null) {
                        error = "服务器响应无法解析";
                    }
                } catch (Exception e) {
                    Log.w(TAG, "POST " + path + " failed", e);
                    error = "网络错误: " + e.getMessage();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(json);
                }
            }
        });
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
