// Replacement for the maker's platform library class com.belnovik.streaming.context.StreamingComponentException: only the members Fluo calls.
package com.belnovik.streaming.context;

/**
 * Thrown when the streaming context cannot add or remove a component such as a mount point.
 */
public class StreamingComponentException extends Exception {

    public StreamingComponentException(String message) {
        super(message);
    }
}
