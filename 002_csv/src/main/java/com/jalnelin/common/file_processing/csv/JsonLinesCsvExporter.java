/*
 * Turns JSON Lines into delimited text by making two passes over the input. The first pass parses
 * every line and flattens each object into leaf values, each keyed by a path of names and array
 * indexes joined with the field name separator. It then gathers the paths from all lines into one
 * sorted set of columns. The second pass writes a header from that set, then one row per input
 * line, placing each leaf value under its column and leaving absent or null values empty. One
 * comparator orders both the columns and object fields, and the column filter hides the same
 * columns from the header and the rows.
 */
package com.jalnelin.common.file_processing.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * An exporter which converts JSON lines content into CSV/TSV format
 */
public class JsonLinesCsvExporter implements JsonLinesBasedExporter {

    /**
     * Joins nested field names and array indexes into a column path; for example, '.' turns
     * {"a":{"b":1}} into the column a.b.
     */
    private final char fieldNameSeparator;
    /**
     * Written between cells in the header and in every row.
     */
    private final char fieldSeparator;
    /**
     * Built from fieldNameSeparator in the constructor; it orders paths segment by segment and
     * compares numeric segments as numbers.
     */
    private final Comparator<String> fieldNameComparator;
    /**
     * Applied to full column paths only when writing, so rejected columns are still discovered and
     * still checked in getValuesForColumns.
     */
    private final Predicate<String> columnFilter;

    private JsonLinesCsvExporter(
        char fieldNameSeparator,
        char fieldSeparator,
        @Nullable Predicate<String> columnFilter
    ) {
        this.fieldNameSeparator = fieldNameSeparator;
        this.fieldSeparator = fieldSeparator;

        // A double-quote separator would clash with formatValue, which uses double quotes to wrap
        // and escape cells.
        if (fieldNameSeparator == '"' || fieldSeparator == '"') {
            throw new IllegalArgumentException("Double-quote separator characters are not supported");
        }

        fieldNameComparator = fieldNameComparator(fieldNameSeparator);
        // A null filter is replaced by one that accepts every column, so later code can call test
        // without a null check.
        this.columnFilter = (columnFilter != null) ? columnFilter : column -> true;
    }

    /**
     * Creates an exporter to convert from JSON Lines to CSV/TSV
     * @param fieldNameSeparator Character to use to denote field name nesting
     * @param fieldSeparator Character to use to separate fields, e.g. ','/TAB for CSV/TSV
     * @return A new exporter
     */
    public static JsonLinesCsvExporter create(char fieldNameSeparator, char fieldSeparator) {
        return new JsonLinesCsvExporter(fieldNameSeparator, fieldSeparator, null);
    }

    /**
     * @param columnFilter Filter to apply to column names, to determine which columns to include in output
     * @see JsonLinesCsvExporter#create(char, char)
     */
    public static JsonLinesCsvExporter create(
        char fieldNameSeparator,
        char fieldSeparator,
        Predicate<String> columnFilter
    ) {
        return new JsonLinesCsvExporter(fieldNameSeparator, fieldSeparator, columnFilter);
    }

    /**
     * Uses a comma as the field separator and keeps every column.
     */
    public static JsonLinesCsvExporter csv(char fieldNameSeparator) {
        return new JsonLinesCsvExporter(fieldNameSeparator, ',', null);
    }

    /**
     * @see JsonLinesCsvExporter#csv(char)
     */
    public static JsonLinesCsvExporter csv(char fieldNameSeparator, Predicate<String> columnFilter) {
        return new JsonLinesCsvExporter(fieldNameSeparator, ',', columnFilter);
    }

    /**
     * Uses a tab as the field separator and keeps every column.
     */
    public static JsonLinesCsvExporter tsv(char fieldNameSeparator) {
        return new JsonLinesCsvExporter(fieldNameSeparator, '\t', null);
    }

    /**
     * @see JsonLinesCsvExporter#tsv(char)
     */
    public static JsonLinesCsvExporter tsv(char fieldNameSeparator, Predicate<String> columnFilter) {
        return new JsonLinesCsvExporter(fieldNameSeparator, '\t', columnFilter);
    }

    @Override
    public void export(
            @NonNull Supplier<InputStream> jsonLinesInputStreamSupplier,
            @NonNull OutputStream outputStream,
            @NonNull ObjectMapper objectMapper
    ) throws IOException {
        // The supplier is called twice, once here to discover columns and once below to write
        // rows, so it must return a fresh stream with the same content each time. Any row path not
        // seen in this first pass makes getValuesForColumns throw.
        SortedSet<String> columns = getColumns(jsonLinesInputStreamSupplier, objectMapper);

        // Closing the writer at the end also closes the caller's outputStream. The reader and
        // writer wrappers use the platform default charset.
        try (var writer = new BufferedWriter(new OutputStreamWriter(outputStream))) {
            writeHeader(columns, writer);

            try (var reader = new BufferedReader(new InputStreamReader(jsonLinesInputStreamSupplier.get()))) {
                writeRows(columns, writer, reader, objectMapper);
            }
        }
    }

