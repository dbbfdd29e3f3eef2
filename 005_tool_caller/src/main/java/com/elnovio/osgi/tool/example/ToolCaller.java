package com.elnovio.osgi.tool.example;

import com.elnovio.osgi.bridge.tools.OsgiToolExecutor;

import java.util.Properties;

import org.osgi.framework.Constants;

/**
 * Runs SumTool from the bundles in -Dcom.elnovio.bundle.dir on the given numbers and prints the
 * sum.
 */
public class ToolCaller {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        config.setProperty(Constants.FRAMEWORK_STORAGE, "target/osgi-tool");
        config.setProperty(Constants.FRAMEWORK_STORAGE_CLEAN,
                Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

        Object sum = OsgiToolExecutor.run(config, "com.elnovio.osgi.tool.example.SumTool", "sum",
                args, true);
        System.out.println("Sum: " + sum);
    }
}
