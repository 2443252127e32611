package com.pribera.logging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Processes KPI data from data received from UserTraceOperation SQLAProfiler_BasicStats operations,
 * caches the retrieved data for later usage, and passes the data on to its listeners.
 */
class KPIProcessor implements Operations.Listener {
	
	/**
	 * kpiDataAdded receives the cache index of the new entry.
	 */
	interface Listener {
		void kpiDataCleared();
		void kpiDataAdded(int index, KPIData kpiData);
	}
	
	// Listens to the arrival of new Operation's in order to extract the KPI data and to add new entries to _cache.
	// Also listens to the removal of all operations (via method allOperationsRemoved) in order to clear the cache.
	private Operations _operations; 

	private ArrayList<Listener> _listeners = new ArrayList<Listener>();
	
	static class KPIData {
		final long time; // start time of the operation the data was extracted from
		final int cpu; // 0-100
		final long diskIO; // MB/s
		final long networkIO; // MB/s
		final int activeReq;
		
		KPIData(long time, int cpu, long diskIO, long networkIO, int activeReq) {
			this.time = time;
			this.cpu = cpu;
			this.diskIO = diskIO;
			this.networkIO = networkIO;
			this.activeReq = activeReq;
		}
		
		public String toString() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			return "KPIData[time=" + sdf.format(new Date(time)) + ",cpu=" + cpu +
				"%" + ",diskIO=" + diskIO + " MB/s,networkIO=" + networkIO + " MB/s" +
				",activeReq=" + activeReq + "]";
		}
	}
	
	private ArrayList<KPIData> _cache = new ArrayList<>();

	/**
	 * Running maximums over all accepted samples. They start at 0 and are not reset when the cache
	 * is cleared.
	 */
	private int _maxCPU;
	private long _maxDiskIO;
	private long _maxNetworkIO;
	private int _maxActiveReq;
	
	KPIProcessor(Operations operations) {
		_operations = operations;
		operations.addListener(this);
	}
	
	void addListener(Listener l) {
		_listeners.add(l);
	}
	
	void removeListener(Listener l) {
		_listeners.remove(l);
	}
	
	int getKPIDataCount() {
		return _cache.size();
	}
	
	/**
	 * Returns the KPIData with the given index, or null if the index is beyond the cache.
	 */
	KPIData getKPIData(int index) {
		if (index < _cache.size()) {
			return _cache.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the KPIData whose time is closest to the given time, or null if the cache is empty.
	 * 
	 * @param numberMsecs number of milliseconds
	 */
	KPIData getClosestKPIData(long numberMsecs) {
		// Assumes the cache is in ascending time order. On a tie the earlier entry wins. For
		// example, with times 100 and 200, a request for 150 returns the entry at 100. A request
		// after the last entry returns the last entry.
		KPIData kpiData = null;
		if (_cache.isEmpty()) {
			return null;
		}
		
		// 1. Find the first entry whose time is larger than the request time
		for (int i = 0; i < _cache.size(); i++) {
			kpiData = _cache.get(i);
			if (kpiData.time > numberMsecs) {
				if (i > 0) {
					// 2. We have now the one directly behind. Check which of the two surrounding entries is closer.
					KPIData previousKpiData = _cache.get(i - 1);
					if (kpiData.time - numberMsecs < numberMsecs - previousKpiData.time) {
						return kpiData;
					} else {
						return previousKpiData;
					}
				} else {
					// The first entry found is already too much in the future.
					return kpiData;
				}
			}
		}
		
		// 3. Found nothing, so return the last one
		return kpiData;
	}
	
	/**
	 * Returns the index of the KPIData object which is directly left to <code>numberMsecs</code>,
	 * or -1 if <code>numberMsecs</code> is smaller than the leftmost KPIData's timestamp,
	 * not smaller than all timestamps, or the cache is empty.
	 */
	int getPrecedingKPIDataIndex(long numberMsecs) {
		if (_cache.isEmpty()) {
			return -1;
		}
		
		// 1. Find the first entry whose time is larger than the request time
		for (int i = 0; i < _cache.size(); i++) {
			KPIData kpiData = _cache.get(i);
			if (kpiData.time > numberMsecs) {
				if (i == 0) {
					return -1;
				} else {
					return i - 1;
				}
			}
		}
		
		// numberMsecs is not smaller than any time in cache
		return -1;
	}
	
	int getMaxCPU() {
		return _maxCPU;
	}
	
	long getMaxDiskIO() {
		return _maxDiskIO;
	}
	
	long getMaxNetworkIO() {
		return _maxNetworkIO;
	}
	
	int getMaxActiveReq() {
		return _maxActiveReq;
	}
	
	/**
	 * After this call the processor cannot be used again, because _listeners and _operations are
	 * null.
	 */
	void destroy() {
		_listeners.clear();
		_listeners = null;
		
		_cache.clear();
		_operations.removeListener(this);
		_operations = null;
	}

	/**
	 * Implements Operations.Listener.allOperationsRemoved
	 */
	@Override
	public void allOperationsRemoved() {
		_cache.clear();
		
		if (!_listeners.isEmpty()) {
			Listener[] listeners = new Listener[_listeners.size()];
			_listeners.toArray(listeners);
			// Listeners are notified from a copy, in reverse order, so a listener may remove
			// itself during the callback.
			for (int i = listeners.length-1; i >= 0; i--) {
				listeners[i].kpiDataCleared();
			}
		}
	}

	/**
	 * Implements Operations.Listener.operationsAdded
	 * <br>
	 * Must scan the added operations for SQLAProfiler_BasicStats entries and extract
	 * the KPI information from them.
	 */
	@Override
	public void operationsAdded(int firstIndex, int lastIndex) {
		for (int i = firstIndex; i <= lastIndex; i++) {
			Operation operation = _operations.getOperation(i);
			if (operation instanceof UserTraceOperation) {
				UserTraceOperation uto = (UserTraceOperation)operation;
				String name = uto.getName();
				// Only operations named exactly SQLAProfiler_BasicStats carry KPI data.
				if (name.equals("SQLAProfiler_BasicStats")) {
					extractKPIInfo(uto);
				}
			}
		}
	}
	
	@Override
	public void operationUpdated(int i, Operation operation) {
	}

	private void extractKPIInfo(UserTraceOperation uto) {
		// -1 marks an attribute that was not seen. The whole sample is dropped if any of the four
		// attributes is missing or cannot be parsed.
		long diskIO = -1;
		long networkIO = -1;
		int cpu = -1;
		int activeReq = -1;
		
		OperationAttributeAndValue[] attributes = uto.getOperationAttributesAndValues();
		for (OperationAttributeAndValue attribute : attributes) {
			try {
				switch (attribute.name) {
					case "diskIO":		diskIO = Long.parseLong(attribute.value); break;
					case "networkIO":	networkIO = Long.parseLong(attribute.value); break;
					case "cpu":			cpu = Integer.parseInt(attribute.value); break;
					case "activeReq":	activeReq = Integer.parseInt(attribute.value); break;
				}
			} catch(NumberFormatException nfe) {
				return;
			}
		}
		if (cpu == -1 || diskIO == -1 || networkIO == -1 || activeReq == -1) {
			return;
		}
		
		// Check for valid range:
		if (cpu < 0 || cpu > 100) {
			return;
		}
		if (activeReq < 0 || activeReq > 1000000) {
			return;
		}
		if (diskIO < 0 || diskIO > 1000000) {
			return;
		}
		if (networkIO < 0 || networkIO > 1000000) {
			return;
		}
		
		int newOffsetInCache = _cache.size();
		KPIData kpiData = new KPIData(uto.getStartTime(), cpu, diskIO, networkIO, activeReq);

		// Update max values before notifying the listeners
		_maxCPU = Math.max(_maxCPU, cpu);
		_maxDiskIO = Math.max(_maxDiskIO, diskIO);
		_maxNetworkIO = Math.max(_maxNetworkIO, networkIO);
		_maxActiveReq = Math.max(_maxActiveReq, activeReq);

		// The entry is added before listeners are notified, so that index newOffsetInCache already
		// holds kpiData during the callback.
		_cache.add(kpiData);
		for (Listener listener : _listeners) {
			listener.kpiDataAdded(newOffsetInCache, kpiData);
		}
	}

	/**
	 * Implements Operations.Listener.handleIOException
	 */
	@Override
	public void handleIOException(String msg, IOException e) {
	}

	/**
	 * Implements Operations.Listener.profilingDataUpdated
	 */
	@Override
	public void profilingDataUpdated(Vector<ProfilingSummaryData> summaryData,
			Vector<ProfilingLineData> lineData, ProfilingSource source,
			boolean hasBaseline) {
	}

	/**
	 * Implements Operations.Listener.connectionAdded
	 */
	@Override
	public void connectionAdded(int connectionID) {
	}
	
	private boolean dbgEnabled() {
		return false;
	}
	
}