    /**
     * Writes the filtered column paths in sorted order, each passed through formatValue, with
     * separators only between the names that are printed.
     */
    private void writeHeader(SortedSet<String> columns, BufferedWriter writer) throws IOException {
        var columnIterator = columns.iterator();
        var firstToBePrinted = true;

        while (columnIterator.hasNext()) {
            String column = columnIterator.next();
            if (!columnFilter.test(column)) {
                continue;
            }

            // The flag decides whether a separator is needed, rather than the iterator position,
            // because filtered-out columns may come first.
            if (!firstToBePrinted) {
                writer.write(fieldSeparator);
            }

            writer.write(formatValue(column));

            firstToBePrinted = false;
        }

        writer.newLine();
    }

    private void writeRows(
        SortedSet<String> columns,
        BufferedWriter writer,
        BufferedReader reader,
        ObjectMapper objectMapper
    ) throws IOException {
        String line;

        // Each line is parsed and flattened on its own; a line that yields no values still writes
        // a row of empty cells.
        while ((line = reader.readLine()) != null) {
            JsonNode jsonTree = objectMapper.readTree(line);

            List<NodeAndPath> values = getValues(jsonTree, "");
            Map<String, String> columnsToValues = getValuesForColumns(values, columns);

            writeRow(columns, columnsToValues, writer);
        }
    }

    /**
     * Walks the same filtered, sorted columns as writeHeader so each cell lines up with its
     * header. For example, with ',' and columns a, b, c where only b has the value x, the row is
     * ,x, .
     */
    private void writeRow(
        SortedSet<String> columns,
        Map<String, String> columnsToValues,
        BufferedWriter writer
    ) throws IOException {
        var columnIterator = columns.iterator();
        var firstToBePrinted = true;

        while (columnIterator.hasNext()) {
            var column = columnIterator.next();
            if (!columnFilter.test(column)) {
                continue;
            }

            var value = columnsToValues.get(column);

            if (!firstToBePrinted) {
                writer.write(fieldSeparator);
            }

            // Missing values and JSON null values both arrive here as null and print as an empty
            // cell.
            if (value != null) {
                writer.write(formatValue(value));
            }

            firstToBePrinted = false;
        }

        writer.newLine();
    }


    /**
     * First pass: reads the whole input and collects every leaf path from every line into a set
     * ordered by fieldNameComparator, so paths from all lines merge into one header and repeated
     * paths are kept once.
     */
    private SortedSet<String> getColumns(
            Supplier<InputStream> jsonLinesInputStreamSupplier,
            ObjectMapper objectMapper
    ) throws IOException {
        SortedSet<String> columns = new TreeSet<>(fieldNameComparator);

        try (var reader = new BufferedReader(new InputStreamReader(jsonLinesInputStreamSupplier.get()))) {
            String jsonLine;

            while ((jsonLine = reader.readLine()) != null) {
                JsonNode jsonTree = objectMapper.readTree(jsonLine);

                List<NodeAndPath> values = getValues(jsonTree, "");

                values.stream()
                        .map(NodeAndPath::path)
                        .forEach(columns::add);
            }
        }

        return Collections.unmodifiableSortedSet(columns);
    }

    /**
     * Maps each leaf path of one line to its cell text. Every path must already be in columns from
     * the first pass, or it throws.
     */
    private Map<String, String> getValuesForColumns(List<NodeAndPath> values, SortedSet<String> columns) {
        Map<String, String> columnsToValues = new HashMap<>();

        for (var value: values) {
            var column = value.path();

            if (!columns.contains(column)) {
                throw new IllegalStateException("Did not find %s in discovered columns".formatted(value.path()));
            }

            // JSON null is left out of the map, so its cell is empty rather than containing the
            // text null.
            if (value.node().isNull()) {
                continue;
            }

            // Strings go out without their JSON quotes; numbers, booleans and other values use
            // their JSON text, such as 1.5 or true.
            if (value.node().isTextual()) {
                columnsToValues.put(column, value.node().textValue());
            } else {
                columnsToValues.put(column, value.node().toString());
            }
        }

        return Collections.unmodifiableMap(columnsToValues);
    }

