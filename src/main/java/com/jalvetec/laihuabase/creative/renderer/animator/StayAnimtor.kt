/*
 * Timing for the stay phase: its length comes from stayDuration, while the repeat count and
 * looping come from the first attached stay animation that getStayAnim resolves.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo
import com.jalvetec.laihuabase.model.getStayAnim

class StayAnimtor(renderInfo: RenderInfo) : BaseAnimator(renderInfo) {

	override fun getDrawableDuration(): Long {
		return renderInfo.selfDuration.toLong()
	}

	override fun getDuration(): Long {
		val selfDuration = renderInfo.stayDuration
		return if(selfDuration <= 0) 0 else selfDuration.toLong()
	}

	override fun getRepeatCount(): Int {
		val sprite = renderInfo.sprite
		val animationGraphs = sprite.stayEffect?.animationGraphs
		// Animation graphs take precedence, so when any are present no repeats are reported,
		// whatever attachAnim holds.
		if (!animationGraphs.isNullOrEmpty()) {
			return 0
		}
		val attachAnim = sprite.stayEffect.attachAnim
		if(!attachAnim.isNullOrEmpty()) {
			val anim = getStayAnim(attachAnim[0])
			// Only the first attached entry counts; for example, count 3 returns 2 repeats and
			// count 1 returns 0.
			return anim.count - 1
		}
		return 0
	}

	override fun isLooper(): Boolean {
		// Unlike getRepeatCount, this ignores animationGraphs and only looks at the first attached
		// animation.
		val attachAnim = renderInfo.sprite.stayEffect?.attachAnim
		if(!attachAnim.isNullOrEmpty()) {
			val stayAnim = getStayAnim(attachAnim[0])
			return stayAnim.loop
		}
		return false
	}
}
