// Stand-in for the Kuaishou (Kwai) sign-in SDK: a successful sign-in's answer.
package com.kwai.auth.common;

public class InternalResponse {
    private final String mCode;

    public InternalResponse(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
