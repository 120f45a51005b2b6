/*
 * Login screen that prefills the account field from saved preferences. On click it hashes the
 * credentials with MD5 around two random strings and posts them as form data to the login URL. The
 * reply goes through OnLogin. On status 200 it stores the returned auth id and code in AppData,
 * requests the user's device list, records the user id and saves the account name; any other reply
 * clears the saved fields. The fragment registers with AppData as a UI message listener when its
 * view is made and unregisters in onDestroyView.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.FormKeyData;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.util.SpUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UserLoginFrag extends Fragment implements IUIMessage
{
	UserLoginFrag Ower_;
	View ViewRoot_;
	Button BtnLogin_;
	TextView accountEt;
	TextView pwdEt;
	ProgressBar loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Ower_ = this;
		ViewRoot_ = inflater.inflate(R.layout.frag_user_login, container, false);

		AppData objApp = AppData.GetAppData();
		objApp.AddIUiMessLis(this);

		//取得登录界面控件
		accountEt = ViewRoot_.findViewById(R.id.accountEt);
		pwdEt = ViewRoot_.findViewById(R.id.pwdEt);

		String account = SpUtil.getString(getActivity(), "username");
		String password = SpUtil.getString(getActivity(), "password");

		// A saved password is restored only when an account name is also saved; with no name, the
		// stored password is cleared.
		if(!TextUtils.isEmpty(account))
		{
			accountEt.setText(account);
			if(!TextUtils.isEmpty(password))
			{	pwdEt.setText(password);}
		}
		else
		{SpUtil.putString(getActivity(),"password","");}

		//LoginBtn登录按钮
		BtnLogin_ = ViewRoot_.findViewById(R.id.login_submit);
		//登录时候控件
		loading = ViewRoot_.findViewById(R.id.login_loading);

		BtnLogin_.setOnClickListener(new LoginBtnOnClickListener());

		return ViewRoot_;
	}
	class LoginBtnOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			Log.i("wlb", "login");
			loading.setVisibility(View.VISIBLE);
			final HttpOp httpop =new HttpOp();
			String strName =accountEt.getText().toString().trim();
			String strPwd =	pwdEt.getText().toString().trim();


			// Fields that are empty after trimming stop the click before any hashing or network
			// call, and the spinner is hidden again.
			if (TextUtils.isEmpty(strName) || TextUtils.isEmpty(strPwd)) {
				loading.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "用户名和密码不能为空", Toast.LENGTH_LONG).show();
				return;
			}


			// Realm is a 6-character random salt for the name digest, and Other is a 32-character
			// random string for the path digest; both are sent alongside Result in the form.
			final String strRealm = HttpOp.getRandomString(6);
			String strOther = HttpOp.getRandomString(32);
			String strResult;

			try
			{
				String strPost = "/user/postlogin:" + strOther;
				String strOtherMd5 = HttpOp.Md5(strPost);
				String strNameMd5 = HttpOp.Md5(strName + ":" + strRealm);
				String strPwdMd5 = HttpOp.Md5(strPwd);
				// Result = MD5(MD5("/user/postlogin:" + Other) + ":" + MD5(name + ":" + Realm) +
				// ":" + MD5(password)); only this digest of the password goes into the request.
				strResult = HttpOp.Md5(strOtherMd5 + ":" + strNameMd5 + ":" + strPwdMd5);
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.d("LoinBtnOnClickListener", "SendPost err:" + e.getMessage());
				return;
			}


			// Four fields in this order: Realm, Other, Result, Name; the name itself is sent as
			// typed.
			List<FormKeyData> list = new ArrayList<>();
			FormKeyData objKeyDataRealm = new FormKeyData();
			objKeyDataRealm.strKey = "Realm";
			objKeyDataRealm.strValue = strRealm;
			list.add(objKeyDataRealm);

			FormKeyData objKeyDataOther = new FormKeyData();
			objKeyDataOther.strKey = "Other";
			objKeyDataOther.strValue = strOther;
			list.add(objKeyDataOther);

			FormKeyData objKeyDataResult = new FormKeyData();
			objKeyDataResult.strKey = "Result";
			objKeyDataResult.strValue = strResult;
			list.add(objKeyDataResult);

			FormKeyData objKeyDataName = new FormKeyData();
			objKeyDataName.strKey = "Name";
			objKeyDataName.strValue = strName;
			list.add(objKeyDataName);


			httpop.SendPostFormData(ApiUrl.strLoginUrl, list, new HttpCallBack() {
				@Override
				public void onResponse(String strUrl, int nHttpCode, String strResponse) {
					OnLogin(nHttpCode, strUrl, strResponse, "");

					// Posting to the view queues the visibility change on the UI thread rather
					// than running it in the callback.
					loading.post(new Runnable() {
						@Override
						public void run() {
							loading.setVisibility(View.GONE);
						}
					});
				}

				@Override
				public void onFailure(String strUrl, IOException e) {
					loading.post(new Runnable() {
						@Override
						public void run() {
							loading.setVisibility(View.GONE);
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			});
		}
	}
	/**
	 * Returns 1 only when the reply is a JSON object whose status is 200, and 0 otherwise,
	 * including invalid JSON or a fragment no longer attached to an activity.
	 */
	int OnLogin(final int nHttpCode, String strUrl, String strResponse, String strTag) {
//在post成功以后会返回相应的数据
		JSONObject jsonObject = JSON.isValidObject(strResponse) ? JSON.parseObject(strResponse) : null;
		Log.d("IClient", "jsonObject: " + jsonObject);
		// 回复到达前已离开登录界面时不再处理
		final Activity objActivity = getActivity();
		if (objActivity == null) {
			return 0;
		}
		// getInteger gives null when status is missing, and the null check keeps the comparison
		// from unboxing null.
		final Integer nHttpResult = jsonObject != null ? jsonObject.getInteger("status") : null;
		if (nHttpResult != null && 200 == nHttpResult)
		{
			final String strUid = jsonObject.getString("uid");
			Log.i("wlb", "uid ---> "+strUid);

			final JSONObject jsonAuthInfo = jsonObject.getJSONObject("AuthInfo");

			final String strAuthId = jsonAuthInfo.getString("ID");
			final String strAuthCode = jsonAuthInfo.getString("AuthCode");

			Log.d("IClient AuthCode ", strAuthCode);

			AppData objAppData = AppData.GetAppData();
			objAppData.SetAuthInfo(strAuthId, strAuthCode);
			objAppData.ReqUserDevList();

			//将用户名存入sp，密码不保存。
			SpUtil.putString(objActivity,"username",accountEt.getText().toString().trim());
			SpUtil.putString(objActivity,"password","");

			// Integer.parseInt throws if uid is absent or not numeric; by then the auth info and
			// the account name are already saved.
			AppData.GetAppData().SetUserId(Integer.parseInt(strUid));

			objActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(objActivity, "登录成功", Toast.LENGTH_LONG).show();
				}
			});

			return 1;
		}
		else
		{
			Log.d("IClient", "OnData-JsonErr: " + strResponse);

			objActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(objActivity, "用户名或密码错误，登录失败", Toast.LENGTH_LONG).show();
				}
			});
			// A failed login clears both saved fields, so the next time the view is created it
			// starts empty.
			SpUtil.putString(objActivity,"username","");
			SpUtil.putString(objActivity,"password","");
		}
		return 0;
	}

	@Override
	public void onDestroyView()
	{
		AppData appData=AppData.GetAppData();
		// Unregisters before the superclass call so AppData no longer calls back into a fragment
		// whose view is gone.
		appData.DelIUiMessLis(this);
		super.onDestroyView();
	}
	@Override
	public boolean OnUIMessage(Message objMsg) {
		return false;
	}
}
