/*
 * Shared base that keeps the RenderInfo every concrete animator reads its timing from.
 */
package com.jalvetec.laihuabase.creative.renderer.animator

import com.jalvetec.laihuabase.creative.renderer.RenderInfo

abstract class BaseAnimator(val renderInfo: RenderInfo) : IAnimator
