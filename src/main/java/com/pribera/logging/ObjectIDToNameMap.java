package com.pribera.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Maps the table and mutex semaphore IDs named in blocking data to their names. IDs are queued
 * while the trace is read and looked up on the server in bulk. Operations guards every access.
 */
class ObjectIDToNameMap {

    /**
     * The name of a table.
     */
    static class TableInfo {
        final String name;
        final String owner;

        TableInfo(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    /**
     * The name of a mutex or semaphore.
     */
    static class MutexSemaphoreInfo {
        final String name;
        final String owner;
        final boolean isSemaphore;

        MutexSemaphoreInfo(String name, String owner, boolean isSemaphore) {
            this.name = name;
            this.owner = owner;
            this.isSemaphore = isSemaphore;
        }
    }

    private static final String TABLE_QUERY =
        "select T.table_name, U.user_name from SYS.SYSTAB T join SYS.SYSUSER U on U.user_id = T.creator where T.table_id = ?";

    private static final String MUTEX_SEMAPHORE_QUERY =
        "select M.name, U.user_name, M.type from SYS.SYSMUTEXSEMAPHORE M join SYS.SYSUSER U on U.user_id = M.owner where M.mutex_semaphore_id = ?";

    private final HashMap<Integer, TableInfo> _tables = new HashMap<Integer, TableInfo>();
    private final HashMap<Integer, MutexSemaphoreInfo> _mutexSemaphores = new HashMap<Integer, MutexSemaphoreInfo>();
    private final HashSet<Integer> _pendingTableIDs = new HashSet<Integer>();
    private final HashSet<Integer> _pendingMutexSemaphoreIDs = new HashSet<Integer>();

    ObjectIDToNameMap() {
    }

    /**
     * Reads a map from the text that serialize() produced.
     */
    ObjectIDToNameMap(String serialized) throws IOException {
        ObjectReader reader = new ObjectReader(Operations.convertTextToBinary(serialized));
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            _tables.put(reader.readInt(), new TableInfo(reader.readString(), reader.readString()));
        }
        count = reader.readInt();
        for (int i = 0; i < count; i++) {
            _mutexSemaphores.put(reader.readInt(), new MutexSemaphoreInfo(reader.readString(), reader.readString(), reader.readBoolean()));
        }
    }

    /**
     * Returns the names known so far as text, for storing in a trace event property.
     */
    String serialize() {
        try {
            ObjectWriter ow = new ObjectWriter();
            ow.writeInt(_tables.size());
            for (Map.Entry<Integer, TableInfo> entry : _tables.entrySet()) {
                ow.writeInt(entry.getKey());
                ow.writeString(entry.getValue().name);
                ow.writeString(entry.getValue().owner);
            }
            ow.writeInt(_mutexSemaphores.size());
            for (Map.Entry<Integer, MutexSemaphoreInfo> entry : _mutexSemaphores.entrySet()) {
                ow.writeInt(entry.getKey());
                ow.writeString(entry.getValue().name);
                ow.writeString(entry.getValue().owner);
                ow.writeBoolean(entry.getValue().isSemaphore);
            }
            return Operations.convertBinaryToText(ow.getByteArray());
        } catch (IOException ex) {
            // Writing to memory does not fail.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Queues a table ID for the next lookup, unless its name is known.
     */
    void addTableID(int tableID) {
        if (!_tables.containsKey(tableID)) {
            _pendingTableIDs.add(tableID);
        }
    }

    /**
     * Queues a mutex semaphore ID for the next lookup, unless its name is known.
     */
    void addMutexSemaphoreID(int id) {
        if (!_mutexSemaphores.containsKey(id)) {
            _pendingMutexSemaphoreIDs.add(id);
        }
    }

    /**
     * Looks up the queued IDs on the statement's connection. Each ID is tried once; one the server
     * does not know, or a failed query, leaves it unnamed.
     */
    void lookupObjectIDs(Statement stmt) {
        if (_pendingTableIDs.isEmpty() && _pendingMutexSemaphoreIDs.isEmpty()) {
            return;
        }
        try {
            if (!_pendingTableIDs.isEmpty()) {
                try (PreparedStatement ps = stmt.getConnection().prepareStatement(TABLE_QUERY)) {
                    for (int id : _pendingTableIDs) {
                        ps.setInt(1, id);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                _tables.put(id, new TableInfo(rs.getString(1), rs.getString(2)));
                            }
                        }
                    }
                }
            }
            if (!_pendingMutexSemaphoreIDs.isEmpty()) {
                try (PreparedStatement ps = stmt.getConnection().prepareStatement(MUTEX_SEMAPHORE_QUERY)) {
                    for (int id : _pendingMutexSemaphoreIDs) {
                        ps.setInt(1, id);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                _mutexSemaphores.put(id, new MutexSemaphoreInfo(rs.getString(1), rs.getString(2),
                                                                                "SEMAPHORE".equalsIgnoreCase(rs.getString(3))));
                            }
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            // The names stay unknown.
        }
        _pendingTableIDs.clear();
        _pendingMutexSemaphoreIDs.clear();
    }

    /**
     * @return the table's name, or null if it is not known
     */
    TableInfo lookupTable(int tableID) {
        return _tables.get(tableID);
    }

    /**
     * @return the mutex or semaphore's name, or null if it is not known
     */
    MutexSemaphoreInfo lookupMutexSemaphore(int id) {
        return _mutexSemaphores.get(id);
    }
}
