package com.jalvetec.laihuabase.creative.renderer.animator;

/**
 * Timing of one phase of an element's animation (ms). A Java interface so that callers may read
 * the values as properties (duration, isLooper ...).
 */
public interface IAnimator {
    /** Length of the phase. */
    long getDuration();

    /** Length of one play of the element's own content (lottie, gif ...) during the phase. */
    long getDrawableDuration();

    int getRepeatCount();

    boolean isLooper();
}
