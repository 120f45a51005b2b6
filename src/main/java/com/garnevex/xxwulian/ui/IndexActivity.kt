/*
 * Builds the home screen as a two-column grid of eight icon-and-label entries and shows the app
 * version above it. initData fills the shared list and initView hands that list to a
 * CommentAdapter. Each entry's click handler picks the next activity by the entry's position in
 * the grid. The back key is caught so that it opens the device home screen.
 */
package com.garnevex.xxwulian.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garnevex.xxwulian.R
import com.garnevex.xxwulian.ui.model.CommentAdapter
import com.garnevex.xxwulian.ui.model.IndexBean
import com.garnevex.xxwulian.ui.myset.MyMainActivity
import com.garnevex.xxwulian.util.PackageUtils

class IndexActivity:AppCompatActivity() {

    private lateinit var recycler: RecyclerView


    /**
     * Holds the grid entries. initData fills it and the adapter reads it. The order of its entries
     * decides which activity each grid position opens.
     */
    private val list = ArrayList<IndexBean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_index)
        // initData has to run before initView, because the adapter is built from whatever the list
        // holds when initView runs.
        initData()
        initView()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    }

    private fun initData() {
        // The version label is the version string resource, then " : ", then the version name
        // returned by PackageUtils for this app.
        findViewById<TextView>(R.id.version).text = getString(R.string.version) + " : " + PackageUtils.getVersionName(this)
        // Clearing first means a repeated call still leaves exactly eight entries and adds no
        // duplicates.
        list.clear()
        // Each add sets the grid position that the click handler switches on. For example, the
        // fourth add is index 3, which opens MyMainActivity.
        list.add(IndexBean(R.drawable.icon_square_svg, getString(R.string.ycsb)))
        list.add(IndexBean(R.drawable.icon_search_svg,   getString(R.string.sbss)))
        list.add(IndexBean(R.drawable.icon_message_svg, getString(R.string.bjxx)))
        list.add(IndexBean(R.drawable.icon_record_svg, getString(R.string.ycc)))
        list.add(IndexBean(R.drawable.icon_scan_svg, getString(R.string.bdsb)))
        list.add(IndexBean(R.drawable.icon_qrcode_svg, getString(R.string.wfewm)))
        list.add(IndexBean(R.drawable.icon_profile_svg, getString(R.string.wd)))
        list.add(IndexBean(R.drawable.icon_form_svg,   getString(R.string.wd2)))
    }

    private fun initView() {
        recycler = findViewById(R.id.recycler)
        // With two spans, the eight entries fill four rows.
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = CommentAdapter.Builder()
            .setDatas(list)
            .setLayoutId(R.layout.item_index)
            .bindView(object : CommentAdapter.BindView{
                override fun onBindView(viewHolder: CommentAdapter.MyViewHolder, data: Any?) {
                    // The cast relies on the list holding only IndexBean objects, which initData
                    // ensures.
                    val bean = data as IndexBean
                    viewHolder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(bean.image)
                    viewHolder.itemView.findViewById<TextView>(R.id.name).text=bean.name
                    // Each grid position opens its own screen
                    viewHolder.itemView.findViewById<RelativeLayout>(R.id.main_layout).setOnClickListener {
                        // The position is read when the click happens, not when the view is bound,
                        // so a recycled holder routes by its current item. A value outside 0 to 7,
                        // such as RecyclerView.NO_POSITION (-1), matches no branch, and the click
                        // does nothing.
                        when (viewHolder.adapterPosition) {
                            0->{
                                Log.i("wlb","0000000")
                                startActivity(Intent(this@IndexActivity,RemoteDeviceListActivity::class.java))
                            }
                            1->{
                                Log.i("wlb","1111111")
                                startActivity(Intent(this@IndexActivity,localDevListActivity::class.java))
                            }
                            2->{
                                Log.i("wlb","2222222")
                                startActivity(Intent(this@IndexActivity,ErrorListActivity::class.java))
                            }
                            3->{
                                Log.i("wlb","3333333测试首页")
                                startActivity(Intent(this@IndexActivity, MyMainActivity::class.java))

                            }
                            4->{
                                Log.i("wlb","绑定设备")
                                startActivity(Intent(this@IndexActivity, BindingActivity::class.java))

                            }
                            5->{
                                Log.i("wlb","5555555")
                                startActivity(Intent(this@IndexActivity,EwmActivity::class.java))
                            }
                            6->{
                                Log.i("wlb","6666666")
                                startActivity(Intent(this@IndexActivity,MyActivity::class.java))
                            }
                            7->{
                                Log.i("wlb","7777测试场地列表")
                                startActivity(Intent(this@IndexActivity, VenueActivity::class.java))
                            }
                        }
                    }
                }
            })
            .create()
    }
    // Back sends the app to the home screen instead of closing this activity
    override fun onKeyDown(keyCode: Int, event: KeyEvent?):Boolean{
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // An ACTION_MAIN intent with CATEGORY_HOME starts the device launcher. This activity
            // stays alive in the background.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            // Returning true consumes the back key, so super never sees it. Every other key falls
            // through to the default handling.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
