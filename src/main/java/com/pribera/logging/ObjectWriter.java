package com.pribera.logging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Collects serialized data in memory as plain big-endian bytes, with no stream header, so that
 * Operations can patch the record size into the bytes it gets back. Strings have no length limit.
 */
class ObjectWriter extends DataOutputStream {

    ObjectWriter() {
        super(new ByteArrayOutputStream());
    }

    /**
     * Writes a string as its UTF-8 length and bytes; null is written as length -1.
     */
    void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeInt(bytes.length);
            write(bytes);
        }
    }

    /**
     * Writes the count of properties and then each name and value; null is written as count -1.
     */
    void writeProperties(Properties properties) throws IOException {
        if (properties == null) {
            writeInt(-1);
        } else {
            writeInt(properties.size());
            for (String name : properties.stringPropertyNames()) {
                writeString(name);
                writeString(properties.getProperty(name));
            }
        }
    }

    /**
     * Returns exactly the bytes written so far.
     */
    byte[] getByteArray() {
        return ((ByteArrayOutputStream)out).toByteArray();
    }
}
