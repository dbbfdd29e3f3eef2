/*
 * Implements the pkgs command by running caps for the pattern and then reqs restricted to the
 * package namespace, with a blank line between the two outputs.
 */
package com.elnovio.osgi.shell.ext;

import java.io.PrintStream;

public class Pkgs implements Command {

    private final Caps caps = new Caps();
    private final Reqs reqs = new Reqs();

    @Override
    public String name() {
        return "pkgs";
    }

    @Override
    public String usage() {
        return "pkgs <pattern>";
    }

    @Override
    public String description() {
        return "List Java package exports and imports matching the specified pattern." +
                " Pattern is a string that might be a full package name or contain one" +
                " or more wildcards (*)";
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // The pattern is checked here so that a missing pattern is reported once and neither
        // command runs.
        String pattern = caps.getPattern(line, err);

        if (pattern == null) return;

        caps.execute(line, out, err);
        out.println();
        // The package keyword is put in front so reqs never reads the pattern as a namespace
        // keyword; pkgs bundle searches for packages named bundle.
        reqs.execute(Reqs.PACKAGE_REQ + ' ' + pattern, out, err);
    }
}
