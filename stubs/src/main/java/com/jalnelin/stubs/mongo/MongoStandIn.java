package com.jalnelin.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;

/**
 * STAND-IN for a MongoDB server, which cannot be had on these machines: an in-memory
 * mongo-java-server on 127.0.0.1 that speaks the wire protocol to the legacy driver. The port
 * comes from the first argument, else the system property "mongo.port", else 27017. It runs until
 * the process is stopped; nothing is kept on disk.
 */
public class MongoStandIn {

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));
        MongoServer server = new MongoServer(new CappedMemoryBackend());
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
