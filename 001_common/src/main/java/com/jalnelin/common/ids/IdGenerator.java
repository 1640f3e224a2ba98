package com.jalnelin.common.ids;

/**
 * An id source whose results rise strictly, so later ids sort after earlier ones.
 */
public interface IdGenerator {

    /**
     * Each call gives a new id, greater than every id given before.
     */
    long generateRaw();
}
