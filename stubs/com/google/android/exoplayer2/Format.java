// Stand-in for ExoPlayer 2's Format: the size and rotation of the video being played.
package com.google.android.exoplayer2;

public final class Format {
    public final int width;
    public final int height;
    public final int rotationDegrees;

    public Format(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }
}
