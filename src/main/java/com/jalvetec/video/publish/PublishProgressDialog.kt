/*
 * A dialog fragment that cannot be cancelled shows publish progress as a bar and a percentage, and
 * can switch to a failure panel with retry and give-up actions. Callers may set chat text before
 * showing it. `init` writes that text and pushes both chat bubbles off screen. When chat is
 * enabled, it fetches a reminder whose ask and answer replace the text before the bubbles slide
 * in. The view methods call `requireView`, so they must run after the view exists, and the pending
 * request is cleared on destroy.
 */
package com.jalvetec.video.publish

import android.animation.ObjectAnimator
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.gyf.immersionbar.ImmersionBar
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.click
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.setVisible
import com.jalvetec.video.R
import com.jalvetec.xlog.JalvetecLogger
import io.reactivex.disposables.CompositeDisposable

class PublishProgressDialog : BaseDialogFragment(), View.OnClickListener {

    private val compositeDisposable = CompositeDisposable()
    /**
     * Bubble text: it may come from `setChatMessage` before `init` runs, and a reminder response
     * replaces it.
     */
    private var leftChatMessage: String? = null
    private var rightChatMessage: String? = null
    /**
     * Highest progress accepted so far. `setProgress` ignores lower values so the bar never moves
     * back; for example, 40 then 35 leaves 40 shown.
     */
    private var mLastProcess: Int = 0

