/*
 * Starts and stops one OSGi framework found through ServiceLoader. start builds the launch
 * configuration from the Properties that subclasses supply through loadConfig, then creates and
 * starts the framework. The framework is kept in a field that stop later uses, so stop before
 * start does nothing. Both public methods wrap checked failures in RuntimeException.
 */
package com.elnovio.osgi.bridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public abstract class FrameworkLauncherBase {

    /**
     * A config value equal to this, ignoring case, maps the key to null instead of setting a
     * value; see nullSystemPropertiesByPrefix.
     */
    public static final String NULL_VALUE = "@null";

    /**
     * Milliseconds passed to waitForStop, so shutdown waits at most 30 seconds.
     */
    public static final int WAIT_FOR_STOP_TIMEOUT = 30000;

    private Framework _framework;

    public BundleContext start() {
        try {
            return doStart();
        } catch (Exception e) {
            throw new RuntimeException("Failed to start OSGi framework", e);
        }
    }

    public void stop() {
        try {
            doStop();
        } catch (Exception e) {
            throw new RuntimeException("Failed to stop OSGi framework", e);
        }
    }


    protected BundleContext doStart() throws Exception {
        ServiceLoader<FrameworkFactory> serviceLoader = ServiceLoader.load(FrameworkFactory.class);
        // The first factory found is used; with none, next() throws NoSuchElementException, which
        // start reports as a failed start.
        FrameworkFactory frameworkFactory = serviceLoader.iterator().next();

        Map<String, String> config = createConfig();

        LoggingUtils.info("Starting OSGi framework...");
        LoggingUtils.info("OSGi storage path: " + config.get(Constants.FRAMEWORK_STORAGE) + ".");

        _framework = frameworkFactory.newFramework(config);
        _framework.start();
        LoggingUtils.info("OSGi framework has been started.");

        // This is the system bundle's context, which callers use to install further bundles.
        return _framework.getBundleContext();
    }

    protected void doStop() throws Exception {
        if (_framework != null) {
            LoggingUtils.info("Stopping OSGi framework...");
            _framework.stop();

            // The returned event type tells apart a clean stop, an error and the timeout.
            FrameworkEvent frameworkEvent = _framework.waitForStop(WAIT_FOR_STOP_TIMEOUT);
            if (frameworkEvent.getType() == FrameworkEvent.ERROR) {
                LoggingUtils.error("OSGi framework encourted an error while stopping.", frameworkEvent.getThrowable());
            } else if (frameworkEvent.getType() == FrameworkEvent.WAIT_TIMEDOUT) {
                LoggingUtils.warning("Wait for OSGi framework to stop has timed out.", frameworkEvent.getThrowable());
            } else {
                LoggingUtils.info("OSGi framework has been stopped.");
            }
        }
    }

    protected Map<String, String> createConfig() throws Exception {
        Properties props = loadConfig();

        HashMap<String, String> map = new HashMap<String, String>();
        for (Object propKey : props.keySet()) {
            String key = propKey.toString();
            // Values are converted with toString, so non-string Properties values are accepted.
            String value = props.get(propKey).toString();
            if (NULL_VALUE.equalsIgnoreCase(value)) {
                // A key ending in "*" is treated as a prefix; a plain key is simply mapped to
                // null.
                nullSystemPropertiesByPrefix(key, map);
            } else {
                map.put(key, value);
            }
        }

        return map;
    }

    protected abstract Properties loadConfig() throws IOException;

    private void nullSystemPropertiesByPrefix(String prefix, HashMap<String, String> map) {
        if (!prefix.endsWith("*")) {
            map.put(prefix, null);
            return;
        }

        String propPrefix = prefix.substring(0, prefix.length() - 1);
        // For key "foo.*" the prefix is "foo.", and every system property name starting with it is
        // mapped to null. Keys already in the map are left alone, but a config key processed after
        // this call still overwrites its null.
        for (String sysPropKey : System.getProperties().stringPropertyNames()) {
            if (sysPropKey.startsWith(propPrefix) && !map.containsKey(sysPropKey)) {
                map.put(sysPropKey, null);
            }
        }
    }

}
