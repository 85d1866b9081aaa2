/*
 * Drives STMTask through EndpointScheduler.main against a local server, capturing what the host
 * prints to standard output and checking it against the server's request log, the upload records
 * and the saved state files. setUp serves a transaction definition at /tcd.xml that requests /one
 * (200) and then /missing (404), and every test but the last passes that definition URL to host.
 * The server, the request log, the temporary folder and the STMProperties settings are static and
 * shared, so a test clears the log or resets a setting before relying on it.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskConstraints;
import com.syrerio.xtela.core.objectmodel.stm.StmTaskParameters;
import com.syrerio.xtela.core.objectmodel.stm.StmTransConstraints;
import com.syrerio.xtela.core.task.EndpointScheduler;
import com.syrerio.xtela.stm.stmp.controller.STMTask;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14: STMTask under the endpoint scheduler, as the example host in stubs/ drives it.
 */
class HostedTaskTest {

    /**
     * Static so that setUp and every test share one folder, which holds the logs, the tmp state
     * files and uploader.records.
     */
    @TempDir
    static Path dir;
    /**
     * Synchronized, because the server's handlers add to it from a cached thread pool while the
     * test thread reads it.
     */
    static List<String> requests = newLog();
    static HttpServer server;
    static String definition;

    @BeforeAll
    static void setUp() throws Exception {
        // Besides these two values, settings points loggingDirectory and stateDirectory under dir,
        // through reflection on STMProperties.
        settings(dir, "eventRetryInterval", 10, "pollingIntervalToClearEvents", 50);
        // Set before any task runs; the tests then look for uploader.records directly under dir.
        System.setProperty("xs.user.dir", dir.toString());
        // The first test expects these credentials on the definition fetch, joined as
        // user:password and Base64-encoded as Basic authorization.
        System.setProperty("endpoint.user", "endpoint");
        System.setProperty("endpoint.password", "s3cret");
        server = serve(requests, "/one", page(200, "one"), "/missing", page(404, "gone"));
        String xml = xmlTransaction(server, "/one", "/missing");
        // Registered outside serve, so its log entry holds only the request line and the
        // Authorization value, which the first test compares exactly.
        server.createContext("/tcd.xml", exchange -> {
            requests.add("GET /tcd.xml\n" + exchange.getRequestHeaders().getFirst("Authorization"));
            respond(exchange, 200, xml);
        });
        definition = url(server, "/tcd.xml");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the host in this thread with System.out redirected to an autoflushing buffer, and
     * returns what it printed; the finally restores the console even when main throws, so later
     * output still reaches it. HostedTaskWithoutEventsTest reuses this.
     */
    static String host(String... args) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            EndpointScheduler.main(args);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /**
     * Counts entries containing part anywhere; a request entry begins with its method and path, so
     * each request for a path counts once.
     */
    static long count(List<String> lines, String part) {
        return lines.stream().filter(line -> line.contains(part)).count();
    }

    @Test
    void taskFetchesItsDefinitionRunsAndReportsToTheHost() throws Exception {
        // The log and the records file are shared with other tests; clearing both makes the counts
        // below belong to this run alone.
        requests.clear();
        Files.deleteIfExists(dir.resolve("uploader.records"));

        String out = host(definition, "2", "2", "1");

        // The definition must be the very first request, carrying the configured credentials as
        // Basic authorization.
        assertEquals("GET /tcd.xml\nBasic " + Base64.getEncoder().encodeToString("endpoint:s3cret".getBytes()), requests.get(0));
        // With these arguments each URI of the definition is expected twice.
        assertEquals(2, count(requests, "GET /one"));
        assertEquals(2, count(requests, "GET /missing"));
        assertTrue(out.contains("Job Started: New task"), out);
        assertTrue(out.contains("EVENT 0x40005 ") && out.contains("Violation=\"404\""), out);
        // The event for the 404 must be printed before the task reports its state released.
        assertTrue(out.indexOf("Job Completed: Task state released") > out.indexOf("EVENT 0x40005 "), out);
        List<String> records = Files.readAllLines(dir.resolve("uploader.records"));
        assertEquals(2, count(records, " /one HTTP/1.0\" 200 "));
        assertEquals(2, count(records, " /missing HTTP/1.0\" 404 "));
    }

    @Test
    void shutdownSavesTheStateAndAbortReleasesIt() throws Exception {
        // The second host call resumes from the file this one leaves, so the two steps must run in
        // this order.
        String shutdown = host(definition, "2", "1", "2");
        assertTrue(shutdown.contains("Job Shutdown: Task state saved"), shutdown);
        assertTrue(Files.exists(dir.resolve("tmp/stmTask#0.ser")));

        String abort = host(definition, "2", "1", "3");
        assertTrue(abort.contains("Job Started: Resumed task"), abort);
        // The resumed run is expected to print no 404 event before it is aborted.
        assertFalse(abort.contains("EVENT 0x40005 "), abort);
        assertTrue(abort.contains("Job Aborted: Task state released"), abort);
        assertFalse(Files.exists(dir.resolve("tmp/stmTask#0.ser")));
    }

    @Test
    void lateScheduleIsReportedAndTaskSchedulingRepeatsTheRun() throws Exception {
        // The finally turns taskScheduling off again, while the iteration count and interval stay
        // set for the rest of the class.
        settings(dir, "taskScheduling", true, "taskIterations", 2, "taskInterval", 10);
        requests.clear();
        try {
            // The output must report this schedule as late.
            String out = host(definition, "2", "1", "1", "1s@2026-01-01T00:00:00Z");
            assertTrue(out.contains("Application Error: Transaction executing after scheduled time period"), out);
        } finally {
            settings(dir, "taskScheduling", false);
        }
        // Three GETs of /one in all are expected with scheduling on and two iterations set.
        assertEquals(3, count(requests, "GET /one"));

        // Fails rather than hangs if the run waits too long; this schedule must not be reported
        // late.
        String onTime = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> host(definition, "2", "1", "1", "600h"));
        assertFalse(onTime.contains("after scheduled time period"), onTime);
    }

