package com.sybase.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SQLUtilsTest {
	@Test
	void quotesAPathAsETDProcessorBuildsItsSQL() {
		String dir = "C:\\tmp\\new\\o'brien";
		assertEquals("call sp_delete_directory('C:\\\\tmp\\\\new\\\\o''brien')",
				"call sp_delete_directory(" + SQLUtils.toSQLString(dir) + ")");
		// Inside a LIKE pattern the wildcards stay as they are.
		assertEquals("file_path like 'C:\\\\tmp\\\\new\\\\o''brien_log%.etd'",
				"file_path like '" + SQLUtils.escapeForSQLString(dir) + "_log%.etd'");
	}
}
