// Stand-in for Lottie's LottieDrawable: holds a composition and plays its progress (0..1 over the
// composition's duration) with a ValueAnimator. Drawing is plain: the images of the composition's
// image layers are drawn at their layer position in the first keyframe; shapes are not drawn.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class LottieDrawable extends Drawable implements Animatable {
    public static final int RESTART = ValueAnimator.RESTART;
    public static final int INFINITE = ValueAnimator.INFINITE;

    private LottieComposition composition;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float progress;
    private float scale = 1f;
    private float speed = 1f;
    private int alpha = 255;
    private boolean playWhenLoaded;
    private String imageAssetsFolder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LottieDrawable() {
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public LottieComposition getComposition() {
        return composition;
    }

    public void setComposition(LottieComposition composition) {
        if (this.composition == composition) return;
        this.composition = composition;
        updateDuration();
        updateBounds();
        if (playWhenLoaded && composition != null) {
            playWhenLoaded = false;
            playAnimation();
        }
        invalidateSelf();
    }

    private void updateDuration() {
        float duration = composition == null ? 0 : composition.getDuration();
        animator.setDuration(Math.max(0L, (long) (duration / Math.max(0.01f, Math.abs(speed)))));
    }

    private void updateBounds() {
        if (composition == null) return;
        Rect b = composition.getBounds();
        setBounds(0, 0, (int) (b.width() * scale), (int) (b.height() * scale));
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        if (animator.isRunning()) animator.setCurrentFraction(this.progress);
        invalidateSelf();
    }

    public float getProgress() {
        return progress;
    }

    public int getFrame() {
        if (composition == null) return 0;
        return (int) (composition.getStartFrame() + progress * composition.getDurationFrames());
    }

    public void setScale(float scale) {
        this.scale = scale;
        updateBounds();
        invalidateSelf();
    }

    public float getScale() {
        return scale;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        updateDuration();
    }

    public float getSpeed() {
        return speed;
    }

    public void setRepeatCount(int count) {
        animator.setRepeatCount(count);
    }

    public int getRepeatCount() {
        return animator.getRepeatCount();
    }

    public void setImagesAssetsFolder(String folder) {
        imageAssetsFolder = folder;
    }

    public String getImageAssetsFolder() {
        return imageAssetsFolder;
    }

    /** Replaces the bitmap of an image asset; returns the one it had. */
    public Bitmap updateBitmap(String id, Bitmap bitmap) {
        if (composition == null) return null;
        LottieImageAsset asset = composition.getImages().get(id);
        if (asset == null) return null;
        Bitmap old = asset.getBitmap();
        asset.setBitmap(bitmap);
        invalidateSelf();
        return old;
    }

    public void playAnimation() {
        if (composition == null) {
            playWhenLoaded = true;
            return;
        }
        animator.setFloatValues(speed < 0 ? 1f : 0f, speed < 0 ? 0f : 1f);
        animator.start();
    }

    public void pauseAnimation() {
        playWhenLoaded = false;
        animator.pause();
    }

    public void cancelAnimation() {
        playWhenLoaded = false;
        animator.cancel();
    }

    public void endAnimation() {
        animator.end();
    }

    public boolean isAnimating() {
        return animator.isRunning();
    }

    @Override
    public void start() {
        playAnimation();
    }

    @Override
    public void stop() {
        endAnimation();
    }

    @Override
    public boolean isRunning() {
        return isAnimating();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    public void removeAnimatorListener(Animator.AnimatorListener listener) {
        animator.removeListener(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        if (composition == null || alpha == 0) return;
        JSONArray layers = composition.getJson().optJSONArray("layers");
        if (layers == null) return;
        Map<String, LottieImageAsset> images = composition.getImages();
        paint.setAlpha(alpha);
        int save = canvas.save();
        Rect b = getBounds();
        canvas.translate(b.left, b.top);
        canvas.scale(scale, scale);
        float frame = getFrame();
        // Layers are listed top first: draw bottom up.
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || layer.optInt("ty", -1) != 2) continue;
            if (frame < layer.optDouble("ip", Double.NEGATIVE_INFINITY) || frame >= layer.optDouble("op", Double.POSITIVE_INFINITY)) {
                continue;
            }
            LottieImageAsset asset = images.get(layer.optString("refId"));
            if (asset == null || asset.getBitmap() == null) continue;
            float[] position = firstValue(layer, "p");
            float[] anchor = firstValue(layer, "a");
            float left = (position.length > 1 ? position[0] : 0) - (anchor.length > 1 ? anchor[0] : 0);
            float top = (position.length > 1 ? position[1] : 0) - (anchor.length > 1 ? anchor[1] : 0);
            canvas.drawBitmap(asset.getBitmap(), null,
                    new RectF(left, top, left + asset.getWidth(), top + asset.getHeight()), paint);
        }
        canvas.restoreToCount(save);
    }

    /** The static value (or first keyframe value) of a layer transform property. */
    private static float[] firstValue(JSONObject layer, String key) {
        JSONObject ks = layer.optJSONObject("ks");
        JSONObject prop = ks == null ? null : ks.optJSONObject(key);
        if (prop == null) return new float[0];
        JSONArray k = prop.optJSONArray("k");
        if (k == null) return new float[0];
        if (k.length() > 0 && k.optJSONObject(0) != null) {
            JSONArray s = k.optJSONObject(0).optJSONArray("s");
            if (s == null) return new float[0];
            k = s;
        }
        float[] out = new float[k.length()];
        for (int i = 0; i < out.length; i++) out[i] = (float) k.optDouble(i, 0);
        return out;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return composition == null ? -1 : (int) (composition.getBounds().width() * scale);
    }

    @Override
    public int getIntrinsicHeight() {
        return composition == null ? -1 : (int) (composition.getBounds().height() * scale);
    }
}
