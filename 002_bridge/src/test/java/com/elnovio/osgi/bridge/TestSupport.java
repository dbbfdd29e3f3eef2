/*
 * Fakes a servlet 3.1 container over a folder with a dynamic proxy, and writes manifest-only
 * bundle jars. Resource paths are resolved against the folder, and attributes live in a map preset
 * with the container temp folder root/tmp. Any other ServletContext method throws, so code under
 * test must keep to these calls.
 */
package com.elnovio.osgi.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

/**
 * A servlet 3.1 context over a folder that stands for the web application, and manifest-only
 * bundles.
 */
class TestSupport {

    static ServletContext servletContext(final File root) {
        final Map<Object, Object> attributes = new HashMap<Object, Object>();
        // The launcher's default storage, root/tmp/osgi in WebappLauncherTest, is derived from
        // this attribute.
        attributes.put(WebappLauncher.JAVAX_SERVLET_ATTRIBUTE, new File(root, "tmp"));
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class[] {ServletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getResourceAsStream":
                            File file = new File(root, (String) args[0]);
                            // As a container does, this gives null for a path that is not a file.
                            return file.isFile() ? new FileInputStream(file) : null;
                        case "getResourcePaths":
                            TreeSet<String> paths = new TreeSet<String>();
                            // Each entry is the folder argument plus "/" and the name, so
                            // "/WEB-INF/bundles" holding a.jar gives "/WEB-INF/bundles/a.jar". A
                            // missing folder lists as null, and the loop then throws.
                            for (String name : new File(root, (String) args[0]).list()) {
                                paths.add(args[0] + "/" + name);
                            }
                            return paths;
                        case "getResource":
                            return new File(root, (String) args[0]).toURI().toURL();
                        case "getRealPath":
                            return new File(root, (String) args[0]).getPath();
                        case "getMajorVersion":
                            // Together with the minor version, this 3.1 matches the version=3.1
                            // that the tests expect on the servlet packages.
                            return 3;
                        case "getMinorVersion":
                            return 1;
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put(args[0], args[1]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** Writes dir/name.jar with only a manifest; a null name gives a jar that is no bundle. */
    static File bundle(File dir, String name, String... headers) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        if (name != null) {
            attributes.putValue("Bundle-SymbolicName", name);
        }
        for (int i = 0; i < headers.length; i += 2) {
            attributes.putValue(headers[i], headers[i + 1]);
        }
        dir.mkdirs();
        // A null name gives plain.jar, and writing the same name again overwrites that jar.
        File jar = new File(dir, (name == null ? "plain" : name) + ".jar");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }
}
