/*
 * Contract that each shell command implements: its name, usage text, description, and the
 * execution of its argument line.
 */
package com.elnovio.osgi.shell.ext;

import java.io.PrintStream;

public interface Command {

    String name();

    String usage();

    String description();

    void execute(String line, PrintStream out, PrintStream err);
}
