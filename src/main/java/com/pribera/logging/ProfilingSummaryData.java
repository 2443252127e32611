/*
 * Holds the totals of one profiled object and moves them to and from a binary stream. The type is
 * written as its server character, as ProfilingLineData does, but no line number or percentage is
 * kept. Matching compares only the fields that identify the object.
 */
package com.pribera.logging;

import java.io.IOException;
import java.util.Objects;

/**
 * The profiling figures of one procedure, function, event or trigger as a whole. The deltas are
 * the differences from the baseline, if there is one.
 */
class ProfilingSummaryData {
    final ProfilingLineData.Type type;
    final String name;
    final String owner;
    long executionCount;
    long executionTime;
    final String table;
    final String foreignTable;
    final String foreignOwner;
    /**
     * The value constructor leaves these at 0; only the reading constructor fills them, unless
     * they are assigned later.
     */
    long deltaCount;
    long deltaTime;

    ProfilingSummaryData(ProfilingLineData.Type type, String name, String owner, long executionCount, long executionTime,
                         String table, String foreignTable, String foreignOwner) {
        this.type = type;
        this.name = name;
        this.owner = owner;
        this.executionCount = executionCount;
        this.executionTime = executionTime;
        this.table = table;
        this.foreignTable = foreignTable;
        this.foreignOwner = foreignOwner;
    }

    ProfilingSummaryData(ObjectReader reader) throws IOException {
        // Throws IOException for an unknown type character, so a damaged stream stops here instead
        // of giving a null type.
        type = ProfilingLineData.readType(reader);
        name = reader.readString();
        owner = reader.readString();
        executionCount = reader.readLong();
        executionTime = reader.readLong();
        table = reader.readString();
        foreignTable = reader.readString();
        foreignOwner = reader.readString();
        deltaCount = reader.readLong();
        deltaTime = reader.readLong();
    }

    /**
     * Writes in exactly the order the reading constructor reads, since nothing in the stream marks
     * the fields.
     */
    void serialize(ObjectWriter ow) throws IOException {
        ow.writeChar(type.code);
        ow.writeString(name);
        ow.writeString(owner);
        ow.writeLong(executionCount);
        ow.writeLong(executionTime);
        ow.writeString(table);
        ow.writeString(foreignTable);
        ow.writeString(foreignOwner);
        ow.writeLong(deltaCount);
        ow.writeLong(deltaTime);
    }

    /**
     * Returns true if the other data is for the same object.
     */
    boolean dbObjectMatches(ProfilingSummaryData other) {
        // Counts, times and deltas are ignored, so two fetches of one object match. A null field
        // matches only null.
        return type == other.type && Objects.equals(name, other.name) && Objects.equals(owner, other.owner) &&
            Objects.equals(table, other.table) && Objects.equals(foreignTable, other.foreignTable) &&
            Objects.equals(foreignOwner, other.foreignOwner);
    }
}
