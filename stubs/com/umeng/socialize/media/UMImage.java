// Stand-in for UMeng social's image media: a resource, a URL or a file.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage extends BaseMediaObject {
    private int resId;
    private File file;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, File file) {
        this.file = file;
    }

    public int getResId() {
        return resId;
    }

    public File asFileImage() {
        return file;
    }
}
