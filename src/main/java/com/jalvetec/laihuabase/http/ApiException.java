package com.jalvetec.laihuabase.http;

/**
 * A failed server answer (its code and msg) or a load that returned no data. Written in Java so
 * Kotlin callers can read isEmptyException both as a property and as a call.
 */
public class ApiException extends RuntimeException {

    /** Code of the exception thrown when an answer that must carry data carries none. */
    public static final int CODE_EMPTY = -1;
    public static final String MSG_EMPTY = "数据为空";

    private final int code;
    private final String msg;

    public ApiException(int code, String msg) {
        super(msg == null ? "" : msg);
        this.code = code;
        this.msg = msg == null ? "" : msg;
    }

    public static ApiException empty() {
        return new ApiException(CODE_EMPTY, MSG_EMPTY);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /** True for the "no data" exception, so screens show their empty view instead of an error. */
    public boolean isEmptyException() {
        return code == CODE_EMPTY && MSG_EMPTY.equals(msg);
    }
}
