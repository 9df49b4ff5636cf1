/*
 * Timing for the sprite's own animation: a single pass with no looping, lasting selfDuration.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo

class SelfAnimtor(renderInfo: RenderInfo) : BaseAnimator(renderInfo) {

	override fun getDuration(): Long {
		val selfDuration = renderInfo.selfDuration
		// Non-positive selfDuration is clamped to 0; for example, 0 gives 0 and 1200 gives 1200.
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
