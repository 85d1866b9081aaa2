package com.syrerio.xtela.stm.stmp.util;

import com.ibm.logging.TraceLogger;

/**************************************************************************
 * A utility class used to track and monitor how much memory at any given
 * point during the processing of STM.
 ***************************************************************************/
public class ResourceMonitor
{
  private static final String CLASS_NAME = "ResourceMonitor";
  
  /**
   * The baseline is taken at class load; call init to rebase once external setup has consumed its
   * memory.
   */
  private static Runtime runtime = Runtime.getRuntime();
  private static long baselineMemory = runtime.totalMemory() - runtime.freeMemory();
  private static long totalConsumedMemory = 0;
  private static long deltaConsumedMemory = 0;
  
  
  private ResourceMonitor(){ /* prevents calls */}

  /**
   * Calculate baseline (i.e. external factors have already set up
   * memory consumption).
   */
  public static void init()
  {
    baselineMemory = runtime.totalMemory() - runtime.freeMemory();
    totalConsumedMemory = 0;
  }
  
  /**
   * Get the memory consumed from baseline up to current point in 
   * time.
   * @return Consumed memory.
   */
  public static long totalMemoryConsumed()
  {
    // Used heap is total minus free, so values move with garbage collection and heap growth and
    // can go negative against the baseline.
    long currentConsumedMemory = (runtime.totalMemory() - runtime.freeMemory()) - baselineMemory;
    // The delta is measured since the previous call, so every call (including through logStatus)
    // resets the reference point.
    deltaConsumedMemory = currentConsumedMemory - totalConsumedMemory;
    totalConsumedMemory = currentConsumedMemory;
    // Not synchronized, yet it mutates shared statics; only the logStatus callers serialize it.
    return totalConsumedMemory;
  }
  
  /**
   * Output rough representation of memory.
   * @param trcLogger TraceLogger that is currently being used.
   */
  public synchronized static void logStatus(TraceLogger trcLogger)
  {
    if (trcLogger.isLogging)
    {
      trcLogger.text(1024L,
                     CLASS_NAME,
                     "logStatus",
                     "Total memory => " + runtime.totalMemory()
                                       + ";   Free => " + runtime.freeMemory()
                                       + ";   Consumed => " + totalMemoryConsumed()
                                       + ";   Delta Consumed => " + deltaConsumedMemory);
    }
  }
  
  /**
   * Output rough representation of memory using specified tag.
   * @param tag Tag to prepend to current statistics.
   * @param trcLogger TraceLogger that is currently being used.
   */
  public synchronized static void logStatus(String tag, TraceLogger trcLogger)
  {
    if (trcLogger.isLogging)
    {
      trcLogger.text(1024L,
                     CLASS_NAME,
                     "logStatus",
                     tag + "\nTotal memory => " + runtime.totalMemory()
                                       + ";   Free => " + runtime.freeMemory()
                                       + ";   Consumed => " + totalMemoryConsumed()
                                       + ";   Delta Consumed => " + deltaConsumedMemory);
    }
  }
}
