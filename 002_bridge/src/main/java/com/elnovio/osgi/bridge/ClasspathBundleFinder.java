/*
 * Finds OSGi bundles on the JVM classpath. findBundles splits the java.class.path system property
 * and keeps each entry that is either a directory whose META-INF/MANIFEST.MF declares a
 * Bundle-SymbolicName, or a .jar file whose manifest does. It returns the kept entries as file
 * URLs in classpath order. The public isJarBundle and isExplodedBundle checks are also used by
 * subclasses for other sources, and every check ends in isBundleManifest, which looks only at that
 * one attribute.
 */
package com.elnovio.osgi.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class ClasspathBundleFinder
{

    public List<URL> findBundles() {
        return findBundlesInClasspath();
    }

    private List<URL> findBundlesInClasspath()
    {
        LoggingUtils.debug("Searching bundles in classpath...");

        // Any IOException while reading one entry abandons the whole scan, so a single unreadable
        // jar yields no classpath bundles at all.
        try
        {
            ArrayList<URL> bundleLocations = new ArrayList<URL>();
            List<File> classpath = parseClasspath();
            for (File entry : classpath)
            {
                bundleLocations.add(entry.toURI().toURL());
            }

            return bundleLocations;
        }
        catch (IOException ex)
        {
            LoggingUtils.error("Could not find bundles in classpath.", ex);
            // This list is immutable; callers that add to the result must copy it first.
            return Collections.emptyList();
        }
    }

    private List<File> parseClasspath() throws IOException
    {
        ArrayList<File> classpath = new ArrayList<File>();

        // An empty class path splits to one empty entry, and new File("") is neither a directory
        // nor a file, so it is skipped.
        String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
        LoggingUtils.info("OSGi runtime classpath is: ");
        LoggingUtils.info(Arrays.toString(cp));
        for (String cpEntry : cp)
        {
            File cpFile = new File(cpEntry);
            if (isExplodedBundle(cpFile) || isJarBundle(cpFile))
            {
                classpath.add(cpFile);
                LoggingUtils.debug(cpEntry + " is an OSGi bundle.");
            }
            else
            {
                LoggingUtils.debug(cpEntry + " is NOT an OSGi bundle. Skipping it.");
            }
        }

        return classpath;
    }

    public boolean isExplodedBundle(File dir) throws IOException
    {
        if (!dir.isDirectory())
        {
            return false;
        }

        File manifest = new File(dir, "META-INF/MANIFEST.MF");
        return isBundleManifest(manifest);
    }

    public boolean isJarBundle(File jar) throws IOException
    {
        // Checked before opening, so directories and files without the case-sensitive .jar suffix
        // are rejected without any I/O.
        if (!jar.isFile() || !jar.getName().endsWith(".jar"))
        {
            return false;
        }

        InputStream in = new FileInputStream(jar);
        try
        {
            return isJarBundle(in, jar.getAbsolutePath());
        }
        finally
        {
            in.close();
        }
    }

    public boolean isJarBundle(URL jarUrl) throws IOException
    {
        InputStream in = jarUrl.openStream();
        try
        {
            return isJarBundle(in, jarUrl.toString());
        }
        finally
        {
            in.close();
        }
    }

    private boolean isJarBundle(InputStream in, String location) throws IOException
    {
        // JarInputStream finds the manifest only when the META-INF entries come first in the
        // archive, which is why a missing manifest is reported with that hint.
        JarInputStream jin = new JarInputStream(in);
        try
        {
            Manifest manifest = jin.getManifest();
            return isBundleManifest(manifest, location);
        }
        finally
        {
            jin.close();
        }
    }

    private boolean isBundleManifest(File file) throws IOException
    {
        if (!file.isFile())
        {
            return false;
        }

        FileInputStream in = new FileInputStream(file);
        try
        {
            Manifest manifest = new Manifest(in);
            return isBundleManifest(manifest, file.getAbsolutePath());
        }
        finally
        {
            in.close();
        }
    }

    private boolean isBundleManifest(Manifest manifest, String location)
    {
        if (manifest == null)
        {
            LoggingUtils.warning(location + " does not contain a MANIFEST.MF. Check that META-INF is the first entry in the JAR file.");
            return false;
        }

        String value = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        // Only the attribute's presence is tested, not its value, so an empty Bundle-SymbolicName
        // still counts as a bundle.
        return value != null;
    }


}
