/*
 * Builds dialog fragments backed by AlertDialog with up to three buttons. Settings are gathered on
 * CommonDialog.Builder and written into the fragment arguments by create(). In onCreate,
 * parseArguments reads them back into a fresh Builder, and onCreateDialog then builds the
 * AlertDialog from it. Click callbacks are plain fields set through callback() and live only in
 * this instance, not in the arguments. The top-level functions fill a Builder for the usual one-,
 * two- and three-button layouts.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper

class CommonDialog : DialogFragment() {

    /**
     * leftClick runs on the negative button, rightClick on the positive button, and centerClick on
     * the neutral button.
     */
    var leftClick:(()->Unit)? = null
    var rightClick:(()->Unit)? = null
    var centerClick:(()->Unit)? = null

    /**
     * Every parameter defaults to an empty lambda, so passing only left still replaces the other
     * two callbacks; passing null clears one.
     */
    fun callback(left:(()->Unit)? = {},right:(()->Unit)? = {},center:(()->Unit)? = {}):CommonDialog{
        leftClick = left
        rightClick = right
        centerClick = center
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This fills mParamsBuilder before onCreateDialog reads it; with null arguments it stays
        // uninitialized and reading it in onCreateDialog throws.
        parseArguments()
        super.onCreate(savedInstanceState)
    }

    /**
     * Holds the settings decoded from the arguments; onCreateDialog reads its texts and
     * isCancelable.
     */
    lateinit var mParamsBuilder: Builder

    /**
     * Holds mutable settings with setters that return the Builder for chaining. create() turns
     * them into fragment arguments, and parseArguments reuses the class to hold the decoded
     * values.
     */
    class Builder {
        var title: String? = null
        var description: String? = null
        var positiveTitle: String? = null
        var negativeTitle: String? = null
        var normalTitle: String? = null
        var isCancelable = false
        var isFullScreen = false
        var isHideNavigationBar = true
        var isRemoveStatusBar = true
        var isHideStatusBar = false
        var isIgnoreFocus = false
        var outSideFinish = false
        fun setTitleText(title: String) = this.apply {
            this.title = title
        }

        fun setDescription(desc: String) = this.apply {
            this.description = desc
        }

        fun setPositiveButtonText(title: String) = this.apply {
            this.positiveTitle = title
        }

        fun setNormalButtonText(title: String) = this.apply {
            this.normalTitle = title
        }

        fun setNegativeButtonText(title: String) = this.apply {
            this.negativeTitle = title
        }

        /** Description of the dialogs made by getDescDialogInstance. */
        fun setDescription_2(desc: String) = this.apply {
            this.description = desc
        }

        /** true: a touch outside (or back) closes the dialog. */
        fun setOutSideFinish(outSideFinish: Boolean) = this.apply {
            this.outSideFinish = outSideFinish
        }

        /**
         * Texts are written only when non-null and non-empty, so an empty string counts as unset,
         * while the booleans are always written. For example, title "" leaves KEY_TITLE absent,
         * parseArguments keeps title null, and no title is shown.
         */
        fun create(): CommonDialog {
            val args = Bundle()
            if (!this.title.isNullOrEmpty()) {
                args.putString(KEY_TITLE, this.title)
            }
            if (!this.positiveTitle.isNullOrEmpty()) {
                args.putString(KEY_POSITIVE, this.positiveTitle)
            }
            if (!this.normalTitle.isNullOrEmpty()) {
                args.putString(KEY_NORMAL, this.normalTitle)
            }
            if (!this.negativeTitle.isNullOrEmpty()) {
                args.putString(KEY_NEGATIVE, this.negativeTitle)
            }
            if (!this.description.isNullOrEmpty()) {
                args.putString(KEY_DESC, this.description)
            }
            args.putBoolean(KEY_FULLSCREEN, isFullScreen)
            args.putBoolean(KEY_HIDE_STATU_BAR, isHideStatusBar)
            args.putBoolean(KEY_HIDE_NAVIGATION_BAR, isHideNavigationBar)
            args.putBoolean(KEY_IS_IGNOR_FOCUS, isIgnoreFocus)
            args.putBoolean(KEY_IS_REMOVE_STATUS_BAR, isRemoveStatusBar)//是否隐藏最上方的状态栏
            args.putBoolean(KEY_TOUCH_OUT_SLIDE, this@Builder.outSideFinish)//true 表示弹窗点击外部可以消失
            val dialog = CommonDialog()
            dialog.arguments = args
            return dialog
        }

        /**
         * These keys must stay the same between create() and parseArguments, which looks values up
         * by them.
         */
        companion object {
            val KEY_TITLE = "title"
            val KEY_POSITIVE = "positive"
            val KEY_NORMAL = "normal"
            val KEY_NEGATIVE = "negative"
            val KEY_DESC = "desc"
            val KEY_TOUCH_OUT_SLIDE = "touch_out_slide"
            val KEY_FULLSCREEN = "fullscreen"
            val KEY_HIDE_STATU_BAR = "hide_statu_bar"
            val KEY_HIDE_NAVIGATION_BAR = "hide_navigation_bar"
            val KEY_IS_IGNOR_FOCUS = "is_ignor_focus"
            val KEY_IS_REMOVE_STATUS_BAR = "is_remove_status_bar"
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached.
        val builder = AlertDialog.Builder(activity!!)
        builder.setCancelable(mParamsBuilder.isCancelable)
        builder.setMessage(mParamsBuilder.description)
        builder.setTitle(mParamsBuilder.title)
        // Null button text leaves that button out of the AlertDialog, so layouts without a
        // negative title show no negative button. Each handler dismisses the fragment before
        // running its callback.
        builder.setNegativeButton(mParamsBuilder.negativeTitle) { di, which ->
            dismiss()
            leftClick?.invoke()
            SensorsDataAutoTrackHelper.trackDialog(di, which)
        }
        // Positive runs rightClick, and also centerClick when there is no neutral button.
        builder.setPositiveButton(mParamsBuilder.positiveTitle) { di, which ->
            dismiss()
            rightClick?.invoke()
            // With no neutral button, the positive tap also runs centerClick. For example,
            // getDialogInstance(center, title) puts center on the positive button, so both
            // rightClick and centerClick run.
            if (mParamsBuilder.normalTitle.isNullOrBlank()) {
                centerClick?.invoke()
            }
            SensorsDataAutoTrackHelper.trackDialog(di, which)
        }
        // This uses the same blank check as the positive handler, so centerClick runs from exactly
        // one button.
        if (!mParamsBuilder.normalTitle.isNullOrBlank()){
            builder.setNeutralButton(mParamsBuilder.normalTitle) { di, which ->
                dismiss()
                centerClick?.invoke()
                SensorsDataAutoTrackHelper.trackDialog(di, which)
            }
        }
        val dialog = builder.create()
        // Adjust the buttons once they exist
        dialog.setOnShowListener {
            // This keeps the button text in the case it was given; a missing button yields null
            // and is skipped.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isAllCaps = false
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.isAllCaps = false
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.isAllCaps = false
        }
        return dialog
    }

    /**
     * Nothing is shown once the FragmentManager is destroyed. commitAllowingStateLoss avoids the
     * exception thrown after onSaveInstanceState, and executePendingTransactions adds the fragment
     * before show returns.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!manager.isDestroyed) {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
            manager.executePendingTransactions()
        }
    }

    /**
     * Rebuilds the settings from the arguments into a new Builder; a missing text key leaves that
     * field null.
     */
    private fun parseArguments() {
        val builder = Builder()
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey(Builder.KEY_TITLE)) {
                val text = arguments.getString(Builder.KEY_TITLE, "")
                builder.setTitleText(text)
            }
            if (arguments.containsKey(Builder.KEY_POSITIVE)) {
                val text = arguments.getString(Builder.KEY_POSITIVE, "")
                builder.setPositiveButtonText(text)
            }
            if (arguments.containsKey(Builder.KEY_NORMAL)) {
                val text = arguments.getString(Builder.KEY_NORMAL, "")
                builder.setNormalButtonText(text)
            }
            if (arguments.containsKey(Builder.KEY_NEGATIVE)) {
                val text = arguments.getString(Builder.KEY_NEGATIVE, "")
                builder.setNegativeButtonText(text)
            }
            if (arguments.containsKey(Builder.KEY_DESC)) {
                val text = arguments.getString(Builder.KEY_DESC, "")
                builder.setDescription(text)
            }
            // KEY_TOUCH_OUT_SLIDE, written from outSideFinish by create(), is what sets
            // isCancelable here.
            builder.isCancelable = arguments.getBoolean(Builder.KEY_TOUCH_OUT_SLIDE)
            builder.isFullScreen = arguments.getBoolean(Builder.KEY_FULLSCREEN)
            // A missing boolean key reads as false, so isHideNavigationBar and isRemoveStatusBar
            // end up false for arguments not made by create(), even though Builder defaults them
            // to true.
            builder.isHideNavigationBar = arguments.getBoolean(Builder.KEY_HIDE_NAVIGATION_BAR)
            builder.isHideStatusBar = arguments.getBoolean(Builder.KEY_HIDE_STATU_BAR)
            builder.isRemoveStatusBar = arguments.getBoolean(Builder.KEY_IS_REMOVE_STATUS_BAR)
            builder.isIgnoreFocus = arguments.getBoolean(Builder.KEY_IS_IGNOR_FOCUS)
            mParamsBuilder = builder
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    override fun onResume() {
        super.onResume()
        SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }
}

