package com.syrerio.xtela.stm.stmp.handler;

import com.ibm.logging.TraceLogger;
import com.syrerio.xtela.stm.stmp.transaction.STMAbstractTransaction;
import com.syrerio.xtela.stm.stmp.transaction.STMConstraint;
import com.syrerio.xtela.stm.stmp.transaction.STMResponse;
import com.syrerio.xtela.stm.stmp.transaction.STMSubTransaction;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

/**
 * The Report handler class.
 * Handles the computation and reporting of availability and performance results
 * for all sub transactions run by the containing transaction.
 */
public class Report {
    
    /**
     * These values are stored on the response as the availability result. The strings below are
     * stored as the performance results.
     */
    private final static int AVAILABLE = 1;
    private final static int UNAVAILABLE = 0;
    private final static String ACCEPTABLE_PERFORMANCE = "PASS";
    private final static String UNACCEPTABLE_PERFORMANCE = "FAIL";
    private final static String CLASS_NAME = "Report";
    
    /**
     * These totals accumulate over every sub transaction that this report sees. init does not
     * reset them; it resets only the per-sub-transaction flags.
     */
    private long totalTransactions;
    private long totalTransactionsST;
    private long unavailableTransactions;
    private long performanceRTTFailures;
    private long performanceSTFailures;
    private long totalRTT;
    private long totalST;
    
    private TraceLogger trcLogger; // this instances logger
    
    /**
     * These flags start false until init is first called. As a result, create called before init
     * reports everything as unavailable.
     */
    private boolean availability;
    private boolean performanceRTT;
    private boolean performanceST;
    
    private STMAbstractTransaction transaction;
    
    public Report(STMAbstractTransaction transaction) {
        
        this.transaction = transaction;
        this.trcLogger = STMLogger.getLogger(transaction.getTaskID());
    }
    
