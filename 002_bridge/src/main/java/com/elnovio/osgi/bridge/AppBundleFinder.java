/*
 * Collects bundle URLs for the framework. findBundles first lists every .jar file in the directory
 * named by the com.elnovio.bundle.dir system property and keeps those whose manifest declares a
 * Bundle-SymbolicName, using the inherited isJarBundle(URL) check. Then, when the constructor flag
 * is set, it appends the classpath bundles from ClasspathBundleFinder, so directory bundles always
 * come before classpath bundles in the result.
 */
package com.elnovio.osgi.bridge;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supplies bundle JARs from the directory named by the com.elnovio.bundle.dir system property,
 * then, if enabled, the classpath bundles found by the superclass.
 */
public class AppBundleFinder extends ClasspathBundleFinder {

    private static final String BUNDLE_DIR_SYSPROP = "com.elnovio.bundle.dir";

    private final boolean _scanClasspath;

    public AppBundleFinder(boolean scanClasspath) {
        _scanClasspath = scanClasspath;
    }

    @Override
    public List<URL> findBundles() {
        List<URL> bundles = findBundlesInDir();
        // The list from findBundlesInDir is a fresh ArrayList on every path, so appending to it
        // here works even when the directory is unset or unreadable.
        if (_scanClasspath) {
            bundles.addAll(super.findBundles());
        }
        return bundles;
    }

    private List<URL> findBundlesInDir()
    {
        LoggingUtils.debug("Searching bundles in WebApp...");

        try
        {
            ArrayList<URL> bundles = new ArrayList<URL>();
            // An IOException from the directory check or from reading any one jar ends the whole
            // directory scan, so no directory bundles are returned at all, not only the bad one.
            for (URL jarUrl : getBundleJars()) {
                if (isJarBundle(jarUrl))
                {
                    bundles.add(jarUrl);
                }
            }

            return bundles;
        }
        catch (IOException ex)
        {
            LoggingUtils.error("Could not finding bundles in webapp.", ex);
            // Mutable, since findBundles may append classpath bundles to it.
            return new ArrayList<URL>();
        }
    }

    public List<URL> getBundleJars() throws IOException
    {
        String pathToBundleDir = System.getProperty(BUNDLE_DIR_SYSPROP);
        // With the property unset there is nothing to scan and nothing is logged. A property that
        // is set to a path that is not a directory throws instead, and findBundlesInDir logs that
        // as an error.
        if (pathToBundleDir == null) {
            return Collections.emptyList();
        }
        File bundleDir = new File(pathToBundleDir);
        if (!bundleDir.isDirectory()) {
            throw new IOException("Directory " + bundleDir.getAbsolutePath() + " does not exist or not a directory");
        }
        ArrayList<URL> list = new ArrayList<URL>();
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The suffix test is case sensitive, so a file named "lib.JAR" is skipped.
                return file.getName().endsWith(".jar");
            }
        };
        for (File file : bundleDir.listFiles(filter)) {
            URL url = file.toURI().toURL();
            if (url != null) {
                list.add(url);
            }
        }

        return list;
    }
}
