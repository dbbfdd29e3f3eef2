/*
 * Calls SumTool's sum method through OsgiToolExecutor.run with the strings "40" and "2" and checks
 * that the returned object equals 42.
 */
package com.elnovio.osgi.bridge.tools;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.Constants;

/**
 * Runs the example tool bundle that the build copies to -Dcom.elnovio.bundle.dir.
 */
public class OsgiToolExecutorTest {

    @Test
    public void runReturnsTheToolsResultForTheArguments() throws Exception {
        Properties config = new Properties();
        config.setProperty(Constants.FRAMEWORK_STORAGE, "target/osgi-test");
        // Cleaning storage on first framework init stops bundles cached in target/osgi-test by an
        // earlier run from being reused.
        config.setProperty(Constants.FRAMEWORK_STORAGE_CLEAN,
                Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

        // The expected value is a long literal, so the result must be a Long 42; an Integer 42
        // would fail this assertEquals.
        assertEquals(42L, OsgiToolExecutor.run(config, "com.elnovio.osgi.tool.example.SumTool",
                "sum", new String[] {"40", "2"}, true));
    }
}
