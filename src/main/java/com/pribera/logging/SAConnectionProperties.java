/*
 * Holds a fixed catalog of named connection properties and builds two filtered views of it when
 * they are first asked for. Each entry has a volatility, a data type and two flags. The private
 * AllProperties array is the only source. getControlProperties keeps the entries whose isControl
 * flag is set. getGraphableProperties keeps the entries that have isValue set and a REAL or
 * INTEGER type. Each view is built on its first call, kept in a static field and returned as is
 * afterwards, so both views hold the same entry objects as the array; volatility is stored on
 * every entry but neither view reads it.
 */
package com.pribera.logging;

import java.util.ArrayList;

/**
 * Used through its static getters. It keeps no per-instance state, since every field it declares
 * is static, and the catalog plus both caches live for as long as the class stays loaded.
 */
class SAConnectionProperties {
	/**
	 * Cache for the control view; null means the list has not been built yet. Static fields are
	 * set in textual order, so this null is assigned before AllProperties. Both getters can only
	 * run after class initialization completes, and by then the array is already filled.
	 */
	private static ArrayList<SAConnectionProperty> _controlProperties = null;
	/**
	 * Cache for the graphable view, with the same rule that null means not yet built. Once set,
	 * this class never resets or replaces it. The view therefore reflects AllProperties as it
	 * stood at the first call, and later edits to an entry's non-final flags or type do not add or
	 * remove list items.
	 */
	private static ArrayList<SAConnectionProperty> _graphableProperties = null;
	
	/**
	 * Returns every catalog entry whose isControl flag is true, in the order those entries hold in
	 * AllProperties. The list is built once by a linear scan and then reused. Every later call
	 * returns the same ArrayList object, so a caller that adds, removes or reorders items changes
	 * the view that all later callers receive.
	 */
	static ArrayList<SAConnectionProperty> getControlProperties() {
		// Whether to build depends on the null check, not on emptiness. If no entry were a
		// control, the empty list would still be cached and the scan would never run again.
		if (_controlProperties == null) {
			// The new list goes into the static field first, and the loop below then adds straight
			// into that cached list.
			_controlProperties = new ArrayList<SAConnectionProperty>();
			// Walks the whole array in index order and tests each entry once. The cost of the
			// first call grows with the catalog size, and the result keeps the array's relative
			// order.
			for (SAConnectionProperty p : AllProperties) {
				// Only this flag decides membership; volatility, data type and isValue are
				// ignored. For example, background_priority is NEVER_LOGGED but has isControl
				// true, so it is included. AppInfo, a STATIC string with isControl false, is left
				// out. ReqStatus, a DYNAMIC string, is included because its isControl flag is set.
				if (p.isControl) {
					// Adds the same object that sits in AllProperties, since only the reference is
					// copied. The view and the array therefore share entries, and a change to an
					// entry's fields shows up through both.
					_controlProperties.add(p);
				}
			}			
		}
		
		// Returns the cached list, whether it was built on this call or an earlier one. Once the
		// getter has run it is never null, though it may be empty.
		return _controlProperties;
	}
	
	/**
	 * Returns the entries that hold a numeric value: isValue must be true and the data type must
	 * be REAL or INTEGER. Like getControlProperties, it builds its list on the first call, keeps
	 * AllProperties order, and returns the same shared ArrayList on every later call, so callers
	 * that change it affect each other.
	 */
	static ArrayList<SAConnectionProperty> getGraphableProperties() {
		// Follows the same null-means-unbuilt rule as the control view. The two caches are
		// independent, so calling one getter never builds or touches the other's list.
		if (_graphableProperties == null) {
			// Creates the list, stores it in the cache first, and then fills it in the loop below.
			_graphableProperties = new ArrayList<SAConnectionProperty>();
			// Scans every catalog entry once in array order, so graphable entries keep the
			// relative order they hold in AllProperties.
			for (SAConnectionProperty p : AllProperties) {
				// Both conditions must hold. ApproximateCPUTime (REAL, isValue true) and BytesSent
				// (INTEGER, isValue true) pass. CurrentProcedure has isValue true but is a STRING,
				// and SessionCreateTime is TIME, so both fail. blocking_timeout is INTEGER but has
				// isValue false, so it also fails. Enum constants are single instances, so ==
				// compares correctly, and a null dataType fails both comparisons without throwing.
				if (p.isValue && (p.dataType == DataType.REAL || p.dataType == DataType.INTEGER)) {
					// Adds the shared entry object itself. Volatility is not checked, so an entry
					// of any volatility is included as long as the two conditions above hold.
					_graphableProperties.add(p);
				}
			}
		}
		
		// The list is non-null after the first completed call. It is empty only if no entry
		// matched, and it stays cached in that state.
		return _graphableProperties;
	}
	
