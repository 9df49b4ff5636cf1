// Stand-in for the ByteDance effect SDK's render manager. Plain: there is no effect engine, so init
// reports failure and no effect is applied.
package com.bytedance.labcv.effectsdk;

import android.content.Context;

public class RenderManager {
    public int init(Context context, String modelDir, String licensePath) {
        return BytedEffectConstants.BEF_RESULT_FAIL;
    }
}
