/*
 * Checks that the filter runs the chain with the class loader held in the servlet context
 * attribute as the thread's context loader, and puts the caller's loader back afterwards. init
 * receives a FilterConfig proxy whose every method returns the servlet context.
 */
package com.elnovio.osgi.bridge;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

public class ContextClassLoaderInitializerFilterTest {

    @Test
    public void runsTheRequestWithTheCapturedLoaderAndRestoresTheCallers() throws Exception {
        final ServletContext servletContext = TestSupport.servletContext(new File("target"));
        ClassLoader captured = new URLClassLoader(new URL[0]);
        servletContext.setAttribute(StartupListener.GW_EQUINOX_CONTEXT_CLASSLOADER_ATTRIBUTE, captured);
        ContextClassLoaderInitializerFilter filter = new ContextClassLoaderInitializerFilter();
        filter.init((FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(),
                new Class[] {FilterConfig.class}, (proxy, method, args) -> servletContext));
        final ClassLoader[] seen = new ClassLoader[1];
        ClassLoader caller = Thread.currentThread().getContextClassLoader();

        // The chain lambda records the loader in force while the request runs; a null request and
        // response suffice because only the loader is checked.
        filter.doFilter(null, null,
                (request, response) -> seen[0] = Thread.currentThread().getContextClassLoader());

        assertSame(captured, seen[0]);
        assertSame(caller, Thread.currentThread().getContextClassLoader());
    }
}
