/*
 * Checks ETDReader against byte streams built with EtdFile: the magic prefix followed by encoded
 * records, read one at a time until getNextRecord returns null. The first test covers field access
 * and skipping. The second shows that a file cut inside its last record ends in EOFException
 * rather than a partial record.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.server.EtdFile;

class ETDReaderTest {
	/**
	 * Pairs the arguments as name, value, name, value into an order-keeping map. An odd count
	 * fails with ArrayIndexOutOfBoundsException on the last name.
	 */
	private static Map<String, Object> fields(Object... nameValues) {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (int i = 0; i < nameValues.length; i += 2)
			fields.put((String) nameValues[i], nameValues[i + 1]);
		return fields;
	}

	/** A file holding a connect, a block with an unsigned row id and a NULL field, and a user event. */
	private static byte[] file() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(EtdFile.MAGIC);
		out.write(EtdFile.encode("SYS_RLL_Connect", 1000L, fields("conn_id", 7, "user", "DBA", "dbn", "demo")));
		// The row id exceeds Long.MAX_VALUE, so it fits only in a BigInteger, and blocked_on_conn
		// is a NULL field.
		out.write(EtdFile.encode("SYS_RLL_ConnectionBlock", 2000L, fields("conn_id", 8L, "lock_type", (long) 'T',
				"lock_row_id", new BigInteger("18446744073709551615"), "blocked_on_conn", null)));
		out.write(EtdFile.encode("MyEvent", 3000L, fields("text", "a,b'c", "n", -5)));
		return out.toByteArray();
	}

	@Test
	void recordsAreReadBackFieldByFieldAndSkipped() throws Exception {
		ETDReader reader = new ETDReader(new ByteArrayInputStream(file()));
		ETDReader.Record connect = reader.getNextRecord();
		ETDReader.Record block = reader.getNextRecord();
		ETDReader.Record user = reader.getNextRecord();
		assertNull(reader.getNextRecord());
		reader.close();

		// Record numbers start at 0 and follow the stream order.
		assertEquals(0, connect.recordNumber);
		assertEquals("SYS_RLL_Connect", connect.eventName);
		assertEquals(1000L, connect.timestamp);
		assertEquals(7, connect.getLongField("conn_id"));
		assertEquals("demo", connect.getStringField("dbn"));

		assertEquals(1, block.recordNumber);
		assertEquals('T', (char) block.getIntField("lock_type"));
		assertEquals(new BigInteger("18446744073709551615"), block.getBigIntegerField("lock_row_id"));
		assertEquals(BigInteger.valueOf(8), block.getBigIntegerField("conn_id"));
		assertNull(block.getStringField("blocked_on_conn"));
		// A NULL field and a field that is absent both read as 0 through getLongField.
		assertEquals(0, block.getLongField("blocked_on_conn"));
		assertEquals(0, block.getLongField("absent"));
		// getAllFields turns values into strings, writing the large row id in decimal.
		assertEquals("18446744073709551615", block.getAllFields().getProperty("lock_row_id"));
		assertEquals(3, block.getAllFields().size());   // the NULL field is left out

		// Commas and apostrophes in a value come back unchanged.
		assertEquals("a,b'c", user.getAllFields().getProperty("text"));
		assertEquals("-5", user.getAllFields().getProperty("n"));

		reader = new ETDReader(new ByteArrayInputStream(file()));
		// Skipping 2 of the 3 records leaves record number 2 next. Skipping 5 runs past the end
		// without error, and the next read returns null.
		reader.skipRecords(2);
		assertEquals(2, reader.getNextRecord().recordNumber);
		reader = new ETDReader(new ByteArrayInputStream(file()));
		reader.skipRecords(5);
		assertNull(reader.getNextRecord());
	}

	@Test
	void truncatedLastRecordIsNeverReturned() throws Exception {
		byte[] whole = file();
		// Cut inside the body of the last record, and inside its length
		int lastLength = EtdFile.encode("MyEvent", 3000L, fields("text", "a,b'c", "n", -5)).length;
		for (int cut : new int[] { 3, lastLength - 2 }) {
			// Keeps the first two records whole and only cut bytes of the last one, so the first
			// two still read normally.
			ETDReader reader = new ETDReader(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - lastLength + cut)));
			assertEquals("SYS_RLL_Connect", reader.getNextRecord().eventName);
			assertEquals("SYS_RLL_ConnectionBlock", reader.getNextRecord().eventName);
			assertThrows(EOFException.class, reader::getNextRecord);
		}
		// Comparing MAGIC with the first 4 bytes also shows that MAGIC is 4 bytes long, so neither
		// cut reaches it.
		assertArrayEquals(EtdFile.MAGIC, Arrays.copyOf(whole, 4));
	}
}
