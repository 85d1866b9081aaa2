/*
 * Runs command-line tasks against a server answering /missing with 404. The tests check the timing
 * and request counts of repeated runs, the state saved at shutdown and restored at the next start,
 * and which trace lines reach which log file under the logging settings. Every test uses the
 * one-line transaction file made in setUp.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 4 (schedule and tasks), 7 (saved state) and 8 (trace logging).
 */
class RepetitionTest {

    @TempDir
    static Path dir;
    static List<String> requests = newLog();
    static HttpServer server;
    static Path txt;

    @BeforeAll
    static void setUp() throws Exception {
        // Record and event logging are turned on for the .record and .event files read below.
        settings(dir, "eventLogging", true, "recordLogging", true);
        server = serve(requests, "/missing", page(404, "gone"));
        txt = write(dir, "t.txt", "-u " + url(server, "/missing") + " -rc 404\n");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void tasksRepeatTheTransactionAtTheInterval() throws Exception {
        requests.clear();
        long start = System.currentTimeMillis();

        runTasks(2, "-fn", txt.toString(), "-rn", "3", "-rf", "400", "-tx", "2");

        // Three runs per task spaced by the 400 given with -rf leave two gaps, an 800 ms floor;
        // two tasks of three runs make six requests.
        assertTrue(System.currentTimeMillis() - start >= 800);
        assertEquals(6, requests.size());
        for (String task : new String[] {"sti#0", "sti#1"}) {
            String log = read(dir.resolve("logs/" + task + ".log"));
            // Each task has its own log, whose report counts three transactions.
            assertTrue(log.contains("# Historical Report for TaskID => " + task + "\n# Total transactions : 3"), log);
        }
    }

    @Test
    void shutdownSavesTheStateThatTheNextStartRestores() throws Exception {
        // -shutdown leaves the saved state in tmp, which the next run below depends on.
        runTasks(1, "-fn", txt.toString(), "-shutdown");

        Path state = dir.resolve("tmp/sti#0.ser");
        assertTrue(read(state).contains("sequenceNumber = 1000"));
        assertTrue(Files.exists(dir.resolve("tmp/sti#0_000.ser")));
        assertTrue(read(dir.resolve("logs/sti#0.event")).contains("eventType = 0x40005 : RCVIOLATION"));

        // This run restores the saved state, deletes both files and is expected to record no
        // RCVIOLATION this time.
        runTasks(1, "-fn", txt.toString());

        assertFalse(Files.exists(state));
        assertFalse(Files.exists(dir.resolve("tmp/sti#0_000.ser")));
        assertTrue(read(dir.resolve("logs/sti#0.record")).contains(" 2:00 RTT="));
        assertFalse(read(dir.resolve("logs/sti#0.event")).contains("RCVIOLATION"));

        // With a sequence number that isn't a number, the task is expected to make no request; the
        // file is removed afterwards so later runs start without it.
        write(dir, "tmp/sti#0.ser", "sequenceNumber = abc\n");
        requests.clear();
        runTasks(1, "-fn", txt.toString());
        Files.deleteIfExists(state);
        assertTrue(requests.isEmpty());
    }

    @Test
    void loggingSettingsChooseWhatIsTracedAndWhere() throws Exception {
        settings(dir, "loggingLevel", 1);
        runTasks(1, "-fn", txt.toString());
        String errorsOnly = read(dir.resolve("logs/sti#0.log"));
        assertTrue(errorsOnly.contains("# Historical Report"));
        assertFalse(errorsOnly.contains("Availability and Performance Report"));

        settings(dir, "loggingLevel", 5, "logging", false);
        runTasks(1, "-fn", txt.toString());
        // read returns an empty string for a missing file as well, so either no log or an empty
        // one passes.
        assertEquals("", read(dir.resolve("logs/sti#0.log")));
        // -log turns logging on for this run despite the logging setting being off.
        runTasks(1, "-fn", txt.toString(), "-log");
        String everything = read(dir.resolve("logs/sti#0.log"));
        assertTrue(everything.contains("Availability and Performance Report"));
        assertTrue(everything.contains(" 128 STMTaskCLI.execute: Entry"));
        assertTrue(everything.contains("Parameter: Log option enabled"));

        settings(dir, "loggingLevel", 3, "logging", true, "taskBasedLogging", false);
        // Removed first so that its absence afterwards shows nothing was written to it.
        Files.delete(dir.resolve("logs/sti#0.log"));
        runTasks(1, "-fn", txt.toString());
        assertFalse(Files.exists(dir.resolve("logs/sti#0.log")));
        assertTrue(read(dir.resolve("logs/stip.log")).contains("Historical Report for TaskID => sti#0"));
        // Restored because the settings are static and shared with the other tests in this class.
        settings(dir, "taskBasedLogging", true);
    }
}
