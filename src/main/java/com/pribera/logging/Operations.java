package com.pribera.logging;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.lang.ref.SoftReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A collection of {@link Operation}s.
 * 
 */
class Operations {

    /**
     * i18n support.
     */
    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * The string at the beginning of every server log file.
     */
    private static final String SIGNATURE = "SQLAServerLog";

    /**
     * The version of the file format that we understand.
     */
    private static final int FILE_FORMAT_VERSION = 1;

    /**
     * The name of the trace event used for the object ID to name map.
     */
    private final String OBJECT_ID_TO_NAME_MAP_TRACE_EVENT_NAME = "SQLAProfiler_ObjectIDToNameMap";

    /**
     * The name of the trace event used for profiling data.
     */
    private final String PROFILING_DATA_TRACE_EVENT_NAME = "SQLAProfiler_ProfilingData";

    /**
     * The cache of Operation objects. Since each CacheElement contains a
     * SoftReference, all objects in the cache can be garbage collected at any
     * time, so long as no one else has a strong reference to them. Contains
     * CacheElement instances.
     */
    private ArrayList<CacheElement> _cache;

    /**
     * An entry in the cache.
     */
    private static class CacheElement {
        /**
         * A reference to an {@link Operation}. If non-null, the object has been
         * loaded. If null, it has not been loaded, and the CacheElement only
         * contains the offset of the Operation in the backing file.
         */
        SoftReference<Operation> reference;

        /**
         * The offset of the {@link Operation} in the backing file.
         */
        long offset;

        /**
         * Constructor
         * 
         * @param ref
         *            the reference.
         * @param off
         *            the offset.
         */
        CacheElement(SoftReference<Operation> ref, long off) {
            // An offset of -1 means the operation has not been written yet. setEndTime() replaces
            // it with the record offset once the operation is written.
            reference = ref;
            offset = off;
        }
    }

	/**
	 * Maps Integers (connection IDs) to a {@link ConnectionData} structure, which
	 * contains information about a single connection and stores the indexes of the
	 * all {@link Operation}s executed over the connection.
	 */
	private Map<Integer,ConnectionData> _connectionIDToConnectionDataMap = new HashMap<Integer,ConnectionData>();

    /**
     * An index into the cache of the Operation with information about the logging options.
     */
    private int _loggingOptionsOperationIndex = -1;

    /**
     * {@code true} if we are logging from a live server; false if we are
     * simply looking at an operations file that was produced earlier.
     */
    private boolean _isConnected;

    /**
     * The file containing serialized Operation objects produced by the trace.
     */
    private File _operationsFile;

    /**
     * The RandomAccessFile serializing Operations to disk.
     */
    private RandomAccessFile _raf;

    /**
     * Whether we are currently in the process of restoring an operations file. If so, we suppress
     * UI updates.
     */
    private boolean _isLoading;

    /**
     * Maps object ids (int) to table, procedure, trigger, or other SQL object
     * names.
     */
    private ObjectIDToNameMap _objectIDToNameMap = new ObjectIDToNameMap();

    /**
     * The profiling data, or null if there hasn't been any. 
     */
    private Vector<ProfilingSummaryData> _profilingSummaryData;

    /**
     * The profiling data, or null if there hasn't been any.
     */
    private Vector<ProfilingLineData> _profilingLineData;

    /**
     * The source of the profiling data, or null if there hasn't been any.
     */
    private ProfilingSource _profilingSource;

    /**
     * The "baseline" profiling summary data.
     */
    private Vector<ProfilingSummaryData> _profilingBaselineSummaryData;
    
    /**
     * The "baseline" profiling line data.
     */
    private Vector<ProfilingLineData> _profilingBaselineLineData;

    /**
     * The list of Listener objects.
     */
    private ArrayList<Listener> _listeners;

    /**
     * The exception thrown if the file is not one we know how to process.
     */
    class InvalidFileException extends IOException {
        /**
         * Null when the signature did not match. Otherwise it holds the creator version from the
         * header, as major.minor.build.revision.
         */
        private String _creatorVersionString;

        InvalidFileException(String creatorVersion) {
            _creatorVersionString = creatorVersion;
        }

        String getCreatorVersionString() {
            return _creatorVersionString;
        }
    }

    /**
     * The exception thrown if the file contains invalid data at an offset.
     */
    class CorruptFileException extends IOException {
        /**
         * offset is the start of the record header.
         */
        CorruptFileException(long offset) {
            super("The file could not be read because it contained invalid data in the logged operation at offset " + offset);
        }
    }

    /**
     * Constructor.
     * 
     * @param isConnected
     *            {@code true} if we're monitoring the server; {@code false}
     *            if we're not.
     */
    Operations(boolean isConnected) {
        // addOperation() throws IllegalStateException until open() succeeds.
        _isConnected = isConnected;
        _cache = new ArrayList<CacheElement>();
    }

    /**
     * Opens an existing server log file.
     * 
     * @param file
     *            the file.
     * @param callback
     *            if not null, called periodically with the percentage
     *            complete information for display to the user.
     * @throws IOException
     *             if the file can't be read.
     * @throws InvalidFileException
     *             if the file is not one we understand.
     */
    synchronized void open(File file, OpenFileProgressCallback callback) throws IOException, InvalidFileException {
        // Drops the operations, connection data and intervals of any previous file before reading.
        clearCache();

        try {
            _operationsFile = file;
            // "rw" creates the file when it does not exist. An empty file is valid and gets its
            // header on the first write.
            _raf = new RandomAccessFile(file, "rw");

            // A zero-length file has no header yet. writeOperationToDisk() writes the header when
            // the first operation is saved.
            if (_raf.length() > 0) {
                // The header is a writeUTF signature (2-byte length plus 13 bytes), the format
                // version and four creator-version ints, 35 bytes in all, as written by
                // writeOperationToDisk().
                String signature;
                try {
                    signature = _raf.readUTF();
                } catch (EOFException | UTFDataFormatException e) {
                    // Another kind of file: its first bytes are no signature's length and text.
                    signature = null;
                }
                if (!SIGNATURE.equals(signature)) {
                    // A null creator version tells the caller that the signature itself did not
                    // match.
                    throw new InvalidFileException(null);
                }

                // All five ints are read before the version check, so a mismatch can report the
                // creator version.
                int formatVersion = _raf.readInt();
                int creatorMajor = _raf.readInt();
                int creatorMinor = _raf.readInt();
                int creatorBuild = _raf.readInt();
                int creatorRevision = _raf.readInt();
                if (formatVersion != FILE_FORMAT_VERSION) {
                    throw new InvalidFileException("" + creatorMajor + "." + creatorMinor + "." + creatorBuild + "." + creatorRevision);
                }

                long offset = _raf.getFilePointer();
                try {
                    // While _isLoading is set the notifier never starts its timer, so events
                    // queued during the scan wait for the single added event below.
                    _isLoading = true;
                    readOperationOffsets(offset, callback);
                } finally {
                    _isLoading = false;
                }

                // One event covers every loaded operation. It also starts the timer that flushes
                // connection events queued during the scan.
                if (!_cache.isEmpty()) {
                    fireOperationsAddedEvent(0, _cache.size() - 1);
                }
            } else if (callback != null) {
                callback.notifyDone();
            }
        } catch (IOException ex) {
            // Any failure, including an invalid header, leaves no file open. addOperation() then
            // throws IllegalStateException.
            if (_raf != null) {
                _raf.close();
            }
            _raf = null;
            _operationsFile = null;
            // The progress display is told the load has ended even when it failed.
            if (callback != null) {
                callback.notifyDone();
            }
            throw ex;
        }
    }

    /**
     * Closes the file. After calling this method, calls to addOperation() will
     * throw IllegalStateException.
     */
    synchronized void close() {
        // Repeated calls do nothing once the file is closed.
        if (_raf != null) {
            // The cache is cleared before the file goes away, so no element is left pointing at a
            // record of a closed file.
            clearCache();
            // Locking _raf waits for any read or write in progress. An error on close is ignored,
            // and the reference is dropped either way.
            synchronized (_raf) {
                try {
                    _raf.close();
                } catch (IOException ex) {
                }
                _raf = null;
            }
            _operationsFile = null;
            // The index referred to the cache that was just cleared.
            _loggingOptionsOperationIndex = -1;
        }
    }

