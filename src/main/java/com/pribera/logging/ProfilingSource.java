package com.pribera.logging;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The source text of the profiled procedures, functions, events and triggers, by type, name,
 * owner and table.
 */
class ProfilingSource {

    /**
     * Maps [type, name, owner, table] to the source text.
     */
    private final LinkedHashMap<List<Object>, String> _sources = new LinkedHashMap<List<Object>, String>();

    ProfilingSource() {
    }

    /**
     * Reads the sources from the text that serialize() produced.
     */
    ProfilingSource(String serialized) throws IOException {
        ObjectReader reader = new ObjectReader(Operations.convertTextToBinary(serialized));
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            addSource(ProfilingLineData.readType(reader), reader.readString(), reader.readString(), reader.readString(),
                      reader.readString());
        }
    }

    String serialize() throws IOException {
        ObjectWriter ow = new ObjectWriter();
        ow.writeInt(_sources.size());
        for (Map.Entry<List<Object>, String> entry : _sources.entrySet()) {
            List<Object> key = entry.getKey();
            ow.writeChar(((ProfilingLineData.Type)key.get(0)).code);
            ow.writeString((String)key.get(1));
            ow.writeString((String)key.get(2));
            ow.writeString((String)key.get(3));
            ow.writeString(entry.getValue());
        }
        return Operations.convertBinaryToText(ow.getByteArray());
    }

    void addSource(ProfilingLineData.Type type, String name, String owner, String table, String sourceDefinition) {
        _sources.put(Arrays.<Object>asList(type, name, owner, table), sourceDefinition);
    }

    /**
     * Returns the source text of the object, or null if it is not known.
     */
    String getSource(ProfilingLineData.Type type, String name, String owner, String table) {
        return _sources.get(Arrays.<Object>asList(type, name, owner, table));
    }

    /**
     * Adds the sources of a later fetch, which holds only the sources that changed. They replace
     * the ones held for the same object.
     */
    void merge(ProfilingSource newer) {
        _sources.putAll(newer._sources);
    }
}
