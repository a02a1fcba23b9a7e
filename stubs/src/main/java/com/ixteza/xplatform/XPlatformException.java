/*
 * Stand-in for the platform's exception; not the platform's code.
 */
package com.ixteza.xplatform;

/**
 * Unchecked exception raised by the platform and its utility library.
 */
public class XPlatformException extends RuntimeException {

    public XPlatformException(String message) {
        super(message);
    }

    public XPlatformException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