/**
 * Resolves the three string resources and passes them to the string overload.
 */
fun getDialogInstance(
    context: Context,
    leftResourceId: Int,
    rightResourceId: Int,
    titleId: Int,
    canTouchoutslide: Boolean = false
): CommonDialog {
    val left = context.resources.getString(leftResourceId)
    val right = context.resources.getString(rightResourceId)
    val title = context.resources.getString(titleId)
    return getDialogInstance(left, right, title, canTouchoutslide)
}

/**
 * Two-button dialog: left becomes the negative button and right the positive one.
 */
fun getDialogInstance(
    left: String,
    right: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    // Only the arguments that create() builds reach the dialog.
    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

/**
 * Same layout as the two-button form, plus desc shown as the AlertDialog message.
 */
fun getDescDialogInstance(
    left: String,
    right: String,
    desc: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setDescription_2(desc)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

/**
 * Three-button dialog: center becomes the neutral button, so tapping it runs only centerClick and
 * the positive tap runs only rightClick.
 */
fun getDialogInstance(
    left: String,
    right: String,
    center: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("left", left)
    bundle.putString("right", right)
    bundle.putString("title", title)
    bundle.putString("center", center)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)

    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setNormalButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}

/**
 * One-button dialog: center text goes on the positive button, and with no neutral button a tap
 * runs both rightClick and centerClick.
 */
fun getDialogInstance(
    center: String,
    title: String,
    canTouchoutslide: Boolean = false
): CommonDialog {

    val bundle = Bundle()
    bundle.putString("center", center)
    bundle.putBoolean("touch_out_slide", canTouchoutslide)
    bundle.putString("title", title)

    val commonDialog = CommonDialog.Builder()
        .setPositiveButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
        .create()

    return commonDialog
}
