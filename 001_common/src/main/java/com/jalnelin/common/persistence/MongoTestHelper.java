package com.jalnelin.common.persistence;

import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import java.util.UUID;

/**
 * Hands out new, empty databases of the MongoDB that the system property "mongo.address" names
 * (host:port, default localhost:27017).
 */
public final class MongoTestHelper {

    public static final String MONGO_ADDRESS_PROPERTY = "mongo.address";

    /**
     * One client per JVM, built on first use and never closed. Every test database shares it.
     */
    private static MongoClient client;

    private MongoTestHelper() {
    }

    /**
     * A database with a new, unique name, so it holds nothing yet.
     */
    public static DatabasedMongo anEmptyTestDatabase() {
        // Dashes are removed, so the name is "test_" plus 32 hex characters, 37 characters in all.
        return new DatabasedMongo(client(), "test_" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Synchronized so that tests on parallel threads do not each build their own client.
     */
    private static synchronized MongoClient client() {
        if (client == null) {
            client = new MongoClient(new ServerAddress(System.getProperty(MONGO_ADDRESS_PROPERTY, "localhost:27017")));
        }
        return client;
    }
}
