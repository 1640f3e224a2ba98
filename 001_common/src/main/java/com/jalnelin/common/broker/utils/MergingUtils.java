package com.jalnelin.common.broker.utils;

import java.util.Optional;

public interface MergingUtils {
    
    /** Returns the first Optional if present, otherwise the second */
    static <T> Optional<T> optionalOr(Optional<T> first, Optional<T> second) {
        // first must be non-null; second is returned as is, even when empty.
        if (first.isPresent()) {
            return first;
        } else {
            return second;
        }
    }

}