	/**
	 * The volatility categories stored on each entry. Neither filter reads this field, so changing
	 * an entry's volatility changes neither view. STATIC, DYNAMIC and NEVER_LOGGED each appear on
	 * at least one row of the catalog.
	 */
	static enum Volatility {STATIC, DYNAMIC, NEVER_LOGGED};
	/**
	 * The data types an entry can carry. Only REAL and INTEGER count as graphable. STRING and TIME
	 * entries are left out of that view even when isValue is true, as with LastStatement (STRING)
	 * or WaitStartTime (TIME).
	 */
	static enum DataType {REAL, INTEGER, STRING, TIME} ;

	/**
	 * A plain record for one catalog entry. Because it is a static nested class, it holds no
	 * reference to an enclosing instance and can be created inside the static AllProperties
	 * initializer. Its fields are package-visible and not final, so code in the package can change
	 * an entry after construction. Both views hold these same objects, so such a change shows up
	 * in them too.
	 */
	static class SAConnectionProperty {
		/**
		 * The property name as written in the catalog, with its case kept. time_zone_adjustment
		 * and TimeZoneAdjustment are therefore separate entries. No lookup by name happens here,
		 * and nothing checks that names are unique.
		 */
		String name;
		/**
		 * The volatility category. It is only stored; neither getter reads it.
		 */
		Volatility volatility;
		/**
		 * The data type. getGraphableProperties compares it by identity against REAL and INTEGER,
		 * and any other value or null keeps the entry out of that view.
		 */
		DataType dataType;
		/**
		 * Marks the entries that getControlProperties returns; it is the only test that filter
		 * applies.
		 */
		boolean isControl;
		/**
		 * Necessary but not sufficient for the graphable view, which also needs a REAL or INTEGER
		 * data type.
		 */
		boolean isValue;
		
		/**
		 * Copies each argument into its matching field with no checks, so nulls are accepted. A
		 * null dataType would keep the entry out of the graphable view, while a null name or
		 * volatility is never read by the code here. The argument order is name, volatility,
		 * dataType, isControl, isValue. Swapping the two booleans on a row would move that entry
		 * from one view to the other.
		 */
		SAConnectionProperty(String name, Volatility volatility, DataType dataType, boolean isControl, boolean isValue) {
			// The reference is stored as given, with no trimming or change of case.
			this.name = name;
			// Stored as given; no default is substituted when it is null.
			this.volatility = volatility;
			// Stored as given. For rows with isValue true, a REAL or INTEGER value here is what
			// puts the entry into the graphable view.
			this.dataType = dataType;
			// The first boolean argument of each AllProperties row lands here.
			this.isControl = isControl;
			// The last boolean argument lands here. For example, the ApproximateCPUTime row ends
			// in false, true, which gives isControl false and isValue true, so it appears only in
			// the graphable view.
			this.isValue = isValue;
		}
	}
	
