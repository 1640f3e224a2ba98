/*
 * Persists permanently failed messages in a capped MongoDB collection. Each message is stored
 * under a fresh id from a sequential generator keyed on the collection name, then turned into a
 * database object and saved.
 */
package com.jalnelin.common.broker.consumer.dlq;

import com.jalnelin.common.broker.utils.MongoCollectionsUtils;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.persistence.mongo.MongoSequentialIdGenerator;
import com.jalnelin.common.queue.kafka.retry.DeadLetterMessageMongoTranslator;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

/**
 * Models the Dead letter queue, which stores all the messages that permanently failed.
 */
public class DeadLetterQueueStore {

  /**
   * A capped collection drops its oldest documents once this size is reached, so the oldest
   * entries are lost rather than writes failing.
   */
  private static final double DLQ_COLLECTION_MAX_SIZE_IN_GB = 10;

  public static final String DLQ_COLLECTION_NAME = "deadLetterQueue";

  private final DBCollection dlqCollection;

  private final DeadLetterMessageMongoTranslator translator;
  private final MongoSequentialIdGenerator idGenerator;

  public DeadLetterQueueStore(DatabasedMongo databasedMongo) {
    this.dlqCollection = MongoCollectionsUtils.getCappedCollection(
        databasedMongo.database(),
        DLQ_COLLECTION_NAME,
        DLQ_COLLECTION_MAX_SIZE_IN_GB);

    this.translator = new DeadLetterMessageMongoTranslator();
    this.idGenerator = new MongoSequentialIdGenerator(databasedMongo, DLQ_COLLECTION_NAME);
  }

  public void store(DeadLetterMessage message) {
    // Any id the incoming message already had is replaced, so every call adds a new document.
    DeadLetterMessage newMessage = message.copyWithId(idGenerator.generateRaw(), DeadLetterMessage.class);

    DBObject dbObject = translator.toDbObject(newMessage);
    dlqCollection.save(dbObject);
  }
}
