/*
 * Keeps a pool of STMSubTransaction objects and decides whether callers may reserve more of them
 * within a heap budget. The static block loads the "agentstatic" bundle, then init derives the
 * budget and a first pool limit from the configured heap size. Callers reserve a count with
 * reserveInstances, take objects with getInstance, and hand each one back with freeInstance, which
 * reduces the reservation again. reserveInstances forces a garbage collection, refreshes a
 * smoothed per-object memory estimate from the active counters that callers raise and lower, and
 * then grants, refuses or shrinks the pool. All state is static, and the methods that change it
 * are synchronized on the class.
 */
package com.syrerio.xtela.stm.stmp.transaction;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.util.RunningAverage;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

public class SubTransactionFactory {
	
	private static final String CLASS_NAME = "SubTransactionFactory";
	
	/**
	 * Used when the bundle has no maxHeapSize; it is compared with Runtime memory figures, which
	 * are in bytes.
	 */
	private static final int DEFAULT_MAXIMUM_HEAP_SIZE = 32000000;
	
	/**
	 * The per-object estimate is updated only once at least this many subtransactions are active.
	 */
	private static final int PROFILING_LIMIT = 4;
	
	private static final int INITIAL_ALLOCATION_PER_OBJECT = STMProperties.getInitialObjectAllocation();
	
	/**
	 * Applied as (100 - value) / 100, so this is a percentage of the heap held back when the first
	 * pool limit is set.
	 */
	private static final int INITIAL_RESERVED_MEMORY = STMProperties.getInitialReservedMemory();
	
	/**
	 * Also a held-back percentage; it sets maxAllocatableHeapSize.
	 */
	private static final int RESERVED_MEMORY = STMProperties.getReservedMemory();
	
	private static final int BASE_MEMORY_ALLOCATION = STMProperties.getBaseMemoryAllocation();
	
	private static final int ALLOCATION_PER_TRANSACTION = STMProperties.getAllocationPerTransaction();
	
	private static final int ALLOCATION_PER_SUBTRANSACTION = STMProperties.getAllocationPerSubtransaction();
	
	/**
	 * Percentage of poolLimit kept free as headroom in the fast grant path of reserveInstances.
	 */
	private static final int EVALUATION_MARGIN = STMProperties.getEvaluationMargin();
	
	private static final int RUNNING_AVERAGE = STMProperties.getRunningAverage();
	
	private static ResourceBundle configuration = null;

	private static Runtime runtime;
	
	/**
	 * Freed objects that are ready for reuse; it is LIFO, so the most recently freed object is
	 * handed out first.
	 */
	private static Stack pool;
	
	/**
	 * Count of objects granted by reserveInstances and not yet returned through freeInstance.
	 */
	private static int reserveCount;
	
	private static int activeTasks;
	
	private static int activeTransactions;
	
	private static int activeSubtransactions;
	
	/**
	 * Counts objects created by getInstance minus those dropped by reducePool, so it covers
	 * objects in the stack and objects in use.
	 */
	private static int poolCount;
	
	/**
	 * Ceiling on reservations; init sets it to (heap × (100 - INITIAL_RESERVED_MEMORY) / 100 -
	 * heap used at class load) / INITIAL_ALLOCATION_PER_OBJECT, e.g. (16,000,000 - 4,000,000) /
	 * 100,000 = 120.
	 */
	private static int poolLimit;
	
	private static long maximumHeapSize;
	
	/**
	 * Heap × (100 - RESERVED_MEMORY) / 100, e.g. 32,000,000 with 20 gives 25,600,000; every grant
	 * and shrink decision compares against it.
	 */
	private static long maxAllocatableHeapSize;
	
	/**
	 * Starts at the configured per-object guess and is replaced by the running average once
	 * profiling runs.
	 */
	private static long memoryPerActiveSubtransaction = INITIAL_ALLOCATION_PER_OBJECT;
	
	private static RunningAverage average = new RunningAverage(RUNNING_AVERAGE);
	
	private static int loggingLevel = STMProperties.getLoggingLevel();
	
	static {
		// runtime and configuration must be set before init, which reads both; if the bundle is
		// absent, getBundle throws MissingResourceException and class initialization fails.
		runtime = Runtime.getRuntime();
		
		configuration = ResourceBundle.getBundle("agentstatic");
		
		init();
	}
	
