/*
 * Runs the framework with a caller-built Properties object, which loadConfig hands back unchanged
 * whenever FrameworkLauncherBase builds the configuration.
 */
package com.elnovio.osgi.bridge;

import java.io.IOException;
import java.util.Properties;

public class AppLauncher extends FrameworkLauncherBase {

    private final Properties _config;

    public AppLauncher(Properties config) {
        _config = config;
    }

    @Override
    protected Properties loadConfig() throws IOException {
        return _config;
    }
}
