// Stand-in for the ByteDance effect SDK's constants.
package com.bytedance.labcv.effectsdk;

public final class BytedEffectConstants {
    private BytedEffectConstants() {
    }

    /** Result of an effect call: the SDK is not present here. */
    public static final int BEF_RESULT_FAIL = -1;

    public enum TextureFormat {
        Texure2D, Texture_Oes
    }

    public enum Rotation {
        CLOCKWISE_ROTATE_0, CLOCKWISE_ROTATE_90, CLOCKWISE_ROTATE_180, CLOCKWISE_ROTATE_270
    }
}
