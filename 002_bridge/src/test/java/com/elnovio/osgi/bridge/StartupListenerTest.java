/*
 * Runs StartupListener against a folder laid out as a web application. The bundles under
 * WEB-INF/bundles are installed and the resolvable ones outside dev mode are started. A resolution
 * report goes to System.err, and contextDestroyed stops the framework. System.err and the
 * gw.test.url property are swapped in only around contextInitialized and restored in finally, so
 * the report can be read without affecting other tests.
 */
package com.elnovio.osgi.bridge;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class StartupListenerTest {

    @Test
    public void startsEquinoxWithTheWebappBundlesAndStopsItWithTheApplication() throws Exception {
        File root = new File("target/test-webapp");
        File bundles = new File(root, "WEB-INF/bundles");
        // dev.only is named as a dev mode bundle, so with no server mode set it must not start.
        Files.write(new File(root, "WEB-INF/framework.ini").toPath(),
                ("org.osgi.framework.storage.clean=onFirstInit\n"
                        + "com.elnovio.dev.mode.bundles=dev.only\n").getBytes("UTF-8"));
        // The import can be met only by the servlet packages that the launcher adds to the system
        // packages at version 3.1.
        TestSupport.bundle(bundles, "servlet.user",
                "Import-Package", "javax.servlet.http;version=\"[3.1,4)\"");
        TestSupport.bundle(bundles, "dev.only");
        // No bundle exports this package, so the bundle stays INSTALLED and appears in the report.
        TestSupport.bundle(bundles, "unresolvable", "Import-Package", "com.nobody.exports");
        ServletContext servletContext = TestSupport.servletContext(root);

        StartupListener listener = new StartupListener();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        // The property's value shows up in the hint that points to the web console.
        System.setProperty("gw.test.url", "http://localhost:8080");
        try {
            listener.contextInitialized(new ServletContextEvent(servletContext));
        } finally {
            System.setErr(systemErr);
            System.clearProperty("gw.test.url");
        }

        BundleContext context
                = (BundleContext) servletContext.getAttribute(BundleContext.class.getName());
        assertEquals(root.getPath(),
                servletContext.getAttribute(WebappLauncher.GW_WEBAPP_REALPATH_ATTRIBUTE));
        assertTrue(new File(root, "tmp/osgi").isDirectory());
        Map<String, Integer> states = new HashMap<String, Integer>();
        for (Bundle bundle : context.getBundles()) {
            states.put(bundle.getSymbolicName(), bundle.getState());
            // Bundles from the web application are installed from reference:file: locations; only
            // the system bundle, id 0, has another location.
            assertThat(bundle.getLocation(), containsString(bundle.getBundleId() == 0
                    ? "System Bundle" : "reference:file:"));
        }
        // Counts distinct symbolic names, the system bundle's included.
        assertEquals(5, states.size());
        assertEquals(Bundle.ACTIVE, (int) states.get("servlet.user"));
        assertNotEquals(Bundle.ACTIVE, (int) states.get("dev.only"));
        assertEquals(Bundle.INSTALLED, (int) states.get("unresolvable"));
        assertThat(err.toString(), containsString("Some of the bundles do not resolve: \n"
                + "The following constraints have no possible supplier:\n"
                + "  Import-Package: com.nobody.exports; version=\"0.0.0\"\n"
                + "    Required by: unresolvable ["));
        assertThat(err.toString(), containsString(
                "More detailed information may be available at http://localhost:8080/system/console"));

        // Taken before contextDestroyed, since the context cannot be used once the framework
        // stops; a stopped framework reports RESOLVED.
        Bundle framework = context.getBundle(0);
        listener.contextDestroyed(new ServletContextEvent(servletContext));
        assertEquals(Bundle.RESOLVED, framework.getState());
    }
}
