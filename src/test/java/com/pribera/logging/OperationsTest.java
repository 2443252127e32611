/*
 * Round-trips a profiling session through an Operations file and checks that damaged or foreign
 * files are refused. recordSession feeds a live Operations as ETDProcessor would: it ends
 * operations through setEndTime, resolves object IDs from an H2 in-memory catalog and calls
 * prepareForCopying. It returns the operations that should be written, sorted. The first test
 * reopens the file and compares each operation, the rebuilt connection data, the object names and
 * the server load figures. The second builds truncated files and hand-written headers with
 * writeHeader.
 */
package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationsTest {

    @TempDir
    File dir;

    /**
     * Builds the one-entry Properties that an event's fields are given as.
     */
    private static Properties props(String name, String value) {
        Properties p = new Properties();
        p.setProperty(name, value);
        return p;
    }

    /**
     * A live session as ETDProcessor records it: operations are added, completed through
     * Operations.setEndTime (which writes them), and the copy is prepared as Save As does.
     */
    private List<Operation> recordSession(Operations ops) throws Exception {
        // Collects every operation that should reach the file. Anything left out, such as the
        // still-running statement on connection 6, must be missing after reopening.
        List<Operation> completed = new ArrayList<Operation>();
        ConnectOperation connect = new ConnectOperation(ops, 1000);
        ops.addOperation(1, connect);
        connect.setUser("alice");
        connect.setDBName("demo");
        ops.setEndTime(1, connect, 1010);
        completed.add(connect);
        UserTraceOperation options = new UserTraceOperation(ops, 1011, "SQLAProfiler_ConnectionOptions",
            props("parms", "Name,app1,AppInfo,EXE=app;PID=42"));
        ops.addOperation(1, options);
        completed.add(options);

        PrepareStatementOperation prepare = new PrepareStatementOperation(ops, 1020, "select *\n from t where a = :?");
        ops.addOperation(1, prepare);
        prepare.setStatementHandle(7);
        // Handle 7 is registered with the Operations. The drop, which is given only the handle,
        // still shows the prepare's SQL in its title after reopening.
        ops.notifyOperationStatementHandleSet(prepare, 7);
        ops.setEndTime(1, prepare, 1021);
        ExecutePreparedStatementOperation execute = new ExecutePreparedStatementOperation(ops, 1030, 7, prepare);
        ops.addOperation(1, execute);
        execute.setParameter(1, "42");
        execute.setStatementExecutionStart(1030);
        execute.setStatementExecutionEnd(1035);
        ops.setEndTime(1, execute, 1040);
        DropPreparedStatementOperation drop = new DropPreparedStatementOperation(ops, 1050, 7, null);
        ops.addOperation(1, drop);
        ops.setEndTime(1, drop, 1051);
        completed.add(prepare);
        completed.add(execute);
        completed.add(drop);

        ExecuteStatementOperation update = new ExecuteStatementOperation(ops, 1060, "update t set a = 1");
        ops.addOperation(1, update);
        update.setStatementPreparationStart(1060);
        update.setStatementExecutionStart(1062);
        // Connection 2 blocks this update on object 5, which the catalog below names orders.
        update.addBlockingInterval(1063, 2, 'T', 5, 9);
        update.getCurrentBlockingInterval().endTime = 1070;
        update.addStoredProcedureStatement(1071, 1072, null, 3, "call p()");
        update.addTriggerStatement(1073, 1074, "tr", 1, "insert into log values (1)");
        // The plan is over 70000 characters and must come back whole in the reopened operation's
        // toString.
        update.setTextPlan("plan " + "x".repeat(70000));
        update.addCursorHandle(11);
        // Two fetch start and end pairs are recorded on the same statement.
        update.setStatementFetchStart(1080);
        update.setStatementFetchEnd(1085);
        update.setStatementFetchStart(1090);
        update.setStatementFetchEnd(1091);
        ops.setEndTime(1, update, 1100);
        completed.add(update);
        // The disconnect is added without setEndTime, yet it is still expected in the file.
        DisconnectOperation disconnect = new DisconnectOperation(ops, 1600, "alice", "demo");
        ops.addOperation(1, disconnect);
        completed.add(disconnect);

        // Started first but completed later, so it is written after the operations above; it
        // blocked on a mutex semaphore until it ended.
        IncompleteExecuteStatementOperation running = new IncompleteExecuteStatementOperation(ops, 900, "select 1");
        ops.addOperation(2, running);
        UserTraceOperation options2 = new UserTraceOperation(ops, 901, "SQLAProfiler_ConnectionOptions", props("parms", "Name,batch"));
        ops.addOperation(2, options2);
        completed.add(options2);
        // Object 8 is the semaphore named gate in the catalog below, and the reopened file reports
        // it as a semaphore.
        running.addBlockingInterval(902, 1, 'M', 8, -1);
        ops.setEndTime(2, running, 1200);
        completed.add(running);

        DatabaseEventOperation event = new DatabaseEventOperation(ops, "nightly", 1300);
        ops.addOperation(3, event);
        event.addStatement(1301, 4, "message 'x'");
        event.setLastStatementTime(1302);
        ops.setEndTime(3, event, 1310);
        InternalServerOperation checkpoint = new InternalServerOperation(ops, 1400, "SYS_Task_CheckpointBegin", props("dbname", "demo"));
        ops.addOperation(4, checkpoint);
        ops.setEndTime(4, checkpoint, 1500);
        completed.add(event);
        completed.add(checkpoint);

        ConnectOperation failed = new ConnectOperation(ops, 1650);
        ops.addOperation(5, failed);
        failed.setError(-103, "Invalid user ID or password");
        ops.setEndTime(5, failed, 1651);
        completed.add(failed);

        ConsoleMessageOperation console = new ConsoleMessageOperation(ops, 1700, ConsoleMessageOperation.Type.WARNING, "low disk");
        WebServerMessageOperation web = new WebServerMessageOperation(ops, 1800, "GET /");
        UserTraceOperation trace = new UserTraceOperation(ops, 1900, "myEvent", props("k", "v"), 50);
        for (Operation op : new Operation[] { console, web, trace }) {
            ops.addOperation(-1, op);
            completed.add(op);
        }
        Properties kpi = new Properties();
        kpi.setProperty("cpu", "50");
        kpi.setProperty("diskIO", "3");
        kpi.setProperty("networkIO", "4");
        kpi.setProperty("activeReq", "2");
        // The cpu, diskIO, networkIO and activeReq fields are what KPIProcessor reads back after
        // reopening; cpu 50 is checked there.
        UserTraceOperation basicStats = new UserTraceOperation(ops, 2000, "SQLAProfiler_BasicStats", kpi);
        ops.addOperation(-1, basicStats);
        completed.add(basicStats);

        // Still running when the session ends: never written.
        ops.addOperation(6, new ExecuteStatementOperation(ops, 2100, "waitfor delay '1:00'"));

        // ETDProcessor looks the scheduled object IDs up on its connection.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            // An H2 in-memory database provides the SYS catalog tables, so lookupObjectIDs can
            // resolve table 5 and semaphore 8, both owned by user 1 (DBA).
            Statement s = c.createStatement();
            s.execute("create schema SYS");
            s.execute("create table SYS.SYSUSER(user_id int, user_name varchar(128))");
            s.execute("create table SYS.SYSTAB(table_id int, table_name varchar(128), creator int)");
            s.execute("create table SYS.SYSMUTEXSEMAPHORE(mutex_semaphore_id int, name varchar(128), owner int, type varchar(10))");
            s.execute("insert into SYS.SYSUSER values (1, 'DBA')");
            s.execute("insert into SYS.SYSTAB values (5, 'orders', 1)");
            s.execute("insert into SYS.SYSMUTEXSEMAPHORE values (8, 'gate', 1, 'SEMAPHORE')");
            ops.lookupObjectIDs(s);
        }

        // prepareForCopying adds the copy event of object names, which is why the reopened file
        // holds one operation more than completed.
        ops.prepareForCopying();
        // Sorting puts completed in the order the reopened file returns, starting with connection
        // 2's statement at 900.
        Collections.sort(completed);
        return completed;
    }

    @Test
    void sessionIsWrittenAndOpenedAgain() throws Exception {
        File file = new File(dir, "session.sqlap");
        Operations live = new Operations(true);
        live.open(file, null);
        List<Operation> completed = recordSession(live);
        List<String> expected = new ArrayList<String>();
        for (Operation op : completed) {
            expected.add(op.toString());
        }
        live.close();

        Operations ops = new Operations(false);
        ops.open(file, null);
        // KPIProcessor fills its data in the background, hence the poll further down.
        KPIProcessor kpi = new KPIProcessor(ops);

        // Every completed operation comes back in start order, then the object names' copy event.
        assertEquals(expected.size() + 1, ops.getOperationCount());
        // Comparing toString values checks each operation's details, not just its kind.
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), ops.getOperation(i).toString());
        }

        // The connection data is rebuilt from the operations.
        assertEquals("alice", ops.getUser(1));
        assertEquals("demo", ops.getDatabase(1));
        assertEquals("app1", ops.getConnectionName(1));
        // The connect and disconnect times come from the connect at 1000 and the disconnect at
        // 1600.
        assertEquals(1000, ops.getConnectTime(1));
        assertEquals(1600, ops.getDisconnectTime(1));
        assertEquals(900, ops.getConnectTime(2));
        // In start order, index 0 is the statement at 900, 1 its options at 901 and 2 the connect
        // at 1000. These are followed by the options at 1011, the prepare at 1020, the execute at
        // 1030 (index 5) and the drop at 1050 (index 6).
        assertTrue(ops.getOperation(0) instanceof IncompleteExecuteStatementOperation);
        assertEquals(1, ops.getOperation(2).getConnectionID());
        assertTrue(ops.didConnectFail(5));
        assertFalse(ops.getAllConnectionIDs().contains(6));
        // The execute's SQL comes from its prepare with the line break kept, while the drop's
        // title joins the lines into one.
        assertEquals("select *\n from t where a = :?", ((ExecutePreparedStatementOperation)ops.getOperation(5)).getSQL());
        assertEquals("Drop Prepared Statement: select * from t where a = :?", ops.getOperation(6).getTitleText());
        // Exactly one interval is found, and it starts at the checkpoint's 1400.
        SuboptimalPerformanceInterval[] intervals = ops.getSuboptimalPerformanceIntervals(0, 0);
        assertEquals(1, intervals.length);
        assertEquals(1400, intervals[0].getStartTime());

        // The object names come back from the copy events.
        assertEquals("orders", ops.lookupTableFromID(5).name);
        assertTrue(ops.lookupMutexSemaphoreFromID(8).isSemaphore);

        // The server load strip takes its figures from the statistics events.
        for (int i = 0; i < 50 && kpi.getKPIDataCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(50, kpi.getKPIData(0).cpu);
        ops.close();

        // The options of a connection that was open before profiling, with an odd token count,
        // are ignored.
        Operations odd = new Operations(true);
        odd.open(new File(dir, "odd.sqlap"), null);
        odd.addOperation(3, new UserTraceOperation(odd, 1000, "SQLAProfiler_ConnectionOptions", props("parms", "Name,app3,AppInfo")));
        assertNull(odd.getUser(3));
        odd.close();
    }

    /**
     * Lays out a header as a writeUTF signature followed by five ints. The ints are the format
     * version and the parts 17, 0, 0 and 1062, which come back as the creator version string
     * "17.0.0.1062".
     */
    private static void writeHeader(DataOutputStream out, String signature, int version) throws IOException {
        out.writeUTF(signature);
        out.writeInt(version);
        out.writeInt(17);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1062);
    }

    @Test
    void badFilesAreRefused() throws Exception {
        // An empty file is a new session: it opens, and the first operation writes the header.
        File file = new File(dir, "new.sqlap");
        Operations ops = new Operations(true);
        ops.open(file, null);
        assertEquals(0, ops.getOperationCount());
        // Two records are written so that there is a second record header to cut into below.
        ops.addOperation(-1, new WebServerMessageOperation(ops, 1000, "GET /"));
        ops.addOperation(-1, new WebServerMessageOperation(ops, 2000, "GET /index.html"));
        ops.close();

        // A file cut short in a payload or in a record header is incomplete.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Dropping 3 bytes cuts into the last record's payload.
            raf.setLength(raf.length() - 3);
        }
        assertThrows(EOFException.class, () -> new Operations(false).open(file, null));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // With the header writeHeader lays out (2 + 13 bytes of signature plus five 4-byte
            // ints), the first record starts at 35, and its payload size sits at 39 after the
            // connection int. The new length keeps that record whole, 8 header bytes plus its
            // payload, and adds 4 bytes of the next record's header.
            raf.seek(39);
            raf.setLength(35 + 8 + raf.readInt() + 4);
        }
        assertThrows(EOFException.class, () -> new Operations(false).open(file, null));

        File other = new File(dir, "other.sqlap");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(other))) {
            // Text that is not a session header fails with InvalidFileException, and the exception
            // has no creator version.
            out.writeBytes("# A text file, not a session\n");
        }
        Operations.InvalidFileException ex = assertThrows(Operations.InvalidFileException.class, () -> new Operations(false).open(other, null));
        assertNull(ex.getCreatorVersionString());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(other))) {
            // A file with the signature but format version 2 is refused, and the exception reports
            // the creator version read from the header.
            writeHeader(out, "SQLAServerLog", 2);
        }
        ex = assertThrows(Operations.InvalidFileException.class, () -> new Operations(false).open(other, null));
        assertEquals("17.0.0.1062", ex.getCreatorVersionString());

        // A record of an operation kind this program does not know.
        ObjectWriter payload = new ObjectWriter();
        payload.writeString("FutureOperation");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(other))) {
            writeHeader(out, "SQLAServerLog", 1);
            out.writeInt(-1);
            out.writeInt(payload.size());
            out.write(payload.getByteArray());
        }
        IOException ioex = assertThrows(IOException.class, () -> new Operations(false).open(other, null));
        // The message is the bundle's text with the unknown kind's name filled in.
        assertEquals(LoggingBundle.getBundle().get("ERR_UNKNOWN_OPERATION_IN_OPERATIONS_FILE", "FutureOperation"), ioex.getMessage());
    }
}
