/*
 * Checks the framework configuration that createConfig builds from WEB-INF/framework.ini and
 * system properties, and that the storage folder defaults to a place under the container temp
 * folder. webapp writes the ini into a separate folder per test name, so tests do not share one.
 */
package com.elnovio.osgi.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Constants;

public class WebappLauncherTest {

    @Test
    public void createConfigAddsTheServletPackagesAndNullsAtNullKeys() throws Exception {
        // "@null", in any letter case, sets a key to null but keeps the key. On a key ending in
        // ".*" it nulls each system property with that prefix and drops the wildcard key itself. A
        // key the ini sets itself, like test.prefix.kept, keeps the ini value over the system one.
        File root = webapp("config",
                "org.osgi.framework.system.packages.extra=javax.servlet.descriptor;version=3.1\n"
                + "removed=@null\ntest.prefix.*=@NULL\ntest.prefix.kept=yes\n");
        System.setProperty("test.prefix.a", "a");
        System.setProperty("test.prefix.kept", "from the system");
        try {
            Map<String, String> config
                    = new WebappLauncher(TestSupport.servletContext(root)).createConfig();

            // The ini's extra packages come first, then a comma and the servlet packages at 3.1.
            assertEquals("javax.servlet.descriptor;version=3.1,"
                    + "javax.servlet;javax.servlet.http;javax.servlet.resources;version=3.1",
                    config.get(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA));
            assertTrue(config.containsKey("removed"));
            assertNull(config.get("removed"));
            assertTrue(config.containsKey("test.prefix.a"));
            assertNull(config.get("test.prefix.a"));
            assertFalse(config.containsKey("test.prefix.*"));
            assertEquals("yes", config.get("test.prefix.kept"));
        } finally {
            System.clearProperty("test.prefix.a");
            System.clearProperty("test.prefix.kept");
        }
    }

    @Test
    public void storageDefaultsToTheContainersTempDirUnlessSet() throws Exception {
        File root = webapp("storage", "");
        Map<String, String> config = new WebappLauncher(TestSupport.servletContext(root)).createConfig();
        File storage = new File(root, "tmp/osgi");
        // The default is an absolute path, and the folder gets created.
        assertEquals(storage.getAbsolutePath(), config.get(Constants.FRAMEWORK_STORAGE));
        assertTrue(storage.isDirectory());

        File set = webapp("storage-set", "org.osgi.framework.storage=elsewhere\n");
        config = new WebappLauncher(TestSupport.servletContext(set)).createConfig();
        assertEquals("elsewhere", config.get(Constants.FRAMEWORK_STORAGE));
        assertEquals(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA + " alone",
                "javax.servlet;javax.servlet.http;javax.servlet.resources;version=3.1",
                config.get(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA));
        // With storage set in the ini, no default folder is made.
        assertFalse(new File(set, "tmp/osgi").exists());
    }

    private static File webapp(String name, String frameworkIni) throws Exception {
        File root = new File("target/webapps/" + name);
        new File(root, "WEB-INF").mkdirs();
        Files.write(new File(root, "WEB-INF/framework.ini").toPath(), frameworkIni.getBytes("UTF-8"));
        return root;
    }
}
