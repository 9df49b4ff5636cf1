/*
 * Snaps a list laid out by StackLayoutManager one card at a time. attachToRecyclerView keeps the
 * RecyclerView and rejects any other layout manager; every other override casts to
 * StackLayoutManager and reads its card width, active card position and active card left.
 * findTargetSnapPosition turns a fling into a one-card step from the active card, and findSnapView
 * defers to the layout manager. calculateDistanceToFinalSnap starts the settling scroll itself on
 * the stored RecyclerView, and createScroller returns the layout manager's own smooth scroller.
 */
package com.jalvetec.laihuabase.widget.stacklayout

import android.graphics.PointF
import android.view.View
import android.view.animation.AccelerateInterpolator

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.xlog.JalvetecLogger

import java.security.InvalidParameterException

class RecommendSnapHelper : LinearSnapHelper() {

    /**
     * Stored on attach so that calculateDistanceToFinalSnap and createScroller can scroll the
     * list; attaching with null clears it.
     */
    private var recyclerView: RecyclerView? = null
    @Throws(IllegalStateException::class)
    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        // A null argument detaches and is allowed; a non-null list must use StackLayoutManager
        // because each override casts to it.
        if (recyclerView != null && recyclerView.layoutManager !is StackLayoutManager) {
            throw InvalidParameterException(
                "LayoutManager must be instance of StackLayoutManager"
            )
        }
        this.recyclerView = recyclerView
    }

    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        val stackLayoutManager: StackLayoutManager = layoutManager as StackLayoutManager
        val itemCount: Int = layoutManager.getItemCount()
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION
        }
        // A null scroll vector falls through to the elvis below and yields NO_POSITION.
        val vectorForEnd: PointF? = (layoutManager as RecyclerView.SmoothScroller.ScrollVectorProvider)
            .computeScrollVectorForPosition(itemCount - 1)
        return vectorForEnd?.let {
            val distance: Int = calculateScrollDistance(velocityX, velocityY)[0]
            // Converts fling distance to whole cards rounded toward zero: distance 250 with
            // cardWidth 100 gives 2, and -250 gives -2.
            val deltaJump =
                (if (distance > 0) Math.floor((distance / stackLayoutManager.cardWidth).toDouble()) else Math.ceil(
                    (distance / stackLayoutManager.cardWidth).toDouble())).toInt()
            JalvetecLogger.t("findTargetSnapPosition")
            JalvetecLogger.d("distance $distance deltaJume $deltaJump")
            // Only the sign is used further on, so a fling shorter than one card width gives 0 and
            // no target, and a longer fling still moves exactly one card.
            val sign: Int = Integer.signum(deltaJump)
            val absJump: Int = Math.abs(deltaJump)
            // the step follows the fling, mirrored when the scroll vector points backward
            val direction = if (it.x < 0) -sign else sign
            // With active card 3 and direction +1 the target is 4; a step past either end, or no
            // active card, returns NO_POSITION, which leaves the fling to RecyclerView's default
            // handling.
            when {
                direction == 0 -> {
                    RecyclerView.NO_POSITION
                }
                stackLayoutManager.activeCardPosition == RecyclerView.NO_POSITION -> {
                    RecyclerView.NO_POSITION
                }
                else -> {
                    val snapPos: Int = stackLayoutManager.activeCardPosition + direction
                    if (snapPos < 0 || snapPos >= itemCount) {
                        RecyclerView.NO_POSITION
                    } else {
                        snapPos
                    }
                }
            }
        } ?: RecyclerView.NO_POSITION

    }


    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return (layoutManager as StackLayoutManager).getSnapViewByHeight()
    }

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray? {
        val stackLayoutManager: StackLayoutManager =
            layoutManager as StackLayoutManager
        val cardLeft: Int = stackLayoutManager.getDecoratedLeft(targetView)
        val activeCardLeft: Int = stackLayoutManager.getActiveCardLeft()
        val activeCardCenterLeft: Int =
            stackLayoutManager.getActiveCardLeft() + stackLayoutManager.getCardWidth() / 2
        val activeCardRight: Int =
            stackLayoutManager.getActiveCardLeft() + stackLayoutManager.getCardWidth()
        val out = intArrayOf(0, 0)
        // A card left of the active card's midpoint returns to the active slot: another card moves
        // by whole card widths (position 5 with active 3 gives diff -2 and out 2 × cardWidth), and
        // the active card moves by its offset from the active left. Otherwise out is the gap from
        // the card's left edge to the active card's right edge, plus one.
        if (cardLeft < activeCardCenterLeft) {
            val position: Int = stackLayoutManager.getPosition(targetView)
            val activeCardPosition: Int = stackLayoutManager.getActiveCardPosition()
            val diff: Int = activeCardPosition - position
            if (position != activeCardPosition) {
                out[0] = -diff * stackLayoutManager.getCardWidth()
            } else {
                out[0] = cardLeft - activeCardLeft
            }
        } else {
            out[0] = cardLeft - activeCardRight + 1
        }
        JalvetecLogger.t("calculateDistanceToFinalSnap")
        JalvetecLogger.d("out[0] " + out[0] + " out[1] " + out[1])
        // The scroll is started here with an accelerating interpolator, and zeros are returned so
        // SnapHelper adds no second scroll of its own.
        if (out[0] != 0) {
            recyclerView!!.smoothScrollBy(out[0], 0, AccelerateInterpolator())
        }
        return intArrayOf(0, 0)
    }

    /**
     * SnapHelper calls this for flings; the stored RecyclerView is passed so StackLayoutManager
     * can build its scroller for that list.
     */
    override fun createScroller(layoutManager: RecyclerView.LayoutManager?): LinearSmoothScroller? {
        return (layoutManager as StackLayoutManager).getSmoothScroller(
            recyclerView
        )
    }


}
