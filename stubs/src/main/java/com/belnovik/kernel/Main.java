// Replacement for the maker's platform library class com.belnovik.kernel.Main: only the members Fluo calls.
package com.belnovik.kernel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the {@link Bootable} classes named on the command line, in order, and shuts the started
 * ones down in reverse order when the JVM exits.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<Bootable> started = new CopyOnWriteArrayList<>();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> started.forEach(Bootable::shutdown)));
        for (String name : args) {
            Bootable bootable = (Bootable) Class.forName(name).getDeclaredConstructor().newInstance();
            bootable.startup();
            started.add(0, bootable);
        }
    }
}