    @Test
    void stopWhileQueuedEndsTheTaskWithoutARun() throws Exception {
        // Turned back off in the finally so later tests run without it.
        settings(dir, "memoryOptimized", true);
        requests.clear();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Vector constraints = new Vector();
            for (int i = 0; i < 2; i++) {
                constraints.addElement(new StmTransConstraints("TransConstraints" + i, "Constraints00", i,
                        new String[0], new String[0], new String[0], 2000, -1));
            }
            // Built by hand rather than through the host, so the test can call markTaskPending and
            // stop between start and execute.
            STMTask task = new STMTask("stmTask#0");
            task.setName("stmJob#0");
            task.setEndPointID("EndPoint00");
            task.setParameters(new StmTaskParameters("Parameters00", definition));
            task.setTaskConstraints(new StmTaskConstraints("Constraints00", 10000, -1, constraints));
            task.start();
            task.markTaskPending();
            // Stopping while pending means execute finds the task stopped: no request reaches the
            // server, yet completion is still reported.
            task.stop(1);
            task.execute();
        } finally {
            System.setOut(console);
            settings(dir, "memoryOptimized", false);
        }

        assertEquals(0, count(requests, "GET /one"));
        assertTrue(out.toString().contains("Job Completed: Task state released"), out.toString());
    }

    @Test
    void stopReleasesWhatTheRunsReserved() throws Exception {
        // Whatever earlier tests left reserved is the baseline; each run must give back exactly
        // what it took.
        int reserved = SubTransactionFactory.getReserveCount();

        host(definition, "3", "1", "1");
        assertEquals(reserved, SubTransactionFactory.getReserveCount());

        settings(dir, "memoryOptimized", true);
        try {
            String out = host(definition, "2", "2", "1");
            assertTrue(out.contains("Task stopped for reason 1"), out);
        } finally {
            settings(dir, "memoryOptimized", false);
        }
        assertEquals(reserved, SubTransactionFactory.getReserveCount());
    }

    @Test
    void definitionThatCanNotBeFetchedEndsStartInError() throws Exception {
        // No context of the server matches this path, so the server answers 404 and the task fails
        // at start.
        String out = host(url(server, "/nothere.xml"), "2", "1", "1");

        assertTrue(out.contains("Application Error: Failed initializing task"), out);
        assertTrue(out.contains("Execution failed => STI Task failed due to internal error"), out);
        assertTrue(out.contains("Task stopped for reason 1"), out);
    }
}
