package com.jalnelin.common.persistence.mongo;

import com.jalnelin.common.ids.IdGenerator;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Ascending ids from one counter document per sequence name, incremented atomically in Mongo, so
 * every process sharing the database draws from the same sequence.
 */
public class MongoSequentialIdGenerator implements IdGenerator {

    static final String SEQUENCES_COLLECTION = "idSequences";
    private static final String VALUE = "value";

    private final DBCollection sequences;
    private final String name;

    public MongoSequentialIdGenerator(DatabasedMongo mongo, String name) {
        this.sequences = mongo.database().getCollection(SEQUENCES_COLLECTION);
        this.name = name;
    }

    @Override
    public long generateRaw() {
        // With upsert and returnNew both true, the first call creates the counter and returns 1,
        // the next returns 2, and so on. The update is atomic, so concurrent callers never get the
        // same value.
        DBObject counter = sequences.findAndModify(
                new BasicDBObject("_id", name),
                null,
                null,
                false,
                new BasicDBObject("$inc", new BasicDBObject(VALUE, 1L)),
                true,
                true);
        // The value is read as a Number because Mongo may hand back either an Integer or a Long.
        return ((Number) counter.get(VALUE)).longValue();
    }
}
