/*
 * Returns a capped Mongo collection, creating it if needed, and builds indexes on collections.
 * getCappedCollection first tries to create the collection and returns it if that worked. If the
 * collection already exists, it fetches it instead and throws IllegalStateException unless it is
 * capped. The size limit is given in gigabytes and converted to bytes on creation.
 */
package com.jalnelin.common.broker.utils;

import com.google.common.base.Optional;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.text.MessageFormat;

public class MongoCollectionsUtils {

    /**
     * Bytes per gigabyte, 1024^3 = 1073741824, so a limit of 0.5 becomes 536870912 bytes.
     */
    private final static double GIGABYTE = Math.pow(1024, 3);

    public static DBCollection getCappedCollection(DB db, String collectionName, double collectionMaxSizeInGb) {
        Optional<DBCollection> createdCollection = createCappedCollectionIfNotExists(db, collectionName, collectionMaxSizeInGb);
        if (createdCollection.isPresent()) {
            return createdCollection.get();
        } else {
            DBCollection existingCollection = db.getCollection(collectionName);
            // An existing collection is reused only if it is capped, because this method does not
            // convert it.
            if (!existingCollection.isCapped()) {
                throw new IllegalStateException(MessageFormat.format("Found existing collection {0} that is non-capped. This collection must be capped...", collectionName));
            }
            return existingCollection;
        }
    }

    private static Optional<DBCollection> createCappedCollectionIfNotExists(DB db, String collectionName, double collectionMaxSizeInGb) {

        if (db.collectionExists(collectionName)) {
            return Optional.absent();
        }

        // The size is passed as a double, e.g. 2 GB gives 2147483648.0 bytes.
        return Optional.of(db.createCollection(collectionName, new BasicDBObject()
                .append("capped", true)
                .append("size", collectionMaxSizeInGb * GIGABYTE)));

    }

    public static void createIndices(DBCollection dbCollection, Iterable<DBObject> indexes) {
        // Each index is built in the background, so the build does not block other operations on
        // the collection.
        BasicDBObject options = new BasicDBObject().append("background", true);

        for (DBObject index : indexes) {
            dbCollection.createIndex(index, options);
        }
    }

}
