// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
// connection failed (the stand-in client never fails).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
