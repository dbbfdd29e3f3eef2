/*
 * Boots an Equinox framework from the class path's FrameworkFactory and installs the runtime
 * bundles, the built bundle and a set of manifest-only bundles whose broken wiring the commands
 * must explain. It then resolves everything and starts each runtime bundle that is not a fragment.
 * The tests reach the same commands two ways: equinox calls a CommandProvider _command method with
 * a proxy interpreter, and felix hands a whole line to the ShellService; both return the printed
 * text. All state is static and filled once by startFramework, so every test shares one framework
 * and must leave its bundles as they are.
 */
package com.elnovio.osgi.shell.ext;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the commands in Equinox as the consoles reach them: the CommandProvider and the Felix
 * ShellService, both fed by Felix SCR from the built bundle's components.
 */
public class ShellCommandsIT {

    private static Framework framework;
    private static BundleContext context;
    private static CommandProvider equinox;
    /**
     * Kept as Object and used only through reflection, since the test's class path holds its own
     * copy of the ShellService type, which is not the type the service implements.
     */
    private static Object felixShell;

    private static long lib2;
    private static long broken;
    private static long orphan;
    private static long user;

    @BeforeClass
    public static void startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/it-osgi");
        // The storage under target is wiped on the framework's first init, so bundles installed by
        // an earlier run are not found again.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Uses the first FrameworkFactory the ServiceLoader finds; with none, next() throws
        // NoSuchElementException.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();