    /**
     * Applied to both header names and cell values. For example, with ',' the value say "hi", ok
     * becomes "say ""hi"", ok": the quotes are doubled and the whole cell is wrapped in quotes.
     */
    private String formatValue(String value) {
        String formattedValue = value;

        // Newlines become the two characters backslash and n, so each record stays on one output
        // line.
        formattedValue = formattedValue.replace("\n", "\\n");

        // If the field value includes either a field separator character, a quote, or a newline then it should be
        // escaped and the whole field value surrounded with quotes.
        // Default CSV escape character is an additional double-quote
        if (formattedValue.contains(String.valueOf(fieldSeparator))
            || formattedValue.contains("\"")
            || formattedValue.contains("\n")
        ) {
            if (formattedValue.contains("\"")) {
                formattedValue = formattedValue.replace("\"", "\"\"");
            }

            formattedValue = "\"%s\"".formatted(formattedValue);
        }

        return formattedValue;
    }

    /**
     * Flattens a parsed line depth first into leaf values with their paths; the root call passes
     * an empty path. For example, with '.' the line {"a":[1,{"b":null}]} gives a.0 with value 1
     * and a.1.b with null. Empty arrays and empty objects contribute no values, so they produce no
     * column.
     */
    private List<NodeAndPath> getValues(@NonNull JsonNode rootNode, @NonNull String path) {
        // If this is a value, return it
        if (rootNode.isValueNode()) {
            // Value nodes include JSON null, which is kept here and dropped later in
            // getValuesForColumns.
            return List.of(new NodeAndPath(rootNode, path));
        }

        List<NodeAndPath> values = new LinkedList<>();

        if (rootNode.isArray()) {
            // Array elements are indexed from zero in iteration order, and each index becomes a
            // numeric path segment.
            int i = 0;
            for (JsonNode childNode: rootNode) {
                var childPath = getChildPath(path, i);
                List<NodeAndPath> childValues = getValues(childNode, childPath);
                values.addAll(childValues);
                i++;
            }
        } else if (rootNode.isObject()) {
            // SortedSet should guarantee a consistent order of iteration
            SortedSet<String> fieldNames = new TreeSet<>(fieldNameComparator);
            rootNode.fieldNames().forEachRemaining(fieldNames::add);

            for (String fieldName: fieldNames) {
                // A separator inside a field name would make its path ambiguous, for example a key
                // "a.b" versus a nested under b, so such names are refused.
                if (fieldName.contains(String.valueOf(fieldNameSeparator))) {
                    throw new IllegalStateException(
                        "Field name %s cannot include field name separator character: \"%s\"".formatted(fieldName, fieldNameSeparator)
                    );
                }

                var childPath = getChildPath(path, fieldName);
                var childValues = getValues(rootNode.get(fieldName), childPath);
                values.addAll(childValues);
            }
        } else if (!rootNode.isMissingNode()) {
            // Anything but the missing node of a blank line, which has no values, is refused.
            throw new IllegalStateException("Unexpected node type: " + rootNode);
        }

        return Collections.unmodifiableList(values);
    }

    /**
     * Both overloads start a new path at the root, where the parent path is blank, and otherwise
     * append the separator and then the index or name; for example, a, '.' and 0 give a.0.
     */
    private String getChildPath(String parentPath, int childIndex) {
        return StringUtils.isNotBlank(parentPath) ? parentPath + fieldNameSeparator + childIndex : String.valueOf(childIndex);
    }

    private String getChildPath(String parentPath, String childFieldName) {
        return StringUtils.isNotBlank(parentPath) ? parentPath + fieldNameSeparator + childFieldName : childFieldName;
    }

    /**
     * Compares two paths segment by segment. If both segments parse as ints they compare
     * numerically, otherwise as strings, so a.2 sorts before a.10. When one path is a prefix of
     * the other, the shorter one sorts first, so a comes before a.b.
     */
    private Comparator<String> fieldNameComparator(char separatorCharacter) {
        return (o1, o2) -> {
            var splits1 = Arrays.stream(StringUtils.split(o1, separatorCharacter)).iterator();
            var splits2 = Arrays.stream(StringUtils.split(o2, separatorCharacter)).iterator();

            while (splits1.hasNext() && splits2.hasNext()) {
                var split1 = splits1.next();
                var split2 = splits2.next();

                int comparison;

                try {
                    int number1 = Integer.parseInt(split1);
                    int number2 = Integer.parseInt(split2);
                    comparison = number1 - number2;
                } catch (NumberFormatException ignored) {
                    comparison = split1.compareTo(split2);
                }

                if (comparison != 0) {
                    return comparison;
                }
            }

            if (splits1.hasNext()) {
                return 1;
            } else if (splits2.hasNext()) {
                return -1;
            } else {
                return 0;
            }
        };
    }

    /**
     * Pairs a leaf node with its full column path, as produced by getValues.
     */
    private record NodeAndPath(@NonNull JsonNode node, @NonNull String path) {
    }
}