	/**
	 * The catalog that both views are filtered from. It is declared after the getters and caches,
	 * but as a static field with an initializer it is filled during class initialization, before
	 * either getter can run. Only the array reference is final; the class could still reassign its
	 * elements. Rows ending in true, false appear in the control view. Rows ending in false, true
	 * appear in the graphable view only when their type is REAL or INTEGER.
	 */
	private static final SAConnectionProperty[] AllProperties = {
		new SAConnectionProperty("allow_nulls_by_default", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("allow_read_client_file", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("allow_snapshot_isolation", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("allow_write_client_file", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansi_blanks", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansi_close_cursors_on_rollback", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansi_permissions", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansi_substring", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansi_update_constraints", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ansinull", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("AppInfo", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("ApproximateCPUTime", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("audit_log", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("auditing", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("auditing_options", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("Authenticated", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("AuthType", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("auto_commit_on_create_local_temp_index", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("background_priority", Volatility.NEVER_LOGGED, DataType.STRING, true, false),
		new SAConnectionProperty("BlockedOn", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("blocking", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("blocking_others_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("blocking_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("BytesReceived", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("BytesReceivedUncomp", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("BytesSent", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("BytesSentUncomp", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheHits", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheRead", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheReadIndInt", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheReadIndLeaf", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheReadTable", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CacheReadWorkTable", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CarverHeapPages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("chained", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("CharSet", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("checkpoint_time", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("cis_option", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("cis_rowset_size", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("ClientLibrary", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("ClientNodeAddress", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("ClientPort", Volatility.STATIC, DataType.INTEGER, false, false),
		new SAConnectionProperty("ClientStmtCacheHits", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ClientStmtCacheMisses", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("close_on_endtrans", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("collect_statistics_on_dml_updates", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Commit", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CommLink", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("CommNetworkLink", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("CommProtocol", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("Compression", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("conn_auditing", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ConnectedTime", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("connection_authentication", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("connection_type", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("continue_after_raiserror", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("conversion_error", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("cooperative_commit_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("cooperative_commits", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("CurrentLineNumber", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CurrentProcedure", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("Cursor", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("CursorOpen", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("database_authentication", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("date_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("date_order", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("db_publisher", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("DBNumber", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("debug_messages", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("dedicated_task", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("default_dbspace", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("default_timestamp_increment", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("delayed_commit_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("delayed_commits", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("disk_sandbox", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("DiskRead", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadHint", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadHintPages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadIndInt", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadIndLeaf", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadTable", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskReadWorkTable", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskSyncRead", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskSyncWrite", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskWaitRead", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskWaitWrite", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskWrite", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskWriteHint", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("DiskWriteHintPages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("divide_by_zero_error", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Encryption", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("escape_character", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("EventName", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("exclude_operators", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("ExprCacheAbandons", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheDropsToReadOnly", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheEvicts", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheHits", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheInserts", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheLookups", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheResumesOfReadWrite", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ExprCacheStarts", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("extended_join_syntax", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("extern_login_credentials", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("fire_triggers", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("first_day_of_week", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("for_xml_null_treatment", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("force_view_creation", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("FullCompare", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("GetData", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("global_database_id", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("HashForcedPartitions", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HashRowsFiltered", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HashRowsPartitioned", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HashWorkTables", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HasSecuredFeature", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("HeapsCarver", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HeapsLocked", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HeapsQuery", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("HeapsRelocatable", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("http_connection_pool_basesize", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("http_connection_pool_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("http_session_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("HttpServiceName", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("IdleTimeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("IndAdd", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("IndLookup", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("integrated_server_name", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("IsDebugger", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("isolation_level", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("java_class_path", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("java_location", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("java_main_userid", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("java_vm_options", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Language", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("LastCommitRedoPos", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LastIdle", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LastPlanText", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("LastReqTime", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("LastStatement", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("LivenessTimeout", Volatility.STATIC, DataType.INTEGER, false, false),
		new SAConnectionProperty("lock_rejected_rows", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("LockCount", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LockIndexID", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LockName", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LockRowID", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("LockTableOID", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("log_deadlocks", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("LogFreeCommit", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("login_mode", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("login_procedure", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("LoginTime", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("LogWrite", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("materialized_view_optimization", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("max_client_statements_cached", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_connections", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_cursor_count", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_hash_size", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("max_plans_cached", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_priority", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("max_query_tasks", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_recursive_iterations", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_statement_count", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("max_temp_space", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("MessageReceived", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("min_password_length", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("min_role_admins", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("Name", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("NcharCharSet", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("nearest_century", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("NodeAddress", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("non_keywords", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Number", Volatility.STATIC, DataType.INTEGER, false, false),
		new SAConnectionProperty("NumLocalTempTables", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("odbc_describe_binary_as_varbinary", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("odbc_distinguish_char_and_varchar", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("oem_string", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("on_charset_conversion_failure", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("on_tsql_error", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("optimization_goal", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("optimization_level", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("optimization_workload", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("OSUser", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("PacketSize", Volatility.STATIC, DataType.INTEGER, false, false),
		new SAConnectionProperty("PacketsReceived", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("PacketsReceivedUncomp", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("PacketsSent", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("PacketsSentUncomp", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ParentConnection", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("pinned_cursor_percent_of_cache", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("post_login_procedure", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("precision", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("prefetch", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Prepares", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("PrepStmt", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("preserve_source_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("prevent_article_pkey_update", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("priority", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Progress", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("progress_messages", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("query_mem_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("QueryBypassed", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryBypassedCosted", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryBypassedHeuristic", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryBypassedOptimized", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryCachedPlans", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryCachePages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryDescribedBypass", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryDescribedOptimizer", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryHeapPages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryJHToJNLOptUsed", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryLowMemoryStrategy", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemActiveCurr", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemGrantFailed", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemGrantGranted", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemGrantRequested", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemGrantWaited", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryMemGrantWaiting", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryOpened", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryOptimized", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryReused", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryRowsFetched", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("QueryRowsMaterialized", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("quoted_identifier", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("read_past_deleted", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("recovery_time", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("RecursiveIterations", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("RecursiveIterationsHash", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("RecursiveIterationsNested", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("RecursiveJNLMisses", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("RecursiveJNLProbes", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("remote_idle_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("replicate_all", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("ReqCountActive", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ReqCountBlockContention", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ReqCountBlockIO", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ReqCountBlockLock", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ReqCountUnscheduled", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("ReqStatus", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("ReqTimeActive", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("ReqTimeBlockContention", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("ReqTimeBlockIO", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("ReqTimeBlockLock", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("ReqTimeUnscheduled", Volatility.DYNAMIC, DataType.REAL, false, true),
		new SAConnectionProperty("ReqType", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("request_timeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("RequestsReceived", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("reserved_keywords", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("return_date_time_as_string", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("Rlbk", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("rollback_on_deadlock", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("RollbackLogPages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("row_counts", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("scale", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("secure_feature_key", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("ServerNodeAddress", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("ServerPort", Volatility.STATIC, DataType.INTEGER, false, false),
		new SAConnectionProperty("SessionCreateTime", Volatility.DYNAMIC, DataType.TIME, false, true),
		new SAConnectionProperty("SessionID", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("SessionLastTime", Volatility.DYNAMIC, DataType.TIME, false, true),
		new SAConnectionProperty("SessionTimeout", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("SnapshotCount", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("sort_collation", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("SortMergePasses", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("SortRowsMaterialized", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("SortRunsWritten", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("SortSortedRuns", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("SortWorkTables", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("sql_flagger_error_level", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("sql_flagger_warning_level", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_asbinary_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_astext_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_asxml_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_describe_type", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_interpolation", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("st_geometry_on_invalid", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("StatementDescribes", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("StatementPostAnnotates", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("StatementPostAnnotatesSimple", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("StatementPostAnnotatesSkipped", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("string_rtruncation", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("subsume_row_locks", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("suppress_tds_debugging", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("synchronize_mirror_on_commit", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("tds_empty_string_is_null", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("temp_space_limit_check", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("TempFilePages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("TempTablePages", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("time_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("time_zone", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("time_zone_adjustment", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("timestamp_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("timestamp_with_time_zone_format", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("TimeZoneAdjustment", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("TransactionStartTime", Volatility.DYNAMIC, DataType.TIME, false, true),
		new SAConnectionProperty("truncate_timestamp_values", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("trusted_certificates_file", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("tsql_outer_joins", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("tsql_variables", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("UncommitOp", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("updatable_statement_isolation", Volatility.DYNAMIC, DataType.INTEGER, true, false),
		new SAConnectionProperty("update_statistics", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("upgrade_database_capability", Volatility.NEVER_LOGGED, DataType.STRING, false, false),
		new SAConnectionProperty("user_estimates", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("UserAppInfo", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("UserDefinedCounterRate01", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRate02", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRate03", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRate04", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRate05", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRaw01", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRaw02", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRaw03", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRaw04", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserDefinedCounterRaw05", Volatility.DYNAMIC, DataType.INTEGER, false, true),
		new SAConnectionProperty("UserID", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("UtilCmdsPermitted", Volatility.STATIC, DataType.STRING, false, false),
		new SAConnectionProperty("uuid_has_hyphens", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("verify_password_function", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("wait_for_commit", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("WaitStartTime", Volatility.DYNAMIC, DataType.TIME, false, true),
		new SAConnectionProperty("WaitType", Volatility.DYNAMIC, DataType.STRING, false, true),
		new SAConnectionProperty("webservice_namespace_host", Volatility.DYNAMIC, DataType.STRING, true, false),
		new SAConnectionProperty("webservice_sessionid_name", Volatility.DYNAMIC, DataType.STRING, true, false)
	};
	
}
