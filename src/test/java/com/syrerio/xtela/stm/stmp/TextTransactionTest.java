/*
 * Runs the STM task runner against one local HTTP server started for the whole class, using text
 * transaction files written into a shared temporary directory. Each test then reads back the log,
 * event and record files the run leaves under logs/. The server appends each request it receives
 * to the shared requests list, so tests clear it before a run whose requests they count. The /slow
 * and /qos handlers count their calls so that the first answer differs from later ones, and tests
 * reset those counters first. Event and record logging are switched on once for every test, while
 * whitespace-ignoring search is switched on around a single run only.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2, text transaction files, and job 9, the event and record files.
 */
class TextTransactionTest {

    @TempDir
    static Path dir;
    /**
     * Static and shared by all tests, because the server that fills it is built once in setUp.
     */
    static List<String> requests = newLog();
    static HttpServer server;
    /**
     * Only the first call after a reset sleeps, so a two-run test gets one slow answer and then
     * one fast answer.
     */
    static AtomicInteger slowCalls = new AtomicInteger();
    /**
     * Only the first /qos answer carries a location with RTT and ST values, and every later answer
     * carries none.
     */
    static AtomicInteger qosCalls = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        // Written once into the shared directory, so event and record files exist for every test
        // in this class.
        settings(dir, "eventLogging", true, "recordLogging", true);
        server = serve(requests,
                "/page", page(200, "<html>Welcome</html>"),
                "/missing", page(404, "not here"),
                "/form", page(200, "ok"),
                "/spaced", page(200, "Welcome to the   total\nprice list. total total price is here."),
                "/slow", (HttpHandler) exchange -> {
                    // getAndIncrement returns the old value, so only the call that finds 0 sleeps
                    // for 300 ms, which is past the 200 ms overall limit used in the performance
                    // test.
                    if (slowCalls.getAndIncrement() == 0) {
                        try {
                            // An interrupt only cuts the sleep short, and the response is still
                            // sent below.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }
                    }
                    respond(exchange, 200, "fine");
                },
                "/qos", (HttpHandler) exchange -> respond(exchange, 200,
                        (qosCalls.getAndIncrement() == 0) ? "<a href=x location=\"/q?RTT=120&ST=80&REC=1\">" : "no qos"));
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void requestLinesAreFetchedAndJudgedAgainstTheirConstraints() throws Exception {
        // Line one sets a round-trip limit of 0 and an affirm string that is missing from the
        // page, and line two's -rc list takes the 404 that /missing answers. The third line holds
        // only overall limits and no URL, so it sends no request.
        Path txt = write(dir, "t.txt", "# requests\n\n"
                + "-u " + url(server, "/page") + " -rt 0 -ssa \"Not there\"\n"
                + "-u " + url(server, "/missing") + " -rc 404:500\n"
                + "-trt 5000 -tst 3000\n");
        // The server is shared, so old requests are cleared to make the count below cover this run
        // alone.
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        assertEquals(2, requests.size());
        String log = read(dir.resolve("logs/sti#0.log"));
        assertTrue(log.contains("\"- /page HTTP/1.0\" 200 "), log);
        assertTrue(log.contains("\"- /missing HTTP/1.0\" 404 "), log);
        assertTrue(log.contains("Availability => Unavailable"), log);
        // Both requests break a constraint, so none of them counts as available.
        assertTrue(log.contains("# Availability       : 0%"), log);
    }

    @Test
    void eventsAndRecordsAreWrittenToTheirFiles() throws Exception {
        Path txt = write(dir, "e.txt", "-u " + url(server, "/page") + " -rt 0 -ssa \"Not there\"\n"
                + "-u " + url(server, "/missing") + " -rc 404\n");

        runTasks(1, "-fn", txt.toString());

        String events = read(dir.resolve("logs/sti#0.event"));
        assertTrue(events.contains("Job Started: New task"), events);
        assertTrue(events.contains("eventType = 0x40001 : RTTVIOLATION"), events);
        assertTrue(events.contains("eventType = 0x40009 : SSAVIOLATION"), events);
        assertTrue(events.contains("eventType = 0x40005 : RCVIOLATION"), events);
        assertTrue(events.contains("Job Completed: Task state released"), events);
        String[] records = read(dir.resolve("logs/sti#0.record")).split("\n");
        // There is one record for each request, plus a final line that holds the availability
        // summary.
        assertEquals(3, records.length);
        assertTrue(records[0].contains(" /page HTTP/1.0\" 200 ") && records[0].contains("&SSA=\"Not there\""), records[0]);
        assertTrue(records[1].contains(" /missing HTTP/1.0\" 404 "), records[1]);
        assertTrue(records[2].contains("Availability=>Unavailable"), records[2]);
    }

    @Test
    void lineWithoutUrlRaisesTheBadUrlEvent() throws Exception {
        // The line has a constraint but no -u, so no request can be made for it.
        Path txt = write(dir, "u.txt", "-rc 404\n");

        runTasks(1, "-fn", txt.toString());

        String events = read(dir.resolve("logs/sti#0.event"));
        assertTrue(events.contains("eventType = 0x4000b : URLVIOLATION"), events);
        assertTrue(events.contains("Location=\"Bad_URL\""), events);
    }

    @Test
    void quotedValuesEndAtTheirQuoteAndUnquotedOnesAtTheirToken() throws Exception {
        // The quoted header value keeps its inner space, and the JDK server's header map lowers
        // every letter after the first, which is why the check looks for X-one.
        Path txt = write(dir, "q.txt", "-u " + url(server, "/form") + " -cn \"a=1\" -hd \"X-One: 1\" -rm PUT\n");
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request.startsWith("PUT /form"), request);
        assertTrue(request.contains("\nX-one: 1\n"), request);
        // The quotes are stripped, so the body ends with a=1 exactly.
        assertTrue(request.endsWith("\na=1"), request);

        // This overwrites the same file, so txt still points to it, and this time the values are
        // unquoted and each one ends at the next space.
        write(dir, "q.txt", "-u " + url(server, "/form") + " -ssa ok -rc 200 -cn a=2 -rm PUT\n");
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        request = requests.get(0);
        assertTrue(request.startsWith("PUT /form") && request.endsWith("\na=2"), request);
        String events = read(dir.resolve("logs/sti#0.event"));
        // The body "ok" satisfies -ssa ok, while the 200 answer is listed by -rc 200 and so raises
        // the code violation.
        assertTrue(events.contains("RCVIOLATION") && !events.contains("SSAVIOLATION"), events);
    }

