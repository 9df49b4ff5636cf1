/*
 * Timing for the enter phase: it plays once, never loops, and lasts as long as the sprite's
 * enterDuration.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo

class EnterAnimator(renderInfo: RenderInfo) : BaseAnimator(renderInfo) {

	override fun getDuration(): Long {
		val selfDuration = renderInfo.enterDuration
		// Zero or negative durations clamp to 0; for example, -5 gives 0 and 800 gives 800.
		return if(selfDuration <= 0) 0 else selfDuration.toLong()
	}

	/**
	 * Drawable duration comes from selfDuration, not enterDuration.
	 */
	override fun getDrawableDuration(): Long {
		return renderInfo.selfDuration.toLong()
	}

	/**
	 * 循环次数
	 */
	override fun getRepeatCount(): Int {
		return 0
	}

	/**
	 * 是否无限循环
	 */
	override fun isLooper(): Boolean {
		return false
	}
}
