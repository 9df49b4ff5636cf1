/*
 * A developer-options screen that stores its settings in SPUtils under keys read elsewhere in the
 * app. initView marks debug mode as on, routes button clicks and checkbox changes to this
 * activity, restores the server-type spinner and the debug checkboxes from stored values, and
 * renders an info panel. onClick and onCheckedChanged branch on the view id, and destructive
 * actions first ask for confirmation through showAskDialog. The server type is stored as a
 * UrlHelper.SERVER_TYPE ordinal, and the toasts say it takes effect only after a restart.
 */
package com.jalvetec.video.mine.activity

import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import cn.jpush.android.api.JPushInterface

import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.BaseVMActivity
import com.jalvetec.laihuabase.base.EmptyViewModel
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.video.R
import com.jalvetec.video.application.JalveTecApplication
import com.jalvetec.video.vm.Injection
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DevelopActivity: BaseVMActivity<EmptyViewModel>(), View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    override fun getLayoutResId() = R.layout.activity_develop
    override fun initData() {

    }

    override fun initView() {
        ImmersionBar.with(this).titleBar(R.id.title_bar)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        // Written on every open of this screen; the close-develop action removes it again,
        // together with the stored server type.
        SPUtils.putBoolean("develop_status", true)
        findViewById<Button>(R.id.btn_close_develop).setOnClickListener(this)
        findViewById<Button>(R.id.btn_kill_self).setOnClickListener(this)
        findViewById<Button>(R.id.btn_clear_resource).setOnClickListener(this)
        findViewById<Button>(R.id.btn_resource_manager).setOnClickListener(this)
        findViewById<Button>(R.id.btn_copy_jpush_id).setOnClickListener(this)
        findViewById<Button>(R.id.btn_server_type_apply).setOnClickListener(this)
        findViewById<Button>(R.id.btn_copy_sensor_id).setOnClickListener(this)
        findViewById<CheckBox>(R.id.cb_use_high_refresh_rate).setOnCheckedChangeListener(this)
        findViewById<Button>(R.id.btnFFmpegTest).setOnClickListener(this)
        // The stored value is an enum ordinal, defaulting to QA, while the spinner lists QA,
        // RELEASE and DEV at positions 0, 1 and 2. This mapping must stay the reverse of the one
        // in onClick. An unrecognised stored ordinal selects position 1, RELEASE.
        var serverType = SPUtils.getInt("develop_server_type", UrlHelper.SERVER_TYPE.QA.ordinal)
        findViewById<Spinner>(R.id.sp_server_type).setSelection(when(serverType){
            UrlHelper.SERVER_TYPE.QA.ordinal -> 0
            UrlHelper.SERVER_TYPE.RELEASE.ordinal -> 1
            UrlHelper.SERVER_TYPE.DEV.ordinal -> 2
            else -> 1
        })
        // The checked state is restored before the listener is attached on the next line, so
        // restoring it does not fire onCheckedChanged with its toast and preference write.
        findViewById<CheckBox>(R.id.cb_export_video_debug).isChecked = SPUtils.getBoolean("develop_video_export_info",false)
        findViewById<CheckBox>(R.id.cb_export_video_debug).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cb_illustrate_debug).isChecked = SPUtils.getBoolean("develop_illustrate_info",false)
        findViewById<CheckBox>(R.id.cb_illustrate_debug).setOnCheckedChangeListener(this)
        findViewById<Button>(R.id.btn_copy_umeng_id).setOnClickListener(this)
        setupDetailInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_clear_resource -> {
                // The deletion runs on the IO dispatcher while the coroutine itself runs on Main.
                // The toast therefore shows on the main thread only after withContext has
                // returned.
                showAskDialog("取消", "清除", "是否要清除资源缓存", rightCb = {
                    GlobalScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.IO){
                            clearResources()
                        }
                        ToastUtils.show("已清除")
                    }
                })
            }
            R.id.btn_kill_self -> {
                // The activity is finished before the process is killed with its own pid.
                showAskDialog("取消", "杀死", "是否要杀死APP", rightCb = {
                    finish()
                    android.os.Process.killProcess(android.os.Process.myPid())
                })
            }
            R.id.btn_close_develop -> {
                // Removing develop_server_type means the next read falls back to the QA default.
                showAskDialog("取消", "关闭", "是否关闭调试选项", rightCb = {
                    ToastUtils.show("已清除，重启APP生效")
                    SPUtils.remove("develop_status")
                    SPUtils.remove("develop_server_type")
                    finish()
                })
            }
            R.id.btn_copy_jpush_id -> {
                // Copying is skipped when JPush returns no registration ID.
                val registrationID = JPushInterface.getRegistrationID(this)
                registrationID?.let { copy(it) }
            }
            R.id.btn_server_type_apply -> {
                // The spinner position maps back to an ordinal, so position 2 stores DEV.ordinal.
                // Any other position stores QA.
                val serverType = when(val spinnerPosition = findViewById<Spinner>(R.id.sp_server_type).selectedItemPosition){
                    0 -> UrlHelper.SERVER_TYPE.QA.ordinal
                    1 -> UrlHelper.SERVER_TYPE.RELEASE.ordinal
                    2 -> UrlHelper.SERVER_TYPE.DEV.ordinal
                    else -> UrlHelper.SERVER_TYPE.QA.ordinal
                }
                SPUtils.putInt("develop_server_type", serverType)
                ToastUtils.show("已切换服务器类型，重启APP生效")
            }
            R.id.btn_copy_sensor_id -> {
                val anonymousId = SensorsDataAPI.sharedInstance().anonymousId
                anonymousId?.let { copy(it) }
            }
        }
        // Reached for every click, including ids that match none of the branches above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * Each button first dismisses the dialog and then runs its callback, with both callbacks
     * defaulting to no-ops. dismissAllowingStateLoss does not throw if the activity state has
     * already been saved.
     */
    fun showAskDialog(
        left: String,
        right: String,
        title: String,
        leftCb: () -> Unit = {},
        rightCb: () -> Unit = {}
    ) {
        val dialog = getDialogInstance(left, right, title)
        dialog.leftClick = {
            dialog.dismissAllowingStateLoss()
            leftCb()
        }
        dialog.rightClick = {
            dialog.dismissAllowingStateLoss()
            rightCb()
        }
        dialog.show(supportFragmentManager, "askDialog")
    }

    private fun copy(msg: String){
        AppUtils.copyTextToClipboard(this, msg)
        ToastUtils.show("已复制到剪贴板")
    }

    /**
     * Removes the main resource directory and the font folder under MAIN_PATH. It is called only
     * from the IO context in onClick.
     */
    private fun clearResources(){
        FileTools.deleteDir(StorageConstants.MAIN_RESOURCE_PATH)
        FileTools.deleteDir(StorageConstants.MAIN_PATH + "/font/")
    }

    private data class ITEM(val title: String, val desc: String)

    /**
     * Each ITEM becomes one HTML line: a coloured title, a colon, a coloured value and a <br>. The
     * combined string is parsed with Html.fromHtml and set into the info TextView as a spannable.
     */
    private fun setupDetailInfo(){
        val list = arrayListOf<ITEM>()
        list.add(ITEM("VersionCode", AppUtils.getAppVersionCode().toString()))
        list.add(ITEM("PackageName", packageName))
        list.add(ITEM("Channel ID", JalveTecApplication.getInstance().channel))
        list.add(ITEM("JPush ID", JPushInterface.getRegistrationID(this)))
        list.add(ITEM("SensorData AnonymousID", SensorsDataAPI.sharedInstance().anonymousId))
        list.add(ITEM("SensorData DistinctID", SensorsDataAPI.sharedInstance().distinctId))
        val descBuffer = StringBuffer()
        list.forEach {
            descBuffer.append("<font color='#885b37'>${it.title}</font> : <font color='#5f995c'>${it.desc}</font><br>")
        }
        findViewById<TextView>(R.id.tv_dev_info).setText(Html.fromHtml(descBuffer.toString()), TextView.BufferType.SPANNABLE)
    }

    /**
     * The ViewModel is built through the factory from Injection; this screen observes nothing from
     * it.
     */
    override fun initVM() = ViewModelProvider(this, Injection.provideViewModelFactory()).get(EmptyViewModel::class.java)

    override fun initObserve() {
    }

    /**
     * buttonView.isChecked carries the same value as the isChecked parameter here. The
     * high-refresh-rate box only shows a toast and stores nothing, while the two debug boxes
     * persist their state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(buttonView?.id){
            R.id.cb_export_video_debug -> {
                ToastUtils.show("视频小工具输出调试信息 ${buttonView.isChecked}")
                SPUtils.putBoolean("develop_video_export_info", buttonView.isChecked)
            }
            R.id.cb_use_high_refresh_rate -> {
                ToastUtils.show("使用高刷新率${buttonView.isChecked}")
            }
            R.id.cb_illustrate_debug -> {
                ToastUtils.show("演示工具输出调试信息 ${buttonView.isChecked}")
                SPUtils.putBoolean("develop_illustrate_info", buttonView.isChecked)
            }
        }
        // Tracked for every checkbox change, whichever branch ran.
        SensorsDataAutoTrackHelper.trackViewOnClick(buttonView)

    }
}
