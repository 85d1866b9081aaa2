/*
 * Runs command-line tasks with runTasks against local servers and checks the request log, the
 * per-task .record and .event files, and the Cookie class directly. The shared HttpServer covers
 * redirects, the QoS statistics page, cookie setting and a slow answer; RawServer, a bare socket
 * server, covers connections dropped without an answer and the HEAD fallback. Each single-task run
 * writes logs/sti#0.*, so a test reads those files right after its own run.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.stm.stmp.cookie.Cookie;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.StringTokenizer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 5 (redirects), 6 (QoS service time), 10 (cookies) and 11 (timeouts, retries and the HEAD
 * fallback).
 */
class HttpBehaviourTest {

    @TempDir
    static Path dir;
    /**
     * Synchronized because the handlers run on the server's thread pool.
     */
    static List<String> requests = newLog();
    static HttpServer server;

    @BeforeAll
    static void setUp() throws Exception {
        // Record and event logging are needed for the .record and .event files the tests read.
        settings(dir, "eventLogging", true, "recordLogging", true);
        server = serve(requests,
                "/old", page(302, "", "Location: /new"),
                "/new", page(200, "moved here"),
                "/qos", page(200, "<script>location=\"/stats?RTT=120&ST=80&REC=1\"</script>"),
                "/login", page(200, "in", "Set-Cookie: sid=42; Max-Age=60"),
                "/next", page(200, "next"),
                "/slow", (HttpHandler) exchange -> {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    respond(exchange, 200, "late");
                });
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void redirectIsFollowedOnlyWithFr() throws Exception {
        Path txt = write(dir, "r.txt", "-u " + url(server, "/old") + "\n");

        requests.clear();
        // Without -fr the 302 is the final answer: one request, recorded with status 302.
        runTasks(1, "-fn", txt.toString());
        assertEquals(1, requests.size());
        assertTrue(read(dir.resolve("logs/sti#0.record")).contains(" /old HTTP/1.0\" 302 "));

        requests.clear();
        runTasks(1, "-fn", txt.toString(), "-fr");
        // With -fr the Location is followed: a second request for /new, and /old recorded with the
        // final 200.
        assertEquals(2, requests.size());
        assertTrue(requests.get(1).startsWith("GET /new"));
        assertTrue(read(dir.resolve("logs/sti#0.record")).contains(" /old HTTP/1.0\" 200 "));
    }

    @Test
    void qosServiceTimeIsRecordedAndJudged() throws Exception {
        Path txt = write(dir, "q.txt", "-u " + url(server, "/qos") + " -st 50\n");

        // The service time the page reports, 80, exceeds the 50 set with -st, so an STVIOLATION
        // event is expected carrying both numbers.
        runTasks(1, "-fn", txt.toString(), "-qos");

        assertTrue(read(dir.resolve("logs/sti#0.record")).contains("&ST=80&"));
        String events = read(dir.resolve("logs/sti#0.event"));
        assertTrue(events.contains("eventType = 0x40003 : STVIOLATION") && events.contains("Violation=80 Constraint=50"), events);
    }

    @Test
    void cookieSetByOneResponseIsSentWithTheNextRequest() throws Exception {
        Path txt = write(dir, "c.txt", "-u " + url(server, "/login") + "\n-u " + url(server, "/next") + "\n");

        requests.clear();
        runTasks(1, "-fn", txt.toString());

        assertEquals(2, requests.size());
        assertFalse(requests.get(0).contains("Cookie:"));
        // The header must carry the cookie set by /login and nothing else, since the match needs
        // the whole line between two newlines.
        assertTrue(requests.get(1).contains("\nCookie: sid=42\n"), requests.get(1));
    }

    @Test
    void maxAgeCountsSeconds() throws Exception {
        STMLogger.createLogger("cookies");
        Cookie cookie = new Cookie("sid=42", new URL("http://127.0.0.1/login"), STMLogger.getLogger("cookies"));
        // Attributes are split on ';' and begin with a space, as they follow name=value in a
        // Set-Cookie header.
        cookie.init(new StringTokenizer(" Max-Age=1", ";"));

        Thread.sleep(50);

        // After 50 ms a Max-Age of 1 counted in milliseconds would have run out; staying valid
        // shows it counts seconds.
        assertFalse(cookie.isExpired());
        assertTrue(cookie.appliesToRequest("/", "127.0.0.1"));
    }

    @Test
    void explicitDomainMatchesWholeLabelsAndEqualCookiesHashAlike() throws Exception {
        STMLogger.createLogger("cookies");
        Cookie dotted = cookie("sid=42", " Domain=.example.com");
        // A leading dot still lets the bare domain match, and both forms match only whole labels:
        // badexample.com ends in example.com but not in .example.com.
        assertTrue(dotted.appliesToRequest("/", "shop.example.com"));
        assertTrue(dotted.appliesToRequest("/", "example.com"));
        assertFalse(dotted.appliesToRequest("/", "badexample.com"));
        Cookie plain = cookie("sid=42", " Domain=example.com");
        assertTrue(plain.appliesToRequest("/", "shop.example.com"));
        assertFalse(plain.appliesToRequest("/", "notexample.com"));

        Cookie other = cookie("sid=43", " Domain=.example.com");
        // The two differ only in their value, so the test expects equality and the hash to ignore
        // the value.
        assertEquals(dotted, other);
        assertEquals(dotted.hashCode(), other.hashCode());
    }

    private static Cookie cookie(String nameValue, String attributes) throws Exception {
        Cookie cookie = new Cookie(nameValue, new URL("http://www.example.com/login"), STMLogger.getLogger("cookies"));
        cookie.init(new StringTokenizer(attributes, ";"));
        return cookie;
    }

    @Test
    void slowResponseFailsAfterTheTimeoutAndTheRunGoesOn() throws Exception {
        // Restored to 30000 in the finally so later tests don't time out.
        settings(dir, "httpResponseTimeout", 500L);
        Path txt = write(dir, "s.txt", "-u " + url(server, "/slow") + "\n-u " + url(server, "/next") + "\n");
        long start = System.currentTimeMillis();
        try {
            runTasks(1, "-fn", txt.toString());
        } finally {
            settings(dir, "httpResponseTimeout", 30000L);
        }

        // Well under the server's 3000 ms sleep, so the task gave up on /slow instead of waiting
        // it out.
        assertTrue(System.currentTimeMillis() - start < 2500);
        String[] records = read(dir.resolve("logs/sti#0.record")).split("\n");
        // The failed request is recorded with status -1, and the next URI is still requested.
        assertTrue(records[0].contains(" /slow HTTP/1.0\" -1 "), records[0]);
        assertTrue(records[1].contains(" /next HTTP/1.0\" 200 "), records[1]);
    }

    @Test
    void droppedConnectionsAreRetriedUpToMaxHttpRequests() throws Exception {
        // Drops the first two GETs; the third is answered.
        RawServer raw = new RawServer(2, false);
        Path txt = write(dir, "d.txt", "-u http://127.0.0.1:" + raw.port() + "/flaky\n");

        runTasks(1, "-fn", txt.toString());

        // A 200 shows the task went on to a third connection.
        assertTrue(read(dir.resolve("logs/sti#0.record")).contains(" /flaky HTTP/1.0\" 200 "));
        raw.close();
    }

    @Test
    void headRequestWithTheRequestHeadersGivesTheResponseCodeWhenGetsFail() throws Exception {
        // Never answers a GET, so only the HEAD fallback can bring back a status.
        RawServer raw = new RawServer(Integer.MAX_VALUE, true);
        Path txt = write(dir, "h.txt", "-u http://127.0.0.1:" + raw.port() + "/down -hd \"X-Probe: yes\"\n");

        runTasks(1, "-fn", txt.toString());

        assertTrue(read(dir.resolve("logs/sti#0.record")).contains(" /down HTTP/1.0\" 503 "));
        // The -hd header must also be sent on the HEAD; the test expects its value after two
        // spaces.
        assertTrue(raw.heads.toString().contains("\nX-Probe:  yes\n"), raw.heads.toString());
        raw.close();
    }

    /**
     * Drops the first connections without an answer, and answers the others: GETs with 200,
     * HEADs with 503 when asked to (a HEAD's request head is then kept).
     */
    static class RawServer extends Thread {
        ServerSocket socket = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        int drops;
        boolean answerHeads;
        /**
         * A StringBuffer, because this thread appends to it while the test thread reads it.
         */
        StringBuffer heads = new StringBuffer();

        RawServer(int drops, boolean answerHeads) throws Exception {
            this.drops = drops;
            this.answerHeads = answerHeads;
            // Daemon, so a loop still blocked in accept can't keep the JVM from exiting.
            setDaemon(true);
            start();
        }

        int port() {
            return socket.getLocalPort();
        }

        void close() throws Exception {
            // Makes the blocked accept throw, which ends run.
            socket.close();
        }

        public void run() {
            // Any exception, whether from accept after close or from a single connection, ends the
            // whole loop.
            try {
                while (true) {
                    // The socket is closed after each exchange, answered or not; one closed
                    // without an answer looks to the client like a dropped connection.
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                        StringBuilder head = new StringBuilder();
                        // Reads the request head up to the blank line; any body is ignored.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                            head.append(line).append("\n");
                        }
                        OutputStream out = s.getOutputStream();
                        // A HEAD when answerHeads is false gets no answer and leaves drops
                        // unchanged.
                        if (head.toString().startsWith("HEAD") && answerHeads) {
                            heads.append(head);
                            out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        } else if (head.toString().startsWith("GET") && drops-- <= 0) {
                            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                        }
                    }
                }
            } catch (Exception e) {
                // closed
            }
        }
    }
}
