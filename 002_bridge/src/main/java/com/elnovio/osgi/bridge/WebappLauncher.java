package com.elnovio.osgi.bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * OSGi launcher to be used by Web applications.
 */
public class WebappLauncher extends FrameworkLauncherBase {

  public static final String OSGI_CONFIG_FILE = "/WEB-INF/framework.ini";
  public static final String SERVLET_API_PACKAGES = "javax.servlet;javax.servlet.http;javax.servlet.resources";

  public static final String JAVAX_SERVLET_ATTRIBUTE = "javax.servlet.context.tempdir";
  public static final String GW_WEBAPP_REALPATH_ATTRIBUTE = "com.elnovio.webapp.realpath";

  private final ServletContext _context;

  /**
   * Constructor.
   * 
   * @param context Web App context.
   */
  public WebappLauncher(ServletContext context) {
    _context = context;
  }

  /**
   * Starts OSGi in a Web Application context.
   */
  protected BundleContext doStart() throws Exception {
    // The framework must be started before its context can be published to the webapp.
    BundleContext bundleContext = super.doStart();

    // export the OSGi context to the application Servlet context:
    _context.setAttribute(BundleContext.class.getName(), bundleContext);
    // getRealPath returns null when the container cannot map the webapp to a directory, so this
    // attribute may be null.
    _context.setAttribute(GW_WEBAPP_REALPATH_ATTRIBUTE, _context.getRealPath(""));

    return bundleContext;
  }

  /**
   * Creates the OSGi configuration map, changing the system packages to include the Servlet API.
   * The OSGi storage directory is set to be under the servlet temporary directory.
   * 
   * @see com.elnovio.osgi.bridge.FrameworkLauncherBase#createConfig()
   */
  protected Map<String, String> createConfig() throws Exception {
    Map<String, String> config = super.createConfig();

    String sysPackages = config.get(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA);
    // Adds to any extra packages already configured instead of replacing them, with a comma
    // between them.
    sysPackages = sysPackages == null ? "" : sysPackages + ",";
    String servletVersion = _context.getMajorVersion() + "." + _context.getMinorVersion();
    // The version attribute applies to all three packages in this clause. For example, existing
    // "a.b" on a 2.5 container becomes
    // "a.b,javax.servlet;javax.servlet.http;javax.servlet.resources;version=2.5".
    sysPackages += SERVLET_API_PACKAGES + ";version=" + servletVersion;
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, sysPackages);

    // define the OSGi storage directory in the servlet temporary folder:
    String storagePath = config.get(Constants.FRAMEWORK_STORAGE);
    // A configured storage path is kept as is. Only when none is set does storage default to
    // "osgi" under the container's temp directory.
    if (storagePath == null) {
      File servletTemp = (File) _context.getAttribute(JAVAX_SERVLET_ATTRIBUTE);
      File osgiStorageDir = new File(servletTemp, "osgi");
      if (!osgiStorageDir.exists()) {
        osgiStorageDir.mkdirs();
      }
      config.put(Constants.FRAMEWORK_STORAGE, osgiStorageDir.getAbsolutePath());
    }
    return config;
  }

  protected Properties loadConfig() throws IOException {
    Properties props = new Properties();
    InputStream is = _context.getResourceAsStream(OSGI_CONFIG_FILE);
    // A missing framework.ini stops startup instead of falling back to defaults.
    if (is == null) {
      throw new RuntimeException("Could not find " + OSGI_CONFIG_FILE);
    }
    try {
      props.load(is);
    } finally {
      // The stream is closed even when load fails.
      is.close();
    }
    return props;
  }

}
