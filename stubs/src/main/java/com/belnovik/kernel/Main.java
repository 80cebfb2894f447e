// Replacement for the maker's platform library class com.belnovik.kernel.Main: only the members Fluo calls.
package com.belnovik.kernel;

/**
 * Starts the {@link Bootable} classes named on the command line.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        throw new UnsupportedOperationException("not built yet");
    }
}