	private SubTransactionFactory() {		
	} 
	
	/**
	 * Does not change reserveCount, so the reservation that covers this object must come from an
	 * earlier reserveInstances call.
	 */
	public static synchronized STMSubTransaction getInstance(TraceLogger logger) {
		
		// isLogging is read from the logger, so a null logger throws here.
		if (logger.isLogging)
			logger.entry(128L, CLASS_NAME, "getInstance");
		
		STMSubTransaction subtransaction = null;
		
		// Reuse comes first; a new object is built only while reserveCount <= poolLimit, and
		// otherwise the caller gets null.
		if (!pool.isEmpty()) {
			// allocate managed object from pool			
			subtransaction = (STMSubTransaction) pool.pop();
			
			if (logger.isLogging)
				logger.text(1024L, CLASS_NAME, "getInstance", "Allocating subtransaction object from pool; "
						+ " reserve count => " + reserveCount + ";  pool count => " + poolCount);
		}
		else if (reserveCount <= poolLimit) {
			// allocate new managed object
			subtransaction = new STMSubTransaction();
			
			// The new object is not pushed here; it enters the stack only when freeInstance
			// returns it.
			poolCount++;
			
			if (logger.isLogging)
				logger.text(1024L, CLASS_NAME, "getInstance", "Creating subtransaction object " + poolCount +
						";  reserve count => " + reserveCount);
		}
		else {
			// return null
			
			if (logger.isLogging)
				logger.text(1024L, CLASS_NAME, "getInstance", "No available objects in pool; "
						+ "returning null;  reserve count => " + reserveCount + ";  pool count => " + poolCount);
		}
		
		if (logger.isLogging)
			logger.exit(256L, CLASS_NAME, "getInstance");
		
		return subtransaction;
	}
	
	/**
	 * Because the class lock is held, no other caller can pop the object before completeExecution
	 * finishes, even though it is pushed first.
	 */
	public static synchronized void freeInstance(STMSubTransaction subtransaction, TraceLogger logger) {
		
		if (logger.isLogging)
			logger.entry(128L, CLASS_NAME, "freeInstance");
		
		// push object to pool and update counters
		pool.push(subtransaction);
				
		reserveCount--;
		
		// complete subtransaction clean up
		subtransaction.completeExecution();
		
		if (logger.isLogging) {
			
			logger.text(1024L, CLASS_NAME, "freeInstance", "Returned object to pool;"
						+ " reserve count => " + reserveCount + ";  pool count => " + poolCount);
		
			logger.exit(256L, CLASS_NAME, "freeInstance");
		}
		
	}
	
