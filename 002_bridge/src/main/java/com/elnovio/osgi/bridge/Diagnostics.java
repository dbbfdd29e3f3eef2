/*
 * Prints why given bundles failed to resolve, using the Equinox resolver API. The public print
 * looks up PlatformAdmin through a short-lived ServiceTracker and maps each bundle id to its
 * description in the system state. The private print then asks the state helper for the
 * unsatisfied leaf constraints of those bundles, drops optional ones, and writes each remaining
 * constraint with the symbolic name, id and location of the bundle that declares it.
 */
package com.elnovio.osgi.bridge;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.util.tracker.ServiceTracker;

public class Diagnostics {

    public static void print(BundleContext bundleContext, PrintStream out, List<Long> bundles) {

        // The tracker lives only for this call; closing it in finally releases the service even if
        // printing throws.
        ServiceTracker tracker =
                new ServiceTracker(bundleContext, PlatformAdmin.class.getName(), null);

        tracker.open();
        try {
            PlatformAdmin platformAdmin = (PlatformAdmin) tracker.getService();
            if (platformAdmin != null) {
                // Passing false asks for the system state itself rather than a modifiable copy,
                // which is enough for reading.
                State systemState = platformAdmin.getState(false);

                ArrayList<BundleDescription> bundleDescriptions = new ArrayList<BundleDescription>();
                for (long id : bundles) {
                    // An id the state does not know maps to a null description, which is passed on
                    // unchanged.
                    bundleDescriptions.add(systemState.getBundle(id));
                }
                print(platformAdmin, bundleDescriptions, out);
            } else {
                out.println("Platform admin is not available.");
            }
        } finally {
            tracker.close();
        }
    }

    private static void print(PlatformAdmin platformAdmin, Collection<? extends BundleDescription> bundles,
                              PrintStream out) {
        VersionConstraint[] unsatisfiedLeaves =
                platformAdmin.getStateHelper().getUnsatisfiedLeaves(bundles.toArray(new BundleDescription[bundles.size()]));

        ArrayList<VersionConstraint> unsatisfiedRequiredConstraints = new ArrayList<VersionConstraint>();
        for (VersionConstraint unsatisfiedLeaf : unsatisfiedLeaves) {
            if (!isOptionalConstraint(unsatisfiedLeaf)) {
                unsatisfiedRequiredConstraints.add(unsatisfiedLeaf);
            }
        }


        if (!unsatisfiedRequiredConstraints.isEmpty()) {
            out.printf("The following constraints have no possible supplier:%n");
            for (VersionConstraint constraint : unsatisfiedRequiredConstraints) {
                if (isOptionalConstraint(constraint)) {
                    continue;
                }
                out.printf("  %s%n", constraint);
                out.printf("    Required by: %s [%d]%n", constraint.getBundle().getSymbolicName(), constraint.getBundle().getBundleId());
                out.printf("      Location: %s%n", constraint.getBundle().getLocation());
            }
        }
    }

    private static boolean isOptionalConstraint(VersionConstraint constraint) {
        if (constraint instanceof ImportPackageSpecification) {
            ImportPackageSpecification importPackageConstraint = (ImportPackageSpecification) constraint;
            Object resolution = importPackageConstraint.getDirective(Constants.RESOLUTION_DIRECTIVE);
            // An Import-Package with resolution optional or "dynamic" does not block resolution,
            // so it is not reported. A BundleSpecification uses its own optional flag, and every
            // other constraint kind counts as required.
            return Constants.RESOLUTION_OPTIONAL.equals(resolution)
                    || "dynamic".equals(resolution);
        } else if (constraint instanceof BundleSpecification) {
            return ((BundleSpecification) constraint).isOptional();
        }
        
        return false;
    }
}
