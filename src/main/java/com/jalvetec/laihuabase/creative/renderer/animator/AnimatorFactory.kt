/*
 * Maps a render phase to the animator that supplies its timing: Enter, Exit, Stay and Self each
 * get their own subclass, all built around the same RenderInfo.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo
import com.jalvetec.laihuabase.creative.renderer.RenderType

class AnimatorFactory {
	companion object {
		fun createAnimator(renderInfo: RenderInfo, renderType: RenderType): BaseAnimator {
			return when(renderType) {
				RenderType.Enter -> {
					EnterAnimator(renderInfo)
				}
				RenderType.Exit -> {
					ExitAnimtor(renderInfo)
				}
				RenderType.Stay -> {
					StayAnimtor(renderInfo)
				}
				RenderType.Self -> {
					SelfAnimtor(renderInfo)
				}
				else -> {
					// Any other RenderType value throws here instead of falling back to a default
					// animator.
					throw RuntimeException("not support type")
				}
			}
		}
	}
}
