/*
 * A checked exception that carries only a message, with no cause and no extra fields.
 */
package com.renlator.player;

public final class SourceError extends Exception {
    public SourceError(String message) {
        super(message);
    }
}