    /**
     * Quickly scans the file and calculates the offsets of each Operations. This
     * also set the index in each {@link ConnectionData} object.
     * 
     * @param offset
     *            the offset to start reading from.
     * @param callback
     *            if not null, called periodically with the percentage
     *            complete information for display to the user.
     */
    private void readOperationOffsets(long offset, OpenFileProgressCallback callback) throws IOException {
    	// Offsets are read only into an empty cache, and open() clears the cache first.
    	assert _cache.size() == 0;
        long fileLength = _raf.length();

        long pos = offset;
        int prevProgress = 0;

        // The whole file is mapped read-only once for this scan, while later reads of single
        // operations go through _raf. Record positions are the same in both, so the offsets kept
        // here stay valid for readOperationFromDisk().
        ByteBuffer bb = _raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
        // Skips the header. offset is the file pointer after open() read the header.
        bb.position((int)pos);
        while (pos < fileLength) {
            if (callback != null) {
                // Notify progress if the current percentage has changed.
                int curProgress = (int) (pos * 100 / fileLength);
                // pos stays below fileLength inside the loop, so reported values run from 0 to 99
                // and each is sent only once. 0 is never sent because prevProgress starts at 0. At
                // pos 512 of 2048 the value is 25.
                if (curProgress != prevProgress) {
                    callback.notifyProgress(curProgress);
                    prevProgress = curProgress;
                }
            }

            // Each record is a connection ID int, a payload size int and then the payload. Both
            // ints are big-endian, matching the bytes writeOperationToDisk() patches in. A file
            // that ends inside them is incomplete.
            if (pos + 8 > fileLength) {
                throw new EOFException();
            }
            int connID = bb.getInt();
            int objSize = bb.getInt();

            // The bound check leaves out the 8 header bytes. A payload that runs past the end by
            // up to 8 bytes is therefore caught by the underflow handler below rather than here.
            if (objSize < 0 || pos + objSize > fileLength) {
                throw new CorruptFileException(pos);
            }
            byte[] bytes = new byte[objSize];
            try {
                bb.get(bytes);
            } catch (BufferUnderflowException e) {
                throw new EOFException();
            }
            // Deserialized here to find its sort position and to pick up trace-event side effects.
            // The soft reference below lets it be collected and reread later.
            Operation op = Operation.deserialize(this, bytes);

            // If the operations are out of order, we could in theory have a problem with
            // how we maintain the indices table in each ConnectionData as we add an operation.
            // So we have to find the correct place to add it, searching backwards from the end.
            int index = 0;
            // Walks back from the newest element and inserts just after the first one that
            // compares strictly lower, meaning compareTo() returns exactly -1. With ordered keys
            // 1, 3 and 5 and a new 4, the walk skips 5, stops at 3 and inserts at index 2.
            // Elements that cannot be read (null) are passed over.
            if (!_cache.isEmpty()) {
    	        for (index = _cache.size() - 1; index >= 0; index--) {
    	        	Operation prevOp = getOperation(index);
    	        	if (prevOp != null) {
	    	            if (prevOp.compareTo(op) == -1) {
	    	                index++;
	    	                break;
	    	            }
    	        	}
    	        }
            }
            // The walk runs off the front when no element compares lower, which leaves -1, and the
            // operation then goes first. An operation that compares equal (0) to an existing one
            // is placed before it.
            if (index == -1) {
            	index = 0;
            }
            // pos is the start of the record header, which is where readOperationFromDisk()
            // expects to seek.
            CacheElement element = new CacheElement(new SoftReference<Operation>(op), pos);
            // Inserting shifts every later element up by one, so the indexes kept in the
            // ConnectionData lists must be renumbered before the new operation is registered.
            _cache.add(index, element);

            // Adjust the index numbers in the ConnectionData lists.
        	for (int j = index+1; j < _cache.size(); j++) {
        		// Each element after the insertion point was at j - 1 before the insert. The new
        		// operation is registered with its connection only after this loop, so it is never
        		// renumbered here. Reading an element here may load it from disk.
        		Operation prevOp = getOperation(j);
        		if (prevOp != null) {
        			int prevConnID = prevOp.getConnectionID();
        			ConnectionData connData = _connectionIDToConnectionDataMap.get(prevConnID);
        			if (connData != null) {
        				connData.resetOperationIndex(j - 1, j);
        			}
        		}
        	}

        	// Adjust the index if necessary.
        	if (_loggingOptionsOperationIndex != -1 && index <= _loggingOptionsOperationIndex) {
        		++ _loggingOptionsOperationIndex;
        	}

        	// A connection ID of -1 marks an operation that belongs to no connection, such as the
        	// trace events appended by prepareForCopying(). These stay out of every
        	// ConnectionData.
        	if (connID != -1) {
        		ConnectionData connData = getConnectionData(connID);
        		op.setConnectionID(connID);
        		connData.addOperation(op, index);
        	}
            // Only completed internal server operations feed the intervals. They are fed in file
            // order, not in the sorted cache order.
            if (op instanceof InternalServerOperation && op.getEndTime() != 0) {
                buildSuboptimalPerformanceIntervals(op);
            } else if (op instanceof UserTraceOperation) {
            	String opName = ((UserTraceOperation)op).getName();
            	// If the file holds several logging-options events, the last one read wins.
            	if (opName.equals("SQLAProfiler_LoggingOptions")) {
            		_loggingOptionsOperationIndex = index;
            	} else if (opName.equals(OBJECT_ID_TO_NAME_MAP_TRACE_EVENT_NAME)) {
            		OperationAttributeAndValue[] bindings = op.getAttributesAndValues();
            		if (bindings != null && bindings.length == 1 &&
                            bindings[0].name.equals("value")) {
            			// Replaces the whole map. prepareForCopying() appends a map event on every
            			// call, so the last one read wins.
            			_objectIDToNameMap = new ObjectIDToNameMap(bindings[0].value);
            		}
            	} else if (opName.equals(PROFILING_DATA_TRACE_EVENT_NAME)) {
            		OperationAttributeAndValue[] bindings = op.getAttributesAndValues();
            		// prepareForCopying() writes exactly these four properties, and an event with
            		// any other count is ignored.
            		if (bindings != null && bindings.length == 4) {
            			String summaryDataText = null;
            			String lineDataText = null;
            			String sourceText = null;
            			boolean hasBaseline = false;
            			for (OperationAttributeAndValue binding : bindings) {
            				if (binding.name.equals("summaryData")) {
            					summaryDataText = binding.value;
            				} else if (binding.name.equals("lineData")) {
            					lineDataText = binding.value;
            				} else if (binding.name.equals("source")) {
            					sourceText = binding.value;
            				} else if (binding.name.equals("hasBaseline") && binding.value.equals("1")) {
            					hasBaseline = true;
            				}
            			}

            			// All three texts must be present. If one is missing, the previous
            			// profiling data stays in place.
            			if (summaryDataText != null && lineDataText != null && sourceText != null) {
        	        		_profilingSummaryData = deserializeProfilingSummaryData(summaryDataText);
        	        		_profilingLineData = deserializeProfilingLineData(lineDataText);
        	        		_profilingSource = new ProfilingSource(sourceText);
        	        		// Only the deltas against the baseline are saved, so an empty baseline
        	        		// stands for it and notifyProfilingDataListeners() reports it.
        	        		_profilingBaselineSummaryData = hasBaseline ? new Vector<ProfilingSummaryData>() : null;
        	        		_profilingBaselineLineData = hasBaseline ? new Vector<ProfilingLineData>() : null;
        	        		if (_listeners != null) {
                    		    // The callback reads the profiling fields when it runs, not now.
                    		    // If the file holds more than one profiling event, every queued
                    		    // callback delivers the last data read, and only hasBaseline is
                    		    // captured per event.
                    		    final boolean tmpHasBaseline = hasBaseline;
                                // The listeners are copied now, so later add or remove calls do
                                // not change this delivery.
                                final Listener[] listeners = new Listener[_listeners.size()];
                                _listeners.toArray(listeners);
                                // Execute the callback later, after the entire file has been loaded.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        for (Listener listener : listeners) {
                                            listener.profilingDataUpdated(_profilingSummaryData, _profilingLineData, _profilingSource, tmpHasBaseline);
                                        }
                                    }
                                });
        	        		}
            			}
            		}
            	}
            }

            // Advances past the 8 header bytes and the payload. A record at 35 with a 300-byte
            // payload puts the next record at 343.
            pos += 8 + objSize;
        }

        // notifyDone() is sent here on success and by open() on failure or for an empty file.
        if (callback != null) {
            callback.notifyDone();
        }

        System.gc();
    }

    /**
     * Returns the index of the "SQLAProfiler_LoggingOptions" trace event operation, or
     * -1 if it is not present.
     * @return the index of the "SQLAProfiler_LoggingOptions" trace event operation, or
     * -1 if it is not present.
     */
    synchronized int getLoggingOptionsOperationIndex() {
    	// -1 when no logging-options event has been read from the current file.
    	return _loggingOptionsOperationIndex;
    }
    
    /**
     * Returns the number of operations.
     * 
     * @return the number of operations.
     */
    synchronized int getOperationCount() {
        if (_cache == null) {
            return 0;
        }
        return _cache.size();
    }

    /**
     * Returns the Operation for the specified index.
     * 
     * @param index
     *            the operation's index.
     * @return the operation.
     */
    synchronized Operation getOperation(int index) {
        // Callers must handle null: a read failure is reported to the listeners and null is
        // returned. An index out of range throws IndexOutOfBoundsException from the list.
        assert index >= 0;

        Operation op = null;

        // A null reference means the element was never loaded or was cleared by clearCache(). A
        // cleared soft reference means the garbage collector reclaimed the operation. Both cases
        // are reread from the recorded offset.
        SoftReference<Operation> ref = _cache.get(index).reference;
        try {
            if (ref == null) {
                // The operation was never read from the disk file
                op = readOperationFromDisk(index);
            } else {
                op = ref.get();
                if (op == null) {
                    op = readOperationFromDisk(index);
                }
            }
        } catch (IOException ex) {
            // Reported asynchronously on the event dispatch thread by fireIOExceptionEvent().
            fireIOExceptionEvent(_bundle.get("OPERATIONS_ERR_READING_OPERATION"), ex);
        }
        return op;
    }

    /**
     * Reads the Operation at the specified index from disk.
     * 
     * @param index
     *            the operation's index.
     * @return the operation.
     * @throws IOException
     *             if an error occurs.
     */
    private Operation readOperationFromDisk(int index) throws IOException {
        int connID;
        Operation op;
        // Shares the _raf lock with writeOperationToDisk(), so a seek and read cannot interleave
        // with an append.
        synchronized (_raf) {
            long offset =  _cache.get(index).offset;
            _raf.seek(offset);
            connID = _raf.readInt();
            int objSize = _raf.readInt();
            // -1 is the no-connection ID. Any lower ID, a negative size or a payload past the end
            // of the file marks the record as corrupt.
            if (connID < -1 || objSize < 0 || offset + objSize > _raf.length()) {
                throw new CorruptFileException(offset);
            }
            byte[] bytes = new byte[objSize];
            // A short read is treated as end of file.
            if (_raf.read(bytes) != objSize) {
                throw new EOFException();
            }
            op = Operation.deserialize(this, bytes);
        }
        // The connection ID is kept in the record header, not in the payload, so it is restored
        // here.
        op.setConnectionID(connID);
        // Only the soft reference holds the reread operation, so it can be reclaimed again once no
        // one else holds it.
        SoftReference<Operation> ref = new SoftReference<Operation>(op);
        _cache.get(index).reference = ref;
        return op;
    }

    /**
     * Adds an Operation to the collection.
     * 
     * @param connectionID
     *            the connection ID.
     * @param op
     *            the operation.
     * @return the new index of the operation in the file.
     * @throws IllegalStateException
     *             if there is no file open.
     */
    synchronized int addOperation(int connectionID, Operation op) {
        // Requires an open file; see close().
        if (op == null) {
            throw new IllegalArgumentException("Operation cannot be null");
        }
        if (_raf == null) {
            throw new IllegalStateException("No file has been opened");
        }

        long offset = -1;
        // An incomplete operation (end time 0) is not written yet. Its offset stays -1 until
        // setEndTime() writes it.
        if (op.getEndTime() != 0) {
            // Write it out and save the offset.
            offset = writeOperationToDisk(connectionID, op);
        }

        // Live operations are always appended at the end, unlike the sorted insert done while a
        // file loads.
        _cache.add(new CacheElement(new SoftReference<Operation>(op), offset));
        int index = _cache.size() - 1;

        // -1 leaves the operation out of every ConnectionData.
        if (connectionID != -1) {
            op.setConnectionID(connectionID);
            ConnectionData connData = getConnectionData(connectionID);
            connData.addOperation(op, index);
        }
        if (op instanceof InternalServerOperation && op.getEndTime() != 0) {
            buildSuboptimalPerformanceIntervals(op);
        }
        // Coalesced by the notifier, so listeners see it up to MAX_NOTIFICATION_DELAY ms later.
        fireOperationsAddedEvent(index, index);

        return index;
    }

    /**
     * The suboptimal performance intervals, in the order they were built.
     */
    private Vector<SuboptimalPerformanceInterval> _suboptimalPerformanceIntervals = new Vector<SuboptimalPerformanceInterval>();

    /**
     * Adds the operation to the last suboptimal performance interval, or
     * starts a new interval if it can't be added to the last one.
     * 
     * @param op
     *            the Operation.
     */
    private void buildSuboptimalPerformanceIntervals(Operation op) {
        // Ignore operations that took no time.
        if (op.getEndTime() - op.getStartTime() < 1) {
            return;
        }

        // Only the last interval is tried. An operation that cannot join it starts a new one, and
        // earlier intervals are never extended again.
        if (_suboptimalPerformanceIntervals.isEmpty()) {
            _suboptimalPerformanceIntervals.add(new SuboptimalPerformanceInterval(op));
        } else {
            SuboptimalPerformanceInterval lastInterval = _suboptimalPerformanceIntervals.lastElement();
            if (!lastInterval.add(op)) {
                _suboptimalPerformanceIntervals.add(new SuboptimalPerformanceInterval(op));
            }
        }
    }

    /**
     * Returns the collection of all SuboptimalPerformanceInterval objects which
     * overlap the specified time range.
     * 
     * @param startTime
     *            the start time (milliseconds since epoch) to match or 0 to
     *            match all.
     * @param endTime
     *            the end time (milliseconds since epoch) to match or 0 to
     *            match all.
     * @return the array of SuboptimalPerformanceInterval objects, or null if
     *         none overlaps the time range.
     */
    synchronized SuboptimalPerformanceInterval[] getSuboptimalPerformanceIntervals(long startTime, long endTime) {
        // A 0 start or end time means match all intervals.
        if (startTime == 0 || endTime == 0) {
            // A 0 bound returns every interval, as an empty array when there are none, unlike the
            // null returned below.
            SuboptimalPerformanceInterval[] intervals = new SuboptimalPerformanceInterval[_suboptimalPerformanceIntervals.size()];
            _suboptimalPerformanceIntervals.toArray(intervals);
            return intervals;
        }

        // Scan for the first interval.
        int startIndex = -1;
        int endIndex = -1;
        // The scan stops at the first non-overlapping interval after a match, so it returns one
        // contiguous run. Overlaps at indexes 2, 3 and 6 give just 2 and 3.
        for (int i = 0; i < _suboptimalPerformanceIntervals.size(); i++) {
            boolean intersect = _suboptimalPerformanceIntervals.get(i).overlaps(startTime, endTime);
            if (startIndex == -1 && intersect) {
                startIndex = endIndex = i;
            } else if (intersect) {
                endIndex = i;
            } else if (startIndex != -1) {
                break;
            }
        }

        if (startIndex == -1) {
            return null;
        }

        // startIndex 2 and endIndex 4 give three intervals.
        SuboptimalPerformanceInterval[] intervals = new SuboptimalPerformanceInterval[endIndex - startIndex + 1];
        for (int i = startIndex; i <= endIndex; i++) {
            intervals[i - startIndex] = _suboptimalPerformanceIntervals.get(i);
        }

        return intervals;
    }

    /**
     * Returns the index of an Operation whose compareTo() method returns 0 when
     * passed the specified reference object.
     * 
     * @param op
     *            the reference object.
     * @return the index, or -1 if there is no such Operation.
     */
    synchronized int getOperationIndex(Operation op) {
        // Quick search.
    	for (int i = _cache.size() - 1; i >= 0; i--) {
    		// The first pass compares identity against loaded operations only and reads nothing
    		// from disk.
    		SoftReference<Operation> ref = _cache.get(i).reference;
    		if (ref != null && ref.get() == op) {
    			return i;
    		}
    	}
    	
    	// Linear search - this is slow.
        for (int i = _cache.size() - 1; i >= 0; i--) {
            // The second pass may load every element from disk. Unreadable elements are skipped.
            Operation curOp = getOperation(i);
            if (curOp != null && curOp.compareTo(op) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the end time of the operation. Only used on completed (finished)
     * operations.
     * 
     * @param connectionID
     *            the connection ID.
     * @param op
     *            the operation.
     * @param endTime
     *            the time when the operation completed (or became obsolete).
     * @see com.pribera.logging.Operation#setEndTime(long endTime)
     */
    synchronized void setEndTime(int connectionID, Operation op, long endTime) {
        // Only the first call has an effect. An operation that already has an end time is left
        // alone and is not rewritten.
        if (op.getEndTime() == 0) {
            op.setEndTime(endTime);

            // Creates the ConnectionData if the connection is unknown.
            ConnectionData connData = getConnectionData(connectionID);
            connData.notifyOperationCompleted(op);

            // The end time must be set first, because the intervals use the duration and the
            // record written below includes it.
            if (op instanceof InternalServerOperation) {
                buildSuboptimalPerformanceIntervals(op);
            }

            // Now write it out to disk.
            int index = getOperationIndex(op);
            // An operation that is no longer in the cache is completed in memory but not written.
            if (index != -1) {
                long offset = writeOperationToDisk(connectionID, op);
                // Each completed operation is appended as a new record, and the element now points
                // at it instead of at -1.
                _cache.get(index).offset = offset;

                fireOperationUpdatedEvent(index, op);
            }
        }
    }

    /**
     * Writes the Operation to disk and returns the offset of the data.
     * 
     * @param connectionID
     *            the connection ID.
     * @param op
     *            the operation.
     * @return the offset of the operation within the file, or -1 if it
     *         couldn't be written.
     */
    private long writeOperationToDisk(int connectionID, Operation op) {
        // Appends happen at the current end of the file under the _raf lock, which is shared with
        // readOperationFromDisk() and close().
        synchronized (_raf) {
            try {
                long offset = _raf.length();
                // An empty file gets its header first: the signature via writeUTF (a 2-byte length
                // plus 13 bytes), the format version, then four creator-version ints. That is 35
                // bytes, so the first record starts at offset 35.
                if (offset == 0) {
                    _raf.writeUTF(SIGNATURE);
                    _raf.writeInt(FILE_FORMAT_VERSION);
                    // These represent the version of the software that
                    // wrote the operations.
                    _raf.writeInt(17);
                    _raf.writeInt(0);
                    _raf.writeInt(0);
                    _raf.writeInt(1062);

                    offset = _raf.length();
                }

                // The Operation objects are written as follows:
                // connection ID integer
                // object size (an integer)
                // byte array, of length objsize bytes
                ObjectWriter writer = new ObjectWriter();
                // The size is not known until the operation has been serialized. 0 is written here
                // as a placeholder and patched below.
                writer.writeInt(connectionID);
                writer.writeInt(0);
                op.serialize(writer);
                byte[] bytes = writer.getByteArray();

                // Write it out.
                _raf.seek(offset);
                // origSize leaves out the 8 header bytes and is patched in big-endian, as
                // readInt() and ByteBuffer.getInt() read it. A 308-byte array gives size 300,
                // written as 00 00 01 2c.
                try {
                    // Modify the size field.
                    int origSize = bytes.length - 8;
                    // Modify the second length so we know the size.
                    bytes[4] = (byte) ((origSize >>> 24) & 0xFF);
                    bytes[5] = (byte) ((origSize >>> 16) & 0xFF);
                    bytes[6] = (byte) ((origSize >>> 8) & 0xFF);
                    bytes[7] = (byte) ((origSize >>> 0) & 0xFF);
                    _raf.write(bytes);
                    return offset;
                } catch (IOException ex) {
                    // It didn't all get written. Restore the file to its
                    // previous length.
                    try {
                        // Truncating back removes a partial record, which would otherwise break
                        // the scan in readOperationOffsets() the next time the file is opened.
                        _raf.setLength(offset);
                    } catch (IOException ex2) {
                        // We couldn't even restore the file! Fire an
                        // exception and bail out.
                        fireIOExceptionEvent(_bundle.get("OPERATIONS_ERR_WRITING"), ex);
                        // The file may now end in a partial record. -1 is returned either way.
                        return -1;
                    }
                    fireIOExceptionEvent(_bundle.get("OPERATIONS_ERR_WRITING"), ex);
                    return -1;
                }
            } catch (IOException ex) {
                // This also covers failures while writing the header. The caller stores -1 as the
                // offset.
                fireIOExceptionEvent(_bundle.get("OPERATIONS_ERR_WRITING"), ex);
                return -1;
            }
        }
    }

    /**
     * Returns the operations file.
     * 
     * @return the operations file.
     */
    synchronized File getOperationsFile() {
        return _operationsFile;
    }

    /**
     * Returns the most recently added incomplete Operation of the specified
     * connection, or null if there isn't one.
     * 
     * @param connectionID
     *          the connection ID.
     * @return the most recently added incomplete Operation of the connection.
     */
    synchronized Operation getCurrentOperation(int connectionID) {
    	// An unknown connection gets an empty ConnectionData, and a connectionAdded event, instead
    	// of an exception. The same applies to the next few lookups.
    	return getConnectionData(connectionID).getCurrentOperation();
    }

    /**
     * Returns the first Operation that used the statement handle.
     * 
     * @param connectionID
     *          the connection ID.
     * @param statementHandle
     *          the statement handle.
     * @return the first Operation that used the statement handle, or null if
     *          the connection or handle is not known.
     */
    synchronized Operation getFirstOperationForStatementHandle(int connectionID, long statementHandle) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    	    return connectionData.getFirstOperationForStatementHandle(statementHandle);
    	}
    	return null;
    }

    /**
     * Returns an IncompleteExecuteStatementOperation object if the connection has only
     * a IncompleteExecuteStatementOperation followed by a "SQLAProfiler_ConnectionOptions"
     * UserTraceOperation, and the IncompleteExecuteStatementOperation is
     * still in the process of being executed.
     * 
     * @param connectionID
     *          the connection ID.
     * @return the incomplete IncompleteExecuteStatementOperation, or null.
     */
    synchronized IncompleteExecuteStatementOperation getIncompleteExecuteStatementOperation(
    		int connectionID) {
    	ConnectionData connectionData = getConnectionData(connectionID);
    	// Exactly two operations: the incomplete execute followed by the connection-options trace.
    	if (connectionData.getOperationCount() == 2) {
    		Operation op = getOperation(connectionData.getOperationIndex(0));
    		if (op != null && op instanceof IncompleteExecuteStatementOperation && op.getEndTime() == 0) {
    			Operation nextOp = getOperation(connectionData.getOperationIndex(1));
    			if (nextOp != null && nextOp instanceof UserTraceOperation && 
                     "SQLAProfiler_ConnectionOptions".equals(((UserTraceOperation)nextOp).getName())) {
                    return (IncompleteExecuteStatementOperation)op;
    			}
    		}
    	}

    	return null;
    }

    /**
     * Returns the last Operation that used the statement handle.
     * 
     * @param connectionID
     *          the connection ID.
     * @param statementHandle
     *          the statement handle.
     * @return the last Operation that used the statement handle.
     */
    synchronized Operation getLastOperationForStatementHandle(int connectionID, long statementHandle) {
    	ConnectionData connectionData = getConnectionData(connectionID);
    	return connectionData.getLastOperationForStatementHandle(statementHandle);
    }

    /**
     * Returns the last StatementExecution object associated with the specified
     * cursor.
     * 
     * @param connectionID
     *            the connection ID.
     * @param cursorHandle
     * 		the cursor handle.
     * @return the StatementExecution object.
     */
    synchronized StatementExecution getOperationForCursor(int connectionID, long cursorHandle) {
    	ConnectionData connectionData = getConnectionData(connectionID);
    	// Throws ClassCastException if the operation recorded for the cursor is not a
    	// StatementExecution. A null passes through.
    	return (StatementExecution)connectionData.getOperationForCursor(cursorHandle);
    }

    /**
     * Clears the cache.
     */
    synchronized void clearCache() {
        // With an empty cache nothing is cleared, not even the connection data or the intervals,
        // and no removal event is sent.
        if (_cache.isEmpty()) {
            return;
        }

        // Dropping the soft references leaves each operation collectable once nothing else holds
        // it.
        for (CacheElement el : _cache) {
            el.reference.clear();
            el.reference = null;
        }
        _cache.clear();

        // ConnectionData holds cache indexes, which mean nothing once the cache is empty.
        clearAllConnectionData();

        // Clear the sub-optimal performance intervals.
        _suboptimalPerformanceIntervals.clear();

        // Sent last, so listeners see the emptied state.
        fireAllOperationsRemovedEvent();
    }

    /**
     * Prepares the operations for being copied by writing any non-Operations
     * data to the file. This includes the Object ID to name map and the
     * profiling data.
     */
    synchronized void prepareForCopying() {
    	// Nothing is written without an open file.
    	if (_raf == null) {
    		return;
    	}

    	// The name map and the profiling data live outside the operations, so they are stored as
    	// trace events. readOperationOffsets() recognises them by name when the copy is opened.
    	// Each call appends another pair, and the last ones read win.
    	String objectIDText = _objectIDToNameMap.serialize();
    	Properties props = new Properties();
    	props.setProperty("value", objectIDText);
    	// -1 attaches the event to no connection.
    	addOperation(-1, new UserTraceOperation(this, System.currentTimeMillis(), OBJECT_ID_TO_NAME_MAP_TRACE_EVENT_NAME, props));

    	if (_profilingSummaryData != null) {
    		try {
    			// The profiling data is stored as text in the properties of a trace event.
    			Properties profilingProps = new Properties();
    			profilingProps.setProperty("summaryData", serializeProfilingSummaryData(_profilingSummaryData));
    			profilingProps.setProperty("lineData", serializeProfilingLineData(_profilingLineData));
    			profilingProps.setProperty("source", _profilingSource.serialize());
    			// These four properties match the count of four checked when the file is loaded.
    			profilingProps.setProperty("hasBaseline", _profilingBaselineSummaryData == null ? "0" : "1");
    			// A serialization failure leaves the profiling data out of the file. The name-map
    			// event has already been added.
    			addOperation(-1, new UserTraceOperation(this, System.currentTimeMillis(), PROFILING_DATA_TRACE_EVENT_NAME, profilingProps));
    		} catch (IOException e) {
    			// Ignore it.
    		}
    	}
    }

    /**
     * Serializes the profiling summary data to text.
     * @param summaryData the summary data.
     * @return the text.
     * @throws IOException if an error occurs.
     */
    private String serializeProfilingSummaryData(Vector<ProfilingSummaryData> summaryData) throws IOException {
    	ObjectWriter ow = new ObjectWriter();
    	// The count comes first, then each item, which is the layout the deserializer expects.
    	ow.writeInt(summaryData.size());
    	for (ProfilingSummaryData s : summaryData) {
    		s.serialize(ow);
    	}
    	return convertBinaryToText(ow.getByteArray());
    }

    /**
     * Deserializes the profiling summary data from text.
     * @param text the profiling data as text.
     * @return a Vector of ProfilingSummaryData objects.
     * @throws IOException if an error occurs.
     */
    private Vector<ProfilingSummaryData> deserializeProfilingSummaryData(String text) throws IOException {
    	byte[] bytes = convertTextToBinary(text);
    	ObjectReader or = new ObjectReader(bytes);
    	Vector<ProfilingSummaryData> vector = new Vector<ProfilingSummaryData>();
    	// A failure while reading the count propagates. A failure inside the items yields an empty
    	// list rather than a partial one.
    	int size = or.readInt();
    	try {
        	for (int i = 0; i < size; i++) {
        		vector.add(new ProfilingSummaryData(or));
        	}
    	} catch (IOException e) {
    		vector.clear();
    	}
    	return vector;
    }

    /**
     * Serializes the profiling line data to text.
     * @param lineData the line data.
     * @return the text.
     * @throws IOException if an error occurs.
     */
    private String serializeProfilingLineData(Vector<ProfilingLineData> lineData) throws IOException {
    	ObjectWriter ow = new ObjectWriter();
    	ow.writeInt(lineData.size());
    	for (ProfilingLineData s : lineData) {
    		s.serialize(ow);
    	}
    	return convertBinaryToText(ow.getByteArray());
    }

    /**
     * Deserializes the profiling line data from text.
     * @param text the profiling data as text.
     * @return a Vector of ProfilingLineData objects.
     * @throws IOException if an error occurs.
     */
    private Vector<ProfilingLineData> deserializeProfilingLineData(String text) throws IOException {
    	byte[] bytes = convertTextToBinary(text);
    	ObjectReader or = new ObjectReader(bytes);
    	Vector<ProfilingLineData> vector = new Vector<ProfilingLineData>();
    	int size = or.readInt();
    	try {
        	// A zero or negative count yields an empty list.
        	while (size > 0) {
        		vector.add(new ProfilingLineData(or));
        		--size;
        	}
    	} catch (IOException e) {
    		vector.clear();
    	}
    	return vector;
    }

    /**
     * Converts text produced by {@link #convertBinaryToText(byte[])} back into
     * binary data. Backslash backslash is converted to backslash, and \xx, where
     * xx is a 2-digit lowercase hexadecimal number, is converted to that byte.
     * All other characters are written as they are.
     * @param data the text.
     * @return the binary data, or null if the text ends with an incomplete escape.
     */
    static byte[] convertTextToBinary(String data) {
   		// This is the inverse of convertBinaryToText(). The text A, two backslashes, B, \0a gives
   		// the bytes 0x41, 0x5c, 0x42, 0x0a.
   		ByteArrayOutputStream bs = new ByteArrayOutputStream();
   		for (int i = 0; i < data.length(); i++) {
   			char ch = data.charAt(i);
   			// A backslash that is the last character is written as itself.
   			if (ch == '\\' && i < data.length() - 1) {
   				char ch2 = data.charAt(i+1);
   				if (ch2 == '\\') {
   					bs.write('\\');
   					i += 1;
   				} else if (i < data.length() - 2) {
   					// Two hex digits give one byte, so \3f is 3 * 16 + 15 = 63. Only lowercase
   					// digits are accepted. Others throw IllegalArgumentException, which the
   					// profiling deserializers do not catch.
   					int b = convertHexToInt(data.charAt(i+1)) * 16 + convertHexToInt(data.charAt(i+2));
   					bs.write(b);
   					i += 2;
   				} else {
   					// A backslash followed by a single non-backslash character at the end of the
   					// text returns null.
   					return null;
   				}
   			} else {
   				// ByteArrayOutputStream keeps only the low 8 bits, so characters above 255 lose
   				// their high bits. convertBinaryToText() never produces them.
   				bs.write(ch);
   			}
   		}
   		return bs.toByteArray();
    }

    /**
     * Converts a char from 0 to 9 and a through f to the equivalent hex value.
     * @param ch the character.
     * @return the hex value.
     */
	private static int convertHexToInt(char ch) {
		// Uppercase digits are rejected, matching the lowercase HEX_DIGITS used by
		// convertBinaryToText().
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		} else if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}
		throw new IllegalArgumentException(Character.toString(ch));
	}

    /**
     * Converts the serialized binary data in the byte array into a form suitable
     * for storing as text. Backslash is converted to backslash backslash.
     * Binary data 0 through 32, 127, and 128-255 are converted to \xx, where
     * xx is a 2-digit hexadecimal character specifying the unsigned byte number.
     * All other binary data values are shown as text.
     * @param bytes the binary data.
     * @return the String.
     */
    static String convertBinaryToText(byte[] bytes) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < bytes.length; i++) {
    		int b = bytes[i];
    		// Java bytes are signed. Adding 256 maps -1 to 255, so its escape is \ff.
    		if (b < 0) {
    			b += 256;
    		}
    		// A backslash is doubled so the decoder can tell it apart from an escape.
    		if (b == '\\') {
    			sb.append((char)b);
    			sb.append((char)b);
    		} else if ((b > 32 && b < 127)) {
    			// Bytes 33 to 126 are printable ASCII and pass through unchanged, so 65 stays A.
    			sb.append((char)b);
    		} else {
    			// Space, control bytes, 127 and 128 to 255 become a backslash and two lowercase
    			// hex digits: 10 becomes \0a and 32 becomes \20. The output is therefore ASCII
    			// with no whitespace.
    			sb.append('\\');
    			sb.append(HEX_DIGITS[(b >> 4) & 0xf]);
    			sb.append(HEX_DIGITS[b & 0xf]);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Maps from a 4-bit number to a hex digit.
     */
    private static final char[] HEX_DIGITS = new char[] {
    	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    //////////////////////////////////////////////////////////////////
    // Object name handling
    //////////////////////////////////////////////////////////////////

    /**
     * Maximun time in milliseconds between notifying listeners of updated
     * operations.
     */
    private static final int MAX_NOTIFICATION_DELAY = 1000;

    /**
     * Performs a bulk lookup on pending ID numbers.
     * 
     * @param stmt the statement to use
     */
    synchronized void lookupObjectIDs(Statement stmt) {
        _objectIDToNameMap.lookupObjectIDs(stmt);
    }

    /**
     * Schedules a table id lookup.
     * 
     * @param tabId
     *            the ID to look up.
     */
    synchronized void scheduleTableIDLookup(int tabId) {
        _objectIDToNameMap.addTableID(tabId);
    }

    /**
     * Schedules a lock id lookup.
     * 
     * @param lockId id.
     */
    synchronized void scheduleMutexSemaphoreIDLookup(int lockId) {
        _objectIDToNameMap.addMutexSemaphoreID(lockId);
    }

    /**
     * Returns a TableInfo object for the specified table ID.
     * 
     * @param objId
     *            The object ID.
     * @return the object, or null if it is not in the cache.
     */
    synchronized ObjectIDToNameMap.TableInfo lookupTableFromID(int objId) {
        return _objectIDToNameMap.lookupTable(objId);
    }

    /**
     * Returns a MutexSemaphoreInfo object corresponding to the specified object
     * ID.
     * 
     * @param objId
     *            the object ID.
     * @return the object, or null if it is not in the cache.
     */
    synchronized ObjectIDToNameMap.MutexSemaphoreInfo lookupMutexSemaphoreFromID(int objId) {
        return _objectIDToNameMap.lookupMutexSemaphore(objId);
    }

    //////////////////////////////////////////////////////////////////
    // UI updates
    //////////////////////////////////////////////////////////////////

    /**
     * Adds the specified Listener.
     * 
     * @param l the listener.
     */
    synchronized void addListener(Listener l) {
        // The list is created lazily. A null list means no listener has ever been added, and the
        // delivery paths check for it.
        if (_listeners == null) {
            _listeners = new ArrayList<Listener>();
        }
        _listeners.add(l);
    }

    /**
     * Removes the specified Listener.
     * 
     * @param l the listener.
     */
    synchronized void removeListener(Listener l) {
        if (_listeners != null) {
            _listeners.remove(l);
        }
    }

    /**
     * Notifies UI listeners about events that occur.
     */
    private OperationsNotifier _operationsNotifier = new OperationsNotifier();

    /**
     * {@code true} if the UI notifier is enabled; {@code false} if not.
     * If {@code false}, no messages will be sent to listeners.
     */
    private boolean _notifierEnabled = true;

    /**
     * Enables or disables the UI notifier. If enabled, messages are sent to
     * Listeners registered with the Operations object.
     * 
     * @param enabled
     *            if true, the UI notifier is enabled.
     */
    synchronized void enableUINotifier(boolean enabled) {
        // While disabled, updates are dropped. The flush timer keeps restarting, so pending added,
        // removed and connection events wait until the notifier is enabled again.
        _notifierEnabled = enabled;
    }

    /**
     * Collects events and passes them on to the listeners when a timer fires.
     */
    private class OperationsNotifier implements ActionListener {

        /**
         * -1 means no operations have been added since the last flush.
         */
        private int _operationsAddedFirstIndex = -1;
        private int _operationsAddedLastIndex = -1;

        private ArrayList<ConnectionData> _addedConnectionData = new ArrayList<ConnectionData>();

        /**
         * Parallel lists: the index at position i belongs to the operation at position i.
         */
        private ArrayList<Integer> _updatedOperationIndexes = new ArrayList<Integer>();
        private ArrayList<Operation> _updatedOperationObjects = new ArrayList<Operation>();

        /**
         * Set by notifyCacheCleared() and reported first at the next flush.
         */
        private boolean _cacheWasCleared;

        private Timer _timer;
        /**
         * Guarded by the notifier lock. It is true from the first queued event until
         * actionPerformed() takes the pending events, so each batch starts the timer only once.
         */
        private boolean _timerIsStarted;

        OperationsNotifier() {
            _timer = new Timer(MAX_NOTIFICATION_DELAY, this);
            // The timer is one-shot, so each batch is delivered once, up to MAX_NOTIFICATION_DELAY
            // ms after its first event. The next event then starts a new batch.
            _timer.setRepeats(false);
        }

        void notifyOperationsAdded(int firstIndex, int lastIndex) {
            synchronized (this) {
                // The first index since the last flush is kept and the last index only grows.
                // added(5,5), added(6,6) and added(7,7) are delivered as one operationsAdded(5,7).
                // A smaller first index from a later call is not taken. Unlike updates, additions
                // are queued even while the notifier is disabled.
                if (_operationsAddedFirstIndex == -1) {
                    _operationsAddedFirstIndex = firstIndex;
                }

                if (_operationsAddedLastIndex < lastIndex) {
                    _operationsAddedLastIndex = lastIndex;
                }

                startTimerIfRequired();
            }
        }

        void notifyOperationUpdated(int index, Operation op) {
            synchronized (this) {
                // Ignore if UI notifications are disabled.
                if (!_notifierEnabled) {
                    return;
                }

                // Do not add updates if one is already in the collection.
                if (!_updatedOperationObjects.contains(op)) {
                    // Duplicates are found with contains(), which uses equals(). The index from
                    // the first report is the one kept.
                    _updatedOperationObjects.add(op);
                    _updatedOperationIndexes.add(index);
                }

                startTimerIfRequired();
            }
        }

        void notifyConnectionDataAdded(ConnectionData connData) {
            synchronized (this) {
                // A connection is reported at most once per batch.
                if (!_addedConnectionData.contains(connData)) {
                    _addedConnectionData.add(connData);
                }
                startTimerIfRequired();
            }
        }

        void notifyCacheCleared() {
            synchronized (this) {
                // Pending added, updated and connection events are dropped, and listeners get
                // allOperationsRemoved() instead.
                _cacheWasCleared = true;

                _operationsAddedFirstIndex = -1;
                _operationsAddedLastIndex = -1;
                _updatedOperationIndexes.clear();
                _updatedOperationObjects.clear();
                _addedConnectionData.clear();

                // Off the event dispatch thread, the clear is delivered later by the timer.
                if (!EventQueue.isDispatchThread()) {
                    startTimerIfRequired();
                }
            }

            // On the event dispatch thread the batch is flushed at once. This runs after the
            // notifier lock is released because actionPerformed() takes the Operations lock, and
            // clearCache() holds the Operations lock while taking the notifier lock. The
            // Operations lock must never be taken while the notifier lock is held.
            if (EventQueue.isDispatchThread()) {
                _timer.stop();
                actionPerformed(null);
            }
        }

        /**
         * Called with the notifier lock held. While a file is loading, no timer is started. open()
         * sends one added event afterwards, and that event starts it.
         */
        private void startTimerIfRequired() {

            // Don't start the timer if we are loading.
            if (_isLoading) {
                return;
            }

            if (!_timerIsStarted) {
                // Set before the timer actually starts, so concurrent events do not schedule it
                // twice.
                _timerIsStarted = true;

                if (!EventQueue.isDispatchThread()) {
                    // Swing timers are started from the event dispatch thread, so the start is
                    // posted there.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // If a flush has already taken the batch before this runs, starting
                            // the timer would deliver an empty batch, so the start is skipped.
                            synchronized (OperationsNotifier.this) {
                                // Return if the event has been cleared.
                                if (!_timerIsStarted) {
                                    return;
                                }
                            }

                            _timer.start();
                        }
                    });
                } else {
                    _timer.start();
                }
            }
        }

        /**
         * Runs on the event dispatch thread, called either by the timer or directly by
         * notifyCacheCleared(). The argument is unused and may be null.
         */
        public void actionPerformed(ActionEvent e) {
            // Restart the timer if UI notifications are disabled.
            synchronized (Operations.this) {
                if (!_notifierEnabled) {
                    // Pending events and _timerIsStarted are kept, so the batch is retried after
                    // another delay.
                    _timer.restart();
                    return;
                }
            }

            int firstIndex;
            int lastIndex;
            Operation[] updatedOperations;
            Integer[] updatedOperationIndexes;
            ConnectionData[] addedConnectionData;
            boolean cacheWasCleared;

            // Copy all the operations so that we can release the lock
            // quickly. Don't allow notifications to modify things in
            // the middle.
            synchronized (this) {
                // Everything is taken and reset under the lock, so events that arrive during
                // delivery go to the next batch.
                firstIndex = _operationsAddedFirstIndex;
                lastIndex = _operationsAddedLastIndex;
                _operationsAddedFirstIndex = -1;
                _operationsAddedLastIndex = -1;

                if (!_updatedOperationObjects.isEmpty()) {
                    updatedOperations = new Operation[_updatedOperationObjects.size()];
                    _updatedOperationObjects.toArray(updatedOperations);
                    updatedOperationIndexes = new Integer[_updatedOperationObjects.size()];
                    _updatedOperationIndexes.toArray(updatedOperationIndexes);
                    _updatedOperationObjects.clear();
                    _updatedOperationIndexes.clear();
                } else {
                    updatedOperations = null;
                    updatedOperationIndexes = null;
                }

                if (_addedConnectionData.isEmpty()) {
                    addedConnectionData = null;
                } else {
                    addedConnectionData = new ConnectionData[_addedConnectionData.size()];
                    _addedConnectionData.toArray(addedConnectionData);
                    _addedConnectionData.clear();
                }

                cacheWasCleared = _cacheWasCleared;
                _cacheWasCleared = false;

                // From here on, a new event starts a new timer.
                _timerIsStarted = false;
            }

            // If the cache is empty and it wasn't cleared, return a
            // false-alarm.
            if (_cache.isEmpty() && !cacheWasCleared) {
                // The events already taken are discarded, not requeued.
                return;
            }

            // Nothing to report if there is a false-alarm.
            if (firstIndex == -1 && updatedOperations == null && !cacheWasCleared) {
                return;
            }

            // Return if there are no listeners.
            if (_listeners == null) {
                return;
            }

            // Listener callbacks run with neither lock held.
            Listener[] listeners;
            synchronized (Operations.this) {
                // Make a copy of all listeners, so that the collection doesn't
                // get screwed up as we execute the code for the listeners. In
                // specific, some listener callbacks remove the listener; we
                // already made a copy so we won't get a ConcurrentModification-
                // Exception.
                listeners = new Listener[_listeners.size()];
                _listeners.toArray(listeners);
            }

            // Cache is cleared.
            if (cacheWasCleared) {
                // Here and below, listeners are called in reverse order of registration. The
                // removal is sent before any additions, so a listener resets before it sees new
                // rows.
                for (int i = listeners.length - 1; i >= 0; i--) {
                    listeners[i].allOperationsRemoved();
                }
            }

            if (addedConnectionData != null) {
                for (int i = listeners.length - 1; i >= 0; i--) {
                    for (ConnectionData connData : addedConnectionData) {
                        listeners[i].connectionAdded(connData.getConnectionID());
                    }
                }
            }

            // Operations have been added.
            if (firstIndex != -1) {
                for (int i = listeners.length - 1; i >= 0; i--) {
                    listeners[i].operationsAdded(firstIndex, lastIndex);
                }
            }

            // Send all the operationsUpdated() events.
            if (updatedOperations != null) {
                for (int i = 0; i < updatedOperations.length; i++) {
                    // An operation that was both added and updated in the same batch is reported
                    // only as added. With no additions the range is -1..-1, which skips nothing.
                    int index = updatedOperationIndexes[i];
                    // Skip any operations which were reported as added
                    if (index >= firstIndex && index <= lastIndex) {
                        continue;
                    }
                    Operation op = updatedOperations[i];
                    for (int j = listeners.length - 1; j >= 0; j--) {
                        listeners[j].operationUpdated(index, op);
                    }
                }
            }
        }
    }

    /**
     * Notifies Listeners, if any, that one or more Operation objects were added
     * to the collection.
     * 
     * @param firstIndex
     *            the index of the first operation.
     * @param lastIndex
     *            the index of the last operation.
     */
    private void fireOperationsAddedEvent(int firstIndex, int lastIndex) {
        _operationsNotifier.notifyOperationsAdded(firstIndex, lastIndex);
    }

    /**
     * Notifies Listeners, if any that an operation that's already been added
     * has been updated.
     * 
     * @param op the updated operation.
     */
    synchronized void fireOperationUpdatedEvent(Operation op) {
        // The index is looked up under the Operations lock, which may read every operation from
        // disk. The overload that takes an index avoids the search.
        int index = getOperationIndex(op);
        if (index != -1) {
            _operationsNotifier.notifyOperationUpdated(index, op);
        }
    }

    /**
     * Notifies Listeners, if any, that an operation that's already been added
     * has been updated, along with the index of the operation.
     * 
     * @param index the index of the operation.
     * @param op the updated operation.
     */
    private void fireOperationUpdatedEvent(int index, Operation op) {
        _operationsNotifier.notifyOperationUpdated(index, op);
    }

    /**
     * Notifies Listeners, if any, that all the operations have been removed
     * from this collection.
     */
    private void fireAllOperationsRemovedEvent() {
        _operationsNotifier.notifyCacheCleared();
    }

    /**
     * Notifies Listeners that an exception has occurred.
     * 
     * @param err
     *            the internationalized message describing what we were doing
     *            when the problem occurred.
     * @param ex
     *            the exception.
     */
    private void fireIOExceptionEvent(final String err, final IOException ex) {
        // Listeners are always called on the event dispatch thread. Calls from other threads are
        // reposted there with the same arguments.
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireIOExceptionEvent(err, ex);
                }
            });
            return;
        }

        if (_listeners != null) {
            Listener[] listeners = new Listener[_listeners.size()];
            _listeners.toArray(listeners);

            // Called in reverse registration order, like the notifier.
            for (int i = listeners.length - 1; i >= 0; i--) {
                listeners[i].handleIOException(err, ex);
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    // Profiling data
    //////////////////////////////////////////////////////////////////

    /**
     * Updates the profiling data and sends a profilingDataUpdated() notification
     * to the listeners.
     * 
     * @param summaryData the summary data by object.
     * @param lineData the detailed data by line.
     * @param source the source of the data.
     */
    synchronized void updateProfilingData(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource source) {
        // Must run on the event dispatch thread, because listeners are called directly below.
        assert SwingUtilities.isEventDispatchThread();
        _profilingSummaryData = summaryData;
        _profilingLineData = lineData;
        // With a baseline, each current entry gets the difference from the first baseline entry
        // whose object matches: 120 executions against 100 gives a deltaCount of 20. Entries with
        // no match keep whatever deltas they already had. The summary and line baselines are set
        // and removed together, so the line baseline is non-null here.
        if (_profilingBaselineSummaryData != null) {
            // Compute the deltas against the baseline.
            for (ProfilingSummaryData data : _profilingSummaryData) {
                for (ProfilingSummaryData baselineData : _profilingBaselineSummaryData) {
                    if (data.dbObjectMatches(baselineData)) {
                        data.deltaCount = data.executionCount - baselineData.executionCount;
                        data.deltaTime = data.executionTime - baselineData.executionTime;
                        break;
                    }
                }
            }
            for (ProfilingLineData data : _profilingLineData) {
                for (ProfilingLineData baselineData : _profilingBaselineLineData) {
                    if (data.dbObjectMatches(baselineData)) {
                        data.deltaCount = data.executionCount - baselineData.executionCount;
                        data.deltaTime = data.executionTime - baselineData.executionTime;
                        // The percentage difference is narrowed to short.
                        data.deltaPercentage = (short)(data.percentage - baselineData.percentage);
                        break;
                    }
                }
            }
        }
        // The first source is kept and later ones are merged into it, while the data itself is
        // replaced.
        if (_profilingSource == null) {
            _profilingSource = source;
        } else {
            _profilingSource.merge(source);
        }
        notifyProfilingDataListeners();
    }

    /**
     * Sends a profilingDataUpdated() notification to the listeners if there is
     * profiling data.
     */
    void notifyProfilingDataListeners() {
        // Not synchronized. Runs on the caller's thread and sends nothing unless all three data
        // pieces are present.
        if (_listeners != null && _profilingSummaryData != null && _profilingLineData != null && _profilingSource != null) {
            for (Listener listener : _listeners) {
                listener.profilingDataUpdated(_profilingSummaryData, _profilingLineData, _profilingSource, _profilingBaselineSummaryData != null);
            }
        }
    }

    /**
     * Sets the current profiling data as the new "baseline" data and notifies the listeners.
     */
    synchronized void setAsBaseline() {
        // Requires current profiling data, since a null vector throws NullPointerException. The
        // baseline is a shallow copy that holds the same element objects as the current vectors.
        if (_profilingBaselineSummaryData == null) {
        	_profilingBaselineSummaryData = new Vector<ProfilingSummaryData>(_profilingSummaryData);
        } else {
        	_profilingBaselineSummaryData.clear();
        	_profilingBaselineSummaryData.addAll(_profilingSummaryData);
        }
        if (_profilingBaselineLineData == null) {
        	_profilingBaselineLineData = new Vector<ProfilingLineData>(_profilingLineData);
        } else {
        	_profilingBaselineLineData.clear();
        	_profilingBaselineLineData.addAll(_profilingLineData);
        }

        // Listeners are called directly on the caller's thread, with hasBaseline true.
        if (_listeners != null) {
        	for (Listener listener : _listeners) {
        		listener.profilingDataUpdated(_profilingSummaryData, _profilingLineData, _profilingSource, _profilingBaselineSummaryData != null);
        	}
        }
    }

    /**
     * Deletes the baseline scores.
     */
    synchronized void removeBaseline() {
    	// Both baselines are cleared together, and listeners are told with hasBaseline false.
    	_profilingBaselineSummaryData = null;
    	_profilingBaselineLineData = null;
        if (_listeners != null) {
        	for (Listener listener : _listeners) {
        		listener.profilingDataUpdated(_profilingSummaryData, _profilingLineData, _profilingSource, _profilingBaselineSummaryData != null);
        	}
        }
    }

    //////////////////////////////////////////////////////////////////
    // Connection data
    //////////////////////////////////////////////////////////////////

    /**
     * Sets whether we are logging from a live server.
     * 
     * @param connected
     *            {@code true} if we're monitoring the server; {@code false} if
     *            we're not.
     */
    synchronized void setConnected(boolean connected) {
        _isConnected = connected;
    }

    /**
     * Returns whether we are connected to the server.
     * 
     * @return {@code true} if we're monitoring the server; {@code false} if
     *         we're not.
     */
    synchronized boolean isConnected() {
        return _isConnected;
    }

    /**
     * Returns the {@link ConnectionData} for the specified connection ID,
     * creating it if necessary.
     * @param connectionID the connection ID.
     * @return the ConnectionData.
     */
    private ConnectionData getConnectionData(int connectionID) {
    	// Unknown IDs are created on demand and announced through the notifier. Callers that must
    	// not create a connection read the map directly and throw instead.
    	ConnectionData data = _connectionIDToConnectionDataMap.get(connectionID);
    	if (data ==  null) {
    		data = new ConnectionData(connectionID);
    		_connectionIDToConnectionDataMap.put(connectionID, data);
    		_operationsNotifier.notifyConnectionDataAdded(data);
    	}
        return data;
    }

    /**
     * Clears all {@link ConnectionData} objects. Used when the cache is cleared.
     */
    private void clearAllConnectionData() {
    	// destroy() nulls every field, so a destroyed ConnectionData must not be used again.
    	for (ConnectionData data : _connectionIDToConnectionDataMap.values()) {
    		data.destroy();
    	}
    	_connectionIDToConnectionDataMap.clear();
    }

    /**
     * Returns the user associated with the specified connection ID.
     * 
     * @param connID the connection ID.
     * @return the user, or null if it is not known.
     */
    synchronized String getUser(int connID) {
    	ConnectionData connData = _connectionIDToConnectionDataMap.get(connID);
        if (connData != null) {
        	return connData.getUser();
        } else {
            return null;
        }
    }

    /**
     * Returns the collection of users for all connections logged in this
     * trace file.
     * 
     * @return the collection of users.
     */
    synchronized ArrayList<String> getAllUsers() {
        // A user may appear more than once when several connections share it. Connections without
        // a known user are left out.
        ArrayList<String> users = new ArrayList<String>();
        for (ConnectionData connData : _connectionIDToConnectionDataMap.values()) {
        	String user = connData.getUser();
        	if (user != null) {
        	    users.add(user);
        	}
        }
        return users;
    }

    /**
     * Returns the collection of connection IDs for all connections
     * logged in this trace file.
     * 
     * @return the collection of connection IDs.
     */
    synchronized ArrayList<Integer> getAllConnectionIDs() {
    	ArrayList<Integer> connectionIDs = new ArrayList<Integer>();
    	for (ConnectionData connData : _connectionIDToConnectionDataMap.values()) {
    		connectionIDs.add(connData.getConnectionID());
    	}
    	return connectionIDs;
    }

    /**
     * Returns whether all operations in the connection are "trivial". An
     * operation is "trivial" if it is either an internal server operation or
     * an ETD internal operation that is complete and took no time.
     * 
     * @param connectionID the connection ID.
     * @return {@code true} if the connection has only trivial internal
     *         operations.
     */
    synchronized boolean connectionHasOnlyTrivialInternalOperations(int connectionID) {
    	// An operation counts as trivial only if it is internal, complete, and has equal start and
    	// end times. An unreadable operation ends the scan with the result so far. A connection
    	// with no operations returns true.
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData == null) {
    		throw new IllegalArgumentException("Unknown connection " + connectionID);
    	}
        boolean onlyTrivialInternalOperations = true;
        int opCount = connectionData.getOperationCount();
        for (int i = 0; i < opCount; i++) {
            Operation op = getOperation(connectionData.getOperationIndex(i));
            if (op == null) {
            	break;
            }
            if (!(op instanceof InternalServerOperation ||
                  ETDProcessor.isInternalOperation(op)) ||
                  op.getEndTime() == 0 ||
                  op.getEndTime() != op.getStartTime()) {
                onlyTrivialInternalOperations = false;
                break;
            }
        }

        return onlyTrivialInternalOperations;
    }

    /**
     * Returns the name of the specified connection, or null if it wasn't
     * specified.
     * 
     * @param connectionID
     *            the connection ID.
     * @return the name.
     * @throws IllegalArgumentException if the connection is not known.
     */
    synchronized String getConnectionName(int connectionID) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.getConnectionName();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the specified connection option, or null if we don't know.
     * Note that not all of these attributes are specified, since in many cases
     * they are not even known.
     * 
     * @param connectionID the connection ID.
     * @param propertyName the connection property.
     * @return the value of the connection option.
     * @throws IllegalArgumentException if the connection is not known.
     */
    synchronized String getConnectionProperty(int connectionID, String propertyName) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.getConnectionProperty(propertyName);
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the specified connection options, or null if we don't know.
     * Note that not all of these attributes are specified, since in many cases
     * they are not even known.
     * 
     * @param connectionID the connection ID.
     * @return the Properties object containing the connection options.
     * @throws IllegalArgumentException if the connection is not known.
     */
    synchronized Properties getConnectionProperties(int connectionID) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		// Returns the stored Properties object itself, which may be null, so changes made by
    		// the caller change the connection's options.
    		return connectionData._properties;
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the database for the specified connection, or null if it
     * is not known.
     * @param connectionID
     *            the connection ID.
     * @return the database.
     * @throws IllegalArgumentException if the connection is not known.
     */
    synchronized String getDatabase(int connectionID) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.getDatabase();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the connect time of the specified connection.
     * 
     * @param connectionID
     *            the connection ID.
     * @return the time.
     * @throws IOException
     *             if an error occurs.
     */
    synchronized long getConnectTime(int connectionID) throws IOException {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.getConnectTime();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the time that the connection disconnected, if known, or 0 if not.
     * 
     * @param connectionID
     *            the connection ID.
     * @return the disconnect time, or 0 if not known.
     * @throws IOException
     *             if an error occurs.
     */
    synchronized long getDisconnectTime(int connectionID) throws IOException {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.getDisconnectTime();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns {@code true} if the specified connection was connected when
     * the profiling started.
     * 
     * @param connectionID
     *            the connection ID.
     * @return {@code true} if the specified connection was connected when
     *         the profiling started.
     * @throws IOException
     *             if an error occurs.
     */
    synchronized boolean wasConnectedWhenProfilingStarted(int connectionID) throws IOException {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.wasConnectedWhenProfilingStarted();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns {@code true} if the specified connection was connected when
     * the profiling stopped.
     * 
     * @param connectionID
     *            the connection ID.
     * @return {@code true} if the specified connection was connected when
     *         the profiling stopped.
     * @throws IOException
     *             if an error occurs.
     */
    synchronized boolean wasConnectedWhenProfilingStopped(int connectionID) throws IOException {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.wasConnectedWhenProfilingStopped();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     * Returns the last operation which has been logged for the connection.
     * 
     * @param connID the connection ID.
     * @return the last operation.
     */
    synchronized Operation getLastOperation(int connID) {
        Operation op = null;
        ConnectionData connData = _connectionIDToConnectionDataMap.get(connID);
        if (connData != null) {
        	int count = connData.getOperationCount();
        	if (count > 0) {
        		op = getOperation(connData.getOperationIndex(count-1));
        	}
        }
        return op;
    }

    /**
     * Notifies the {@link ConnectionData} that the operation has allocated a
     * statement handle.
     * @param op the operation.
     * @param statementHandle the statement handle used by the operation.
     */
    synchronized void notifyOperationStatementHandleSet(Operation op, long statementHandle) {
    	int connectionID = op.getConnectionID();
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		connectionData.notifyOperationStatementHandleSet(op, statementHandle);
    	} else {
        	throw new IllegalArgumentException("Unknown connection " + connectionID);
    	}
    }

    /**
     * Notifies the {@link ConnectionData} that the statement handle is no longer being used.
     * @param connectionID the connection ID.
     * @param statementHandle the statement handle used by the operation.
     */
    synchronized void notifyOperationStatementHandleDropped(int connectionID, long statementHandle) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		connectionData.notifyOperationStatementHandleDropped(statementHandle);
    	} else {
        	throw new IllegalArgumentException("Unknown connection " + connectionID);
    	}
    }

    /**
     * Notifies the {@link ConnectionData} that the operation has allocated a
     * cursor handle.
     * @param op the operation.
     * @param cursorHandle the cursor handle used by the operation.
     */
    synchronized void notifyCursorHandleSet(Operation op, long cursorHandle) {
    	int connectionID = op.getConnectionID();
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		connectionData.notifyCursorHandleSet(op, cursorHandle);
    	} else {
        	throw new IllegalArgumentException("Unknown connection " + connectionID);
    	}
    }

    /**
     * Returns true if the first operation of the connection is a ConnectOperation
     * with a non-zero error code, indicating that the connection failed.
     * 
     * @param connectionID the connection ID.
     * @return true if the first operation of the connection is a ConnectOperation
     * with a non-zero error code.
     */
    synchronized boolean didConnectFail(int connectionID) {
    	ConnectionData connectionData = _connectionIDToConnectionDataMap.get(connectionID);
    	if (connectionData != null) {
    		return connectionData.didConnectFail();
    	}
    	throw new IllegalArgumentException("Unknown connection " + connectionID);
    }

    /**
     *  Contains the indexes of all operations for a given connection,
     *  the connection properties, the user and database, and all statement
     *  and cursor handles that were used while connected.
     */
    private class ConnectionData {
    	/**
    	 * The connection ID.
    	 */
    	private final int _connectionID;

    	/**
		 * The indexes in the Operations cache of all operations for the connection.
		 */
    	private OperationIndexArray _operationIndexes = new OperationIndexArray();

    	/**
    	 * The connection properties, or null if they are not known.
    	 */
    	private Properties _properties;

    	/**
    	 * {@code true} if we have looked for the ConnectOperation.
    	 */
    	private boolean _lookedForConnectOperation;

    	/**
    	 * The user name for the connection, if known.
    	 */
    	private String _user;

    	/**
    	 * The database name for the connection, if known.
    	 */
    	private String _database;

    	/**
    	 * Maps from statement handle to the first Operation which used the
    	 * statement.
    	 */
    	private Hashtable<Long, Operation> _statementToFirstOperationLookup = new Hashtable<Long, Operation>();

    	/**
    	 * Maps from statement handle to the last Operation which used the
    	 * statement.
    	 */
    	private Hashtable<Long, Operation> _statementToLastOperationLookup = new Hashtable<Long, Operation>();

    	/**
    	 * Maps from cursor handle to the last Operation which allocated the
    	 * cursor.
    	 */
    	private Hashtable<Long, Operation> _cursorToOperationLookup = new Hashtable<Long, Operation>();

    	/**
    	 * A list of incomplete Operations for this connection.
    	 */
    	private ArrayList<Operation> _incompleteOperations = new ArrayList<Operation>();

        /**
         * Constructor
         * @param connectionID the connection ID.
         */
    	ConnectionData(int connectionID) {
    		_connectionID = connectionID;
    	}

    	/**
    	 * Destroys the objects.
    	 */
    	void destroy() {
    		// Each field is cleared and nulled, so later calls that touch it throw
    		// NullPointerException.
    		if (_operationIndexes != null) {
    			_operationIndexes.clear();
    			_operationIndexes = null;
    		}
    		if (_properties != null) {
    			_properties.clear();
    			_properties = null;
    		}
    		if (_statementToFirstOperationLookup != null) {
    			_statementToFirstOperationLookup.clear();
    			_statementToFirstOperationLookup = null;
    		}
    		if (_statementToLastOperationLookup != null) {
    			_statementToLastOperationLookup.clear();
    			_statementToLastOperationLookup = null;
    		}
    		if (_cursorToOperationLookup != null) {
    			_cursorToOperationLookup.clear();
    			_cursorToOperationLookup = null;
    		}
    		if (_incompleteOperations != null) {
    			_incompleteOperations.clear();
    			_incompleteOperations = null;
    		}
    	}

    	/**
    	 * Returns the connection ID.
    	 */
    	int getConnectionID() {
    		return _connectionID;
    	}

    	/**
    	 * Resets an operation index in the collection. If the entry isn't
    	 * found, it does nothing.
    	 */
    	void resetOperationIndex(int oldIndex, int newIndex) {
    		// Maps an old cache index to its new one after an insert while a file loads. An index
    		// that is not in the list is ignored.
    		int index = _operationIndexes.search(oldIndex);
    		if (index != -1) {
    			_operationIndexes.set(index, newIndex);
    		}
    	}

        /**
         * Returns the time when the first operation was logged for the connection.
         * @return the time when the first operation was logged for the connection.
         * @throws IOException if there are no operations or the first one can't be read.
         */
        long getConnectTime() throws IOException {
        	if (_operationIndexes.isEmpty()) {
        		throw new IOException();
        	}
        	// The start time of the first recorded operation stands for the connect time, whatever
        	// its type.
        	int op1Index = _operationIndexes.get(0);
        	Operation op1 = Operations.this.getOperation(op1Index);
        	if (op1 == null) {
        		throw new IOException();
        	}
            return op1.getStartTime();
        }

        /**
         * Returns the time when the connection is known to have disconnected,
         * or 0 if we don't know.
         * @return the time when the connection is known to have disconnected,
         * or 0 if we don't know.
    	 * @throws IOException if there are no operations or the last one can't be read.
         */
        long getDisconnectTime() throws IOException {
        	if (_operationIndexes.isEmpty()) {
        		throw new IOException();
        	}
        	int opNIndex = _operationIndexes.get(_operationIndexes.size()-1);
        	Operation opN = Operations.this.getOperation(opNIndex);
        	if (opN == null) {
        		throw new IOException();
        	}
            // Only a last operation of these kinds shows that the connection ended, and its end
            // time may still be 0 if it is incomplete. Otherwise 0 means unknown.
            if ((opN instanceof DisconnectOperation) ||
                (opN instanceof DatabaseEventOperation)||
                (opN instanceof InternalServerOperation) ||
                (opN instanceof ConnectOperation && opN.getErrorCode() != 0)) {
                return opN.getEndTime();
            }
            return 0;
        }

        /**
         * Returns {@code true} if this connection was connected when the profiling
         * started.
         * @return {@code true} if this connection was connected when the profiling
         * started.
    	 * @throws IOException if there are no operations or one can't be read.
         */
        boolean wasConnectedWhenProfilingStarted() throws IOException {
        	if (_operationIndexes.isEmpty()) {
        		throw new IOException();
        	}
        	for (int i = 0; i < _operationIndexes.size(); i++) {
        		int opIndex = _operationIndexes.get(i);
        		Operation op = Operations.this.getOperation(opIndex);
            	if (op == null) {
            		throw new IOException();
            	}
            	// Internal operations are skipped, and the first other operation decides. A
            	// connection that begins with a connect, a database event or an internal server
            	// operation was not yet connected.
            	if (ETDProcessor.isInternalOperation(op)) {
            		// Ignore.
            	} else {
	            	// If the first user function call is not a connect, a database event,
	            	// or an internal server operation, then the connection was active.
	            	return !(op instanceof ConnectOperation) &&
		            	   !(op instanceof DatabaseEventOperation)&&
		            	   !(op instanceof InternalServerOperation);
            	}
        	}

        	// There are no user operations.
        	return true;
        }

        /**
         * Returns {@code true} if this connection was connected when the profiling
         * stopped.
         * @return {@code true} if this connection was connected when the profiling
         * stopped.
   	     * @throws IOException if there are no operations or one can't be read.
         */
        boolean wasConnectedWhenProfilingStopped() throws IOException {
        	if (_operationIndexes.isEmpty()) {
        		throw new IOException();
        	}
        	for (int i = _operationIndexes.size() - 1; i >= 0; i--) {
        		int opIndex = _operationIndexes.get(i);
        		Operation op = Operations.this.getOperation(opIndex);
            	if (op == null) {
            		throw new IOException();
            	}
            	// A last operation with an end time of 0 has not completed,
            	// so the connection is still considered connected.
            	if (ETDProcessor.isInternalOperation(op)) {
            		// Ignore.
            	} else {
	            	// The last non-internal operation decides. The connection was still up unless
	            	// that operation is a completed disconnect, database event or internal server
	            	// operation.
	            	return !((op instanceof DisconnectOperation) ||
   		                     (op instanceof DatabaseEventOperation) ||
   		                     (op instanceof InternalServerOperation)) ||
   		                     op.getEndTime() == 0;
            	}
        	}

        	// There are no user operations.
        	return true;
        }

        /**
         * Returns the first Operation that used the statement handle.
         * @param statementHandle
         *          the statement handle.
         * @return the first Operation that used the statement handle.
         */
        Operation getFirstOperationForStatementHandle(long statementHandle) {
        	Long statementHandleAsLong = statementHandle;
        	return _statementToFirstOperationLookup.get(statementHandleAsLong);
        }

        /**
         * Returns the last Operation that used the specified statement handle.
         * @param statementHandle
         *          the statement handle.
         * @return the last Operation that used the specified statement handle.
         */
        Operation getLastOperationForStatementHandle(long statementHandle) {
        	Long statementHandleAsLong = statementHandle;
        	return _statementToLastOperationLookup.get(statementHandleAsLong);
        }

        /**
         * Returns the StatementExecution object associated with the specified
         * cursor.
         * 
         * @param cursorHandle
         * 		the cursor handle.
         * @return the StatementExecution object.
         */
        Operation getOperationForCursor(long cursorHandle) {
        	Long cursorHandleAsLong = cursorHandle;
        	return _cursorToOperationLookup.get(cursorHandleAsLong);
        }

        /**
         * Returns the name of this connection, or null if it wasn't specified.
         * 
         * @return the name.
         */
        synchronized String getConnectionName() {
        	return getConnectionProperty("Name");
        }

        /**
         * Returns the specified connection option, or null if we don't know.
         * Note that not all of these attributes are specified, since in many cases
         * they are not even known.
         * 
         * @param propertyName the connection property.
         * @return the value of the connection option.
         */
        String getConnectionProperty(String propertyName) {
        	if (_properties != null) {
        		return _properties.getProperty(propertyName);
        	}
            return null;
        }

        /**
         * Returns the user associated with this connection.
         * 
         * @return the user, or null if it is not known.
         */
        String getUser() {
        	return _user;
        }

        /**
         * Returns the database for this connection, or null if it is not known.
         * @return the database.
         */
        String getDatabase() {
        	return _database;
        }

        /**
         * Adds the operation to the list of operations for the connection.
         * @param op the operation.
         * @param index the index of the operation.
         */
        void addOperation(Operation op, int index) {
           	_operationIndexes.add(index);
           	// Incomplete operations are also held strongly here until notifyOperationCompleted()
           	// removes them.
           	if (op.getEndTime() == 0) {
           	    _incompleteOperations.add(op);
           	}

    		long statementHandle;
    		if (op instanceof ExecuteStatementOperation) {
           		statementHandle = ((ExecuteStatementOperation)op).getStatementHandle();
           	} else if (op instanceof PrepareStatementOperation) {
           		statementHandle = ((PrepareStatementOperation)op).getStatementHandle();
           	} else {
           		statementHandle = 0;
           	}
           	// A handle of 0 means the operation has no statement handle.
           	if (statementHandle != 0) {
           		notifyOperationStatementHandleSet(op, statementHandle);
           	}

           	if (op instanceof ExecutePreparedStatementOperation) {
           		ExecutePreparedStatementOperation executePreparedStatementOp =
           			((ExecutePreparedStatementOperation)op);
           		executePreparedStatementOp.getPrepareStatementOperation();
           	} else if (op instanceof DropPreparedStatementOperation) {
           		DropPreparedStatementOperation dropPreparedStatementOp =
           			((DropPreparedStatementOperation)op);
           		dropPreparedStatementOp.getPrepareStatementOperation();
           	}

           	// ConnectOperation values always replace earlier ones, while the connection options
           	// below only fill fields that are still null. A connect therefore wins whichever order
           	// the two arrive in.
           	if (op instanceof ConnectOperation) {
           		_user = ((ConnectOperation)op).getUser();
           		_database = ((ConnectOperation)op).getDBName();
        	}

        	if (op instanceof UserTraceOperation) {
        		UserTraceOperation traceOp = (UserTraceOperation)op;
        		if (traceOp.getName().equals("SQLAProfiler_ConnectionOptions")) {
        			OperationAttributeAndValue[] bindings = traceOp.getOperationAttributesAndValues();
        			if (bindings != null) {
        				for (OperationAttributeAndValue binding : bindings) {
        					if (binding.name.equals("parms")) {
        						parseConnectionProperties(binding.value);
        						// An odd token count may leave the connection without properties.
        						if (_user == null && _properties != null) {
        					    	_user = _properties.getProperty("UserID");
        						}
        						if (_database == null && _properties != null) {
        							_database = _properties.getProperty("Database");
        						}
        						// Only the first "parms" binding is used.
        						return;
        					}
        				}
        			}
        		}
        	}
        }

        /**
         * Notifies the {@link ConnectionData} that an operation has completed.
         * @param op the operation.
         */
        void notifyOperationCompleted(Operation op) {
            // Removal uses equals(). An operation that is not in the list is ignored.
            _incompleteOperations.remove(op);
        }

        /**
         * Returns the most recently added incomplete Operation for this
         * connection, or null if there isn't one.
         * 
         * @return the most recently added incomplete Operation.
         */
        Operation getCurrentOperation() {
        	// The last element is the most recently added incomplete operation.
        	int size = _incompleteOperations.size();
        	if (size == 0) {
        		return null;
        	} else {
        		return _incompleteOperations.get(size-1);
        	}
        }

        /**
         * Notifies the {@link ConnectionData} that the operation has allocated a
         * statement handle.
         * @param op the operation.
         * @param statementHandle the statement handle used by the operation.
         */
        void notifyOperationStatementHandleSet(Operation op, long statementHandle) {
        	// Handles are positive, because 0 is reserved for no handle.
        	assert statementHandle > 0 : "Invalid statement handle: " + statementHandle;
        	Long statementHandleAsLong = statementHandle;
        	// The first operation for a handle is kept until the handle is dropped, while the last
        	// is replaced on every use.
        	if (!_statementToFirstOperationLookup.containsKey(statementHandleAsLong)) {
        		_statementToFirstOperationLookup.put(statementHandleAsLong, op);
        	}
        	_statementToLastOperationLookup.put(statementHandleAsLong, op);
        }

        /**
         * Notifies the {@link ConnectionData} that the statement handle is no longer being used.
         * @param statementHandle the statement handle used by the operation.
         */
        void notifyOperationStatementHandleDropped(long statementHandle) {
        	// Both the first and the last operation are forgotten, so a reused handle starts a new
        	// first-operation record.
        	assert statementHandle > 0 : "Invalid statement handle: " + statementHandle;
        	Long statementHandleAsLong = statementHandle;
        	_statementToFirstOperationLookup.remove(statementHandleAsLong);
        	_statementToLastOperationLookup.remove(statementHandleAsLong);
        }

        /**
         * Notifies the {@link ConnectionData} that the operation has allocated a
         * cursor handle.
         * @param op the operation.
         * @param cursorHandle the cursor handle used by the operation.
         */
        void notifyCursorHandleSet(Operation op, long cursorHandle) {
        	// One operation is kept per cursor, so a reused cursor handle replaces the earlier
        	// operation.
        	assert cursorHandle > 0;
        	Long cursorHandleAsLong = cursorHandle;
       		_cursorToOperationLookup.put(cursorHandleAsLong, op);
        }

        /**
         * Returns the number of operations for this connection.
         * @return the number of operations for this connection.
         */
        int getOperationCount() {
        	return _operationIndexes.size();
        }

        /**
         * Returns the index of the operation.
         * @param idx the index of the operation in the list of operations for
         * this specific connection.
         * @return the index of the operation.
         */
        int getOperationIndex(int idx) {
        	return _operationIndexes.get(idx);
        }

    	/**
         * Parses a comma-separated list of alternating connection property names
         * and values into the connection properties. A list with an odd number of
         * tokens is ignored.
         * @param propertiesText the connection properties.
         */
        private void parseConnectionProperties(String propertiesText) {
            // Tokens alternate name and value: "UserID,u1,Database,d1" gives UserID=u1 and
            // Database=d1.
            ArrayList<String> tokens = ETDProcessor.createTokensFromCommaList(propertiesText);
            // An odd token count leaves any earlier properties unchanged.
            if (tokens.size() % 2 == 1) {
                return;
            }
            // Replaces the whole set, so a later options event discards earlier options.
            _properties = new Properties();
            for (int i = 0; i < tokens.size(); i += 2) {
                _properties.put(tokens.get(i), tokens.get(i+1));
            }
        }

        /**
         * Returns true if the first operation of the connection is a ConnectOperation
         * with a non-zero error code, indicating that the connection failed.
         * 
         * @return true if the first operation of the connection is a ConnectOperation
         * with a non-zero error code.
         */
        boolean didConnectFail() {
        	// getOperation() may return null, which fails the instanceof test and gives false.
        	if (_operationIndexes.isEmpty()) {
        		return false;
        	}
        	Operation op = Operations.this.getOperation(_operationIndexes.get(0));
        	if (op instanceof ConnectOperation && op.getErrorCode() != 0) { 
        		return true;
        	} else {
        		return false;
        	}
        }
    }

    //////////////////////////////////////////////////////////////////
    // Debugging
    //////////////////////////////////////////////////////////////////

    /**
     * Returns {@code true} if debugging diagnostics are enabled.
     * 
     * @return {@code true} if debugging diagnostics are enabled.
     */
    private boolean dbgEnabled() {
    	return false;
    }

    /**
     * Returns {@code true} if timing diagnostics are enabled.
     * 
     * @return {@code true} if timing diagnostics are enabled.
     */
    private boolean dbgTiming() {
        return false;
    }

    //////////////////////////////////////////////////////////////////
    // Callbacks
    //////////////////////////////////////////////////////////////////

    /**
     * Callback interface used to receive progress information while open the
     * operations file.
     */
    interface OpenFileProgressCallback {
        /**
         * Notifies user directly about progress.
         * 
         * @param percent
         *            the completion percentage.
         */
        void notifyProgress(int percent);

        /**
         * Called once the file has been opened completely.
         */
        void notifyDone();
    }

    /**
     * Callback interface used for notifying the UI that operations were added
     * or deleted from the collection.
     */
    interface Listener {
        /**
         * Notifies us that all operations have been removed.
         */
        void allOperationsRemoved();

        /**
         * Notifies us that new Operation objects have been added to the cache.
         * 
         * @param firstIndex
         *            the index of the first operation.
         * @param lastIndex
         *            the index of the last operation.
         */
        void operationsAdded(int firstIndex, int lastIndex);

        /**
         * Notifies us that the specified operation has been updated.
         * 
         * @param index
         *            the index of the operation.
         * @param op
         *            the operation.
         */
        void operationUpdated(int index, Operation op);

        /**
         * Notifies us that an I/O error has occurred.
         * 
         * @param err
         *            the internationalized message describing what we were
         *            doing when the problem occurred.
         * @param ex
         *            the exception.
         */
        void handleIOException(String err, IOException ex);

        /**
         * Notifies us that profiling data has been updated.
         * @param summaryData the summary data by object.
         * @param lineData the detailed data by line.
         * @param source the source of the data.
         * @param hasBaseline {@code true} if there is a baseline against which to compare the current data.
         */
        void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData, Vector<ProfilingLineData> lineData, ProfilingSource source, boolean hasBaseline);

        /**
         * Notifies us that a new connection has been added
         * @param connectionID the connection ID.
         */
        void connectionAdded(int connectionID);
    }

}
