/*
 * Fetches the user's device list and stores it in the shared AppData. ReqUserDevList posts a form
 * with page "-1" and the AuthId and AuthCode held by AppData. The response body goes to
 * OnHandleUserDevList, which leaves the stored devices unchanged unless the body carries code 200.
 * Otherwise it builds one DevInfoModel per list entry and replaces the stored devices in one call.
 * onFailure does nothing, so a failed request also leaves them as they were.
 */
package com.garnevex.xxwulian.ui.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.FormKeyData;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.ui.model.DevInfoModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevHttp {

    /**
     * Built once per DevHttp instance by putting the fixed host in front of the path.
     */
    String mGetUserDevListUrl = GetHttpUrl("/Iot/Dev/GetUserDevs");

    static String GetHttpUrl(String strUrl) {
        return "https://rtc.ixretro.com" + strUrl;
    }

    //申请用户所有设备信息
    public void ReqUserDevList() {
        String strUrl = mGetUserDevListUrl;

        HttpOp op = new HttpOp();

        AppData data = AppData.GetAppData();


        List<FormKeyData> formData = new ArrayList<>();

        FormKeyData formKeyData1 = new FormKeyData();
        formKeyData1.strKey = "page";
        formKeyData1.strValue = "-1";
        formData.add(formKeyData1);

        FormKeyData formKeyData2 = new FormKeyData();
        formKeyData2.strKey = "AuthId";
        formKeyData2.strValue = data.GetAuthId();
        formData.add(formKeyData2);

        FormKeyData formKeyData3 = new FormKeyData();
        formKeyData3.strKey = "AuthCode";
        formKeyData3.strValue = data.GetAuthCode();
        formData.add(formKeyData3);


        op.SendPostFormData(strUrl, formData, new HttpCallBack() {
            @Override
            public void onFailure(String url, IOException e) {
            }

            @Override
            public void onResponse(String url, int code, String strBody) {
                // The HTTP status in code is not checked here. Only the code field inside the body
                // decides.
                OnHandleUserDevList(strBody);
            }
        });
    }

    void OnHandleUserDevList(String result) {
        // A body that is not a JSON object (an error page, or empty) reads as an empty object.
        JSONObject jsonObject = JSON.isValidObject(result) ? JSON.parseObject(result) : new JSONObject();

        // getIntValue gives 0 when the key is absent, so an empty or invalid body returns here.
        int code = jsonObject.getIntValue("code");
        if (code != 200) {
            return;
        }

        JSONArray jsonArray = jsonObject.getJSONArray("list");
        List<DevInfoModel> devs = new ArrayList<>();
        for(int n = 0;n < jsonArray.size();n ++){
            JSONObject temp = jsonArray.getJSONObject(n);
            DevInfoModel dev = new DevInfoModel(temp);
            devs.add(dev);
        }


        // The list is complete before this call, so AppData never receives a partly built list.
        AppData data = AppData.GetAppData();
        data.SetRemoteDevs(devs);

    }
}
