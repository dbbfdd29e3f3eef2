package com.elnovio.osgi.bridge;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Collects bundle JARs from /WEB-INF/bundles and, when asked, also the bundles found by the
 * classpath finder.
 */
public class WebappBundleFinder extends ClasspathBundleFinder {

  private static final String WEBAPP_BUNDLES_DIR = "/WEB-INF/bundles";

  private final ServletContext _servletContext;
  private final boolean _scanClasspath;

  /**
   * Constructor.
   * @param servletContext ServletContext
   * @param scanClasspath whether bundles on the classpath are searched as well
   */
  public WebappBundleFinder(ServletContext servletContext, boolean scanClasspath) {
    _servletContext = servletContext;
    _scanClasspath = scanClasspath;
  }

  public List<URL> findBundles() {
    List<URL> bundles = findBundlesInWebapp();
    // Webapp bundles come first in the result, and classpath bundles are added after them.
    if (_scanClasspath) {
      bundles.addAll(super.findBundles());
    }
    return bundles;
  }

  /**
   * Finds bundles in WebApp classpath.
   * 
   * @return List of URL to OSGi bundle JARs found.
   */
  private List<URL> findBundlesInWebapp() {
    LoggingUtils.debug("Searching bundles in WebApp...");

    try {
      ArrayList<URL> bundles = new ArrayList<URL>();
      for (URL jarUrl : getBundleJars()) {
        if (isJarBundle(jarUrl)) {
          LoggingUtils.debug(jarUrl + " is an OSGi bundle.");
          bundles.add(jarUrl);
        } else {
          LoggingUtils.debug(jarUrl + " is NOT an OSGi bundle. Skipping it.");
        }
      }
      return bundles;
    } catch (IOException ex) {
      // An IOException drops every webapp bundle, not just the one that failed, and the caller
      // still gets a list. Mutable, since findBundles may append classpath bundles to it.
      LoggingUtils.error("Could not finding bundles in webapp.", ex);
      return new ArrayList<URL>();
    }
  }

  public List<URL> getBundleJars() throws IOException {
    ArrayList<URL> list = new ArrayList<URL>();
    // Only direct children are listed, and directory entries end with "/", so the .jar check skips
    // nested folders. A web application without the folder gets null, and no webapp bundles.
    Set<String> paths = _servletContext.getResourcePaths(WEBAPP_BUNDLES_DIR);
    if (paths == null) {
      return list;
    }
    for (String name : paths) {
      if (name.endsWith(".jar")) {
        URL url = _servletContext.getResource(name);
        // Paths the container cannot map to a URL are left out.
        if (url != null) {
          list.add(url);
        }
      }
    }
    return list;
  }

}
