package com.pribera.logging;

import java.io.IOException;
import java.util.Objects;

/**
 * The profiling figures of one line of a procedure, function, event or trigger. The deltas are
 * the differences from the baseline, if there is one.
 */
class ProfilingLineData {

    /**
     * The kind of database object, with the character the server uses for it.
     */
    enum Type {
        STORED_PROCEDURE('P'),
        FUNCTION('F'),
        EVENT('E'),
        TRIGGER('T'),
        ON_UPDATE_SYSTEM_TRIGGER('C'),
        ON_DELETE_SYSTEM_TRIGGER('D');

        final char code;

        Type(char code) {
            this.code = code;
        }
    }

    /**
     * Returns the type for the server's character, or null if the character is unknown.
     */
    static Type getTypeFromChar(char c) {
        for (Type type : Type.values()) {
            if (type.code == c) {
                return type;
            }
        }
        return null;
    }

    /**
     * Reads a type written as its character.
     */
    static Type readType(ObjectReader reader) throws IOException {
        char c = reader.readChar();
        Type type = getTypeFromChar(c);
        if (type == null) {
            throw new IOException(Character.toString(c));
        }
        return type;
    }

    final Type type;
    final String name;
    final String owner;
    final long line;
    long executionCount;
    long executionTime;
    short percentage;
    /**
     * The table of a trigger; for a system trigger, the foreign table and owner are those of the
     * foreign key.
     */
    final String table;
    final String foreignTable;
    final String foreignOwner;
    long deltaCount;
    long deltaTime;
    short deltaPercentage;

    ProfilingLineData(Type type, String name, String owner, long line, long executionCount, long executionTime,
                      short percentage, String table, String foreignTable, String foreignOwner) {
        this.type = type;
        this.name = name;
        this.owner = owner;
        this.line = line;
        this.executionCount = executionCount;
        this.executionTime = executionTime;
        this.percentage = percentage;
        this.table = table;
        this.foreignTable = foreignTable;
        this.foreignOwner = foreignOwner;
    }

    ProfilingLineData(ObjectReader reader) throws IOException {
        type = readType(reader);
        name = reader.readString();
        owner = reader.readString();
        line = reader.readLong();
        executionCount = reader.readLong();
        executionTime = reader.readLong();
        percentage = reader.readShort();
        table = reader.readString();
        foreignTable = reader.readString();
        foreignOwner = reader.readString();
        deltaCount = reader.readLong();
        deltaTime = reader.readLong();
        deltaPercentage = reader.readShort();
    }

    void serialize(ObjectWriter ow) throws IOException {
        ow.writeChar(type.code);
        ow.writeString(name);
        ow.writeString(owner);
        ow.writeLong(line);
        ow.writeLong(executionCount);
        ow.writeLong(executionTime);
        ow.writeShort(percentage);
        ow.writeString(table);
        ow.writeString(foreignTable);
        ow.writeString(foreignOwner);
        ow.writeLong(deltaCount);
        ow.writeLong(deltaTime);
        ow.writeShort(deltaPercentage);
    }

    /**
     * Returns true if the other data is for the same line of the same object.
     */
    boolean dbObjectMatches(ProfilingLineData other) {
        return type == other.type && line == other.line && Objects.equals(name, other.name) &&
            Objects.equals(owner, other.owner) && Objects.equals(table, other.table) &&
            Objects.equals(foreignTable, other.foreignTable) && Objects.equals(foreignOwner, other.foreignOwner);
    }
}
