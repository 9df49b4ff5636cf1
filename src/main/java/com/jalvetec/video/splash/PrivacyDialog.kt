/*
 * Builds a centered privacy consent dialog whose message carries two tappable links that open web
 * pages, plus accept and decline buttons. Both buttons hide the dialog before reporting the choice
 * through onAgree. Only accepting records consent in SPUtils under KEY_AGREE_PRIVACY; declining
 * stores nothing, so the caller decides what follows.
 */
package com.jalvetec.video.splash

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.Utils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.dialog.BaseCenterDialog
import com.jalvetec.video.R
import com.jalvetec.video.web.WebActivity

import kotlin.math.roundToInt

class PrivacyDialog(context: Context,private val onAgree:(agree:Boolean)->Unit):BaseCenterDialog(context) {
    override fun initView(contentView: View) {
        // The span offsets are fixed character positions in this string, so rewording or
        // translating privacy_tips moves the links unless the numbers change with it.
        val sp = SpannableString(R.string.privacy_tips.getS())
        // Clickable ranges within privacy_tips: user agreement, then privacy policy
        sp.setSpan(object :ClickableSpan(){
            // Replaces the default link look with a fixed color and no underline; the second span
            // repeats this style.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#00A6FF")
                ds.isUnderlineText = false
            }
            override fun onClick(widget: View) {
                WebActivity.goWebActivity(context,"https://www.videomaker.example/mobile/agreements/user")
            }

        },23,31,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(object :ClickableSpan(){
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#00A6FF")
                ds.isUnderlineText = false
            }
            override fun onClick(widget: View) {
                WebActivity.goWebActivity(context,"https://www.videomaker.example/mobile/agreements/privacy")
            }

        },32,39,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentView.findViewById<TextView>(R.id.tv_eula_desc).apply {
            text = sp
            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
            // render but do nothing.
            movementMethod = LinkMovementMethod.getInstance()
            // A transparent highlight keeps the tapped link from flashing a background.
            highlightColor = R.color.transparent.getResColor()
        }
        contentView.findViewById<TextView>(R.id.tv_eula_ok).apply {
            round(22f,R.color.colorThemeLightColor.getResColor())
            setOnClickListener {
                // Written before the callback, so the stored consent is already visible to
                // whatever onAgree starts.
                SPUtils.putBoolean("KEY_AGREE_PRIVACY",true)
                // Hidden first: hide() does nothing once onAgree has finished the activity.
                hide()
                onAgree.invoke(true)
            }
        }
        contentView.findViewById<TextView>(R.id.tv_eula_cancel).apply {
            round(22f,borderWidth = 1f,borderColor = R.color.colorThemeLightColor.getResColor())
            setOnClickListener {
                hide()
                onAgree.invoke(false)
            }
        }
    }

    override fun isBackgroundDimEnabled(): Boolean  = false
    override fun hideStatusBar(): Boolean  = true
    /**
     * 300dp converted to pixels with the application's screen density, for example 900 px at
     * density 3.0, while the height wraps its content.
     */
    override fun getDialogWidth(): Int = (300 * Utils.getApplication().resources.displayMetrics.density).roundToInt()
    override fun getDialogHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT
    override fun getResId(): Int  = R.layout.dialog_privacy_tips
    override fun getStyleId(): Int  =R.style.dialog_style
}
