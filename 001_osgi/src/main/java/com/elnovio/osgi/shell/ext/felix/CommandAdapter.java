package com.elnovio.osgi.shell.ext.felix;

import java.io.PrintStream;

import org.apache.felix.shell.Command;

public abstract class CommandAdapter implements Command {
    private final com.elnovio.osgi.shell.ext.Command command;

    protected CommandAdapter(com.elnovio.osgi.shell.ext.Command command) {
        this.command = command;
    }

    @Override
    public String getName() {
        return command.name();
    }

    @Override
    public String getUsage() {
        return command.usage();
    }

    @Override
    public String getShortDescription() {
        return command.description();
    }

    @Override
    public void execute(String line, PrintStream out, PrintStream err) {
        // The line starts with the command itself, so skip it by looking for the
        // first space and taking everything after that; without a space there are no arguments.
        int firstSpaceIdx = line.indexOf(" ");
        command.execute(firstSpaceIdx < 0 ? "" : line.substring(firstSpaceIdx + 1), out, err);
    }
}
