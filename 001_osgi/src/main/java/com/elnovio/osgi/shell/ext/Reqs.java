/*
 * Implements the reqs shell command. An optional namespace keyword picks package, bundle or host
 * requirements, and a wildcard Pattern is matched against each requirement's name as returned by
 * Utils.name. Requirements of all installed bundles in that namespace are gathered through
 * Utils.requirements, grouped by declaring revision in encounter order and printed with their
 * filters. getNamespaceAndPattern picks the namespace once, and it is then passed to every later
 * step, including reqName for the header.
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
import org.osgi.framework.namespace.BundleNamespace;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class Reqs implements Command {

    /**
     * These keywords are accepted case-insensitively as the first argument, and Pkgs also uses
     * PACKAGE_REQ to build its call.
     */
    public static final String PACKAGE_REQ = "package";
    public static final String BUNDLE_REQ = "bundle";
    public static final String HOST_REQ = "host";

    @Override
    public String name() {
        return "reqs";
    }

    @Override
    public String usage() {
        return "reqs [" + PACKAGE_REQ + "|" + BUNDLE_REQ + "|" + HOST_REQ + "] <pattern>";
    }

    @Override
    public String description() {
        return "List requirements matching the specified pattern. Pattern is a string" +
                " that might be a full requirement name or" +
                " contain one or more wildcards (*)";
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        String[] namespaceAndPattern = getNamespaceAndPattern(line, err);

        if (namespaceAndPattern == null) return;

        String namespace = namespaceAndPattern[0];
        Pattern pattern = new Pattern(namespaceAndPattern[1]);

        BundleContext bundleContext
                = FrameworkUtil.getBundle(Diagnose.class).getBundleContext();

        Bundle[] allBundles = bundleContext.getBundles();

        List<BundleRequirement> requirements = Utils.requirements(namespace, allBundles);

        Multimap<BundleRevision, BundleRequirement> matchingRequirements
                = LinkedHashMultimap.create();

        for (BundleRequirement requirement : requirements) {
            String name = Utils.name(requirement, namespace);
            if (pattern.matches(name)) {
                matchingRequirements.put(requirement.getRevision(), requirement);
            }
        }

        // This counts distinct requiring revisions, while the total in the header counts each
        // requirement.
        int importingBundles = matchingRequirements.keySet().size();

        out.print("Found " + importingBundles + " bundle(s) which have the "
                + reqName(namespace));

        // With no matches the line reads 'Found 0 bundle(s) which have the host.' for the host
        // namespace.
        if (importingBundles == 0) {
            out.println(".");
        } else {
            out.println(" requirement(s) matching the pattern ("
                    + matchingRequirements.values().size() + " requirements in total):");
        }

        for (BundleRevision revision : matchingRequirements.keySet()) {
            out.println("  " + Utils.describe(revision));

            for (BundleRequirement anImport : matchingRequirements.get(revision)) {
                out.println("    " + Utils.name(anImport, namespace)
                        + ", filter=" + Utils.filter(anImport));
            }
        }
    }

    /**
     * Returns {namespace, pattern}, or null after reporting on err. A single token is taken as a
     * package pattern. With two or more tokens the first must be a namespace keyword, the second
     * is the pattern and later tokens are ignored; 'BUNDLE org.*' gives the bundle namespace and
     * pattern org.*.
     */
    private String[] getNamespaceAndPattern(String line, PrintStream err) {
        StringTokenizer st = new StringTokenizer(line, " ");

        if (st.countTokens() < 1) {
            err.println("Pattern is a required argument");
            return null;
        }

        // This is the default when only a pattern is given.
        String namespace = PackageNamespace.PACKAGE_NAMESPACE;

        if (st.countTokens() > 1) {
            String namespaceStr = st.nextToken();

            if (namespaceStr.equalsIgnoreCase(PACKAGE_REQ)) {
                namespace = PackageNamespace.PACKAGE_NAMESPACE;
            } else if (namespaceStr.equalsIgnoreCase(BUNDLE_REQ)) {
                namespace = BundleNamespace.BUNDLE_NAMESPACE;
            } else if (namespaceStr.equalsIgnoreCase(HOST_REQ)) {
                namespace = HostNamespace.HOST_NAMESPACE;
            } else {
                err.println("Unknown namespace: " + namespaceStr + ". Must be "
                        + PACKAGE_REQ + ", " + BUNDLE_REQ + ", or " + HOST_REQ);
                return null;
            }
        }

        return new String[] { namespace, st.nextToken() };
    }

    private String reqName(String namespace) {
        if (PackageNamespace.PACKAGE_NAMESPACE.equals(namespace)) {
            return PACKAGE_REQ;
        } else if (BundleNamespace.BUNDLE_NAMESPACE.equals(namespace)) {
            return BUNDLE_REQ;
        } else if (HostNamespace.HOST_NAMESPACE.equals(namespace)) {
            return HOST_REQ;
        }

        // execute never reaches this, since getNamespaceAndPattern yields only the three
        // namespaces mapped above.
        throw new IllegalArgumentException("Unknown namespace: " + namespace);
    }
}
