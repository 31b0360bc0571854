/*
 * Stand-in: the status of a Google Play services call.
 */
package com.google.android.gms.common.api;

/**
 * Unlike Play services, isSuccess rejects negative codes here.
 */
public final class Status {
    public static final int SUCCESS = 0;
    public static final int CANCELED = 16;
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
