/*
 * Pairs a MongoClient with one database name, both required to be non-null, and looks the database
 * up again on every call to database().
 */
package com.jalnelin.common.persistence.mongo;

import com.google.common.base.Preconditions;
import com.mongodb.DB;
import com.mongodb.MongoClient;

/**
 * A Mongo connection bound to one database.
 */
public class DatabasedMongo {

    private final MongoClient mongo;
    private final String databaseName;

    public DatabasedMongo(MongoClient mongo, String databaseName) {
        this.mongo = Preconditions.checkNotNull(mongo, "mongo");
        this.databaseName = Preconditions.checkNotNull(databaseName, "databaseName");
    }

    /**
     * getDB is deprecated in the Mongo driver, but callers such as MongoSequentialIdGenerator work
     * with the older DB type it returns.
     */
    @SuppressWarnings("deprecation")
    public DB database() {
        return mongo.getDB(databaseName);
    }
}
