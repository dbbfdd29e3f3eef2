/*
 * Sorts a revision's declared requirements in one namespace by how the installed bundles can
 * satisfy them. analyze must run before the getters, which return null until then, and each call
 * replaces both results. A requirement with no matching capability stays in the unmatched list.
 * One whose matching capabilities all belong to other unresolved revisions is mapped to those
 * capabilities.
 */
package com.elnovio.osgi.shell.ext;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class RequirementAnalyzer {

    /**
     * Starts as a copy of every declared requirement, and those with at least one match are
     * removed.
     */
    private List<BundleRequirement> unmatchedRequirements;
    private Multimap<BundleRequirement, BundleCapability> matchedUnresolvedRequirements;

    public void analyze(BundleRevision revision, String namespace, Bundle[] allBundles) {

        List<BundleRequirement> requirements = revision.getDeclaredRequirements(namespace);
        List<BundleCapability> capabilities = Utils.capabilities(namespace, allBundles);

        unmatchedRequirements = new ArrayList<BundleRequirement>(requirements);
        matchedUnresolvedRequirements = LinkedHashMultimap.create();

        for (BundleRequirement requirement : requirements) {
            // Collected over all capabilities, so unresolved providers are recorded only when no
            // capability satisfying the requirement is resolved.
            List<BundleCapability> matchedCapabilities = new ArrayList<BundleCapability>();
            boolean foundMatchedResolvedCapability = false;

            for (BundleCapability capability : capabilities) {
                if (requirement.matches(capability)) {
                    matchedCapabilities.add(capability);

                    if (Utils.resolvedOrActive(capability.getRevision())) {
                        foundMatchedResolvedCapability = true;
                    } else if (capability.getRevision().equals(revision))  {
                        foundMatchedResolvedCapability = true;
                    }
                }
            } // capabilities

            // For example, a requirement matched by two installed but unresolved bundles leaves
            // the list and maps to both capabilities; one resolved match anywhere would keep it
            // out of both results.
            if (matchedCapabilities.size() > 0) {
                unmatchedRequirements.remove(requirement);
                if (!foundMatchedResolvedCapability) {
                    matchedUnresolvedRequirements.putAll(requirement, matchedCapabilities);
                }
            }
        } // requirements
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<BundleRequirement> getUnmatchedRequirements() {
        return unmatchedRequirements;
    }

    public Multimap<BundleRequirement, BundleCapability> getMatchedUnresolvedRequirements() {
        return matchedUnresolvedRequirements;
    }
}
