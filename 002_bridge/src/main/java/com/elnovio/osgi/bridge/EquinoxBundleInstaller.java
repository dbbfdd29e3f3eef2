/*
 * Installs file URLs through Equinox's reference: scheme, so the bundle is used from where it lies
 * rather than copied into framework storage. Other URLs pass through unchanged.
 */
package com.elnovio.osgi.bridge;

import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EquinoxBundleInstaller extends BundleInstaller {

    public EquinoxBundleInstaller(ClasspathBundleFinder bundleFinder, BundleContext bundleContext) {
        super(bundleFinder, bundleContext);
    }

    @Override
    protected Bundle installBundle(URL url) {
        URL enhancedUrl = url;
        if ("file".equals(url.getProtocol())) {
            try {
                // For file:/opt/app/b.jar the location becomes reference:file:/opt/app/b.jar. If
                // that URL cannot be built, the plain file URL is installed instead.
                enhancedUrl = new URL("reference:" + url.toExternalForm());
            } catch (MalformedURLException e) {
                LoggingUtils.error("Cannot construct reference URL.", e);
            }
        }

        return super.installBundle(enhancedUrl);
    }

}
