package com.renlator.player;

import java.io.IOException;

/**
 * Extends IOException, so handlers that catch IOException also receive HTTP failures.
 */
public class Net$HttpError extends IOException {
    public Net$HttpError(String message) {
        super(message);
    }

    public Net$HttpError() {
    }

    public Net$HttpError(String message, int code) {
        super(message);
    }

    public Net$HttpError(String message, Throwable cause) {
        super(message, cause);
    }

    public Net$HttpError(Throwable cause) {
        super(cause);
    }
}
