/*
 * Builds a recorded session with seven operations of different kinds, then runs a table of filter
 * expressions through ParsedFilter and checks which operations each one keeps. The connect,
 * options, select and failed operations are on connection 1, the blocked statement is on
 * connection 2, and the warning and trace are on -1. Each case pairs an expression with the labels
 * of the operations expected to pass, joined by single spaces in the order of the all array.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParsedFilterTest {

    @TempDir
    File dir;

    /**
     * Wraps one name and value as Properties for the user trace constructors.
     */
    private static Properties props(String name, String value) {
        Properties p = new Properties();
        p.setProperty(name, value);
        return p;
    }

    @Test
    void filtersKeepTheRightOperations() throws Exception {
        Operations ops = new Operations(true);
        ops.open(new File(dir, "filter.sqlap"), null);
        ConnectOperation connect = new ConnectOperation(ops, 1000);
        ops.addOperation(1, connect);
        connect.setUser("alice");
        ops.setEndTime(1, connect, 1001);
        // The connection options trace carries user alice, name app1 and the AppInfo pairs, which
        // the user=, connectionName and appinfo.exe cases match against.
        UserTraceOperation options = new UserTraceOperation(ops, 1002, "SQLAProfiler_ConnectionOptions",
            props("parms", "UserID,alice,Name,app1,AppInfo,EXE=app;PID=42"));
        ops.addOperation(1, options);
        ExecuteStatementOperation select = new ExecuteStatementOperation(ops, 2000, "select * from orders");
        ops.addOperation(1, select);
        ops.setEndTime(1, select, 5000);
        ExecuteStatementOperation failed = new ExecuteStatementOperation(ops, 7000, "drop table nothing");
        ops.addOperation(1, failed);
        failed.setError(-141, "Table 'nothing' not found");
        ops.setEndTime(1, failed, 7001);
        // This statement is never given an end time, so it stays running, and its blocking
        // interval is never closed; state=running, state=blocked and blockedTime > 0 all pick it
        // for that reason.
        IncompleteExecuteStatementOperation blocked = new IncompleteExecuteStatementOperation(ops, 6000, "update orders set x = 1");
        ops.addOperation(2, blocked);
        blocked.addBlockingInterval(6001, 1, 'T', 5, 1);
        ConsoleMessageOperation warning = new ConsoleMessageOperation(ops, 8000, ConsoleMessageOperation.Type.WARNING, "low disk");
        // Connection -1 keeps the warning and the trace out of the connection=1 and user=ALICE
        // results.
        ops.addOperation(-1, warning);
        // The trailing 50 is the trace's severity, which is why severity<100 keeps only this
        // operation.
        UserTraceOperation trace = new UserTraceOperation(ops, 9000, "myEvent", props("k", "v"), 50);
        ops.addOperation(-1, trace);

        Operation[] all = { connect, options, select, failed, blocked, warning, trace };
        String[] labels = { "connect", "options", "select", "failed", "blocked", "warning", "trace" };
        // The date of select's start, written as the filter's plain-date form; the between case
        // expects all seven operations to fall on that day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(select.getStartTime()));
        // An empty expected string means no operation passes; user=ALICE keeping alice's
        // operations shows the expected match ignores case.
        String[][] cases = {
            { "orders", "select blocked" },
            { "not found", "failed" },
            { "Warning", "warning" },
            { "type=ExecuteStatement", "select failed" },
            { "type=ConsoleMessage, myEvent", "warning trace" },
            { "connection=1", "connect options select failed" },
            { "user=ALICE", "connect options select failed" },
            { "connectionName contains APP appinfo.exe=app", "connect options select failed" },
            { "executionTime >= 3 s", "select blocked" },
            { "blockedTime > 0", "blocked" },
            { "state=running", "blocked" },
            { "state=blocked", "blocked" },
            { "state=failed", "failed" },
            { "severity=warning", "warning" },
            { "severity<100", "trace" },
            // A severity comparison leaves the other criteria in force.
            { "severity<100 state=failed", "" },
            // An operator typed without its number yet is text.
            { "time <=", "" },
            // Two plain dates take in the whole of both days.
            { "between " + day + " and " + day, "connect options select failed blocked warning trace" },
        };
        for (String[] c : cases) {
            ParsedFilter filter = new ParsedFilter(c[0]);
            StringBuilder kept = new StringBuilder();
            for (int i = 0; i < all.length; i++) {
                if (filter.matches(all[i])) {
                    // Spaces go only between labels, so the result has the same form as the
                    // expected string.
                    kept.append(kept.length() == 0 ? "" : " ").append(labels[i]);
                }
            }
            // The expression is the assertion message, so a failure names its case.
            assertEquals(c[1], kept.toString(), c[0]);
        }
        ops.close();
    }
}
