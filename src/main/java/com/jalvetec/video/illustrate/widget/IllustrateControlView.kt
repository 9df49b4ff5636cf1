/*
 * Sits as an invisible layer over an IllustrateView and turns raw touches into calls on it.
 * onTouchEvent forwards single-finger moves and finger-up itself, tracks whether a second pointer
 * joined the gesture, and then passes every event to both a GestureDetectorCompat (tap, double
 * tap, long press, fling) and a ScaleGestureDetector (pinch). Taps are hit-tested against the
 * view's render layers from the last layer to the first. A tap on empty space fires the settings
 * callback, and horizontal flings fire the swipe callback. bindIllustrateView must be called
 * first, because until then touches get only default View handling.
 */
package com.jalvetec.video.illustrate.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat
import com.jalvetec.xlog.JalvetecLogger
import kotlin.math.abs

class IllustrateControlView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var mIllustrateView: IllustrateView? = null
    private var mEditLayoutShowCallback: (() -> Unit)? = null
    private var mSwipeCallback: ((Boolean) -> Unit)? = null
    /**
     * Created eagerly, while the scale detector is built lazily on the first event that reaches
     * the end of onTouchEvent.
     */
    private val mGestureDetector =
        GestureDetectorCompat(context, ZGestureListener())

    private val mScaleGestureDetector by lazy {
        ScaleGestureDetector(
            context, SimpleScaleGestureListener()
        )
    }

    /**
     * Clears the bound view and the settings callback so later touches fall back to default
     * handling; the swipe callback is kept.
     */
    fun onDestroy() {
        mIllustrateView = null
        mEditLayoutShowCallback = null
    }

    fun bindIllustrateView(view: IllustrateView) {
        this.mIllustrateView = view
    }

    fun bindSettingShowCallback(cb: () -> Unit) {
        this.mEditLayoutShowCallback = cb
    }

    fun bindSwipeCallback(cb: (Boolean) -> Unit) {
        this.mSwipeCallback = cb
    }

    inner class ZGestureListener : GestureDetector.SimpleOnGestureListener() {

        private val SWIPE_MIN_DISTANCE = 120
        private val SWIPE_MAX_OFF_PATH = 250
        private val SWIPE_THRESHOLD_VELOCITY = 100

        /**
         * The result becomes the gesture detector's answer for ACTION_DOWN, which onTouchEvent
         * folds into its own return value.
         */
        override fun onDown(e: MotionEvent?): Boolean {
            e ?: return true
            mIllustrateView?.let {
                it.getContentRenderLayerList()
                    ?.let { layers ->
                        for (index in layers.lastIndex downTo 0) {
                            val layer = layers[index]
                            if (layer.isEnableRender() && layer.isUnderLayer(e.x, e.y)) {
                                return true
                            }
                        }
                    }
            }
            mIllustrateView?.let {
                return it.isUnderView(e.x, e.y)
            }
            // With no view bound the down event is still claimed.
            return true
        }

        override fun onLongPress(e: MotionEvent?) {
            e ?: return
            val illustrateView = mIllustrateView ?: return
            illustrateView.onLongPressed(e.x, e.y)
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 == null || e2 == null) return false
            // A fling is ignored if a second finger touched down during this gesture, because a
            // pinch is being treated as scaling instead.
            if (mMultiPointer) return false
            try {
                JalvetecLogger.d("滑动中 ${velocityX},${velocityY}")
                // Drift of more than 250 px on the y axis rejects the swipe; for example a move
                // from x 600 to x 400 travels 200 px, which is over 120, and with speed above 100
                // it counts as right to left.
                if (abs(e1.y - e2.y) > SWIPE_MAX_OFF_PATH) return false
                // right to left swipe
                if (e1.x - e2.x > SWIPE_MIN_DISTANCE
                    && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    // false reports a right-to-left swipe and true reports left-to-right.
                    mSwipeCallback?.invoke(false)
                    JalvetecLogger.d("右往左滑动")
                } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE
                    && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                ) {
                    mSwipeCallback?.invoke(true)
                    JalvetecLogger.d("左往右滑动")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Flings are never reported as consumed, whether or not a swipe fired.
            return false
        }

        /**
         * Runs only once the double-tap timeout has passed, so a double tap never reaches this
         * path.
         */
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            if (e != null) {
                mIllustrateView?.let {
                    it.getContentRenderLayerList()
                        ?.let { layers ->
                            for (index in layers.lastIndex downTo 0) {
                                val layer = layers[index]
                                if (layer.isEnableRender() && layer.isSingleTap(e.x, e.y)) {
                                    return true
                                }
                            }
                        }
                }
            }
            // Reached both when no layer took the tap and when no view is bound.
            mEditLayoutShowCallback?.invoke()
            JalvetecLogger.d("单击,空白地方")
            return false
        }

        /**
         * Gives each enabled layer, from last to first, the chance to claim the double tap; if
         * none claims it, the tap is not consumed.
         */
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            e ?: return false
            mIllustrateView?.let {
                it.getContentRenderLayerList()
                    ?.let { layers ->
                        for (index in layers.lastIndex downTo 0) {
                            val layer = layers[index]
                            if (layer.isEnableRender() && layer.isDoubleTap(e.x, e.y)) {
                                return true
                            }
                        }
                    }
            }
            return false
        }
    }

    //判断多指触摸
    private var mMultiPointer = false

    inner class SimpleScaleGestureListener :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            // A null detector falls back to scale 1, which means no size change, with the focus at
            // 0,0.
            mIllustrateView?.onScale(
                detector?.scaleFactor ?: 1f,
                detector?.focusX ?: 0f,
                detector?.focusY ?: 0f
            )
            return true
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Without a bound view, or with a null event, nothing is forwarded and default View
        // handling applies.
        mIllustrateView ?: return super.onTouchEvent(event)
        event ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The parent may not intercept until ACTION_UP or ACTION_CANCEL releases it.
                parent.requestDisallowInterceptTouchEvent(true)
                // Each new gesture starts as single-pointer; ACTION_POINTER_DOWN sets the flag
                // until the next ACTION_DOWN.
                mMultiPointer = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves are forwarded only while exactly one finger is down, so pinches do not
                // also drag.
                if (event.pointerCount == 1) {//单指
                    mIllustrateView?.onMove(event.x, event.y)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releases the hold on the parent and tells the view the gesture has ended,
                // including when the gesture is cancelled.
                parent.requestDisallowInterceptTouchEvent(false)
                mIllustrateView?.onUp()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                mMultiPointer = true
            }
        }
        // The gesture detector runs before the condition so both detectors see every event; inside
        // the condition the || would skip whichever came second.
        val ret = mGestureDetector.onTouchEvent(event)
        if (mScaleGestureDetector.onTouchEvent(
                event
            ) || ret
        ) {
            return true
        }
        return super.onTouchEvent(event)
    }

}
