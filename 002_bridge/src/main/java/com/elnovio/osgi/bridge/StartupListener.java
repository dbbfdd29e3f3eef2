/*
 * Boots OSGi when the web application starts. contextInitialized starts the framework through
 * WebappLauncher and registers a one-shot listener that records a context class loader for
 * ContextClassLoaderInitializerFilter. It then installs and starts bundles with an
 * EquinoxBundleInstaller fed by WebappBundleFinder. contextDestroyed stops the framework.
 */
package com.elnovio.osgi.bridge;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class StartupListener implements ServletContextListener {

    public static final String GW_EQUINOX_CONTEXT_CLASSLOADER_ATTRIBUTE = "com.elnovio.equinox.context.classloader";
    public static final String INSTALL_FROM_CLASSPATH = "com.elnovio.install.from.classpath";

    private WebappLauncher _launcher;

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        final ServletContext servletContext = event.getServletContext();

        _launcher = new WebappLauncher(servletContext);
        final BundleContext bundleContext = _launcher.start();

        // Registered before deployBundles so it can see the first bundle STARTED event raised by
        // that deployment.
        bundleContext.addBundleListener(new BundleListener()
        {
            @Override
            public void bundleChanged(BundleEvent event)
            {
                if (event.getType() == BundleEvent.STARTED)
                {
                    // Remember the context classloader for ContextClassLoaderInitializerFilter.
                    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
                    servletContext.setAttribute(GW_EQUINOX_CONTEXT_CLASSLOADER_ATTRIBUTE, contextClassLoader);
                    bundleContext.removeBundleListener(this);
                }
            }
        });

        // Only "true", ignoring case, enables classpath installation; an unset property disables
        // it.
        boolean installFromClassPath = "true".equalsIgnoreCase(System.getProperty(INSTALL_FROM_CLASSPATH));

        WebappBundleFinder bundleFinder = new WebappBundleFinder(servletContext, installFromClassPath);
        BundleInstaller bundleInstaller = new EquinoxBundleInstaller(bundleFinder, bundleContext);
        // The boolean result is ignored, so start failures show up only in the log output.
        bundleInstaller.deployBundles();

    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        // Null only when contextInitialized did not get as far as creating the launcher, in which
        // case there is nothing to stop.
        if (_launcher != null)
        {
            _launcher.stop();
        }
    }
}
