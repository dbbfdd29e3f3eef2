/*
 * Checks which bundle jars AppBundleFinder and WebappBundleFinder report, driving them through the
 * bundle folder system property and java.class.path. Going by the assertions, the boolean
 * constructor argument decides whether bundles on the class path are added, and a folder that is
 * missing or unreadable leaves only those. restoreProperties runs after each test, so a changed
 * class path or folder setting does not reach the next test.
 */
package com.elnovio.osgi.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

public class BundleFinderTest {

    private static final String BUNDLE_DIR = "com.elnovio.bundle.dir";

    /**
     * Read when the test instance is built, before any test changes it.
     */
    private final String classPath = System.getProperty("java.class.path");

    @After
    public void restoreProperties() {
        System.setProperty("java.class.path", classPath);
        System.clearProperty(BUNDLE_DIR);
    }

    @Test
    public void appBundleFinderTakesOnlyTheJarBundlesOfItsFolder() throws Exception {
        File dir = new File("target/app-bundles");
        File bundle = TestSupport.bundle(dir, "app.bundle");
        // A jar without a symbolic name, which the finder must skip just as it skips notes.txt.
        TestSupport.bundle(dir, null);
        Files.write(new File(dir, "notes.txt").toPath(), "no bundle".getBytes("UTF-8"));
        System.setProperty(BUNDLE_DIR, dir.getPath());

        assertEquals(Collections.singletonList(bundle.toURI().toURL()),
                new AppBundleFinder(false).findBundles());
    }

    @Test
    public void appBundleFinderWithoutAFolderTakesTheClassPathBundlesAlone() throws Exception {
        File onClassPath = TestSupport.bundle(new File("target/class-path"), "on.class.path");
        System.setProperty("java.class.path", onClassPath.getPath());
        // With false and no folder set, nothing is found, even though a bundle sits on the class
        // path.
        assertTrue(new AppBundleFinder(false).findBundles().isEmpty());

        System.setProperty(BUNDLE_DIR, "target/no-such-folder");
        assertEquals(Collections.singletonList(onClassPath.toURI().toURL()),
                new AppBundleFinder(true).findBundles());
    }

    @Test
    public void webappBundleFinderKeepsTheClassPathBundlesWhenTheWebappsCannotBeReadOrAreMissing()
            throws Exception {
        File onClassPath = TestSupport.bundle(new File("target/class-path"), "on.class.path");
        System.setProperty("java.class.path", onClassPath.getPath());
        // getResource fails for every path, while getResourcePaths, like any other method, lists
        // one jar, so the finder sees a bundle it cannot open.
        ServletContext unreadable = (ServletContext) Proxy.newProxyInstance(
                ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getResource")) {
                        throw new MalformedURLException("unreadable");
                    }
                    return Collections.singleton("/WEB-INF/bundles/a.jar");
                });
        // getResourcePaths gives null for a folder that the web application does not hold.
        ServletContext withoutBundles = (ServletContext) Proxy.newProxyInstance(
                ServletContext.class.getClassLoader(), new Class[] {ServletContext.class},
                (proxy, method, args) -> null);

        List<java.net.URL> bundles = new WebappBundleFinder(unreadable, true).findBundles();

        assertEquals(Collections.singletonList(onClassPath.toURI().toURL()), bundles);
        assertEquals(bundles, new WebappBundleFinder(withoutBundles, true).findBundles());
    }
}
