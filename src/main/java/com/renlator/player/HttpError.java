/*
 * An IOException subtype whose constructors pass the given message and cause, where present, on to
 * IOException; the empty constructor sets neither.
 */
package com.renlator.player;

import java.io.IOException;

public class HttpError extends IOException {
    public HttpError(String message) {
        super(message);
    }

    public HttpError() {
    }

    public HttpError(String message, int code) {
        super(message);
    }

    public HttpError(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpError(Throwable cause) {
        super(cause);
    }
}
