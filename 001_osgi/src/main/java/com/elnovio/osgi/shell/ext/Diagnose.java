/*
 * Implements the diagnose shell command, which explains why a single bundle, chosen by numeric id,
 * does not resolve. execute looks up the bundle and prints its description. It then runs the
 * checks in a fixed order: package imports, fragment host, required bundles, fragments targeting
 * it, and finally the errors in the Equinox PlatformAdmin resolver state that the earlier checks
 * do not cover. Each check scans the same array of installed bundles taken once in execute.
 * RequirementAnalyzer does the required-bundle check, and the other checks are done inline.
 */
package com.elnovio.osgi.shell.ext;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class Diagnose implements Command {

    @Override
    public String name() {
        return "diagnose";
    }

    @Override
    public String usage() {
        return "diagnose <id>";
    }

    @Override
    public String description() {
        return "List every unsatisfied requirement for the bundle and why – for" +
                " example, if an import is unsatisfied, it could be because no one is" +
                " exporting it at all, but it could also be because the exporter is not" +
                " resolved. The distinction is useful.";
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // The context is taken from the bundle that loaded this class, and it supplies both the
        // target bundle and the list of all installed bundles.
        BundleContext bundleContext
                = FrameworkUtil.getBundle(Diagnose.class).getBundleContext();

        Bundle bundle = getBundle(bundleContext, line, err);
        if (bundle == null) return;

        // The current revision carries the declared requirements and capabilities that every check
        // below inspects.
        BundleRevision revision = bundle.adapt(BundleRevision.class);

        printBundleInfo(out, revision);

        // The bundles are fetched once so that all checks see the same set.
        Bundle[] allBundles = bundleContext.getBundles();

        analyzeImports(out, revision, allBundles);

        analyzeHostRequirement(out, revision, allBundles);

        analyzeRequiredBundles(out, revision, allBundles);

        analyzeFragments(out, revision, allBundles);

        printOtherResolveErrors(out, err, revision, bundleContext);
    }

    private void analyzeRequiredBundles(PrintStream out, BundleRevision revision,
                                        Bundle[] bundles) {

        // The unmatched list holds requirements with no matching capability at all, and the
        // multimap holds requirements matched only by unresolved providers.
        RequirementAnalyzer analyzer = new RequirementAnalyzer();
        analyzer.analyze(revision, BundleRevision.BUNDLE_NAMESPACE, bundles);


        if (analyzer.getUnmatchedRequirements().size() > 0) {
            out.println("Found " + analyzer.getUnmatchedRequirements().size()
                    + " missing required bundle(s):");
            for (BundleRequirement requirement : analyzer.getUnmatchedRequirements()) {
                out.println("  " + requirement);
            }
        }

        // The test counts requirement–provider pairs, but the printed number counts distinct
        // requirements, so a requirement matched by two unresolved bundles counts as one.
        if (analyzer.getMatchedUnresolvedRequirements().size() > 0) {
            out.println("Found " + analyzer.getMatchedUnresolvedRequirements().keySet().size()
                    + " unresolved required bundle(s):");

            for (BundleRequirement requirement
                    : analyzer.getMatchedUnresolvedRequirements().keySet()) {
                out.println("  " + requirement);
            }
        }
    }

    private void analyzeHostRequirement(PrintStream out, BundleRevision revision,
                                        Bundle[] bundles) {

        // A revision that declares a host requirement is a fragment, and only the first such
        // requirement is checked.
        List<BundleRequirement> hostRequirements = revision
                .getDeclaredRequirements(HostNamespace.HOST_NAMESPACE);

        if (hostRequirements.size() == 0) { // not a fragment
            return;
        }

        BundleRequirement hostRequirement = hostRequirements.get(0);

        // The host is accepted as soon as any installed bundle declares a matching host
        // capability, whether or not that bundle is resolved, and nothing is printed then.
        for (Bundle bundle : bundles) {
            List<BundleCapability> hostCapabilities = bundle.adapt(BundleRevision.class)
                    .getDeclaredCapabilities(HostNamespace.HOST_NAMESPACE);

            for (BundleCapability hostCapability : hostCapabilities) {
                if (hostRequirement.matches(hostCapability)) {
                    return;
                }
            }
        }

        out.println("Cannot find host bundle: " + Utils.filter(hostRequirement));
    }

    private void printBundleInfo(PrintStream out, BundleRevision revision) {
        out.println("Bundle: " + Utils.describe(revision));
        out.println();
    }

    private void analyzeFragments(final PrintStream out, final BundleRevision hostRevision,
                                  final Bundle[] bundles) {

        // Only a revision that declares a host capability can take fragments, and only its first
        // such capability is matched.
        List<BundleCapability> hostCapabilities = hostRevision
                .getDeclaredCapabilities(HostNamespace.HOST_NAMESPACE);

        if (hostCapabilities.size() == 0) { // cannot host fragments
            return;
        }

        BundleCapability hostCapability = hostCapabilities.get(0);

        List<BundleRevision> unresolvedFragments = new ArrayList<BundleRevision>();

        // Every installed bundle is tried as a fragment, and bundles without host requirements add
        // nothing in the inner loop.
        for (Bundle bundle : bundles) {
            BundleRevision fragmentRevision = bundle.adapt(BundleRevision.class);

            List<BundleRequirement> hostRequirements = fragmentRevision
                    .getDeclaredRequirements(HostNamespace.HOST_NAMESPACE);

            for (BundleRequirement hostReq : hostRequirements) {
                // A fragment is reported only when it targets this host and Utils.resolvedOrActive
                // is false for it, so fragments that are resolved or active are left out.
                if (hostReq.matches(hostCapability)
                        && !Utils.resolvedOrActive(hostReq.getRevision())) {

                    unresolvedFragments.add(hostReq.getRevision());
                }
            }
        }

        if (unresolvedFragments.size() > 0) {
            out.println("Found " + unresolvedFragments.size() + " unresolved"
                    + " fragment(s):");

            for (BundleRevision fragment : unresolvedFragments) {
                out.println("  " + Utils.describe(fragment));
            }
       }
    }

    private void analyzeImports(PrintStream out, BundleRevision revision, Bundle[] bundles) {
        // Exported packages of all bundles are indexed by package name, so each import only tests
        // exporters of the same name.
        Multimap<String, BundleCapability> exports = getExportedJavaPackages(bundles);

        List<BundleRequirement> requirements
                = revision.getDeclaredRequirements(BundleRevision.PACKAGE_NAMESPACE);

        // Maps an import to the exporters of its package name when none of them satisfies its
        // filter, or to a single null when no bundle exports that name.
        Multimap<BundleRequirement, BundleCapability> unresolvedUnmatchedImports
                = LinkedHashMultimap.create();

        // Maps an import to the matching exporters seen, all of them unresolved, when no usable
        // provider exists.
        Multimap<BundleRequirement, BundleCapability> unresolvedMatchedImports
                = LinkedHashMultimap.create();

        for (BundleRequirement requirement : requirements) {
            // Requirements that Utils.requiredImport rejects are not analysed at all.
            if (!Utils.requiredImport(requirement)) continue;

            Collection<BundleCapability> potentialMatches = exports.get(Utils.packageName(requirement));

            boolean foundMatchedCapability = false;

            for (BundleCapability capability : potentialMatches) {
                if (!requirement.matches(capability)) continue;

                foundMatchedCapability = true;

                // The loop stops at the first usable provider and drops the unresolved matches
                // seen before it, so they are kept only when no provider satisfies the import.
                // A bundle exporting the package it imports can satisfy itself even while
                // unresolved.
                if (Utils.resolvedOrActive(capability.getRevision())
                        || capability.getRevision().equals(requirement.getRevision())) {
                    unresolvedMatchedImports.removeAll(requirement);
                    break;
                }

                unresolvedMatchedImports.put(requirement, capability);
            } // exporters

            // For example, an import of org.foo with version range [2,3) while only version 1.0 is
            // exported lands here with that exporter, so the output shows the package exists but
            // does not fit.
            if (!foundMatchedCapability) {
                if (potentialMatches.size() > 0) {
                    unresolvedUnmatchedImports.putAll(requirement, potentialMatches);
                } else {
                    // put null capability if there's no capability with this name at all
                    unresolvedUnmatchedImports.put(requirement, null);
                }
            }
        } // imports

        // This counts distinct imports, and a null placeholder counts its import once like any
        // other.
        int unmatchedImportsCount = unresolvedUnmatchedImports.keySet().size();

        out.println("Found " + unmatchedImportsCount + " unsatisfied import(s)"
                + (unmatchedImportsCount > 0 ? ":" : "."));

        printUnsatisfiedImports(out, unresolvedUnmatchedImports);

        if (unresolvedMatchedImports.size() > 0) {
            out.println("Found " + unresolvedMatchedImports.keySet().size()
                    + " satisfied import(s) with unresolved provider(s):");

            printSatisfiedImports(out, unresolvedMatchedImports);
        }
    }

    /**
     * Lists each import with its filter, followed by every unresolved bundle that would satisfy
     * it.
     */
    private void printSatisfiedImports(PrintStream out, Multimap<BundleRequirement, BundleCapability> imports) {
        for (BundleRequirement requirement : imports.keySet()) {
            Collection<BundleCapability> exports = imports.get(requirement);

            out.println("  "
                    + Utils.packageName(requirement) + ", filter=" + Utils.filter(requirement));

            if (exports != null && exports.size() > 0) {
                for (BundleCapability export : exports) {
                    out.println("    Bundle: " + Utils.describe(export.getRevision()));
                    out.println("      Exported package properties="
                            + Utils.packageDirsAndAttrs(export));
                }
            }
        }
    }

    /**
     * Null placeholders are skipped, so an import with no exporter prints only its name and
     * filter; the heading for exporters appears once, before the first real one.
     */
    private void printUnsatisfiedImports(PrintStream out, Multimap<BundleRequirement, BundleCapability> imports) {
        for (BundleRequirement requirement : imports.keySet()) {
            Collection<BundleCapability> exports = imports.get(requirement);

            out.println("  "
                    + Utils.packageName(requirement) + ", filter=" + Utils.filter(requirement));

            if (exports != null && exports.size() > 0) {
                boolean firstExport = true;

                for (BundleCapability export : exports) {
                    if (export != null) {
                        if (firstExport) {
                            out.println("    The following bundles export this package"
                                    + " but still cannot satisfy the import: ");
                            firstExport = false;
                        }

                        out.println("      Bundle: " + Utils.describe(export.getRevision()));
                        out.println("        Exported package properties="
                                + Utils.packageDirsAndAttrs(export));
                    }
                }
            }
        }
    }

    /**
     * HashMultimap groups capabilities by package name, keeps no order within or across names, and
     * collapses identical duplicate entries.
     */
    private Multimap<String, BundleCapability> getExportedJavaPackages(Bundle[] bundles) {
        Multimap<String, BundleCapability> allCapabilities = HashMultimap.create();

        for (BundleCapability capability : Utils.capabilities(BundleRevision.PACKAGE_NAMESPACE, bundles)) {
            allCapabilities.put(Utils.packageName(capability), capability);
        }

        return allCapabilities;
    }

    /**
     * Parses the first token as a bundle id, and returns null after writing to err when the token
     * is missing, is not a number or names no installed bundle.
     */
    private Bundle getBundle(BundleContext bundleContext, String line, PrintStream err) {
        StringTokenizer st = new StringTokenizer(line, " ");

        if (st.countTokens() < 1) {
            err.println("Bundle id is a required argument");
            return null;
        }

        String bundleIdStr = st.nextToken();

        try {
            // A token such as 'abc' or '12x' throws NumberFormatException and is reported as
            // unparsable.
            long bundleId = Long.valueOf(bundleIdStr);
            Bundle bundle = bundleContext.getBundle(bundleId);

            if (bundle == null) err.println("Bundle ID " + bundleId + " is invalid.");

            return bundle;
        } catch (NumberFormatException e) {
            err.println("Unable to parse id '" + bundleIdStr + "' to bundle ID.");
            return null;
        }
    }

    private void printOtherResolveErrors(final PrintStream out, PrintStream err,
                                         BundleRevision revision, BundleContext context) {

        // Without the PlatformAdmin service the resolver errors cannot be read, so this check is
        // skipped with a message on err.
        ServiceReference<?> platformAdminRef = context.getServiceReference(PlatformAdmin.class);
        if (platformAdminRef == null) {
            err.print("Cannot get PlatformAdmin service from context.");
            return;
        }

        PlatformAdmin platformAdmin = (PlatformAdmin)context.getService(platformAdminRef);
        State state = platformAdmin.getState(false);

        // The resolver state is queried by bundle id, and the service is released once the error
        // array is in hand because nothing after this uses it.
        ResolverError[] allErrors
                = state.getResolverErrors(state.getBundle(revision.getBundle().getBundleId()));
        context.ungetService(platformAdminRef);

        // Errors whose type has no bit beyond the three kinds analysed above are dropped: a missing
        // import and host together is dropped, a missing import with another kind is kept.
        Collection<ResolverError> otherErrors = Collections2.filter(Arrays.asList(allErrors),
                new Predicate<ResolverError>() {
                    @Override
                    public boolean apply(ResolverError error) {
                        // keep only errors beyond the missing import, required bundle and host
                        return (error.getType() & ~(ResolverError.MISSING_IMPORT_PACKAGE
                                | ResolverError.MISSING_REQUIRE_BUNDLE
                                | ResolverError.MISSING_FRAGMENT_HOST)) != 0;
                    }
                }
        );

        // Collections2.filter returns a lazy view, so size() and the loop below each run the
        // predicate over the array.
        if (otherErrors.size() > 0) {
            out.println("Other errors produced by bundle resolver:");

            for (ResolverError error : otherErrors) {
                out.println("  " + error);
            }
        }
    }
}
