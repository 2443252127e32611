package com.pribera.logging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads back what ObjectWriter wrote. Reading past the end throws EOFException.
 */
class ObjectReader extends DataInputStream {

    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * @param data the bytes to read from offset 0; null, as from a damaged text form, counts as no
     * data at all
     */
    ObjectReader(byte[] data) throws IOException {
        super(new ByteArrayInputStream(checkData(data)));
    }

    private static byte[] checkData(byte[] data) throws IOException {
        if (data == null) {
            throw new EOFException();
        }
        return data;
    }

    String readString() throws IOException {
        int length = readInt();
        if (length == -1) {
            return null;
        }
        if (length < -1 || length > available()) {
            throw new IOException(_bundle.get(LoggingBundleBase.OBJECT_READER_BAD_STRING_LENGTH, length));
        }
        byte[] bytes = new byte[length];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    Properties readProperties() throws IOException {
        int count = readInt();
        if (count == -1) {
            return null;
        }
        Properties properties = new Properties();
        for (int i = 0; i < count; i++) {
            properties.setProperty(readString(), readString());
        }
        return properties;
    }
}