    @Test
    void constraintFlagsWithoutValuesLeaveTheOtherLinesStanding() throws Exception {
        // "-rc :" and a bare "-tst" carry no usable value, yet the third line must still be read
        // and sent.
        Path txt = write(dir, "v.txt", "-u " + url(server, "/page") + " -rc :\n-tst\n-u " + url(server, "/missing") + " -rc 404\n");
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        assertEquals(2, requests.size());
        assertTrue(requests.get(1).startsWith("GET /missing"), requests.get(1));
        // The code violation can only come from the /missing line, which proves that line was
        // parsed.
        assertTrue(read(dir.resolve("logs/sti#0.event")).contains("RCVIOLATION"));
    }

    @Test
    void searchIgnoringWhitespaceFindsOneWordAndAPhraseAfterItsFirstWordRepeats() throws Exception {
        // Once whitespace is ignored, "price   list." matches the page's "price list." and raises
        // SSV. "total price is" first meets "total total", fails on the second word, and must
        // match again from the repeated "total".
        Path txt = write(dir, "w.txt", "-u " + url(server, "/spaced") + " -ssa \"Welcome\\ntotal price is\" -ssv \"price   list.\"\n");
        settings(dir, "ignoreWhitespaceSearch", true);
        try {
            runTasks(1, "-fn", txt.toString());
        } finally {
            // Restored in finally, because the settings live in the shared directory and later
            // tests expect exact whitespace.
            settings(dir, "ignoreWhitespaceSearch", false);
        }

        String events = read(dir.resolve("logs/sti#0.event"));
        assertTrue(events.contains("SSVVIOLATION") && !events.contains("SSAVIOLATION"), events);
    }

    @Test
    void overallPerformanceIsJudgedAnewOnEveryRun() throws Exception {
        Path txt = write(dir, "p.txt", "-u " + url(server, "/slow") + "\n-trt 200\n");
        slowCalls.set(0);

        // Both runs hit /slow, so with -rn 2 the log is expected to hold two overall lines, the
        // first over 300 ms and the second fast.
        runTasks(1, "-fn", txt.toString(), "-rn", "2", "-rf", "10");

        // Captures the SSV verdict of each overall line, so the first match must be FAIL and the
        // second PASS.
        Matcher overall = Pattern.compile(" \\d+:-1 RTT=\\d+&ST=-?\\d+&SSV=\"(\\w+)\"").matcher(read(dir.resolve("logs/sti#0.log")));
        assertTrue(overall.find());
        assertEquals("FAIL", overall.group(1));
        assertTrue(overall.find());
        assertEquals("PASS", overall.group(1));
    }

    @Test
    void serviceTimePerformanceCountsOnlyRunsWithAServiceTime() throws Exception {
        // Only the first /qos answer reports ST=80, which is within -st 100 and -tst 100, while
        // the second run reports no service time.
        Path txt = write(dir, "s.txt", "-u " + url(server, "/qos") + " -st 100\n-tst 100\n");
        qosCalls.set(0);

        runTasks(1, "-fn", txt.toString(), "-qos", "-rn", "2", "-rf", "10");

        String log = read(dir.resolve("logs/sti#0.log"));
        assertTrue(log.contains("RTT=") && log.contains("&ST=80&"), log);
        assertTrue(log.contains("# ST Performance     : 100%"), log);
        // The performance must come from the one run that has a service time, and the 200% result
        // is ruled out.
        assertFalse(log.contains("# ST Performance     : 200%"), log);
    }
}
