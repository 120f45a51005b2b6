/*
 * Shows the account screen: the stored username, an entry to the change-password screen, a logout
 * action and a toolbar back button. Views are looked up in initView before initData fills them.
 */
package com.garnevex.xxwulian.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.garnevex.xxwulian.R
import com.garnevex.xxwulian.ui.service.AppData
import com.garnevex.xxwulian.util.SpUtil
import com.garnevex.xxwulian.ui.service.BaseActivity

class MyActivity:BaseActivity() {

    private lateinit var account: TextView
    private lateinit var name: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my)
        // initView must come first, because initData writes into the account and name fields that
        // initView assigns.
        initView()
        initData()
        setToolbar()

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    }

    private fun initView() {
        account = findViewById(R.id.account)
        name = findViewById(R.id.name)

        findViewById<CardView>(R.id.change_layout).setOnClickListener {
            startActivity(Intent(this,ChangePsdActivity::class.java))
        }
        // Log out: clear the stored user and go back to login
        findViewById<TextView>(R.id.quit_layout).setOnClickListener {
            // The "username" preference read by initData is not cleared here.
            getSharedPreferences("AppPrefs", MODE_PRIVATE).edit().remove("Token").apply()
            // Resets the in-memory user held by AppData to id 0 and an empty name, next to
            // removing the stored token.
            AppData.GetAppData().SetUserId(0L)
            AppData.GetAppData().SetUserName("")
            startActivity(Intent(this,UserLoginActivity::class.java))
        }
    }
    private fun initData() {
        // Reads the "username" key through SpUtil and shows the same value in both the account and
        // name views.
        val userName = SpUtil.getString(this, "username")
        account.setText(userName)
        name.setText(userName)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

    }

    private fun setToolbar() {
        findViewById<ImageView>(R.id.my_scene_back).setOnClickListener {
            // The toolbar back icon goes through onBackPressed, so it behaves the same as the
            // system back key.
            onBackPressed()
        }
    }

}
