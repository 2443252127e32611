package com.pribera.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationsBaselineTest {

    @TempDir
    File dir;

    @Test
    void savedBaselineIsReportedWhenTheFileIsOpened() throws Exception {
        // A live session with a baseline is saved as Save As does it.
        File file = new File(dir, "session.sqlap");
        Operations live = new Operations(true);
        live.open(file, null);
        SwingUtilities.invokeAndWait(() -> {
            Vector<ProfilingSummaryData> summary = new Vector<ProfilingSummaryData>();
            summary.add(new ProfilingSummaryData(ProfilingLineData.Type.FUNCTION, "f", "DBA", 3, 1, null, null, null));
            live.updateProfilingData(summary, new Vector<ProfilingLineData>(), new ProfilingSource());
            live.setAsBaseline();
        });
        live.prepareForCopying();
        live.close();

        // The window opens the file, adds its listeners, then replays the profiling data.
        Operations ops = new Operations(false);
        ops.open(file, null);
        boolean[] hasBaseline = new boolean[1];
        ops.addListener(new Operations.Listener() {
            public void allOperationsRemoved() {}
            public void operationsAdded(int firstIndex, int lastIndex) {}
            public void operationUpdated(int index, Operation op) {}
            public void handleIOException(String err, IOException ex) {}
            public void connectionAdded(int connectionID) {}
            public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource source, boolean baseline) {
                hasBaseline[0] = baseline;
            }
        });
        ops.notifyProfilingDataListeners();
        assertTrue(hasBaseline[0]);
        ops.close();
    }
}
