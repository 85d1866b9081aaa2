package com.syrerio.xtela.stm.stmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.stm.stmp.controller.STM;
import com.syrerio.xtela.stm.stmp.controller.STMTaskThreadCLI;
import com.syrerio.xtela.stm.stmp.util.STMProperties;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Test helper: settings, a local web server that records what it is asked, and a runner that
 * drives command-line tasks as STM.main does. Each test class runs in a JVM of its own.
 */
public final class StmTestSupport {

    private StmTestSupport() {
    }

    /**
     * Puts the logging and state folders under dir, then applies the given settings (name, value
     * pairs named as in stm.properties), as if read from an edited stm.properties.
     */
    public static void settings(Path dir, Object... nameValues) throws Exception {
        // The folders are created before the settings point at them.
        Files.createDirectories(dir.resolve("logs"));
        Files.createDirectories(dir.resolve("tmp"));
        set("loggingDirectory", dir.resolve("logs").toString());
        set("stateDirectory", dir.resolve("tmp").toString());
        // Takes name, value pairs. An odd count throws; so does a name with no field, or a value
        // that doesn't unwrap to the field's type.
        for (int i = 0; i < nameValues.length; i += 2) {
            set((String) nameValues[i], nameValues[i + 1]);
        }
    }

    private static void set(String name, Object value) throws Exception {
        Field field = STMProperties.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
        // Every setting needs a companion boolean named name + "Set", which is raised too; a
        // setting without one throws.
        Field isSet = STMProperties.class.getDeclaredField(name + "Set");
        isSet.setAccessible(true);
        isSet.setBoolean(null, true);
    }

    /**
     * Starts a server on 127.0.0.1 serving each path with its handler. Every request is added to
     * the log as "METHOD /path?query", then its headers as "Name: value", then its body.
     */
    public static HttpServer serve(List<String> log, Object... pathHandlers) throws IOException {
        // Loopback only, on a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < pathHandlers.length; i += 2) {
            final HttpHandler handler = (HttpHandler) pathHandlers[i + 1];
            // The entry is logged before the handler runs, so a request is logged even while a
            // slow handler still holds it.
            server.createContext((String) pathHandlers[i], exchange -> {
                StringBuilder entry = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                    // Repeated header values are joined with commas on one line.
                    entry.append("\n").append(h.getKey()).append(": ").append(String.join(",", h.getValue()));
                }
                // The body line is always added, even when empty, so every header line ends with a
                // newline.
                entry.append("\n").append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                log.add(entry.toString());
                handler.handle(exchange);
            });
        }
        // A cached pool, so a slow handler does not hold up requests that arrive at the same time.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static List<String> newLog() {
        // Synchronized, because handler threads add while the test thread reads.
        return Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * A handler answering with the code, the body and the headers given as "Name: value".
     */
    public static HttpHandler page(int code, String body, String... headers) {
        return exchange -> respond(exchange, code, body, headers);
    }

    public static void respond(HttpExchange exchange, int code, String body, String... headers) throws IOException {
        for (String h : headers) {
            // Each header needs a colon, or substring throws; the value is trimmed.
            int colon = h.indexOf(':');
            exchange.getResponseHeaders().add(h.substring(0, colon), h.substring(colon + 1).trim());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 sends no body; 0 would mean a chunked body, so an empty body uses -1.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs tasks sti#0 .. sti#count-1 with the command-line arguments, as STM.main does, and
     * returns once all of them have reported completion and stopped; STM.main would never end
     * for a task that does not report it.
     */
    public static void runTasks(int count, String... args) throws Exception {
        new STM();
        STMTaskThreadCLI[] tasks = new STMTaskThreadCLI[count];
        for (int i = 0; i < count; i++) {
            tasks[i] = new STMTaskThreadCLI(args, "stiJob#" + i, "sti#" + i);
        }
        // One 120 s deadline shared by all the tasks, not one each.
        long end = System.currentTimeMillis() + 120000;
        for (STMTaskThreadCLI task : tasks) {
            while (task.isAlive() || !task.getCompletionStatus()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("a task never reported completion, so STM would not end");
                }
                // A task that has reported completion is notified under its own monitor, so that
                // it can stop.
                synchronized (task) {
                    if (task.getCompletionStatus()) {
                        task.notify();
                    }
                }
                // Polls every 50 ms so the deadline is checked while waiting.
                task.join(50);
            }
        }
    }

    public static Path write(Path dir, String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    public static String read(Path file) throws IOException {
        // A missing file reads as "", and ISO-8859-1 decodes any byte.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1) : "";
    }

    /**
     * An XML transaction definition requesting each URI of the server in turn.
     */
    public static String xmlTransaction(HttpServer server, String... uris) {
        StringBuilder xml = new StringBuilder("<HTTP_TRANSACTION>\n");
        for (String uri : uris) {
            xml.append("<REQUEST><REQUEST_LINE name=\"static\"><METHOD>GET</METHOD><URI>").append(uri)
               .append("</URI></REQUEST_LINE><HEADERS><HL>Host: 127.0.0.1</HL><HL>Port: ")
               .append(server.getAddress().getPort()).append("</HL></HEADERS></REQUEST>\n");
        }
        return xml.append("</HTTP_TRANSACTION>\n").toString();
    }
}
