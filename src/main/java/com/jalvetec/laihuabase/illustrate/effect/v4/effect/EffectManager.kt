package com.jalvetec.laihuabase.illustrate.effect.v4.effect

/** Kinds of effect engine instances. */
class EffectManager {
    enum class EffectType {
        /** Processes the live camera preview. */
        PREVIEW,
        /** Processes still images. */
        IMAGE
    }
}
