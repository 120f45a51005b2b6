// Stand-in for the Douyin open SDK: behaves as on a phone without Douyin, so authorize is refused.
package com.bytedance.sdk.open.douyin.api;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

public class DouYinOpenApi {
    public boolean authorize(Authorization.Request request) {
        return false;
    }
}
