/*
 * An immutable value: all three fields are final and set only by the constructors. The
 * two-argument form leaves data null, as HttpManager does for a failed request.
 */
package com.renrovan.network;

/**
 * The outcome of a network call: whether it went through, a message, and its data, if any.
 */
public class Result<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
