/*
 * Launches STM's main class in a separate JVM, using this JVM's java binary and class path, so its
 * exit status can be checked. With -usage given after -fn, the usage line must appear on standard
 * error, a completion message on standard output, and the exit code must be 0.
 */
package com.syrerio.xtela.stm.stmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Job 1: STM -usage prints the usage line and stops with exit 0.
 */
class UsageTest {

    @Test
    void usagePrintsOptionsAndExitsZero() throws Exception {
        Process stm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "com.syrerio.xtela.stm.stmp.controller.STM", "-fn", "x.txt", "-usage").start();
        String out = new String(stm.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(stm.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, stm.waitFor());
        assertTrue(err.startsWith("Usage: -fn <URL and policy filename> and/or -xfn <XML transaction file>"), err);
        assertTrue(out.contains("Application stopped successfully; processing complete"), out);
    }
}
