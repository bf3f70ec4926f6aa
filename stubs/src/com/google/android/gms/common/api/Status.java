/*
 * Stand-in for Play services' Status: whether a result was had.
 */
package com.google.android.gms.common.api;

public class Status {
    private final boolean mSuccess;

    public Status(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