	/**
	 * Grants only when it returns true and reserveCount has grown by count; a refusal leaves
	 * reserveCount as it was.
	 */
	public static synchronized boolean reserveInstances(int count, TraceLogger logger) {
		
		if (logger.isLogging)
			logger.entry(128L, CLASS_NAME, "reserveInstances");
		
		int allocation = 0;
		
		boolean reservedInstances = false;
		
		// Runs on every call, so each reservation pays for finalization and a full collection and
		// refreshes the per-object estimate first.
		long memoryConsumed = profileMemory(logger);
		
		int available = poolLimit - reserveCount;
		
		// The margin is truncated to an int; e.g. poolLimit 1000, margin 10 gives 100, and with
		// available 300 a count of 150 passes (250 < 300) while 200 falls through.
		if ((count + (int)(poolLimit * EVALUATION_MARGIN / 100.0)) < available) {
			// enough unreserved objects remain beyond the evaluation margin
			
			reserveCount += count;
			
			reservedInstances = true;
			
			if (logger.isLogging)
				logger.text(1024L, CLASS_NAME, "reserveInstances", "Request to reserve " + count +
						" managed objects from pool of " + poolLimit + " confirmed; " +
						" pool count => " + poolCount);
		}
		else if (memoryConsumed > maxAllocatableHeapSize) {
			// the amount of memory consumed exceeds the max allowable;  need to reduce size of object pool
			
			int objectsReleased = reducePool(memoryConsumed);
			
			if (objectsReleased > 0) {
								
				if (logger.isLogging)
					logger.text(1024L, CLASS_NAME, "reducePool", "Object pool decreased by " +
							objectsReleased + " objects to " + poolLimit + " from consumed memory of " + memoryConsumed +
							" versus max allocatable heap space of " + maxAllocatableHeapSize);
			}
			
			reservedInstances = false;
			
			if (logger.isLogging)
				logger.text(1024L, CLASS_NAME, "reserveInstances", "Request to reserve " + count +
						" managed objects from pool of " + poolLimit + " refused; " + " comsumed memory => " + memoryConsumed +
						" greater than maximum allowable => " + maxAllocatableHeapSize + "; pool count => " + poolCount);
		}
		else {			
			// calculate projected memory allocation
			
			long max = maxAllocatableHeapSize;
			
			long projectedAllocation;
			
			// The optimized form charges two objects per active task at the measured rate and all
			// other reserved objects at ALLOCATION_PER_SUBTRANSACTION, e.g. 1,000,000 + 3×10,000 +
			// 3×2×50,000 + (20+5-6)×2,000 = 1,368,000; the other form charges every reserved
			// object at the measured rate.
			if (STMProperties.getMemoryOptimized()) {
				// assume double memory allocation for active subtransactions
				
                projectedAllocation = BASE_MEMORY_ALLOCATION + activeTasks * ALLOCATION_PER_TRANSACTION +
                                    activeTasks * 2 * memoryPerActiveSubtransaction + (reserveCount + count - (activeTasks * 2)) *
						            ALLOCATION_PER_SUBTRANSACTION;
			}
			else {
				// we can potentially come close to complete memory consumption by both active and inactive objects
				
                projectedAllocation = BASE_MEMORY_ALLOCATION + activeTasks * ALLOCATION_PER_TRANSACTION + 
                                    (reserveCount + count) * memoryPerActiveSubtransaction;
			}
			
			if (projectedAllocation < maxAllocatableHeapSize) {
				// projected memory fits within the allocatable heap
											
				if (count > available) {
					// increase pool limit;  otherwise just reserve requested instance count
					
					allocation = count - available;
					
					// Raising the limit by the shortfall lands reserveCount on the new limit, e.g.
					// limit 100, reserved 97, count 8: available 3, limit and reserved both become
					// 105.
					poolLimit += allocation;
					
					if (logger.isLogging) {
						
						logger.text(1024L, CLASS_NAME, "reserveInstances", "Active tasks => " + activeTasks +
								";  Memory per active subtransaction => " + memoryPerActiveSubtransaction);
						
						logger.text(1024L, CLASS_NAME, "reserveInstances", "Object pool increased by " + allocation +
								" objects to " + poolLimit);
					}
				}
								
				reserveCount += count;
				
				reservedInstances = true;
				
				if (logger.isLogging)
					logger.text(1024L, CLASS_NAME, "reserveInstances", "Request to reserve " + count +
								" managed objects from pool of " + poolLimit + " confirmed from an estimated total memory requirement of "
								+ projectedAllocation + " versus max allocatable heap space of " + maxAllocatableHeapSize +
								";  pool count => " + poolCount);				
			}
			else {
				// Counters and poolLimit stay unchanged on this refusal.
				reservedInstances = false;
				
				if (logger.isLogging)
					logger.text(1024L, CLASS_NAME, "reserveInstances", "Request to reserve " + count +
								" managed objects from pool of " + poolLimit + " refused from an estimated total memory requirement of "
								+ projectedAllocation + " versus max allocatable heap space of " + maxAllocatableHeapSize +
								";  pool count => " + poolCount);
			}
		}
			
		if (logger.isLogging)
			logger.exit(256L, CLASS_NAME, "reserveInstances");
		
		return reservedInstances;
	}
	
	public static int getActiveTasks() {
		return activeTasks;
	}
	
	/**
	 * Each set call should be matched by a reset; activeTasks feeds the projection in
	 * reserveInstances, and the transaction and subtransaction counters feed profileMemory.
	 */
	public static synchronized void setActiveTask() {
		activeTasks += 1;
	}
	
