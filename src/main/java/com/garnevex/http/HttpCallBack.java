package com.garnevex.http;

import java.io.IOException;

/**
 * Result of an HttpOp request, called on a background thread; code is the HTTP status.
 */
public abstract class HttpCallBack {
    public abstract void onResponse(String url, int code, String body);

    public abstract void onFailure(String url, IOException e);
}
