// Stand-in for AMap's AMapException (the AMap search SDK's error and result codes): plain stand-in.
// 1000 is success; the two client codes are the ones this stand-in reports when the backend
// stand-in can't be reached or answers something unreadable.
package com.amap.api.services.core;

public class AMapException extends Exception {

    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_CLIENT_ERROR_PROTOCOL = 1801;
    public static final int CODE_AMAP_CLIENT_IO_EXCEPTION = 1802;

    private final int errorCode;

    public AMapException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