	public static synchronized void resetActiveTask(TraceLogger logger) {
		activeTasks -= 1;
		
		// The logger is read only when the count drops below zero; the value is clamped so
		// projections never see a negative count.
		if (activeTasks < 0) {
			if (logger.isLogging)
				logger.text(512L, CLASS_NAME, "resetActiveTask",
			"Active task counter may be corrupt; suggest restarting endpoint");
			
			activeTasks = 0;
		}
	}
	
	public static int getActiveTransactions() {
		return activeTransactions;
	}
	
	public static synchronized void setActiveTransaction() {
		activeTransactions += 1;
	}
	
	public static synchronized void resetActiveTransaction(TraceLogger logger) {
		activeTransactions -= 1;
		
		if (activeTransactions < 0) {
			if (logger.isLogging)
				logger.text(512L, CLASS_NAME, "resetActiveTransaction",
			"Active transaction counter may be corrupt; suggest restarting endpoint");
			
			activeTransactions = 0;
		}
	}
	
	public static int getActiveSubtransactions() {
		return activeSubtransactions;
	}
	
	public static synchronized void setActiveSubtransaction() {
		activeSubtransactions += 1;
	}
	
	public static synchronized void resetActiveSubtransaction(TraceLogger logger) {
		activeSubtransactions -= 1;
		
		if (activeSubtransactions < 0) {
			if (logger.isLogging)
				logger.text(512L, CLASS_NAME, "resetActiveSubtransaction",
			"Active subtransaction counter may be corrupt; suggest restarting endpoint");
			
			activeSubtransactions = 0;
		}
	}
	
	public static int getInstanceCount() {
		return poolCount;
	}
	
	public static int getInstanceLimit() {
		return poolLimit;
	}
	
	public static int getReserveCount() {
		return reserveCount;
	}
	
	public static void logResourceInfo(TraceLogger logger) {
		
		StringBuffer buf = new StringBuffer();
		
		// Reads heap use without forcing a collection, so it can differ from what profileMemory
		// reports.
		buf.append("Memory consumed => " + (runtime.totalMemory() - runtime.freeMemory()));
		buf.append("\nMaximum heap size => " + maximumHeapSize);
		buf.append("\nMaximum allocatable heap size => " + maxAllocatableHeapSize);
		buf.append("\nInstance limit => " + poolLimit);
		
		if (logger == null) {
			// for debugging purposes
			
			System.out.println();
			System.out.println(buf.toString());
			System.out.println();
		}
		else {
			// for logging purpose
			
			if (logger.isLogging)
				logger.text(65536L, CLASS_NAME, "logResourceInfo", buf.toString());
		}
	}
	
	/**
	 * The counters are read without the class lock, so the figures are not one consistent
	 * snapshot.
	 */
	public static void logManagementInfo(TraceLogger logger) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("Number of active tasks => " + getActiveTasks());
		buf.append("\nNumber of active transactions => " + getActiveTransactions());
		buf.append("\nNumber of active subtransactions => " + getActiveSubtransactions());
		buf.append("\nNumber of objects reserved => " + getReserveCount());
		buf.append("\nTotal objects allocated => " + getInstanceCount());
		buf.append("\nMaximum objects for allocation => " + getInstanceLimit());
		buf.append("\n\nTotal memory => " + runtime.totalMemory())
			.append(";   Free memory => " + runtime.freeMemory())
			.append(";   Consumed memory => " + (runtime.totalMemory() - runtime.freeMemory()));
		
