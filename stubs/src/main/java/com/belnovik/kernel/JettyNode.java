// Replacement for the maker's platform library class com.belnovik.kernel.JettyNode: only the members Fluo calls.
package com.belnovik.kernel;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.EnumSet;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * A node served by Jetty on http.host (loopback by default) and http.port: the Spring XML context
 * {@link #CONTEXT} with a DispatcherServlet on /api/*, the filter chain "springSecurityFilterChain"
 * that the context defines, and the static files of jetty.webapp.home (when set) on every other path.
 * With jmx.remote.port and rmi.server.port in managerProps, JMX is served on loopback too.
 */
public class JettyNode implements Bootable {

    public static final String CONTEXT = "classpath:applicationContext.xml";

    /**
     * Management settings (jmx.remote.port, rmi.server.port); values may be null.
     */
    protected final Map<String, String> managerProps;

    /**
     * The Spring context of the node, refreshed by {@link #startup()}.
     */
    protected final XmlWebApplicationContext context = new XmlWebApplicationContext();
    private Server server;
    private Registry registry;
    private JMXConnectorServer jmx;

    public JettyNode(Map<String, String> managerProps) {
        this.managerProps = managerProps;
    }

    @Override
    public void startup() {
        try {
            server = new Server(new InetSocketAddress(System.getProperty("http.host", "127.0.0.1"),
                    Integer.getInteger("http.port")));
            ServletContextHandler handler = new ServletContextHandler();
            context.setConfigLocation(CONTEXT);
            context.setServletContext(handler.getServletContext());
            context.refresh();

            FilterHolder security = new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain", context));
            security.setAsyncSupported(true);
            handler.addFilter(security, "/*", EnumSet.allOf(DispatcherType.class));
            ServletHolder dispatcher = new ServletHolder(new DispatcherServlet(context));
            dispatcher.setAsyncSupported(true);
            handler.addServlet(dispatcher, "/api/*");
            String webapp = System.getProperty("jetty.webapp.home");
            if (webapp != null) {
                handler.setResourceBase(webapp);
            }
            handler.addServlet(DefaultServlet.class, "/");

            server.setHandler(handler);
            server.start();
            startJmx();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start.", e);
        }
    }

    @Override
    public void shutdown() {
        try {
            server.stop();
            if (jmx != null) {
                jmx.stop();
                UnicastRemoteObject.unexportObject(registry, true);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not stop.", e);
        } finally {
            context.close();
        }
    }

    private void startJmx() throws IOException {
        String registryPort = managerProps.get("jmx.remote.port");
        String serverPort = managerProps.get("rmi.server.port");
        if (registryPort == null || serverPort == null) {
            return;
        }
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(Integer.parseInt(registryPort), null, loopback);
        JMXServiceURL url = new JMXServiceURL(String.format(
                "service:jmx:rmi://localhost:%s/jndi/rmi://localhost:%s/jmxrmi", serverPort, registryPort));
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(url,
                Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
                ManagementFactory.getPlatformMBeanServer());
        jmx.start();
    }
}
