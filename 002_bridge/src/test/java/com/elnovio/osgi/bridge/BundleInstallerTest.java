/*
 * Checks that shouldStart follows the server mode and IDE mode system properties. Each
 * assertStarts row sets the modes and builds the installer over a context that holds the dev and
 * IDE bundle lists. It then asks about a plain, a dev and an IDE bundle.
 */
package com.elnovio.osgi.bridge;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BundleInstallerTest {

    @After
    public void clearModes() {
        System.clearProperty(BundleInstaller.SERVER_MODE_SYS_PROPERTY);
        System.clearProperty(BundleInstaller.IDE_MODE_SYS_PROPERTY);
    }

    @Test
    public void theModeDecidesWhichBundlesStart() {
        // Per these rows, plain bundles always start, dev bundles need server mode dev in any
        // letter case, and IDE bundles also need IDE mode true in any case.
        assertStarts(null, null, true, false, false);
        assertStarts("DEV", null, true, true, false);
        assertStarts("dev", "True", true, true, true);
        assertStarts("production", "false", true, false, false);
    }

    private void assertStarts(String serverMode, String ideMode, boolean plain, boolean dev,
                              boolean ide) {
        if (serverMode != null) {
            System.setProperty(BundleInstaller.SERVER_MODE_SYS_PROPERTY, serverMode);
        }
        if (ideMode != null) {
            System.setProperty(BundleInstaller.IDE_MODE_SYS_PROPERTY, ideMode);
        }
        final Map<String, String> properties = new HashMap<String, String>();
        // dev.b follows a comma and a space and is still expected to match, so list entries must
        // be trimmed.
        properties.put(BundleInstaller.DEV_MODE_BUNDLES_PROPERTY, "dev.a, dev.b");
        properties.put(BundleInstaller.IDE_MODE_BUNDLES_PROPERTY, "ide.a");
        // Answers every call by looking up its first argument, which fits getProperty.
        BundleContext context = (BundleContext) Proxy.newProxyInstance(
                BundleContext.class.getClassLoader(), new Class[] {BundleContext.class},
                (proxy, method, args) -> properties.get(args[0]));

        BundleInstaller installer = new BundleInstaller(null, context);

        String mode = serverMode + "/" + ideMode;
        assertEquals(mode, plain, installer.shouldStart(bundle("plain")));
        assertEquals(mode, dev, installer.shouldStart(bundle("dev.b")));
        assertEquals(mode, ide, installer.shouldStart(bundle("ide.a")));
        // Cleared after each row, so a row that leaves a mode unset does not inherit the previous
        // row's value.
        clearModes();
    }

    private static Bundle bundle(final String symbolicName) {
        return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
                new Class[] {Bundle.class}, (proxy, method, args) -> symbolicName);
    }
}
