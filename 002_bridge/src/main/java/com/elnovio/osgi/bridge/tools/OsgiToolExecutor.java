/*
 * Boots an OSGi framework from the given properties, deploys the bundles found by AppBundleFinder,
 * waits for a service registered under the given class name, and then calls a named method on it
 * by reflection with the string arguments. A one-shot bundle listener records the context class
 * loader of the thread that delivers the first bundle-start event, and the call runs under that
 * loader. The framework is stopped afterwards only when stopOsgi is set.
 */
package com.elnovio.osgi.bridge.tools;

import com.elnovio.osgi.bridge.AppBundleFinder;
import com.elnovio.osgi.bridge.AppLauncher;
import com.elnovio.osgi.bridge.EquinoxBundleInstaller;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts OSGi and executes a Java utility method as an OSGi service.
 */
public class OsgiToolExecutor {

  /**
   * Milliseconds for ServiceTracker.waitForService, so 30000 means thirty seconds.
   */
  public static final int SERVICE_START_TIMEOUT = 30000;

  public static Object run(Properties config,
      String serviceClass,
      String methodName,
      String[] args,
      boolean stopOsgi) throws Exception {

    AppLauncher launcher = new AppLauncher(config);
    BundleContext bundleContext = launcher.start();
    // The finally block stops the framework even when the call throws, as long as stopOsgi is set.
    try {
      return runImpl(serviceClass, methodName, args, bundleContext);
    } finally {
      if (stopOsgi) {
        launcher.stop();
      }
    }
  }

  private static Object runImpl(String serviceClass,
      String methodName,
      String[] args,
      final BundleContext bundleContext) throws Exception {
    final AtomicReference<ClassLoader> osgiContextClassloader = new AtomicReference<ClassLoader>();
    // Registered before deployment so that the first STARTED event from the deployed bundles is
    // caught; the listener then removes itself.
    bundleContext.addBundleListener(new BundleListener() {
      public void bundleChanged(BundleEvent event) {
        if (event.getType() == BundleEvent.STARTED) {
          ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
          osgiContextClassloader.set(contextClassLoader);
          bundleContext.removeBundleListener(this);
        }
      }
    });

    AppBundleFinder bundleFinder = new AppBundleFinder(true);
    new EquinoxBundleInstaller(bundleFinder, bundleContext).deployBundles();

    // With a null customizer, the tracker matches services by class name alone.
    ServiceTracker serviceTracker = new ServiceTracker(bundleContext, serviceClass, null);
    serviceTracker.open();
    try {
      Object runner = serviceTracker.waitForService(SERVICE_START_TIMEOUT);
      if (runner == null) {
        throw new RuntimeException(serviceClass + " service did not start " +
            "after timeout (" + SERVICE_START_TIMEOUT + "ms)");
      }
      // The method must be public and take exactly one String[]; wrapping args in an Object[]
      // passes the array as that single argument.
      Method runMethod = runner.getClass().getMethod(methodName, new Class[] { String[].class });

      ClassLoader oldContextClassloader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(osgiContextClassloader.get());
      try {
        return runMethod.invoke(runner, new Object[] { args });
      } finally {
        // Restores the caller's loader whether invoke returns or throws.
        Thread.currentThread().setContextClassLoader(oldContextClassloader);
      }
    } finally {
      // Releases the service and the listener, also when the framework keeps running.
      serviceTracker.close();
    }
  }

}
