/*
 * Installs and starts bundles in a running OSGi framework. deployBundles takes the URLs from the
 * bundle finder and installs each through installBundle. It then starts each installed
 * non-fragment bundle that shouldStart allows for the current mode, and prints resolver
 * diagnostics through Diagnostics for bundles left in the INSTALLED state. The mode and the two
 * symbolic-name lists that shouldStart consults are read once in the constructor, so later
 * property changes do not affect an existing instance.
 */
package com.elnovio.osgi.bridge;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class BundleInstaller {

    public static final String IDE_MODE_SYS_PROPERTY = "gw.ide.mode";

    public static final String DEV_MODE_BUNDLES_PROPERTY = "com.elnovio.dev.mode.bundles";
    public static final String IDE_MODE_BUNDLES_PROPERTY = "com.elnovio.ide.mode.bundles";

    protected final ClasspathBundleFinder _bundleFinder;
    protected final BundleContext _bundleContext;
    /**
     * Symbolic names limited to development or embedded mode; names in neither list start in every
     * mode.
     */
    protected final List<String> _devModeBundles;
    protected final List<String> _embeddedModeBundles;

    private enum Mode
    {
        PRODUCTION,
        DEVELOPMENT,
        EMBEDDED
    }

    public static final String SERVER_MODE_SYS_PROPERTY = "gw.server.mode";

    /**
     * Fixed at construction from system properties by getMode.
     */
    protected final Mode _mode;

    public BundleInstaller(ClasspathBundleFinder bundleFinder, BundleContext bundleContext) {

        _bundleFinder = bundleFinder;
        _bundleContext = bundleContext;
        _devModeBundles = parseSymbolicNames(bundleContext, DEV_MODE_BUNDLES_PROPERTY);
        _embeddedModeBundles = parseSymbolicNames(bundleContext, IDE_MODE_BUNDLES_PROPERTY);

        _mode = BundleInstaller.getMode();
    }

    public boolean deployBundles() {

        ArrayList<Bundle> installed = new ArrayList<Bundle>();
        // A null from installBundle (failed, or already installed at that location) just leaves
        // the URL out, so such bundles are neither started nor counted here.
        for (URL url : _bundleFinder.findBundles())
        {
            Bundle bundle = installBundle(url);
            if (bundle != null) {
                installed.add(bundle);
            }
        }

        LoggingUtils.info(installed.size() + " bundles and fragments installed.");

        boolean failed = false;

        int started = 0;
        for (Bundle bundle : installed)
        {
            // Fragments attach to a host bundle and cannot be started, so they are only installed.
            if (isFragment(bundle)) {
                continue;
            }

            if (shouldStart(bundle))
            {
                if (startBundle(bundle))
                {
                    started++;
                }
                else
                {
                    failed = true;
                }
            }
        }

        LoggingUtils.info(started + " bundles started.");

        // A bundle still in INSTALLED after the start pass did not resolve. Bundles that
        // shouldStart skipped but that did resolve are not reported.
        List<Long> notStartedBundles = getNotStartedBundles(installed);
        if (!notStartedBundles.isEmpty()) {
            System.err.println("Some of the bundles do not resolve: ");
            Diagnostics.print(_bundleContext, System.err, notStartedBundles);
            URL webConsoleUrl = guessWebConsoleUrl();
            if (webConsoleUrl != null)
            {
                System.err.printf("More detailed information may be available at %s%n", webConsoleUrl);
            }
        }

        // Only start failures make this false; install failures and unresolved bundles are printed
        // but do not change the result.
        return !failed;
    }

    private URL guessWebConsoleUrl()
    {
        Pattern serverUrlSystemPropertyPattern = Pattern.compile("gw\\.\\w+\\.url");
        for(Map.Entry<Object, Object> entry : System.getProperties().entrySet())
        {
            if (serverUrlSystemPropertyPattern.matcher(entry.getKey().toString()).matches())
            {
                try {
                    URL possibleUrl = new URL(entry.getValue().toString() + "/system/console");
                    // openConnection does not connect, so this only checks that the URL scheme
                    // yields an HTTP connection, not that a console actually answers.
                    URLConnection connection = possibleUrl.openConnection();
                    if (!(connection instanceof HttpURLConnection))
                    {
                        return null;
                    }
                    return possibleUrl;
                }
                catch (IOException e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    protected Bundle installBundle(URL url)
    {
        LoggingUtils.debug("Installing bundle " + url + "...");

        String bundleLocation = url.toExternalForm();
        try
        {
            return _bundleContext.installBundle(bundleLocation);
        }
        catch (BundleException ex)
        {
            // A duplicate-location error is not logged; like any other install failure it still
            // yields null.
            if (ex.getType() != BundleException.DUPLICATE_BUNDLE_ERROR) {
                LoggingUtils.warning("Failed to install bundle " + bundleLocation + ".", ex);
            }
        }

        return null;
    }

    protected boolean startBundle(Bundle bundle)
    {
        LoggingUtils.debug("Starting bundle " + bundle.getSymbolicName() + "...");
        try
        {
            bundle.start();
            return true;
        }
        catch (BundleException ex)
        {
            LoggingUtils.warning("Failed to start bundle " + bundle.getSymbolicName() + ".", ex);
        }

        return false;
    }

    protected boolean shouldStart(Bundle bundle)
    {
        boolean devModeBundle = _devModeBundles.contains(bundle.getSymbolicName());
        boolean embModeBundle = _embeddedModeBundles.contains(bundle.getSymbolicName());

        // In EMBEDDED mode every bundle starts. In DEVELOPMENT a bundle starts unless it is
        // embedded-listed, even if it is also dev-listed. In PRODUCTION only bundles in neither
        // list start. A name in both lists therefore starts only in EMBEDDED mode.
        return _mode == Mode.EMBEDDED
                || (_mode == Mode.DEVELOPMENT && !embModeBundle)
                || (!embModeBundle && !devModeBundle);
    }

    private boolean isFragment(Bundle bundle)
    {
        return bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null;
    }

    private List<String> parseSymbolicNames(BundleContext bundleContext, String param)
    {
        List<String> symbolicNames = new ArrayList<String>();
        String symbolicNamesParam = bundleContext.getProperty(param);
        if (symbolicNamesParam != null && symbolicNamesParam.length() > 0)
        {
            // The value "a, b,c" gives a, b and c after trimming. An empty part such as the one in
            // "a,,b" is kept as an empty name.
            String[] parts = symbolicNamesParam.split(",");
            for (String part : parts) {
                symbolicNames.add(part.trim());
            }
        }

        return symbolicNames;
    }

    private static Mode getMode() {
        // We have to take into account:
        // gw.server.mode system property and
        // gw.ide.mode system property
        String embeddedMode = System.getProperty(IDE_MODE_SYS_PROPERTY);
        // The IDE flag wins over the server mode, so gw.ide.mode=true together with
        // gw.server.mode=dev still gives EMBEDDED.
        if ("true".equalsIgnoreCase(embeddedMode))
        {
            return Mode.EMBEDDED;
        }

        String srvMode = System.getProperty(SERVER_MODE_SYS_PROPERTY);
        if ("dev".equalsIgnoreCase(srvMode))
        {
            return Mode.DEVELOPMENT;
        }

        // A missing gw.server.mode, or any value other than "dev" in any case, falls back to
        // production.
        return Mode.PRODUCTION;
    }

    private List<Long> getNotStartedBundles(List<Bundle> installed) {
        List<Long> notStartedBundles = new ArrayList<Long>();
        for (Bundle bundle : installed) {
            if (bundle.getState() == Bundle.INSTALLED) {
                notStartedBundles.add(bundle.getBundleId());
            }
        }
        return notStartedBundles;
    }
}
