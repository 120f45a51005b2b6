/*
 * Sends asynchronous HTTP requests through one OkHttpClient shared by every instance and reports
 * results to an HttpCallBack. The three public send methods only build an okhttp Request (form
 * POST, JSON POST, or GET with query parameters), and each passes it to Send. Send enqueues the
 * request and reads the whole body as a string before calling back. Two static helpers make random
 * alphanumeric strings and MD5 hex digests.
 */
package com.garnevex.http;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP requests (okhttp); the callback runs on okhttp's thread.
 */
public class HttpOp {
    /**
     * Static, so all HttpOp instances share one connection pool and dispatcher.
     */
    private static final OkHttpClient mClient = new OkHttpClient();
    private static final SecureRandom mRandom = new SecureRandom();
    private static final String RAND_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String getRandomString(int nLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nLen; i++) {
            // Each character is drawn uniformly from the 62 in RAND_CHARS; nLen of 0 or less
            // returns "".
            sb.append(RAND_CHARS.charAt(mRandom.nextInt(RAND_CHARS.length())));
        }
        return sb.toString();
    }

    // 小写十六进制 MD5
    public static String Md5(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps a digest with a high first byte positive, and %032x restores leading
        // zeros, so the result is always 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    // 表单 POST
    public void SendPostFormData(String strUrl, List<FormKeyData> listData, HttpCallBack callBack) {
        FormBody.Builder builder = new FormBody.Builder();
        for (FormKeyData data : listData) {
            // A null value is sent as an empty field.
            builder.add(data.strKey, data.strValue == null ? "" : data.strValue);
        }
        Send(new Request.Builder().url(strUrl).post(builder.build()).build(), callBack);
    }

    // JSON POST
    public void SendPost(String strUrl, String strJson, HttpCallBack callBack) {
        RequestBody body = RequestBody.create(strJson, MediaType.get("application/json; charset=utf-8"));
        Send(new Request.Builder().url(strUrl).post(body).build(), callBack);
    }

    // GET，listData 为查询参数，可为 null
    public void SendGetData(String strUrl, List<FormKeyData> listData, HttpCallBack callBack) {
        HttpUrl.Builder builder = HttpUrl.get(strUrl).newBuilder();
        if (listData != null) {
            for (FormKeyData data : listData) {
                // okhttp percent-encodes both key and value.
                builder.addQueryParameter(data.strKey, data.strValue);
            }
        }
        Send(new Request.Builder().url(builder.build()).build(), callBack);
    }

    private void Send(Request request, HttpCallBack callBack) {
        // Captured before enqueue so both callbacks report the same final URL, query included.
        final String strUrl = request.url().toString();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(strUrl, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the response is closed; the status code is
                // passed along with it.
                String strBody = response.body().string();
                response.close();
                callBack.onResponse(strUrl, response.code(), strBody);
            }
        });
    }
}
