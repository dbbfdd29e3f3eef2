/*
 * Implements the caps shell command. It takes the first word of the command line as a wildcard
 * pattern and collects the package-namespace capabilities of every installed bundle through
 * Utils.capabilities. It keeps the capabilities whose package name the Pattern matches and prints
 * them grouped by the revision that declares them. Pkgs also calls getPattern to check the
 * argument before that command runs.
 */
package com.elnovio.osgi.shell.ext;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.PrintStream;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

public class Caps implements Command {

    @Override
    public String name() {
        return "caps";
    }

    @Override
    public String usage() {
        return "caps <pattern>";
    }

    @Override
    public String description() {
        return "List package exports matching the specified pattern. Pattern can be" +
                " a full package name or contain one or more wildcards (*)";
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // Only the first space-separated token is used, and any further words on the line are
        // ignored.
        String patternStr = getPattern(line, err);

        if (patternStr == null) return;

        Pattern pattern = new Pattern(patternStr);

        // The context belongs to the bundle that loaded Diagnose, and it is used here only to list
        // the installed bundles.
        BundleContext bundleContext
                = FrameworkUtil.getBundle(Diagnose.class).getBundleContext();

        Bundle[] allBundles = bundleContext.getBundles();

        List<BundleCapability> capabilities
                = Utils.capabilities(BundleRevision.PACKAGE_NAMESPACE, allBundles);

        // LinkedHashMultimap keeps revisions in the order their first capability was seen, so the
        // output follows the capability list, and it drops a repeated identical
        // revision–capability pair.
        Multimap<BundleRevision, BundleCapability> exports = LinkedHashMultimap.create();

        for (BundleCapability capability : capabilities) {
            String packageName = Utils.packageName(capability);
            if (pattern.matches(packageName)) {
                exports.put(capability.getRevision(), capability);
            }
        }

        // This counts distinct exporting revisions, while values().size() below counts every
        // matching capability; one bundle exporting a.b and a.c gives 1 and 2.
        int exportingBundles = exports.keySet().size();

        out.print("Found " + exportingBundles + " bundle(s) exporting the packages" +
                " matching the pattern");

        // The header printed above is finished here, either as a full sentence or as the
        // introduction to the list that follows.
        if (exportingBundles == 0) {
            out.println(".");
        } else {
            out.println(" (" + exports.values().size() + " packages in total):");
        }

        for (BundleRevision revision : exports.keySet()) {
            out.println("  " + Utils.describe(revision));

            for (BundleCapability export : exports.get(revision)) {
                out.println("    " + Utils.packageName(export) + ", properties=" + Utils.packageDirsAndAttrs(export));
            }
        }
    }

    protected String getPattern(String line, PrintStream err) {
        StringTokenizer st = new StringTokenizer(line, " ");

        // Zero tokens means the line was empty or held only spaces.
        if (st.countTokens() < 1) {
            err.println("Pattern is a required argument");
            return null;
        }

        return st.nextToken();
    }
}
