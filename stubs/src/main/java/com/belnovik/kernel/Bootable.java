// Replacement for the maker's platform library interface com.belnovik.kernel.Bootable: only the members Fluo calls.
package com.belnovik.kernel;

/**
 * A program part that {@link Main} creates by class name and starts.
 */
public interface Bootable {

    void startup();

    void shutdown();
}
