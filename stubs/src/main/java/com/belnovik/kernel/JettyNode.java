// Replacement for the maker's platform library class com.belnovik.kernel.JettyNode: only the members Fluo calls.
package com.belnovik.kernel;

import java.util.Map;

/**
 * A node served by Jetty: Spring XML context, MVC, security and a static webapp on http.port.
 */
public class JettyNode implements Bootable {

    /**
     * Management settings (jmx.remote.port, rmi.server.port); values may be null.
     */
    protected final Map<String, String> managerProps;

    public JettyNode(Map<String, String> managerProps) {
        this.managerProps = managerProps;
    }

    @Override
    public void startup() {
        throw new UnsupportedOperationException("not built yet");
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException("not built yet");
    }
}