    override fun getResId() = R.layout.layout_publish_progress_dialog

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_progress)
    }

    private fun isShowChat(): Boolean {
        // Chat is on when the flag is missing or there are no arguments at all. Only an explicit
        // false skips the reminder request.
        return arguments?.getBoolean("isShowChat", true) ?: true
    }

    override fun init(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
            .titleBar(R.id.v_background)
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        initGroup()
        // Together with the empty `onBackPressed` below, this means neither back nor an outside
        // touch closes the dialog; only code can dismiss it.
        isCancelable = false
        leftChatMessage?.let {
            requireView().findViewById<View>(R.id.item_chat_left).findViewById<TextView>(R.id.tv_content).text = it
        }
        rightChatMessage?.let {
            requireView().findViewById<View>(R.id.item_chat_right).findViewById<TextView>(R.id.tv_content).text = it
        }
        // The bubbles stay off screen unless `runChatBubbleAnimation` runs, which only happens
        // after the reminder call ends. With chat disabled they never appear.
        resetChatBubblePosition()
        if (isShowChat()) {
            // Both the success and error callbacks start the animation, so a failed request still
            // slides in the bubbles with whatever text they already hold.
            compositeDisposable += RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.CommonApi::class.java).getReminder().schedule()
                .subscribe({
                    // A null result keeps the preset text.
                    it?.let {
                        leftChatMessage = it.ask
                        requireView().findViewById<View>(R.id.item_chat_left).findViewById<TextView>(R.id.tv_content).text = it.ask
                        rightChatMessage = it.answer
                        requireView().findViewById<View>(R.id.item_chat_right).findViewById<TextView>(R.id.tv_content).text = it.answer
                    }
                    runChatBubbleAnimation()
                }, {
                    JalvetecLogger.t("PublishProgressDialog")
                    JalvetecLogger.e(it, it?.message)
                    runChatBubbleAnimation()
                })
        }
    }

    private fun initGroup() {
        requireView().findViewById<Group>(R.id.group_fail).let {
            // Referencing the retry, give-up and tip views lets the status methods show or hide
            // all three with one visibility call on the group.
            it.setReferencedIds(intArrayOf(R.id.tv_retry, R.id.tv_give_up, R.id.tv_fail_tips))
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, theme) {
            // Back press is swallowed so the dialog stays open
            override fun onBackPressed() {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending reminder subscription, so its callbacks, which call
        // `requireView`, are not delivered after the fragment is destroyed.
        compositeDisposable.clear()
    }

    fun hideSystemUI(value: Boolean): PublishProgressDialog {
        builder.setHideSystemUI(value)
        // Returns the same dialog so the call can be chained.
        return this
    }

    fun setChatMessage(leftMessage: String?, rightMessage: String?) {
        leftChatMessage = leftMessage
        rightChatMessage = rightMessage
    }

    fun setProgress(process: Int, isNotUpdateText: Boolean = false) {
        // Equal values pass, so the same percentage can be applied again, for instance with
        // `isNotUpdateText` changing.
        if(process >= mLastProcess) {
            mLastProcess = process
            requireView().findViewById<ProgressBar>(R.id.pg_progress)?.setProgress(process)
            if(!isNotUpdateText) {
                requireView().findViewById<TextView>(R.id.tv_progress)?.text = "$process%"
            }
        }
    }

    fun setProgressTips(text: String) {
        requireView().findViewById<TextView>(R.id.tv_tips)?.text = text
    }

    fun showProgressStatus(process: Int) {
        requireView().findViewById<TextView>(R.id.tv_tips).setVisible(true)
        requireView().findViewById<Group>(R.id.group_fail).setVisible(false)
        // Assigns without the forward-only check, so a retry can restart the bar at a lower value
        // such as 0, after which `setProgress` climbs from there.
        mLastProcess = process
        requireView().findViewById<ProgressBar>(R.id.pg_progress)?.setProgress(mLastProcess)
        requireView().findViewById<TextView>(R.id.tv_progress)?.text = "${mLastProcess}%"
    }

    /**
     * Shows the render failure message. It differs from `showUploadStatus` only in the tip string.
     */
    fun showFailStatus(retry: () -> Unit = {}, giveUp: () -> Unit = {}) {
        requireView().findViewById<TextView>(R.id.tv_tips).setVisible(false)
        requireView().findViewById<Group>(R.id.group_fail).setVisible(true)
        requireView().findViewById<TextView>(R.id.tv_fail_tips).text = getS(R.string.render_video_failure)
        requireView().findViewById<TextView>(R.id.tv_retry).text = getS(R.string.try_again)
        requireView().findViewById<TextView>(R.id.tv_give_up).text = getS(R.string.give_up_export)
        requireView().findViewById<TextView>(R.id.tv_retry).click {
            retry()
        }
        requireView().findViewById<TextView>(R.id.tv_give_up).click {
            giveUp()
        }
    }

    fun showUploadStatus(retry: () -> Unit = {}, giveUp: () -> Unit = {}) {
        requireView().findViewById<TextView>(R.id.tv_tips).setVisible(false)
        requireView().findViewById<Group>(R.id.group_fail).setVisible(true)
        requireView().findViewById<TextView>(R.id.tv_fail_tips).text = getS(R.string.upload_video_failure)
        requireView().findViewById<TextView>(R.id.tv_retry).text = getS(R.string.try_again)
        requireView().findViewById<TextView>(R.id.tv_give_up).text = getS(R.string.give_up_export)
        requireView().findViewById<TextView>(R.id.tv_retry).click {
            retry()
        }
        requireView().findViewById<TextView>(R.id.tv_give_up).click {
            giveUp()
        }
    }

    private fun resetChatBubblePosition() {
        // Each bubble is a full screen width outside its own edge, so the left one enters from the
        // left and the right one from the right.
        requireView().findViewById<View>(R.id.item_chat_left).translationX = -ViewUtils.screenWidth.toFloat()
        requireView().findViewById<View>(R.id.item_chat_right).translationX = ViewUtils.screenWidth.toFloat()
    }

    private fun runChatBubbleAnimation() {
        // Animates from the current offset to 0. The start value is read at call time, so the
        // bubble moves from wherever `resetChatBubblePosition` left it.
        ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.item_chat_left), "translationX", requireView().findViewById<View>(R.id.item_chat_left).translationX, 0f).apply {
            duration = 600
            startDelay = 500
            interpolator = LinearInterpolator()
            start()
        }
        ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.item_chat_right), "translationX", requireView().findViewById<View>(R.id.item_chat_right).translationX, 0f).apply {
            duration = 600
            // 1100 ms is the left bubble's 500 ms delay plus its 600 ms duration, so the right
            // bubble starts moving as the left one settles.
            startDelay = 1100
            interpolator = LinearInterpolator()
            start()
        }
    }
}
