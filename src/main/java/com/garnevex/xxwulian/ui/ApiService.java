/*
 * Builds each backend request from an endpoint, adds the token to the caller's data, and queues it
 * on one Volley queue shared by all instances. The token is read from preferences on every call,
 * so a new login applies to the next request without a new ApiService. Each request is a
 * TokenRequest, which decodes the reply body as text, and add gives all of them the same cache and
 * retry settings.
 */
package com.garnevex.xxwulian.ui;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the app's backend (Volley). Endpoints are relative to BASE_URL; the stored login
 * token (AppPrefs/Token) goes with every request as a "token" header and parameter. Replies come
 * back on the main thread.
 */
public class ApiService {
    /**
     * Public and mutable; requests built after a change use the new base.
     */
    public static String BASE_URL = "https://policy-host.example/";

    private static RequestQueue mQueue;
    private final Context mContext;

    public ApiService(Context context) {
        // The application context is kept, so neither the service nor the static queue holds an
        // Activity.
        mContext = context.getApplicationContext();
        // Locking on the class makes the lazy creation of the one static queue happen once even
        // with constructors on several threads.
        synchronized (ApiService.class) {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(mContext);
            }
        }
    }

    private String getToken() {
        // Gives "" when no token is stored, and that empty token is still sent.
        return mContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("Token", "");
    }

    public void getRequest(String endpoint, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The token is appended after any query the endpoint already has, and Uri encodes it.
        String url = Uri.parse(BASE_URL + endpoint).buildUpon().appendQueryParameter("token", getToken()).build().toString();
        add(new TokenRequest(Request.Method.GET, url, listener, errorListener));
    }

    public void postRequest(String endpoint, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Copying keeps the caller's map unchanged; the token replaces any "token" key the caller
        // gave.
        final Map<String, String> form = new HashMap<>(params);
        form.put("token", getToken());
        add(new TokenRequest(Request.Method.POST, BASE_URL + endpoint, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }
        });
    }

    public void postJsonRequest(String endpoint, JSONObject json, Response.Listener<String> listener, Response.ErrorListener errorListener) throws JSONException {
        // Round-tripping through toString yields a separate object, so the caller's JSON is not
        // modified by the put.
        final JSONObject body = new JSONObject(json.toString());
        body.put("token", getToken());
        add(new TokenRequest(Request.Method.POST, BASE_URL + endpoint, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.toString().getBytes(StandardCharsets.UTF_8);
            }
        });
    }

    private void add(Request<String> request) {
        // 不缓存、不重发（POST 会改动服务端数据）
        request.setShouldCache(false);
        // 10000 ms timeout, 0 retries, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        mQueue.add(request);
    }

    private class TokenRequest extends StringRequest {
        TokenRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        // 未声明字符集时按 UTF-8 解码
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // parseCharset takes the charset from Content-Type, falling back to the given UTF-8.
            String str = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            // A fresh map each call with only the token header, read from the outer service's
            // preferences.
            headers.put("token", getToken());
            return headers;
        }
    }
}
