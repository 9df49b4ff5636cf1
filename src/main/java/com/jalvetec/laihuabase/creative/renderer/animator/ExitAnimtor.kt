/*
 * Timing for the exit phase: it plays once with no looping, and its length comes from
 * exitDuration.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo

class ExitAnimtor(renderInfo: RenderInfo) : BaseAnimator(renderInfo) {
	override fun getDuration(): Long {
		val selfDuration = renderInfo.exitDuration
		// Non-positive exitDuration is clamped to 0; for example, -1 gives 0 and 500 gives 500.
		return if(selfDuration <= 0) 0 else selfDuration.toLong()
	}

	override fun getDrawableDuration(): Long {
		return renderInfo.selfDuration.toLong()
	}

	override fun getRepeatCount(): Int {
		return 0
	}

	override fun isLooper(): Boolean {
		return false
	}
}
