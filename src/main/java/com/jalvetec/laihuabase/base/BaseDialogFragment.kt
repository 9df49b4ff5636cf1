/*
 * Subclasses supply a layout, a config hook and an init hook, and the base class drives them
 * through the fragment lifecycle. onCreate sets the no-title theme, onCreateDialog routes the back
 * key to onBack, and onViewCreated lets initFragmentConfig edit the shared builder, then calls
 * init and registers on RxBus if the builder asks. onStart copies the builder's background, size,
 * gravity, animation and full-screen settings onto the window, and onDestroyView undoes the bus
 * registration.
 */
package com.jalvetec.laihuabase.base

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.android.laihuabase.R
import com.jalvetec.laihuabase.rxbus2.RxBus

/**
 * Base of the app's dialogs: inflates getResId(), calls init() once the view exists, and sizes
 * the window from its DialogFragmentConfig (builder), which initFragmentConfig can change.
 */
abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Window and behaviour settings of the dialog.
     */
    class DialogFragmentConfig : AppConfig() {
        var width: Int = ViewGroup.LayoutParams.MATCH_PARENT
        var height: Int = ViewGroup.LayoutParams.MATCH_PARENT
        var gravity: Int = Gravity.CENTER
        /** -1 keeps the theme's window animation. */
        var animationStyle: Int = -1
        var backgroundRes: Int = R.color.translucent
        var isHideSystemUI: Boolean = false

        init {
            // Dialogs receive no RxBus events unless initFragmentConfig asks for them.
            isApplyRxBus = false
        }

        fun setHideSystemUI(hide: Boolean): DialogFragmentConfig {
            isHideSystemUI = hide
            return this
        }
    }

    /**
     * Builder changes reach the window only in onStart, so ones made after it wait for the next
     * onStart.
     */
    protected val builder = DialogFragmentConfig()

    protected var TAG: String = javaClass.name

    /**
     * Records whether register ran, so onDestroyView unregisters only what this instance
     * registered.
     */
    private var registeredOnBus = false

    abstract fun getResId(): Int

    abstract fun init(savedInstanceState: Bundle?)

    abstract fun initFragmentConfig(fragmentConfig: DialogFragmentConfig)

    /** Back pressed while the dialog shows (unless a subclass makes its own dialog). */
    open fun onBack() {
        dismissAllowingStateLoss()
    }

    fun setAnimationStyle(style: Int) {
        builder.animationStyle = style
    }

    fun setBackgroundRes(res: Int) {
        builder.backgroundRes = res
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is built in onCreateDialog, which is why it sits in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Acting only on ACTION_UP calls onBack once per press; returning true consumes that
        // event, so the dialog's own back handling does not also run.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                onBack()
                true
            } else false
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getResId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The config hook runs before init and before the bus check below, so its isApplyRxBus
        // choice decides registration.
        initFragmentConfig(builder)
        init(savedInstanceState)
        if (builder.isApplyRxBus) {
            RxBus.getDefault().register(this)
            registeredOnBus = true
        }
    }

    override fun onStart() {
        super.onStart()
        // With no dialog window, as when shown embedded, none of the window settings apply.
        val window = dialog?.window ?: return
        window.setBackgroundDrawableResource(builder.backgroundRes)
        val lp = window.attributes
        lp.width = builder.width
        lp.height = builder.height
        lp.gravity = builder.gravity
        window.attributes = lp
        if (builder.animationStyle != -1) {
            window.setWindowAnimations(builder.animationStyle)
        }
        // Immersive sticky hides the status and navigation bars; a swipe shows them briefly before
        // they hide again.
        if (builder.isHideSystemUI) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (registeredOnBus) {
            RxBus.getDefault().unregister(this)
            registeredOnBus = false
        }
    }
}
