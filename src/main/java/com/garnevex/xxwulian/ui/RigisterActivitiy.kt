/*
 * Runs the registration screen: the button handler checks that the name and both password fields
 * are filled and that the two passwords match, and only then calls register. register builds a
 * form with the fields acc, pwd and uname, shows the progress bar and posts the form through
 * HttpOp. Its callback hides the bar on the UI thread and chooses a dialog from the HTTP status.
 * Each of the two eye icons keeps its shown or hidden state in its own view tag and swaps the
 * transformation method of its own password field.
 */
package com.garnevex.xxwulian.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.garnevex.http.FormKeyData
import com.garnevex.http.HttpCallBack
import com.garnevex.http.HttpOp
import com.garnevex.xxwulian.R
import com.garnevex.xxwulian.ui.service.ApiUrl
import com.garnevex.xxwulian.ui.service.BaseActivity

import java.io.IOException
import java.net.HttpURLConnection

class RigisterActivitiy : BaseActivity() {
    /**
     * Nullable but assigned in onCreate, so register and its callbacks only reach it after the
     * layout is set.
     */
    var loading: ProgressBar? = null
    private lateinit var nameEdit: EditText
    private lateinit var pwdEt: EditText
    private lateinit var pwdEt2: EditText
    private lateinit var loginYj: ImageView
    private lateinit var loginYj2: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call comes first;
        // Android rejects a feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_register)

        loading = findViewById(R.id.login_loading)
        nameEdit = findViewById(R.id.accountEt)
        pwdEt = findViewById(R.id.pwdEt)
        pwdEt2 = findViewById(R.id.pwdEt2)


        val btn = findViewById<TextView>(R.id.btn)
        btn.setOnClickListener {
            // The checks run in field order and stop at the first problem, so an empty name hides
            // any password error; each failure shows a long toast and returns without sending a
            // request.
            if (TextUtils.isEmpty(nameEdit.text)) {
                Toast.makeText(this, "请输入注册的用户名", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(pwdEt.text)) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show()

                return@setOnClickListener
            }
            if (TextUtils.isEmpty(pwdEt2.text)) {
                Toast.makeText(this, "请再次输入密码", Toast.LENGTH_LONG).show()

                return@setOnClickListener
            }
            val pwd = pwdEt.text.toString()
            val pwd2 = pwdEt2.text.toString()
            // The passwords are compared exactly as typed, before any trimming, so "abc" and "abc
            // " count as different here.
            if (pwd != pwd2) {
                Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            register()
        }
        //密码输入框眼睛图标
        loginYj = findViewById(R.id.login_yj)
        // A tag of true means the text is masked; the first tap reveals it and sets the tag to
        // false, and the second tap masks it again.
        loginYj.tag = true
        loginYj.setOnClickListener {
            if (loginYj.tag == true) {
                loginYj.setImageResource(R.drawable.icon_eye_on)
                loginYj.tag = false
                pwdEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                loginYj.setImageResource(R.drawable.icon_eye_off)
                loginYj.tag = true
                pwdEt.transformationMethod = PasswordTransformationMethod.getInstance()

            }
        }
        //密码输入框眼睛图标
        loginYj2 = findViewById(R.id.login_yj2)
        loginYj2.tag = true
        // Same toggle as above, bound to the repeat password field with its own tag, so the two
        // fields switch independently.
        loginYj2.setOnClickListener {
            if (loginYj2.tag == true) {
                loginYj2.setImageResource(R.drawable.icon_eye_on)
                loginYj2.tag = false
                pwdEt2.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                loginYj2.setImageResource(R.drawable.icon_eye_off)
                loginYj2.tag = true
                pwdEt2.transformationMethod = PasswordTransformationMethod.getInstance()

            }
        }
        setToolbar()
    }

    private fun setToolbar() {

        val button = findViewById<View>(R.id.nav_msg_back)
        button.setOnClickListener { onBackPressed() }
    }

    private fun register() {

        // The name field feeds both acc and uname, and every value is trimmed here, so a password
        // typed as " abc" is sent as "abc".
        val account = nameEdit.text.toString().trim()
        val password = pwdEt.text.toString().trim()
        val userName = nameEdit.text.toString().trim()
        val op = HttpOp()
        val lsValuePair = ArrayList<FormKeyData>()
        //添加Post数据值
        var kv = FormKeyData()
        kv.strKey = "acc"
        kv.strValue = account
        lsValuePair.add(kv)

        kv = FormKeyData()
        kv.strKey = "pwd"
        kv.strValue = password
        lsValuePair.add(kv)

        kv = FormKeyData()
        kv.strKey = "uname"
        kv.strValue = userName
        lsValuePair.add(kv)
        // Shown before the request is sent; each callback path below hides it again.
        loading!!.visibility = View.VISIBLE
        //执行上传
        op.SendPostFormData(ApiUrl.strOnRegUrl, lsValuePair, object : HttpCallBack() {
            override fun onResponse(url: String, code: Int, strBody: String) {
                // Result handling runs on the main thread because it touches views and dialogs.
                runOnUiThread {
                    loading!!.visibility = View.GONE
                    // 200 means the account was created and 201 means the name already exists; any
                    // other code only hides the progress bar and shows no message.
                    if (HttpURLConnection.HTTP_OK == code) {
                        showRegistSuccessDialog()
                    } else if (HttpURLConnection.HTTP_CREATED == code) {
                        // 201: the user name is already registered
                        showRegistErrorDialog(getString(R.string.registe_error_hasuser))
                    }
                }
            }

            override fun onFailure(url: String, e: IOException) {
                runOnUiThread {
                    loading?.visibility = View.GONE
                    // The exception's message becomes the toast text.
                    Toast.makeText(this@RigisterActivitiy, e.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun showRegistSuccessDialog() {
        // Not cancelable, so the user must press the button, which closes the dialog and finishes
        // the activity, returning to the previous screen.
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.nav_userReg)
                .setMessage(R.string.registe_success)
                .setCancelable(false)
                .setNegativeButton(R.string.sure) { di, i ->
                    di.dismiss()
                    finish()
                }
                .show()
    }

    private fun showRegistErrorDialog(msg: String) {
        // Cancelable, and it leaves the activity open so the user can change the name and try
        // again.
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.nav_userReg)
                .setMessage(msg)
                .setNegativeButton(R.string.sure) { di, i ->
                    di.dismiss()
                }
                .show()
    }
}
