/*
 * End-to-end tests of dynamic playback. A local HTTP server serves a first page whose link carries
 * sessionid=ABC123, and a two-request file replays a recorded sessionid=0000 in the second
 * request's URI, header and body. The tests set static fields of DynamicProperties through
 * reflection, including the module configuration bundle, and then check the requests the server
 * logged. One test builds a two-member RegexpModule chain directly to check ModuleChain's
 * short-circuit rules.
 */
package com.syrerio.xtela.stm.stmp;

import static com.syrerio.xtela.stm.stmp.StmTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrerio.xtela.availability.module.Module;
import com.syrerio.xtela.availability.module.ModuleConfiguration;
import com.syrerio.xtela.availability.module.ModuleManager;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 12: dynamic playback with the modules of dynamic.properties.
 */
class DynamicPlaybackTest {

    @TempDir
    static Path dir;
    /**
     * The log is shared across tests and cleared before each run, so index 1 is the second request
     * of the latest run.
     */
    static List<String> requests = newLog();
    static HttpServer server;
    static Path txt;

    @BeforeAll
    static void setUp() throws Exception {
        settings(dir);
        // Turns on dynamic playback logging; the first test checks the resulting
        // logs/sti#0.dynamic.
        Field logging = dynamicProperties("dynamicPlaybackLogging");
        logging.setBoolean(null, true);
        dynamicProperties("dynamicPlaybackLoggingSet").setBoolean(null, true);
        // /first returns a link carrying sessionid=ABC123 and x=2, the values the modules can
        // find; /second only answers "done".
        server = serve(requests, "/first", page(200, "<a href=\"/second?sessionid=ABC123&x=2\">go</a>"),
                "/second", page(200, "done"));
        // The recorded second request holds sessionid=0000 in its URI, its X-Session header and
        // its POST body, so the rewrite of each part is checked separately.
        txt = write(dir, "t.txt", "-u " + url(server, "/first") + "\n"
                + "-u " + url(server, "/second?sessionid=0000") + " -rm POST -hd \"X-Session: sessionid=0000\""
                + " -cn \"sessionid=0000&x=1\"\n");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static Field dynamicProperties(String name) throws Exception {
        // The field is looked up by name at run time, so a renamed field fails the test with
        // NoSuchFieldException rather than at compile time.
        Field field = Class.forName("com.syrerio.xtela.stm.stmp.dynamic.DynamicProperties").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    void valueFoundInThePreviousResponseReplacesTheRecordedOne() throws Exception {
        settings(dir, "dynamicPlaybackEnabled", true);
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        String second = requests.get(1);
        assertTrue(second.startsWith("POST /second?sessionid=ABC123\n"), second);
        assertTrue(second.contains("\nX-session: sessionid=ABC123\n"), second);
        assertTrue(second.endsWith("\nsessionid=ABC123&x=1"), second);
        assertTrue(read(dir.resolve("logs/sti#0.dynamic")).contains("Dynamic URL  => " + url(server, "/second?sessionid=ABC123")));

        // With dynamic playback off, the same file must replay 0000 unchanged, which shows that
        // the rewrite comes from the modules.
        settings(dir, "dynamicPlaybackEnabled", false);
        requests.clear();

        runTasks(1, "-fn", txt.toString());

        second = requests.get(1);
        assertTrue(second.startsWith("POST /second?sessionid=0000\n") && second.endsWith("\nsessionid=0000&x=1"), second);
    }

    @Test
    void moduleThatCannotBeMadeLeavesTheRequestsStatic() throws Exception {
        dynamicProperties("moduleType").set(null, null);
        // Java turns \\\\w into \\w and properties parsing turns that into \w, so s holds the
        // regex sessionid=\w+.
        String uriPattern = "uri$Patterns=s\ns=sessionid=\\\\w+\n";
        // Each configuration must leave the module unusable; the second names a class that
        // Class.forName cannot load. Either way the run must still send both requests, with the
        // second keeping 0000.
        for (String modules : new String[] {"moduleClass=com.syrerio.xtela.availability.module.RegexpModule\n" + uriPattern,
                "moduleClass=com.example.NoSuchModule\nmoduleType=java\n" + uriPattern}) {
            runWithModules(modules);

            assertEquals(2, requests.size());
            assertTrue(requests.get(1).startsWith("POST /second?sessionid=0000\n"), requests.get(1));
        }
    }

    private static void runWithModules(String properties) throws Exception {
        settings(dir, "dynamicPlaybackEnabled", true);
        Field bundle = dynamicProperties("moduleConfig");
        Object shipped = bundle.get(null);
        // The replacement bundle lasts for one run only; finally restores the shipped bundle even
        // if runTasks throws, so later tests see the real configuration.
        bundle.set(null, new PropertyResourceBundle(new StringReader(properties)));
        requests.clear();
        try {
            runTasks(1, "-fn", txt.toString());
        } finally {
            bundle.set(null, (ResourceBundle) shipped);
        }
    }

    @Test
    void chainFeedsEachMemberTheOutputOfTheOneBeforeUntilAShortCircuit() throws Exception {
        // With never, a turns a=0 into a=1 from the response, then b turns b=0 into b=2. With
        // match, a has rewritten, so b is skipped. When the URI has no a=, a returns null and
        // match lets b run.
        assertEquals("/x?a=1&b=2", chain("never").processRequestUri("/x?a=0&b=0"));
        assertEquals("/x?a=1&b=0", chain("match").processRequestUri("/x?a=0&b=0"));
        assertEquals("/x?c=0&b=2", chain("match").processRequestUri("/x?c=0&b=0"));
        // Neither pattern matches /x?c=0, so no member rewrites and the chain returns null rather
        // than the input.
        assertNull(chain("never").processRequestUri("/x?c=0"));

        String shipped = new String(DynamicPlaybackTest.class.getResourceAsStream("/dynamic.properties").readAllBytes(),
                StandardCharsets.ISO_8859_1);
        // The /first page carries x=2, so if the x pattern ran, the body's x=1 would become x=2.
        // The always short circuit stops the chain first, which is why the body must end with x=1
        // while sessionid still becomes ABC123.
        runWithModules(shipped + "requestContent$Patterns=sessionid,x\nrequestContent$ShortCircuit=always\nx=x=\\\\d\n");
        assertTrue(requests.get(1).endsWith("\nsessionid=ABC123&x=1"), requests.get(1));
    }

    private static Module chain(String firstShortCircuit) throws Exception {
        // The four-argument constructor appends each member to chain, so a is member 0 and b is
        // member 1.
        ModuleConfiguration chain = new ModuleConfiguration("chain", "com.syrerio.xtela.availability.module.ModuleChain", "chain");
        for (String name : new String[] {"a", "b"}) {
            ModuleConfiguration member = new ModuleConfiguration(chain, name, "com.syrerio.xtela.availability.module.RegexpModule", "java");
            member.setProperty("regexpSearch", name + "=\\d");
            member.setProperty("regexpReplace", name + "=\\d");
            member.setProperty("shortCircuit", name.equals("a") ? firstShortCircuit : "never");
        }
        Module module = new ModuleManager().acquireModule(chain);
        // One response sets both members' found values: a finds "a=1" and b finds "b=2", since
        // group 0 is the whole match.
        module.processResponseContent("<p>a=1 b=2</p>");
        return module;
    }
}