		if (logger == null) {
			
			// With no logger, output appears only at logging level DETAILED or higher.
			if (loggingLevel >= STMProperties.DETAILED) {
				// for debugging purposes
				
				System.out.println();
				System.out.println(buf.toString());
				System.out.println();
			}
			
		}
		else {
			// for logging purpose
			
			if (logger.isLogging)
				logger.text(65536L, CLASS_NAME, "logManagementInfo", buf.toString());
		}
	}
	
	// ****************************************************************************************
	//	methods for internal processing
	// ****************************************************************************************
	
	private static long profileMemory(TraceLogger logger) {
		
		// Returns heap in use above BASE_MEMORY_ALLOCATION after forced finalization and GC; the
		// result is negative when use is below the base.
		long amount;
		
		// cleanup finalizable queue and collect garbage
		runtime.runFinalization();
		runtime.gc();
		
		// calculate current memory consumed beyond the base allocation
		amount = runtime.totalMemory() - runtime.freeMemory() - BASE_MEMORY_ALLOCATION;
		
		// update memory consumption per active object
		// if statement limits averaging;  otherwise inaccurate assumption could be made
		// even if active object count is very small
		
		if (activeSubtransactions >= PROFILING_LIMIT) {			
			// the per-object estimate is smoothed with a running average
			
			long netMemoryConsumed =  amount - ((activeTransactions * ALLOCATION_PER_TRANSACTION) + 
					((poolCount - activeSubtransactions) * ALLOCATION_PER_SUBTRANSACTION));
			
			// Idle objects and transactions are charged at fixed rates and the rest is spread over
			// active ones, e.g. (5,000,000 - 4×100,000 - 15×20,000) / 5 = 860,000, using integer
			// division.
			long memoryPerObject = netMemoryConsumed / activeSubtransactions;
			
			// The smoothed value, not the raw sample, is what the projections in reserveInstances
			// use.
			memoryPerActiveSubtransaction = average.calc(memoryPerObject);
			
			if (logger.isLogging) {
				
				logger.text(32L, CLASS_NAME, "profileMemory", "Statistics on average active object size" +
						" based on consumed memory: " + average.getStatistics());
			
				logger.text(1024L, CLASS_NAME, "profileMemory", "Memory per active object " +
						"=> " + memoryPerObject + " based on " + activeSubtransactions + " objects;  Average value => "
						+ memoryPerActiveSubtransaction);
			}
		}
		
		return amount;
	}
	
	private static int reducePool(long consumedMemory) {
		
		// Returns how many pooled objects were dropped, which can be fewer than the drop in
		// poolLimit.
		int released = 0;
		
		// This is the whole consumed memory spread over all created objects; before the first
		// object is created it counts as one object, so nothing is in excess.
		long memoryPerObject = consumedMemory / Math.max(poolCount, 1);
		
		// E.g. consumed 12,000,000 over 40 objects is 300,000 each; with a budget of 10,000,000
		// the excess is 2,000,000 / 300,000 = 6.
		int excess = (int) ((consumedMemory - maxAllocatableHeapSize) / (int) memoryPerObject);
		
		if (excess > 0) {
			// we must reduce the pool to free up resources
			
			if ((poolLimit - excess) <= reserveCount)
				excess = poolLimit - reserveCount;
			
			// The clamp above keeps poolLimit at or above reserveCount; the limit falls on every
			// pass even when no object can be popped.
			for (int i = 0; i < excess; i++) {
				poolLimit--;
				
				// Popped objects are dropped rather than reused, and only while more exist than
				// are reserved, so reserved objects are never discarded.
				if (poolCount > reserveCount && !pool.isEmpty()) {
					// we can free an object
					
					pool.pop();
					
					released++;
					
					poolCount--;
				}
			}
		}
		
		return released;
	}
	
	private static void init() {
		
		// initialize container
		pool = new Stack();
		
		// retrieve the maximum amount of heap that can be allocated to the jvm
		try {			
			// Only a missing key falls back to the default; a value that is not a number throws
			// NumberFormatException during class initialization.
			maximumHeapSize = Long.parseLong(configuration.getString("maxHeapSize"));
		}
		catch (MissingResourceException e) {
			maximumHeapSize = DEFAULT_MAXIMUM_HEAP_SIZE;
			
			// logging not yet started;  so write to stdout
			System.out.println("STIP ERROR: Could not process resource file for maxHeapSize; " +
					"using default value of " + maximumHeapSize);
		}		
		
		// set upper limit for heap space to be used for managed objects;
		// RESERVED MEMORY represents reserve factor to prevent heap full situations
		maxAllocatableHeapSize = (long) (maximumHeapSize * (100 - RESERVED_MEMORY) / 100F);
		
		// set object pool limit using INITIAL RESERVE MEMORY to limit initial allocation
		poolLimit = (int) (((long) (maximumHeapSize * (100 - INITIAL_RESERVED_MEMORY) / 100F) - 
		        (runtime.totalMemory() - runtime.freeMemory())) / INITIAL_ALLOCATION_PER_OBJECT);
	}
}
