// Stand-in for Lottie's LottieResult: a parsed value or the exception that stopped it.
package com.airbnb.lottie;

public final class LottieResult<V> {
    private final V value;
    private final Throwable exception;

    public LottieResult(V value) {
        this.value = value;
        this.exception = null;
    }

    public LottieResult(Throwable exception) {
        this.value = null;
        this.exception = exception;
    }

    public V getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }
}
