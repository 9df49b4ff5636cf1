package com.jalvetec.laihuabase.render;

/**
 * One way of rendering a template into a video file frame by frame: prepare, then renderFrame for
 * every index below getFrameCount, then renderFinish. A Java interface so implementations may
 * expose the counts as properties or as functions.
 */
public interface IRender {

    /** Loads what rendering needs; false when the template can't be rendered. */
    boolean perpare();

    int getFrameCount();

    /** Index of the last frame written. */
    int getCurrentFrame();

    /** Milliseconds of film rendered. */
    long getRenderDuration();

    /** Work before the first frame (mixing the sound). */
    void renderBefore();

    void renderFrame(int frameIndex);

    void encodeToFile(int frameIndex);

    /** Finishes the file; returns 0 or an error code of ValueOf.RENDER_EXCEPTION_ID. */
    int renderFinish(float startDelay);
}
