/*
 * Configures the JVerification SDK's one-tap phone-number login page. setUI passes a single
 * JVerifyUIConfig to setCustomUIWithConfig, setting the nav bar, status bar, number text, login
 * button, privacy clauses and checkbox styling. The vertical offsets stack the parts from top to
 * bottom: logo 65, slogan 180, number 200, privacy 280 and login button 320. A text view from
 * getOtherLoginView is added as a custom view, and tapping it reports type 4 with an empty message
 * through the optional callback.
 */
package com.jalvetec.video.account.jg

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig

import com.jalvetec.framework.utils.ViewUtils

object JVerificationUtils {
    /**
     * callback defaults to null, so a tap on the custom view then does nothing more; 4 is the only
     * type code this method sends.
     */
    fun setUI(context: Context, callback: ((type: Int, msg: String?) -> Unit)? = null) {
        // Builder calls run in order, so setPrivacyState(true) is overridden by the later
        // setPrivacyState(false) and the agreement box starts unchecked. The hint toast is built
        // from the passed context to prompt the user to tick the box.
        JVerificationInterface.setCustomUIWithConfig(
            JVerifyUIConfig.Builder()
                //标题栏(导航栏)相关
                .setNavColor(Color.WHITE)
                .setLogoImgPath("ic_logo_round")
                .setLogoWidth(80)
                .setLogoHeight(80)
                .setNavReturnImgPath("icon_close")
                .setNavReturnBtnWidth(16)
                .setNavReturnBtnHeight(16)
                .setNavTextColor(Color.parseColor("#323232"))
                .setNavTextSize(18)
                .setNavTextBold(true)
                //状态栏
                .setStatusBarColorWithNav(true)
                .setStatusBarDarkMode(true)

                .setNumberColor(Color.parseColor("#FF323232"))
                .setNumberSize(20)
                .setNumberTextBold(true)
                .setSloganTextSize(12)
                .setSloganTextColor(Color.parseColor("#99333333"))
                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSize(14)
                .setLogBtnImgPath("login_btn_background_normal")
                .setLogBtnHeight(44)
                .setLogBtnWidth(300)

                //隐私条款
                .setPrivacyState(true)
                .setAppPrivacyColor(Color.parseColor("#cc323232"), Color.parseColor("#00A6FF"))
                .setPrivacyText("同意", "并授权示例视频获取本机号码\n登录即代表同意", "、", "")
                .setLogoOffsetY(65)
                .setSloganOffsetY(180)
                .setNumFieldOffsetY(200)
                .setPrivacyTopOffsetY(280)
                .setLogBtnOffsetY(320)

                .setAppPrivacyOne("《示例用户协议》", "https://www.app.example/mobile/agreements/user")
                .setAppPrivacyTwo("《隐私政策》", "https://www.app.example/mobile/agreements/privacy")
                .setCheckedImgPath("ic_common_cb_checked")
                .setUncheckedImgPath("ic_common_cb_uncheck")
                .setPrivacyTextWidth(298)
                .setPrivacyWithBookTitleMark(true)

                .setPrivacyState(false)//默认反选
                .setPrivacyNavColor(Color.WHITE)
                .setPrivacyCheckboxSize(14)
                //自定义toast，用来提醒用户勾选协议
                .enableHintToast(
                    true,
                    Toast.makeText(
                        context, "请先勾选同意《示例用户协议》 《隐私政策》",
                        Toast.LENGTH_SHORT
                    )
                )

                .addCustomView(getOtherLoginView(context), true) { _, _ ->
                    callback?.invoke(4, "")
                }
                .setPrivacyNavTitleTextColor(Color.parseColor("#323232"))
                .build()
        )


    }

    /**
     * Builds the "other login" label with RelativeLayout params, centred horizontally and
     * positioned from the parent's top edge, for addCustomView.
     */
    private fun getOtherLoginView(context: Context): TextView {
        val textTip = TextView(context)
        textTip.text = "其他登录方式"
        textTip.setTextColor(Color.parseColor("#323232"))
        textTip.textSize = 14f
        val textTipRoll = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,

            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textTipRoll.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        textTipRoll.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The login button is configured at offset 320 with height 44, so it ends at 364; a 400 dp
        // top margin keeps this label below it if the SDK offsets use the same scale.
        textTipRoll.topMargin = ViewUtils.dip2px(400f)
        textTip.layoutParams = textTipRoll
        return textTip
    }
}