        List<Bundle> runtime = new ArrayList<Bundle>();
        // The folder must exist: listFiles returns null for a missing one, and the loop would then
        // throw.
        for (File jar : new File("target/it-bundles").listFiles()) {
            runtime.add(context.installBundle(jar.toURI().toString()));
        }
        runtime.add(context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString()));

        // lib 1.0 has no imports, so it resolves and is the one exporter of shared.pkg that can be
        // wired to.
        install("lib", "Bundle-Version", "1.0", "Export-Package", "shared.pkg;version=1.0");
        // lib 2.0 imports a package no bundle exports, so it stays unresolved while still
        // declaring shared.pkg and other.pkg; diagnose lists it as a provider that cannot be used.
        lib2 = install("lib", "Bundle-Version", "2.0", "Import-Package", "com.nobody.exports",
                "Export-Package", "shared.pkg;version=1.0,other.pkg");
        // The fragment only fits lib 2.x, whose host never resolves, so diagnose on lib2 reports
        // one unresolved fragment.
        install("lib.fragment", "Fragment-Host", "lib;bundle-version=\"[2,3)\"",
                "Export-Package", "shared.pkg;version=1.0");
        // broken gathers each failure kind. No bundle exports com.nobody.exports. Nothing offers
        // shared.pkg in [2,3), since every exporter offers 1.0. other.pkg is offered only by
        // unresolved lib 2.0. Of its two required bundles, one does not exist and the other is
        // unresolved lib 2.0.
        broken = install("broken", "Import-Package",
                "com.nobody.exports,shared.pkg;version=\"[2,3)\",other.pkg",
                "Require-Bundle", "no.such.bundle,lib;bundle-version=\"[2,3)\"",
                "Export-Package", "shared.pkg;version=1.0");
        // A fragment whose host is missing, so diagnose reports the host filter it cannot satisfy.
        orphan = install("orphan", "Fragment-Host", "no.such.host",
                "Export-Package", "shared.pkg;version=1.0");
        // user wires to lib 1.0 for both its import and its required bundle and so resolves,
        // although unresolved lib 2.0 offers both as well.
        user = install("user", "Import-Package", "shared.pkg", "Require-Bundle", "lib");
        // More unresolved exporters of shared.pkg, so that hash order puts some before lib 1.0.
        for (int i = 1; i <= 10; i++) {
            // Ten more unresolved exporters, versions 1 to 10, which raise the counts that caps
            // and reqs report.
            install("exporter", "Bundle-Version", "" + i, "Import-Package", "com.nobody.exports",
                    "Export-Package", "shared.pkg;version=1.0");
        }

        // A null argument asks the framework to resolve every unresolved bundle; those that cannot
        // resolve stay INSTALLED without an exception.
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        for (Bundle bundle : runtime) {
            // Fragments cannot be started, so bundles with a Fragment-Host header are skipped; the
            // manifest-only bundles are never started at all.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }

        equinox = (CommandProvider) waitForService(CommandProvider.class.getName());
        felixShell = waitForService("org.apache.felix.shell.ShellService");
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void diagnoseExplainsWhyABundleDoesNotResolve() throws Exception {
        String out = equinox("diagnose", "" + broken);

        assertThat(out, containsString("Bundle: " + broken + " broken_0.0.0\n"));
        // Only com.nobody.exports and shared.pkg are unsatisfied; other.pkg has a provider, if an
        // unresolved one, and gets its own heading.
        assertThat(out, containsString("Found 2 unsatisfied import(s):\n"
                + "  com.nobody.exports, filter=(osgi.wiring.package=com.nobody.exports)\n"
                + "  shared.pkg, filter="));
        assertThat(out, containsString("    The following bundles export this package"
                + " but still cannot satisfy the import: \n      Bundle: "));
        // lib 2.0 offers shared.pkg only at 1.0.0, outside broken's [2,3) range, so it is listed
        // among the exporters that cannot satisfy the import.
        assertThat(out, containsString("      Bundle: " + lib2 + " lib_2.0.0\n"
                + "        Exported package properties=version=1.0.0\n"));
        assertThat(out, containsString("Found 1 satisfied import(s) with unresolved provider(s):\n"
                + "  other.pkg, filter=(osgi.wiring.package=other.pkg)\n"
                + "    Bundle: " + lib2 + " lib_2.0.0\n"));
        // The missing bundle is no.such.bundle; the unresolved one is lib 2.0, the only lib in
        // [2,3).
        assertThat(out, containsString("Found 1 missing required bundle(s):\n  "));
        assertThat(out, containsString("Found 1 unresolved required bundle(s):\n  "));
        assertThat(out, containsString("Other errors produced by bundle resolver:\n  "));

        assertThat(equinox("diagnose", "" + orphan),
                containsString("Cannot find host bundle: (osgi.wiring.host=no.such.host)"));
        assertThat(equinox("diagnose", "" + lib2),
                containsString("Found 1 unresolved fragment(s):\n  "));

        // Each argument error yields a one-line message rather than an exception: no id, an id
        // that is not a number, and an id with no bundle.
        assertEquals("Bundle id is a required argument\n", equinox("diagnose"));
        assertEquals("Unable to parse id '12x' to bundle ID.\n", equinox("diagnose", "12x"));
        assertEquals("Bundle ID 999 is invalid.\n", equinox("diagnose", "999"));
    }

    @Test
    public void diagnoseLeavesOutProvidersOfWhatAResolvedBundleSatisfies() throws Exception {
        String out = equinox("diagnose", "" + user);

        // Once user resolves, each requirement is wired, so unresolved lib 2.0 must not appear as
        // a provider of its import or required bundle.
        assertThat(out, containsString("Found 0 unsatisfied import(s).\n"));
        assertThat(out, not(containsString("unresolved provider")));
        assertThat(out, not(containsString("unresolved required bundle")));
    }

    @Test
    public void capsListsMatchingExportsByBundle() throws Exception {
        String out = equinox("caps", "*.pkg");

        // The 15 bundles are lib 1.0, lib 2.0, lib.fragment, broken, orphan and the ten exporters.
        // There are 16 packages because lib 2.0 contributes both shared.pkg and other.pkg.
        // Declared exports of unresolved bundles count too.
        assertThat(out, containsString("Found 15 bundle(s) exporting the packages matching the"
                + " pattern (16 packages in total):\n"));
        assertThat(out, containsString("  " + lib2 + " lib_2.0.0\n"
                + "    shared.pkg, properties=version=1.0.0\n"
                + "    other.pkg, properties=version=0.0.0\n"));
        assertEquals("Found 0 bundle(s) exporting the packages matching the pattern.\n",
                equinox("caps", "no.such.*"));
        assertEquals("Pattern is a required argument\n", equinox("caps"));
    }

    @Test
    public void reqsListsMatchingRequirementsOfANamespace() throws Exception {
        // The two bundle requirements on lib come from broken and user, one each.
        assertThat(equinox("reqs", "bundle", "lib"), containsString("Found 2 bundle(s) which have"
                + " the bundle requirement(s) matching the pattern (2 requirements in total):\n"));
        assertThat(equinox("reqs", "host", "no.such.*"), containsString("  " + orphan
                + " orphan_0.0.0\n    no.such.host, filter=(osgi.wiring.host=no.such.host)\n"));
        // With one argument the namespace is package: lib 2.0, broken and the ten exporters each
        // import com.nobody.exports, making 12 bundles.
        assertThat(equinox("reqs", "com.nobody.*"),
                containsString("Found 12 bundle(s) which have the package requirement(s)"));
        assertEquals("Unknown namespace: foo. Must be package, bundle, or host\n",
                equinox("reqs", "foo", "lib"));
        assertEquals("Pattern is a required argument\n", equinox("reqs"));
    }

    @Test
    public void pkgsListsExportsThenImports() throws Exception {
        String out = equinox("pkgs", "other.pkg");

        assertThat(out, containsString("Found 1 bundle(s) exporting the packages matching the"
                + " pattern (1 packages in total):\n"));
        assertThat(out, containsString("\n\nFound 1 bundle(s) which have the package"
                + " requirement(s) matching the pattern (1 requirements in total):\n"));
        assertEquals("Pattern is a required argument\n", equinox("pkgs"));
    }

    @Test
    public void equinoxConsoleHelpListsTheCommands() {
        assertEquals("\tdiagnose - diagnose <id>\n\tcaps - caps <pattern>\n"
                + "\treqs - reqs [package|bundle|host] <pattern>\n\tpkgs - pkgs <pattern>\n",
                equinox.getHelp());
    }

    @Test
    public void felixShellRunsTheCommands() throws Exception {
        assertThat(felix("diagnose " + orphan), containsString("Cannot find host bundle"));
        assertThat(felix("caps other.*"), containsString("other.pkg, properties=version=0.0.0"));
        assertThat(felix("reqs bundle no.such.*"), containsString("no.such.bundle"));
        assertThat(felix("pkgs other.pkg"), containsString("package requirement(s)"));
        assertThat(felix("help reqs"), containsString("reqs [package|bundle|host] <pattern>"));

        assertEquals("Bundle id is a required argument\n", felix("diagnose"));
        assertEquals("Pattern is a required argument\n", felix("caps"));
    }

    /**
     * Headers come as name and value pairs, so an odd count makes headers[i + 1] throw.
     * createTempFile gives each jar a unique name in target, which lets one symbolic name be
     * installed several times, as the lib versions and the ten exporters need.
     */
    private static long install(String name, String... headers) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        for (int i = 0; i < headers.length; i += 2) {
            attributes.putValue(headers[i], headers[i + 1]);
        }
        File jar = File.createTempFile(name, ".jar", new File("target"));
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return context.installBundle(jar.toURI().toString()).getBundleId();
    }

    private static Object waitForService(String className) throws Exception {
        ServiceTracker<?, ?> tracker = new ServiceTracker<Object, Object>(context, className, null);
        // All services: the test's class path holds other copies of the shell's classes.
        tracker.open(true);
        // Returns the first matching service, or null once ten seconds pass.
        return tracker.waitForService(10000);
    }

    /** Calls _command as the Equinox console does, with the arguments it would parse. */
    private static String equinox(String command, String... args) throws Exception {
        // Hands out the arguments one by one and then null, which is how a command sees that its
        // arguments have run out.
        final Iterator<String> arguments = Arrays.asList(args).iterator();
        final StringBuilder out = new StringBuilder();
        CommandInterpreter interpreter = (CommandInterpreter) Proxy.newProxyInstance(
                CommandInterpreter.class.getClassLoader(), new Class[] {CommandInterpreter.class},
                (proxy, method, methodArgs) -> {
                    // Any other interpreter method counts as output, and only its first argument
                    // is appended, so the commands' text must carry its own line breaks.
                    if (method.getName().equals("nextArgument")) {
                        return arguments.hasNext() ? arguments.next() : null;
                    }
                    out.append(methodArgs[0]);
                    return null;
                });
        // Reflection finds the public _command method taking a CommandInterpreter; an exception
        // thrown by the command arrives wrapped in an InvocationTargetException.
        equinox.getClass().getMethod("_" + command, CommandInterpreter.class)
                .invoke(equinox, interpreter);
        return out.toString();
    }

    /** Runs a command line through the Felix ShellService, as its text UI does. */
    private static String felix(String line) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true);
        // Loads ShellService through the service's own class loader, so getMethod returns the
        // method of the type the service implements rather than the test class path copy.
        Class<?> shellService = felixShell.getClass().getClassLoader()
                .loadClass("org.apache.felix.shell.ShellService");
        // Output and error share one stream, so error messages end up in the returned text.
        shellService.getMethod("executeCommand", String.class, PrintStream.class, PrintStream.class)
                .invoke(felixShell, line, out, out);
        return bytes.toString();
    }
}
