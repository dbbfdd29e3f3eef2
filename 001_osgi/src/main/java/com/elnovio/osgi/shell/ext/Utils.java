/*
 * Static helpers for reading OSGi wiring data: checking a bundle's state, pulling the filter and
 * package name out of requirements and capabilities, telling mandatory imports from other ones,
 * collecting the declared capabilities or requirements of one namespace across bundles, and
 * printing a package export's attributes and directives as one sorted string. All methods are
 * stateless; the only shared value is the constant set of attribute keys that packageDirsAndAttrs
 * leaves out.
 */
package com.elnovio.osgi.shell.ext;

import static org.osgi.framework.Constants.BUNDLE_SYMBOLICNAME_ATTRIBUTE;
import static org.osgi.framework.Constants.BUNDLE_VERSION_ATTRIBUTE;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class Utils {
    /**
     * Returns true if the bundle for the given
     * BundleRevision specified is {@link Bundle#RESOLVED resolved},
     * {@link Bundle#STARTING starting} or {@link Bundle#ACTIVE active}.
     */
    public static boolean resolvedOrActive(BundleRevision revision) {
        int state = revision.getBundle().getState();
        // The state is a single bit flag, so masking with the three flags is non-zero only for
        // those states; INSTALLED or UNINSTALLED give zero and return false.
        return (state & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0;
    }

    public static String filter(BundleRequirement requirement) {
        // Returns null when the requirement has no filter directive.
        return requirement.getDirectives().get(Constants.FILTER_DIRECTIVE);
    }

    public static String name(BundleRequirement requirement, String namespace) {
        String filter = requirement.getDirectives().get(Constants.FILTER_DIRECTIVE);
        // Reads the value by plain text search in the filter, so the filter must contain
        // "namespace=" followed later by ")"; for example
        // "(&(osgi.wiring.package=com.foo)(version>=1.0))" gives startIdx at
        // "osgi.wiring.package=", the value starts namespace.length() + 1 after it, and endIdx is
        // the first ")" after startIdx, giving "com.foo".
        int startIdx = filter.indexOf(namespace + "=");
        int endIdx = filter.indexOf(")", startIdx);
        return filter.substring(startIdx + namespace.length() + 1, endIdx);
    }

    public static String packageName(BundleRequirement requirement) {
        return name(requirement, PackageNamespace.PACKAGE_NAMESPACE);
    }

    public static String packageName(BundleCapability capability) {
        // A package capability stores its package name under the namespace key itself, and the
        // cast expects that value to be a String.
        return (String) capability.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE);
    }

    public static boolean requiredImport(BundleRequirement requirement) {
        String resolutionDirective = requirement.getDirectives().get(PackageNamespace.REQUIREMENT_RESOLUTION_DIRECTIVE);
        // A missing resolution directive counts as mandatory, so only an explicit other value,
        // such as optional, returns false.
        return resolutionDirective == null || resolutionDirective.equals(PackageNamespace.RESOLUTION_MANDATORY);
    }

    public static String describe(BundleRevision revision) {
        // For bundle id 12, symbolic name com.foo and version 1.0.0 this gives "12 com.foo_1.0.0".
        return revision.getBundle().getBundleId() + " " + revision.getSymbolicName() + "_" + revision.getVersion();
    }

    public static List<BundleCapability> capabilities(String namespace, Bundle[] bundles) {
        List<BundleCapability> capabilities = new ArrayList<BundleCapability>();
        for (Bundle bundle : bundles) {
            // Uses each bundle's current revision and its declared capabilities rather than wired
            // ones, keeping the order of the bundles array.
            capabilities.addAll(bundle.adapt(BundleRevision.class).getDeclaredCapabilities(namespace));
        }
        return capabilities;
    }

    public static List<BundleRequirement> requirements(String namespace, Bundle[] bundles) {
        List<BundleRequirement> requirements = new ArrayList<BundleRequirement>();
        for (Bundle bundle : bundles) {
            requirements.addAll(bundle.adapt(BundleRevision.class).getDeclaredRequirements(namespace));
        }
        return requirements;
    }

    /**
     * Keys dropped from an export's attributes in packageDirsAndAttrs, so only the remaining
     * attributes, such as version, are printed.
     */
    private static final Set<String> EXCLUDE_ATTRIBUTES = new ImmutableSet.Builder<String>()
            .add(BUNDLE_SYMBOLICNAME_ATTRIBUTE)
            .add(BUNDLE_VERSION_ATTRIBUTE)
            .add(PackageNamespace.PACKAGE_NAMESPACE)
            .build();

    public static String packageDirsAndAttrs(BundleCapability export) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.putAll(Maps.filterEntries(export.getAttributes(), new Predicate<Map.Entry<String, Object>>() {
            @Override
            public boolean apply(Map.Entry<String, Object> input) {
                return !EXCLUDE_ATTRIBUTES.contains(input.getKey());
            }
        }));
        Map<String, Object> dirs = new HashMap<String, Object>();
        for (Map.Entry<String, String> directive : export.getDirectives().entrySet()) {
            // Each directive key gets a leading colon so directives stand apart from attributes in
            // the joined text, e.g. uses becomes ":uses".
            dirs.put(":" + directive.getKey(), directive.getValue());
        }
        // HashMap order is not fixed, so both maps are copied into TreeMaps to print keys in
        // sorted order and keep the output stable.
        TreeMap<String, Object>  sortedAttrs = new TreeMap<String, Object>(attrs);
        TreeMap<String, Object>  sortedDirs = new TreeMap<String, Object>(dirs);

        // The ";" between the two parts is added only when directives exist; attributes
        // {version=1.0.0} and directives {uses=a,b} give "version=1.0.0;:uses=a,b".
        return Joiner.on(";").withKeyValueSeparator("=").join(sortedAttrs) +
                (sortedDirs.size() > 0 ? ";" : "") +
                Joiner.on(";").withKeyValueSeparator("=").join(sortedDirs);
    }
}
