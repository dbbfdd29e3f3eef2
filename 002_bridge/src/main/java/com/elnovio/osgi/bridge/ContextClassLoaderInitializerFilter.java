/*
 * Runs every filtered request with the thread context class loader that StartupListener stored in
 * the servlet context, and restores the thread's previous loader afterwards. The loader is looked
 * up on each request, so it takes effect as soon as the listener has stored it.
 */
package com.elnovio.osgi.bridge;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ContextClassLoaderInitializerFilter implements Filter {
    private ServletContext _servletContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this._servletContext = filterConfig.getServletContext();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Restored in the finally block so a reused container thread does not keep the stored
        // loader after this request, even when the chain throws.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            // Until the listener stores the attribute this is null, so the request then runs with
            // a null context class loader.
            ClassLoader equinoxContextClassLoader = (ClassLoader) _servletContext.getAttribute(StartupListener.GW_EQUINOX_CONTEXT_CLASSLOADER_ATTRIBUTE);
            Thread.currentThread().setContextClassLoader(equinoxContextClassLoader);
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Override
    public void destroy() {

    }
}
