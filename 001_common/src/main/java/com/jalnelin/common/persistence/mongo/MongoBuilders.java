/*
 * Each builder wraps one BasicDBObject, and every call appends a field to it, so all conditions
 * must hold together.
 */
package com.jalnelin.common.persistence.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Builds Mongo queries, e.g. where().fieldEquals("a", 1).fieldLessThan("b", 5).build() gives
 * {a: 1, b: {$lt: 5}}.
 */
public final class MongoBuilders {

    private MongoBuilders() {
    }

    public static QueryBuilder where() {
        return new QueryBuilder();
    }

    public static class QueryBuilder {

        /**
         * build() hands back this same object, not a copy, so any call made after build() changes
         * the query already returned.
         */
        private final BasicDBObject query = new BasicDBObject();

        private QueryBuilder() {
        }

        public QueryBuilder fieldEquals(String field, Object value) {
            // BasicDBObject acts as a map, so naming the same field twice keeps only the later
            // condition.
            query.append(field, value);
            return this;
        }

        public QueryBuilder fieldLessThan(String field, Object value) {
            query.append(field, new BasicDBObject("$lt", value));
            return this;
        }

        public DBObject build() {
            return query;
        }
    }
}
