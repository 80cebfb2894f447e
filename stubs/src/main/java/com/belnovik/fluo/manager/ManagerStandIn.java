// Stand-in: the manager server that the box and the radio node talk to (not rebuilt), answering from a data folder.
package com.belnovik.fluo.manager;

import akka.actor.ActorSystem;

import com.belnovik.io.endpoint.http.HttpEndpoint;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The manager stand-in: an HTTP endpoint on 127.0.0.1 whose request handlers answer from the JSON
 * files of a data folder. Settings (system properties): manager.port (default 8080, where
 * com.belnovik.manager.url points by default) and manager.data (default stubs/manager-data).
 */
public class ManagerStandIn {

    public final ActorSystem system = ActorSystem.create("manager");
    public final ManagerData data;
    public final BoxSocket boxSocket;
    private final HttpEndpoint endpoint;

    public ManagerStandIn(int port, File folder) {
        this.data = new ManagerData(folder);
        this.boxSocket = new BoxSocket(system, data);
        this.endpoint = new HttpEndpoint("127.0.0.1", port, null, handlers());
    }

    /**
     * The request handlers, offered each request in this order: one line per handler.
     */
    private List<HttpEndpoint.RequestHandler> handlers() {
        return Arrays.asList(
                new MediaFiles(data),
                new BoxApi(data),
                new RadioApi(data),
                boxSocket
        );
    }

    public ManagerStandIn start() throws InterruptedException {
        endpoint.start();
        return this;
    }

    /**
     * The port the stand-in listens on.
     */
    public int port() {
        return endpoint.port();
    }

    public void stop() {
        endpoint.stop();
        system.terminate();
    }

    public static void main(String[] args) throws InterruptedException {
        new ManagerStandIn(Integer.getInteger("manager.port", 8080),
                new File(System.getProperty("manager.data", "stubs/manager-data"))).start();
    }
}
