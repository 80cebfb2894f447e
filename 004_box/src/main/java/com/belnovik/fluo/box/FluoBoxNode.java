/*
 * Sets system properties and hands the JMX and RMI ports to JettyNode when the box starts as a
 * Jetty node.
 */
package com.belnovik.fluo.box;

import com.belnovik.kernel.JettyNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FluoBoxNode extends JettyNode {

    private final static Map<String, String> MANAGER_PROPS;
    static {
        Map<String, String> managerProps = new HashMap<>();
        managerProps.put("jmx.remote.port", System.getProperty("jmx.remote.port"));
        managerProps.put("rmi.server.port", System.getProperty("rmi.server.port"));
        MANAGER_PROPS = Collections.unmodifiableMap(managerProps);

        System.setProperty("com.belnovik.manager.url", "");
        System.setProperty("com.belnovik.trusted.token", "TRUSTED_TOKEN_PLACEHOLDER");
        System.setProperty("cert.path", "");
        System.setProperty("key.path", "");
        System.setProperty("http.port", System.getProperty("http.port", "8888"));
        System.setProperty("com.belnovik.radio.instances", "1");
        System.setProperty("fluo.users.checkInactivity", "false");
        System.setProperty("fluo.playlist.radio.strictFeedOrder", "false");
    }

    public FluoBoxNode() {
        super(MANAGER_PROPS);
    }
}
