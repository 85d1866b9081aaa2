/*
 * Runs one hosted task with eventSubsystemEnabled off and checks its task log and the host output
 * to show it still stops at end of life without error. It has a class of its own, so the
 * switched-off setting stays out of the other classes' JVMs.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14 with the event subsystem switched off: the task still stops cleanly.
 */
class HostedTaskWithoutEventsTest {

    @TempDir
    static Path dir;

    @Test
    void taskStopsWithNoEventQueueToDrain() throws Exception {
        settings(dir, "eventSubsystemEnabled", false);
        System.setProperty("xs.user.dir", dir.toString());
        HttpServer server = serve(newLog(), "/one", page(200, "one"));
        String xml = xmlTransaction(server, "/one");
        server.createContext("/tcd.xml", exchange -> respond(exchange, 200, xml));

        String out = HostedTaskTest.host(url(server, "/tcd.xml"), "1", "1", "1");
        // Stopped only after host returns, since the task fetches its definition and /one during
        // the call.
        server.stop(0);

        String log = read(dir.resolve("logs/stmTask#0.log"));
        assertTrue(log.contains("Task stopping for reason: END_OF_LIFE"), log);
        assertFalse(log.contains("Unable to stop task"), log);
        assertTrue(out.contains("Task stopped for reason 1"), out);
    }
}
