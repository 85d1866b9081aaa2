/*
 * Runs command-line tasks with memoryOptimized on against a server whose page takes 500 ms, and
 * uses SubTransactionFactory's reserve count and the logs to check that each run reserves its
 * objects and gives them back. setUp sets the pool's limits, some by reflection, so that one
 * transaction fits but two don't; the last test then expects one of two concurrent tasks to be
 * deferred and later notified. These static settings last for the whole JVM of this class.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.stm.stmp.transaction.SubTransactionFactory;
import com.syrerio.xtela.stm.stmp.util.STMLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 13: memory-optimized mode builds the transaction before each run and frees it after; a run
 * the pool can't reserve waits in the scheduler's queue.
 */
class MemoryOptimizedTest {

    @TempDir
    static Path dir;
    static List<String> requests = newLog();
    static HttpServer server;
    static Path txt;

    @BeforeAll
    static void setUp() throws Exception {
        // The pool is judged by its projected use alone: a base far above the heap in use, no
        // margin for unreserved objects, and room for one transaction of two requests, not two.
        settings(dir, "memoryOptimized", true, "baseMemoryAllocation", 1000000000, "evaluationMargin", 100,
                "schedulerPollingInterval", 100);
        // A private static field set by reflection, so the change holds for every test in this
        // class.
        Field room = SubTransactionFactory.class.getDeclaredField("maxAllocatableHeapSize");
        room.setAccessible(true);
        room.setLong(null, 1000000000L + 340000L);
        // The 500 ms delay keeps one task's transaction running long enough for the other to find
        // the pool full.
        server = serve(requests, "/page", (HttpHandler) exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            respond(exchange, 200, "slow page");
        });
        txt = write(dir, "t.txt", "-u " + url(server, "/page") + "\n-u " + url(server, "/page") + "\n");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void eachRunReservesAndFreesItsObjects() throws Exception {
        requests.clear();

        // Two transactions of the two-request file give four requests, with nothing left reserved
        // afterwards.
        runTasks(1, "-fn", txt.toString(), "-rn", "2", "-rf", "10");

        assertEquals(4, requests.size());
        assertEquals(0, SubTransactionFactory.getReserveCount());
        assertTrue(read(dir.resolve("logs/sti#0.log")).contains("# Total transactions : 2"));
    }

    @Test
    void firstReservationBeyondTheHeapIsRefused() throws Exception {
        Field made = SubTransactionFactory.class.getDeclaredField("poolCount");
        made.setAccessible(true);
        Field room = SubTransactionFactory.class.getDeclaredField("maxAllocatableHeapSize");
        room.setAccessible(true);
        int count = made.getInt(null);
        long size = room.getLong(null);
        // Both fields are static and shared with the other tests, so their values are saved above
        // and put back in the finally.
        made.setInt(null, 0);
        // Below the use the pool is judged by, which the base set above makes negative.
        room.setLong(null, -2000000000L);
        try {
            // A request for 3 instances must be refused under these limits.
            assertFalse(SubTransactionFactory.reserveInstances(3, STMLogger.createLogger("pool")));
        } finally {
            made.setInt(null, count);
            room.setLong(null, size);
        }
    }

    @Test
    void runThatCanNotReserveWaitsUntilTheOtherFreesItsObjects() throws Exception {
        requests.clear();
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Two tasks each need a transaction but the pool has room for one: one is expected to
            // be deferred, then notified once the other frees its objects.
            runTasks(2, "-fn", txt.toString(), "-tx", "2");
        } finally {
            System.setOut(console);
        }

        assertTrue(out.toString().contains("Deferring transaction sti#"), out.toString());
        assertTrue(out.toString().contains("Notifying pending transaction sti#"), out.toString());
        assertEquals(4, requests.size());
        assertEquals(0, SubTransactionFactory.getReserveCount());
    }
}
