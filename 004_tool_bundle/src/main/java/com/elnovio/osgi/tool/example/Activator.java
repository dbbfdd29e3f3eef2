package com.elnovio.osgi.tool.example;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the SumTool service that ToolCaller runs through OsgiToolExecutor.
 */
public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(SumTool.class.getName(), new SumTool(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
