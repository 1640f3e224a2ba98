/*
 * Tests for JsonLinesCsvExporter. Each test joins JSON lines with newlines, exports them, and
 * compares the output line by line. The header holds the sorted, flattened paths, with array
 * indices and object keys as path segments. Missing and null values give empty fields, and names
 * or separators that cannot be written are refused.
 */
package com.jalnelin.common.file_processing.csv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class JsonLinesCsvExporterTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void jsonLinesBecomeAHeaderOfSortedFlattenedPathsAndOneRowPerLine() throws IOException {
        List<String> csv = export(JsonLinesCsvExporter.csv('.'),
                "{\"name\":\"x\",\"a\":1,\"tags\":[\"p\",\"q\"]}",
                "{\"a\":{\"b\":2},\"k\":{\"10\":\"ten\",\"2\":\"two\"},\"name\":null}");

        // k.2 sorts before k.10, so numeric segments compare as numbers, not text. The null name
        // and the absent keys both give empty fields.
        assertEquals(List.of("a,a.b,k.2,k.10,name,tags.0,tags.1", "1,,,,x,p,q", ",2,two,ten,,,"), csv);
    }

    @Test
    void aBlankLineGivesARowOfEmptyFields() throws IOException {
        List<String> csv = export(JsonLinesCsvExporter.csv('.'), "{\"a\":1,\"b\":2}", "", "{\"a\":3}");

        assertEquals(List.of("a,b", "1,2", ",", "3,"), csv);
    }

    @Test
    void tsvWithAColumnFilterSkipsTheSameColumnsInHeaderAndRows() throws IOException {
        List<String> tsv = export(JsonLinesCsvExporter.tsv('.', column -> !column.startsWith("secret")),
                "{\"a\":\"x,y\",\"secret\":{\"p\":1},\"b\":2}");

        // The comma in "x,y" is not quoted here, since only the tab separates TSV fields.
        assertEquals(List.of("a\tb", "x,y\t2"), tsv);
    }

    @Test
    void valuesHoldingTheSeparatorOrAQuoteAreQuotedAndNewlinesEscaped() throws IOException {
        List<String> csv = export(JsonLinesCsvExporter.csv('.'),
                "{\"c\":\"a,b\",\"n\":\"l1\\nl2\",\"q\":\"say \\\"hi\\\"\",\"t\":\"tab\\there\"}");

        // The newline is written as backslash-n, keeping each record on one line, while the tab
        // stays raw in CSV.
        assertEquals(List.of("c,n,q,t", "\"a,b\",l1\\nl2,\"say \"\"hi\"\"\",tab\there"), csv);
    }

    @Test
    void namesHoldingTheNameSeparatorQuoteSeparatorsAndNullArgumentsAreRefused() {
        // This fails only during export, because the key itself holds the name separator.
        assertThrows(IllegalStateException.class, () -> export(JsonLinesCsvExporter.csv('.'), "{\"a.b\":1}"));
        // Either separator equal to the quote character is refused when the exporter is created.
        assertThrows(IllegalArgumentException.class, () -> JsonLinesCsvExporter.create('.', '"'));
        assertThrows(IllegalArgumentException.class, () -> JsonLinesCsvExporter.create('"', ','));
        assertThrows(NullPointerException.class,
                () -> JsonLinesCsvExporter.csv('.').export(null, new ByteArrayOutputStream(), objectMapper));
    }

    private List<String> export(JsonLinesCsvExporter exporter, String... lines) throws IOException {
        // The lines are joined without a trailing newline, so an empty string in lines becomes a
        // blank line between records.
        byte[] input = String.join("\n", lines).getBytes(UTF_8);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The supplier builds a fresh stream over the same bytes on each call.
        exporter.export(() -> new ByteArrayInputStream(input), output, objectMapper);
        // lines() drops the terminators, so the comparison ignores whether rows end in \n or \r\n.
        return output.toString(UTF_8).lines().toList();
    }
}
