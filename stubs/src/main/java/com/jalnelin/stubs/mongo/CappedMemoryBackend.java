package com.jalnelin.stubs.mongo;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN part: the in-memory backend refuses to create capped collections, and its collStats
 * never reports one. This backend accepts "create" with capped/size/max by dropping those options,
 * remembers the collection as capped and answers "collStats" for it with capped: true. Capped
 * collections are NOT evicted by size here: they grow like any other collection.
 */
public class CappedMemoryBackend extends MemoryBackend {

    private final Set<String> cappedCollections = ConcurrentHashMap.newKeySet();

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        // A capped create without size passes here; MongoDB refuses it, since size is required.
        if (command.equalsIgnoreCase("create") && isTrue(query.get("capped"))) {
            Document options = query.clone();
            options.remove("capped");
            options.remove("size");
            options.remove("max");
            Document result = super.handleCommand(channel, databaseName, command, options);
            cappedCollections.add(databaseName + "." + query.get(command));
            return result;
        }
        Document result = super.handleCommand(channel, databaseName, command, query);
        if (command.equalsIgnoreCase("collStats")
                && cappedCollections.contains(databaseName + "." + query.get(command))) {
            result.put("capped", true);
        }
        return result;
    }

    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value) || (value instanceof Number && ((Number) value).intValue() != 0);
    }
}
