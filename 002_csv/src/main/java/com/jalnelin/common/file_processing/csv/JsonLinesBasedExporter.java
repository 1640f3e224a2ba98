/*
 * Declares one operation that reads JSON Lines content from a stream supplier and writes the
 * converted result to an output stream, parsing with the given ObjectMapper.
 */
package com.jalnelin.common.file_processing.csv;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import lombok.NonNull;

public interface JsonLinesBasedExporter {

    void export(
            @NonNull Supplier<InputStream> jsonLinesInputStreamSupplier,
            @NonNull OutputStream outputStream,
            @NonNull ObjectMapper objectMapper
    ) throws IOException;

}
