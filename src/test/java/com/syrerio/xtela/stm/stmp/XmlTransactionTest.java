/*
 * Runs tasks from XML transaction files against a local server on which /one answers 200 and /two
 * answers 404. The checks cover the requests received, the record lines and the log. Record
 * logging is switched on once for the class, and the shared requests list is cleared before each
 * run whose requests are counted. Further tests pair an XML file with a text file of constraints,
 * load module elements, and start with a missing file name or a missing file.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: XML transaction files, alone and with the constraints of a text file.
 */
class XmlTransactionTest {

    @TempDir
    static Path dir;
    static List<String> requests = newLog();
    static HttpServer server;

    @BeforeAll
    static void setUp() throws Exception {
        settings(dir, "recordLogging", true);
        // /two answers 404, so the records must show two different status codes.
        server = serve(requests, "/one", page(200, "<html>one</html>"), "/two", page(404, "<html>gone</html>"));
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void xmlRequestsAreFetchedTimedAndRecorded() throws Exception {
        Path xml = write(dir, "t.xml", xmlTransaction(server, "/one", "/two"));
        requests.clear();

        runTasks(1, "-xfn", xml.toString());

        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("GET /one"));
        assertTrue(requests.get(1).startsWith("GET /two"));
        // Captures the path and status of each record, and accepts either HTTP/1 minor version.
        Matcher record = Pattern.compile("\"GET (/\\w+) HTTP/1\\.\\d\" (\\d+) \\d+ \\S+ RTT=(\\d+)")
                .matcher(read(dir.resolve("logs/sti#0.record")));
        assertTrue(record.find());
        assertEquals("/one 200", record.group(1) + " " + record.group(2));
        assertTrue(record.find());
        assertEquals("/two 404", record.group(1) + " " + record.group(2));
        // Both requests belong to a single transaction, so only one transaction is counted.
        assertTrue(read(dir.resolve("logs/sti#0.log")).contains("# Total transactions : 1"));
    }

    @Test
    void lineOfTextFileConstrainsTheXmlRequestOfTheSameIndex() throws Exception {
        Path xml = write(dir, "c.xml", xmlTransaction(server, "/one", "/two"));
        // Line one's -rc 500 does not match /one's 200, but line two's -rc 404 matches /two's
        // answer, so the transaction is judged unavailable.
        Path txt = write(dir, "c.txt", "-rc 500\n-rc 404\n");

        runTasks(1, "-fn", txt.toString(), "-xfn", xml.toString());

        String log = read(dir.resolve("logs/sti#0.log"));
        assertTrue(log.contains("Availability => Unavailable"), log);
    }

    @Test
    void moduleElementsAreAcquiredAndAMissingModuleClassDoesNotStopTheRun() throws Exception {
        // The global module names a class that exists, so it must be acquired without the error
        // checked below.
        String module = "<MODULE instance=\"m\" classname=\"com.syrerio.xtela.availability.module.RegexpModule\" type=\"java\">"
                + "<PARAMETER name=\"regexpSearch\" value=\"s=\\w+\"/><PARAMETER name=\"regexpReplace\" value=\"s=\\w+\"/></MODULE>";
        // Both replacements depend on the exact text that xmlTransaction returns, and if nothing
        // matches, the module elements are simply never inserted.
        String xml = xmlTransaction(server, "/one", "/two")
                .replace("<HTTP_TRANSACTION>", "<HTTP_TRANSACTION>" + module)
                .replace("<REQUEST><REQUEST_LINE name=\"static\"><METHOD>GET</METHOD><URI>/two",
                         "<REQUEST><MODULE instance=\"x\" classname=\"com.example.NoSuchModule\" type=\"java\"/>"
                         + "<REQUEST_LINE name=\"dynamic\"><METHOD>GET</METHOD><URI>/two");
        requests.clear();

        runTasks(1, "-xfn", write(dir, "m.xml", xml).toString());

        String log = read(dir.resolve("logs/sti#0.log"));
        assertFalse(log.contains("Could not acquire global module"), log);
        assertTrue(log.contains("Could not acquire local module"), log);
        assertTrue(log.contains("ClassNotFoundException: com.example.NoSuchModule"), log);
        // The local module fails with ClassNotFoundException, yet both requests are still sent.
        assertEquals(2, requests.size());
    }

    @Test
    void missingFileNameOrFileEndsInInitializationError() throws Exception {
        // The first start gives -xfn with no file name, and the second names a text file that does
        // not exist.
        String[][] starts = {{"-xfn"}, {"-fn", dir.resolve("nosuch.txt").toString()}};
        for (String[] args : starts) {
            PrintStream console = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The initialization error is expected on standard output, which is restored in
            // finally so that a failed run cannot leave it redirected.
            System.setOut(new PrintStream(out, true));
            try {
                runTasks(1, args);
            } finally {
                System.setOut(console);
            }
            assertTrue(out.toString().contains("Error initializing task# sti#0"), out.toString());
        }
    }
}
