/*
 * A RecyclerView that notes where each touch went down and, on every move, compares the vertical
 * and horizontal distance travelled since that point.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView : RecyclerView {

    var startX: Float = 0.toFloat()
    var startY: Float = 0.toFloat()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used, so the reference point does not shift while the
                // list itself scrolls.
                startX = event.rawX
                startY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val endX = event.rawX
                val endY = event.rawY

                // Example: down at (100,100), move to (160,120). Since |20| < |60|, the event
                // still goes to RecyclerView but true is returned whatever it reports.
                if (Math.abs(endY - startY) < Math.abs(endX - startX)) {
                    super.onTouchEvent(event)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }
}
