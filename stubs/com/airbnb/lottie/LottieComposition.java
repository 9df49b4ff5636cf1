// Stand-in for Lottie's LottieComposition: the animation's size, frame range, frame rate and image
// assets, read from its JSON.
package com.airbnb.lottie;

import android.graphics.Rect;

import org.json.JSONObject;

import java.util.Map;

public class LottieComposition {
    private final Rect bounds;
    private final float startFrame;
    private final float endFrame;
    private final float frameRate;
    private final Map<String, LottieImageAsset> images;
    private final JSONObject json;

    LottieComposition(Rect bounds, float startFrame, float endFrame, float frameRate,
                      Map<String, LottieImageAsset> images, JSONObject json) {
        this.bounds = bounds;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.frameRate = frameRate;
        this.images = images;
        this.json = json;
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getDurationFrames() {
        return endFrame - startFrame;
    }

    /** Milliseconds. */
    public float getDuration() {
        return frameRate <= 0 ? 0 : getDurationFrames() / frameRate * 1000f;
    }

    public Map<String, LottieImageAsset> getImages() {
        return images;
    }

    JSONObject getJson() {
        return json;
    }
}
