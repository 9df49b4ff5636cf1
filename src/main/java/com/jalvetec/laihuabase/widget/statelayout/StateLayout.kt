package com.jalvetec.laihuabase.widget.statelayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Wraps a screen's content and shows one of its states over it: loading, empty, error, no network
 * or login. hide() shows the content again. The state views are built in code.
 */
class StateLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnViewRefreshListener {
        /** The retry button of the error / no-network view. */
        fun refreshClick()

        /** The login button of the login view. */
        fun loginClick()
    }

    interface OnGoLookClickListener {
        fun goLookClick()
    }

    /** The state that shows; STATE_CONTENT when none covers the content. */
    var state: Int = STATE_CONTENT
        private set

    private var refreshListener: OnViewRefreshListener? = null
    private var goLookListener: OnGoLookClickListener? = null

    private val stateView = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        visibility = View.GONE
    }
    private val progressBar = ProgressBar(context)
    private val imageView = ImageView(context)
    private val tipText = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.GRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }
    private val actionText = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.parseColor("#42ccff"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val pad = (10 * context.resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
    }
    private val tipColors = HashMap<Int, Int>()

    init {
        stateView.addView(progressBar)
        stateView.addView(imageView)
        stateView.addView(tipText)
        stateView.addView(actionText)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bringStateViewToFront()
    }

    private fun bringStateViewToFront() {
        if (stateView.parent == null) {
            addView(stateView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            stateView.bringToFront()
        }
    }

    fun setRefreshListener(listener: OnViewRefreshListener?) {
        refreshListener = listener
    }

    fun setGoLookClickListener(listener: OnGoLookClickListener?) {
        goLookListener = listener
    }

    /** Colour of the tip text of one state (STATE_EMPTY, STATE_ERROR ...; 2 is the empty view). */
    fun setTipTextColor(type: Int, color: Int) {
        tipColors[type] = color
        if (type == state) tipText.setTextColor(color)
    }

    fun showLoadingView() {
        show(STATE_LOADING, DEFAULT_LOADING, 0, null, null)
    }

    fun showEmptyView() {
        showEmptyView(DEFAULT_EMPTY)
    }

    fun showEmptyView(msg: String) {
        show(STATE_EMPTY, msg, android.R.drawable.ic_menu_gallery, null, null)
    }

    /** An empty view with its own picture and, if [visibleGo], a button calling goLookClick(). */
    fun showEmptyView(msg: String, imgId: Int, goLookMsg: String, visibleGo: Boolean) {
        show(STATE_EMPTY, msg, imgId, if (visibleGo) goLookMsg else null) { goLookListener?.goLookClick() }
    }

    fun showErrorView() {
        show(STATE_ERROR, DEFAULT_ERROR, android.R.drawable.ic_dialog_alert, DEFAULT_RETRY) { refreshListener?.refreshClick() }
    }

    fun showNoNetworkView() {
        show(STATE_NO_NETWORK, DEFAULT_NO_NETWORK, android.R.drawable.ic_dialog_alert, DEFAULT_RETRY) { refreshListener?.refreshClick() }
    }

    fun showLoginView(msg: String? = null) {
        show(STATE_LOGIN, if (msg.isNullOrEmpty()) DEFAULT_LOGIN else msg, 0, DEFAULT_LOGIN_BUTTON) { refreshListener?.loginClick() }
    }

    /** Shows the content. */
    fun hide() {
        state = STATE_CONTENT
        stateView.visibility = View.GONE
    }

    private fun show(newState: Int, tip: String, imgId: Int, action: String?, onAction: (() -> Unit)?) {
        state = newState
        bringStateViewToFront()
        progressBar.visibility = if (newState == STATE_LOADING) View.VISIBLE else View.GONE
        if (imgId != 0) {
            imageView.setImageResource(imgId)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }
        tipText.text = tip
        tipText.setTextColor(tipColors[newState] ?: Color.GRAY)
        if (action != null && onAction != null) {
            actionText.text = action
            actionText.visibility = View.VISIBLE
            actionText.setOnClickListener { onAction() }
        } else {
            actionText.visibility = View.GONE
            actionText.setOnClickListener(null)
        }
        stateView.visibility = View.VISIBLE
    }

    companion object {
        const val STATE_CONTENT = 0
        const val STATE_LOADING = 1
        const val STATE_EMPTY = 2
        const val STATE_ERROR = 3
        const val STATE_NO_NETWORK = 4
        const val STATE_LOGIN = 5

        private const val DEFAULT_LOADING = "加载中..."
        private const val DEFAULT_EMPTY = "暂无数据"
        private const val DEFAULT_ERROR = "加载失败"
        private const val DEFAULT_NO_NETWORK = "网络连接失败，请检查网络"
        private const val DEFAULT_RETRY = "重新加载"
        private const val DEFAULT_LOGIN = "登录后查看"
        private const val DEFAULT_LOGIN_BUTTON = "去登录"
    }
}
