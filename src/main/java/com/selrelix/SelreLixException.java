/*
 * Unchecked exception the SDK managers throw for failures such as missing assets, an uninitialized
 * cache or mock locations, with constructors mirroring RuntimeException.
 */
package com.selrelix;

public class SelreLixException extends RuntimeException {

    private static final long serialVersionUID = 5525L;

    public SelreLixException() {
        super();
    }

    public SelreLixException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SelreLixException(String detailMessage) {
        super(detailMessage);
    }

    public SelreLixException(Throwable throwable) {
        super(throwable);
    }

}