    /**
     * Initialize the report handler in preparation for new sub transaction.
     */
    public void init() {
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "logReport");
        }
        // Call init before each sub transaction. Otherwise a failure flag set for one sub
        // transaction carries into the next.
        availability  = true;
        performanceRTT = true;
        performanceST = true;
        
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "logReport");
    }
    
    /**
     * Create the report.
     * Create a availability and performance report for the supplied sub transaction.
     */
    public void create(STMSubTransaction subtransaction) {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "create");
        }
        
        // Every call to create counts as one transaction, whatever its outcome. This count is the
        // denominator for availability, RTT percentage and average RTT.
        totalTransactions +=1;
        
        if (availability) {
            subtransaction.getResponse().setAvailability(
                    AVAILABLE);
        } else {
            subtransaction.getResponse().setAvailability(
                    UNAVAILABLE);
            // An unavailable sub transaction also fails both performance checks. It is therefore
            // counted in the RTT and ST failure totals as well as the unavailable total.
            performanceRTT = false;
            performanceST = false;
            unavailableTransactions += 1;
        }
        
        if (performanceRTT) {
            subtransaction.getResponse().setRoundTripTimePerformance(
                    ACCEPTABLE_PERFORMANCE);
        } else {
            subtransaction.getResponse().setRoundTripTimePerformance(
                    UNACCEPTABLE_PERFORMANCE);
            performanceRTTFailures += 1;
        }
        
        if (performanceST) {
            subtransaction.getResponse().setServiceTimePerformance(
                    ACCEPTABLE_PERFORMANCE);
        } else {
            subtransaction.getResponse().setServiceTimePerformance(
                    UNACCEPTABLE_PERFORMANCE);
            performanceSTFailures += 1;
        }
        
        if (trcLogger.isLogging)
            trcLogger.exit(256L, CLASS_NAME, "create");
    }
    
    /**
     * This method only sets failure flags and adds to the time totals. The flags affect results
     * only when create runs afterwards for the same sub transaction.
     */
    public void assessOverallTransaction(STMSubTransaction subtransaction) {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME, "assessOverallTransaction");
        }
        
        STMResponse response = subtransaction.getResponse();
        STMConstraint constraint = subtransaction.getConstraint();
        
        
        // test the round trip time against specified constraints
        
        long roundTripTime = response.getRoundTripTime();
        
        // if round trip is longer than the specified constraint, log the failure.
        
        if ((constraint.getRoundTripTimeConstraint() >= 0) &&
                (roundTripTime > constraint.getRoundTripTimeConstraint())) {
            setRoundTripPerformanceFailed();
        }
        
        // Round trip time is always added, even when it is zero. This matches averageRTT being
        // divided by totalTransactions.
        totalRTT += roundTripTime;
        
        // test the service time against specified constraints
        
        long serviceTime = response.getServiceTime();
        
        // if service time is longer than the specified constraint, log the failure.
        if ((constraint.getServiceTimeConstraint() >= 0) &&
                (serviceTime > constraint.getServiceTimeConstraint())) {
            setServiceTimePerformanceFailed();
        }
        
        // As service time measurements may not always be available,
        // only include values where measurements are available.
        
        if (serviceTime > 0) {
            totalTransactionsST += 1;
            totalST += serviceTime;
        }
        
        if (trcLogger.isLogging) {
            trcLogger.exit(256L, CLASS_NAME, "assessOverallTransaction");
        }
    }
    
    /**
     * Create a log entry for the transaction report.
     */
    public void logReport(long instance) {
        if (trcLogger.isLogging) {
            trcLogger.text(65536L, CLASS_NAME, "logReport",
                    "Availability and Performance Report #"
                    + instance + ":\n" + "Availability => " + getAvailability()
                    + "\nRound Trip Performance => " + getRoundTripPerformance()
                    + "\nService Time Performance => " + getServiceTimePerformance());
        }
    }
    
    public void logReport() {
        if (trcLogger.isLogging) {
            trcLogger.text(65536L, CLASS_NAME, "logReport",
                    "Availability and Performance Report:\n" + "Availability => " + getAvailability()
                    + "\nRound Trip Performance => " + getRoundTripPerformance()
                    + "\nService Time Performance => " + getServiceTimePerformance());
        }
    }
    
    /**
     * Write a report to the configured log stream or device
     */
    public void logHistoricalReport() {
        if (trcLogger.isLogging) {
            trcLogger.text(512L, CLASS_NAME,
                    "logHistoricalReport", createHistoricalReport());
        }
    }
    
    public String createHistoricalReport() {
        
        if (trcLogger.isLogging) {
            trcLogger.entry(128L, CLASS_NAME,"createHistoricalReport");
        }
        
        long availabilityPercent   = 0;
        long rttPercent            = 0;
        long stPercent             = 0;
        long averageRTT            = 0;
        long averageST             = 0;
        
        
        // These are integer divisions that truncate. For example, 3 transactions with 1
        // unavailable give 200 / 3 = 66%. When no transactions have run, every figure stays 0.
        if (totalTransactions > 0) {
            availabilityPercent =
                    ((totalTransactions - unavailableTransactions) * 100) /
                    totalTransactions;
            rttPercent = (totalTransactions - performanceRTTFailures) *
                    100 / totalTransactions;
            averageRTT = totalRTT / totalTransactions;
        }
        
        if (totalTransactionsST > 0) {
            // Taken over the sub transactions that had a measured service time, not over the
            // total number of transactions.
            stPercent  = (totalTransactionsST - performanceSTFailures) *
                    100 / totalTransactionsST;
            averageST  = totalST / totalTransactionsST;
        }
        
        //  Build the report text
        StringBuffer report = new StringBuffer();
        
        report.append("# Historical Report for TaskID => " +
                transaction.getTaskID());
        report.append("\n# Total transactions : " + totalTransactions);
        report.append("\n# Availability       : " + availabilityPercent + "%");
        report.append("\n# RTT Performance    : " + rttPercent          + "%");
        report.append("\n# ST Performance     : " + stPercent + "%");
        report.append("\n# Average RTT (msecs): " + averageRTT);
        report.append("\n# Average ST (msecs) : " + averageST);
        
        if (trcLogger.isLogging) {
            trcLogger.exit(256L,
                    CLASS_NAME, "createHistoricalReport");
        }
        return report.toString();
    }
    
    /**
     * Get the availabilty report string.
     *
     * @return  The availability report string
     */
    public String getAvailability() {
        return (availability ? "Available" : "Unavailable");
    }
    
    /**
     * Get the round trip performance report string.
     *
     * @return  The round trip performance report string
     */
    public String getRoundTripPerformance() {
        // The same strings are set on the response, so the log and the response show the same
        // text.
        return (performanceRTT ? ACCEPTABLE_PERFORMANCE : UNACCEPTABLE_PERFORMANCE);
    }
    
    /**
     * Get the service time performance report string.
     *
     * @return  The service time performance report string
     */
    public String getServiceTimePerformance() {
        return (performanceST ? ACCEPTABLE_PERFORMANCE : UNACCEPTABLE_PERFORMANCE);
    }
    
    /**
     * Get the total number of transactions run thus far.
     *
     * @return  The total number of transactions run
     */
    public long getTotalTransactions() {
        return totalTransactions;
    }
    
    // Mutators
    /**
     * Set the failed flag for availability.
     */
    public void setAvailabilityFailed() {
        availability = false;
    }
    
    /**
     * Set the failed flag for round trip performance.
     */
    public void setRoundTripPerformanceFailed() {
        performanceRTT = false;
    }
    
    /**
     * Set the failed flag for service time performance.
     */
    public void setServiceTimePerformanceFailed() {
        performanceST = false;
    }
    
    
}
