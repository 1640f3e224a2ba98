/*
 * Turns each FailedMessage into an update of a daily per-worker audit document and reads those
 * documents back. Each document's _id is the current UTC day and the worker name joined by "#".
 * toDbObject returns the query for that _id and an update whose $setOnInsert writes the date and
 * worker name. The update's $inc counts the message under one of five attempt buckets. The same
 * _id form is used to look up one day's entry, and one index on the date field is offered.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.jalnelin.common.persistence.translator.TranslatorUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@SuppressWarnings("UnstableApiUsage")
public class FailedMessageAuditMongoTranslator {

    /**
     * These field names are shared by the write side (query, $setOnInsert, $inc) and by
     * fromDbObject, so a rename must be made in one place to stay consistent.
     */
    private static final String DATE = "date";
    private static final String WORKER_NAME = "workerName";
    private static final String NUM_OF_MESSAGES_ATTEMPTS_1 = "numOfMessagesWithAttempts_1";
    private static final String NUM_OF_MESSAGES_ATTEMPTS_2 = "numOfMessagesWithAttempts_2";
    private static final String NUM_OF_MESSAGES_ATTEMPTS_3 = "numOfMessagesWithAttempts_3";
    private static final String NUM_OF_MESSAGES_ATTEMPTS_4 = "numOfMessagesWithAttempts_4";
    private static final String NUM_OF_MESSAGES_ATTEMPTS_5_OR_MORE = "numOfMessagesWithAttempts_5+";

    private FailedMessageAuditMongoTranslator() {
    }

    public static FailedMessageAuditMongoTranslator create() {
        return new FailedMessageAuditMongoTranslator();
    }

    /**
     * The returned pair matches on the document _id. $setOnInsert only takes effect when the
     * update is run as an upsert that creates the document, so the date and worker name are
     * written once while the counters grow with each call.
     */
    public Update toDbObject(FailedMessage message) {
        // The day is taken at call time in UTC as yyyy-MM-dd, so a message is counted under the
        // day it is recorded, not its creation date.
        String currentDate = LocalDate.now(DateTimeZone.UTC).toString();
        DBObject query = getQuery(message, currentDate);
        DBObject update = getUpdate(message, currentDate);
        return new Update(query, update);
    }

    public FailedMessagesAuditEntry fromDbObject(DBObject dbObject) {
        return FailedMessagesAuditEntry.create(
                TranslatorUtils.toLocalDate(dbObject, DATE),
                TranslatorUtils.toString(dbObject, WORKER_NAME),
                TranslatorUtils.toLong(dbObject, NUM_OF_MESSAGES_ATTEMPTS_1),
                TranslatorUtils.toLong(dbObject, NUM_OF_MESSAGES_ATTEMPTS_2),
                TranslatorUtils.toLong(dbObject, NUM_OF_MESSAGES_ATTEMPTS_3),
                TranslatorUtils.toLong(dbObject, NUM_OF_MESSAGES_ATTEMPTS_4),
                TranslatorUtils.toLong(dbObject, NUM_OF_MESSAGES_ATTEMPTS_5_OR_MORE)
        );
    }

    /**
     * It builds the same _id as the write path, so for a given worker and day it finds the
     * document those updates created.
     */
    public DBObject getSingleAuditEntryQuery(String workerName, LocalDate date) {
        BasicDBObject dbObject = new BasicDBObject();
        dbObject.append("_id", getId(workerName, date.toString()));
        return dbObject;
    }

    /**
     * Only the date field is indexed, in ascending order.
     */
    public ImmutableList<DBObject> getIndices() {
        return ImmutableList.of(getIndex(DATE));
    }

    /**
     * The fields are added in the order given, each with 1 for ascending, so several names make
     * one compound index.
     */
    private DBObject getIndex(String... fieldName) {
        BasicDBObject index = new BasicDBObject();
        for (String field : fieldName) {
            index.append(field, 1);
        }
        return index;
    }

    private DBObject getQuery(FailedMessage message, String currentDate) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", getId(message.getWorkerName(), currentDate));
        return query;
    }

    /**
     * For worker "w" the result is the yyyy-MM-dd day, then "#", then "w".
     */
    private String getId(String workerName, String currentDate) {
        return currentDate + "#" + workerName;
    }

    private DBObject getUpdate(FailedMessage message, String currentDate) {
        BasicDBObject update =  new BasicDBObject();
        DBObject setOnInsert = getSetOnInsert(message, currentDate);
        DBObject inc = getInc(message);
        update.append("$setOnInsert", setOnInsert);
        update.append("$inc", inc);
        return update;
    }

    private DBObject getSetOnInsert(FailedMessage message, String currentDate) {
        BasicDBObject setOnInsert = new BasicDBObject();
        TranslatorUtils.from(setOnInsert, DATE, currentDate);
        TranslatorUtils.from(setOnInsert, WORKER_NAME, message.getWorkerName());
        return setOnInsert;
    }

    /**
     * All five counters are sent, four at 0, so the first upsert creates every field and later
     * reads find all five.
     */
    private DBObject getInc(FailedMessage message) {
        BasicDBObject inc = new BasicDBObject();
        Map<String, Long> attemptsMap = Maps.newHashMap();
        attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_1, 0l);
        attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_2, 0l);
        attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_3, 0l);
        attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_4, 0l);
        attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_5_OR_MORE, 0l);
        // For example, 2 attempts adds 1 to numOfMessagesWithAttempts_2, while 7 attempts, or any
        // value outside 1 to 4 including 0, goes to the 5+ bucket.
        switch (message.getAttempts()) {
            case 1:
                attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_1, 1l);
                break;
            case 2:
                attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_2, 1l);
                break;
            case 3:
                attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_3, 1l);
                break;
            case 4:
                attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_4, 1l);
                break;
            default:
                attemptsMap.put(NUM_OF_MESSAGES_ATTEMPTS_5_OR_MORE, 1l);
                break;
        }
        inc.putAll(attemptsMap);
        return inc;
    }

    /**
     * Holds the query and update documents from toDbObject so the caller can pass both to one
     * update call.
     */
    public static class Update {
        private final DBObject query;
        private final DBObject update;

        private Update(DBObject query, DBObject update) {
            this.query = query;
            this.update = update;
        }

        public DBObject getQuery() {
            return query;
        }

        public DBObject getUpdate() {
            return update;
        }
    }

}
