package com.jalvetec.laihuabase.illustrate.effect.v4.effect

/** Events of the effect engine. */
interface EffectInterface {
    interface OnEffectListener {
        /** The engine is ready; settings may be applied now. */
        fun onEffectInitialized()
    }
}
