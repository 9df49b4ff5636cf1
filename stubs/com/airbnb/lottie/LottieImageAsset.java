// Stand-in for Lottie's LottieImageAsset: an image the animation refers to by id, with the bitmap
// given by updateBitmap or embedded in the JSON.
package com.airbnb.lottie;

import android.graphics.Bitmap;

public class LottieImageAsset {
    private final int width;
    private final int height;
    private final String id;
    private Bitmap bitmap;

    public LottieImageAsset(int width, int height, String id, String fileName, String dirName) {
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
