// Stand-in for Lottie's LottieAnimationView: an ImageView showing a LottieDrawable. The animation
// comes from an asset, a raw resource, a JSON string or a composition (also from the layout's
// lottie_fileName / lottie_rawRes, with lottie_autoPlay, lottie_loop, lottie_repeatCount,
// lottie_speed and lottie_imageAssetsFolder).
package com.airbnb.lottie;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private static final String TAG = "LottieAnimationView";

    private final LottieDrawable lottieDrawable = new LottieDrawable();

    public LottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setImageDrawable(lottieDrawable);
        if (attrs == null) return;
        boolean autoPlay = false;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if (name == null || value == null) continue;
            switch (name) {
                case "lottie_fileName":
                    setAnimation(value);
                    break;
                case "lottie_rawRes":
                    int res = attrs.getAttributeResourceValue(i, 0);
                    if (res != 0) setAnimation(res);
                    break;
                case "lottie_autoPlay":
                    autoPlay = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "lottie_loop":
                    if (attrs.getAttributeBooleanValue(i, false)) setRepeatCount(LottieDrawable.INFINITE);
                    break;
                case "lottie_repeatCount":
                    setRepeatCount(attrs.getAttributeIntValue(i, 0));
                    break;
                case "lottie_speed":
                    setSpeed(attrs.getAttributeFloatValue(i, 1f));
                    break;
                case "lottie_imageAssetsFolder":
                    setImageAssetsFolder(value);
                    break;
                default:
                    break;
            }
        }
        if (autoPlay) playAnimation();
    }

    public void setAnimation(String assetName) {
        LottieResult<LottieComposition> result = LottieCompositionFactory.fromAssetSync(getContext(), assetName);
        applyResult(result, assetName);
    }

    public void setAnimation(int rawRes) {
        applyResult(LottieCompositionFactory.fromRawResSync(getContext(), rawRes), String.valueOf(rawRes));
    }

    private void applyResult(LottieResult<LottieComposition> result, String name) {
        if (result.getValue() != null) {
            setComposition(result.getValue());
        } else {
            Log.w(TAG, "Unable to load composition " + name, result.getException());
        }
    }

    public void setComposition(LottieComposition composition) {
        lottieDrawable.setComposition(composition);
        // The drawable's size changed: let the view measure it again.
        setImageDrawable(null);
        setImageDrawable(lottieDrawable);
    }

    public LottieComposition getComposition() {
        return lottieDrawable.getComposition();
    }

    public void setImageAssetsFolder(String folder) {
        lottieDrawable.setImagesAssetsFolder(folder);
    }

    public String getImageAssetsFolder() {
        return lottieDrawable.getImageAssetsFolder();
    }

    public Bitmap updateBitmap(String id, Bitmap bitmap) {
        return lottieDrawable.updateBitmap(id, bitmap);
    }

    public void playAnimation() {
        lottieDrawable.playAnimation();
    }

    public void cancelAnimation() {
        lottieDrawable.cancelAnimation();
    }

    public boolean isAnimating() {
        return lottieDrawable.isAnimating();
    }

    public void setRepeatCount(int count) {
        lottieDrawable.setRepeatCount(count);
    }

    public int getRepeatCount() {
        return lottieDrawable.getRepeatCount();
    }

    public void setSpeed(float speed) {
        lottieDrawable.setSpeed(speed);
    }

    public float getSpeed() {
        return lottieDrawable.getSpeed();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        lottieDrawable.addAnimatorListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        lottieDrawable.removeAnimatorListener(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Like Lottie: a view leaving the window stops its animation.
        if (isAnimating()) lottieDrawable.pauseAnimation();
        super.onDetachedFromWindow();
    }
}
