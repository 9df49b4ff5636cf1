package com.jalvetec.framework.utils.media

/**
 * Paces a render or encode loop: preRender(ptsUs) sleeps until the frame is due. With a fixed
 * playback rate every frame is due 1/fps s after the previous one; without one the frames
 * follow their presentation times. reset() starts the pacing anew (e.g. after a pause).
 */
class SpeedControlCallback {

    private var mFixedFrameDurationUs = 0L
    private var mPrevPresentUs = NONE
    private var mPrevMonoUs = NONE

    /**
     * fps frames a second; 0 or less goes back to the presentation times.
     */
    fun setFixedPlaybackRate(fps: Int) {
        mFixedFrameDurationUs = if (fps > 0) 1_000_000L / fps else 0L
    }

    fun reset() {
        mPrevPresentUs = NONE
        mPrevMonoUs = NONE
    }

    fun preRender(presentationTimeUsec: Long) {
        if (mPrevMonoUs == NONE) {
            mPrevMonoUs = nowUs()
            mPrevPresentUs = presentationTimeUsec
            return
        }
        var frameDelta = if (mFixedFrameDurationUs > 0) {
            mFixedFrameDurationUs
        } else {
            presentationTimeUsec - mPrevPresentUs
        }
        // a jump backwards or a gap over 10 s: don't stall, show at once
        if (frameDelta < 0 || frameDelta > MAX_DELTA_US) frameDelta = 0
        val desiredUs = mPrevMonoUs + frameDelta
        var now = nowUs()
        while (now < desiredUs - SPIN_US) {
            val sleepUs = Math.min(desiredUs - now, MAX_SLEEP_US)
            try {
                Thread.sleep(sleepUs / 1000, ((sleepUs % 1000) * 1000).toInt())
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            now = nowUs()
        }
        mPrevMonoUs += frameDelta
        if (mPrevMonoUs < now - MAX_DELTA_US) mPrevMonoUs = now
        mPrevPresentUs = presentationTimeUsec
    }

    private fun nowUs() = System.nanoTime() / 1000

    companion object {
        private const val NONE = -1L
        private const val MAX_DELTA_US = 10_000_000L
        private const val MAX_SLEEP_US = 500_000L
        private const val SPIN_US = 100L
    }
}
