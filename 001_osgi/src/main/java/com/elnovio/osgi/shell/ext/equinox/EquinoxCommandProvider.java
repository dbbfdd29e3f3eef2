/*
 * Exposes the diagnose, caps, reqs and pkgs commands to the Equinox console, which calls the
 * methods whose names start with an underscore. Each such method rebuilds the argument text from
 * the interpreter and runs the matching command, passing one console stream as both output and
 * error stream. getHelp lists every command in allCommands, which holds the same instances the
 * methods run.
 */
package com.elnovio.osgi.shell.ext.equinox;

import aQute.bnd.annotation.component.Component;

import com.google.common.collect.ImmutableSet;
import com.elnovio.osgi.shell.ext.Caps;
import com.elnovio.osgi.shell.ext.Command;
import com.elnovio.osgi.shell.ext.Diagnose;
import com.elnovio.osgi.shell.ext.Pkgs;
import com.elnovio.osgi.shell.ext.Reqs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

/**
 * Adapts our {@link Command}s to be injectable via Equinox.
 */
@Component(provide = CommandProvider.class)
public class EquinoxCommandProvider implements CommandProvider {
    private final Diagnose diagnose = new Diagnose();
    private final Caps caps = new Caps();
    private final Reqs reqs = new Reqs();
    private final Pkgs pkgs = new Pkgs();

    /**
     * ImmutableSet keeps insertion order, so help lines appear as diagnose, caps, reqs, pkgs.
     */
    private final Set<Command> allCommands = new ImmutableSet.Builder<Command>()
            .add(diagnose)
            .add(caps)
            .add(reqs)
            .add(pkgs)
            .build();

    public void _diagnose(CommandInterpreter ci) {
        PrintStream out = printStream(ci);
        // The same stream is passed for output and errors so both reach the console.
        diagnose.execute(commandLine(ci), out, out);
    }

    public void _caps(CommandInterpreter ci) {
        PrintStream out = printStream(ci);
        caps.execute(commandLine(ci), out, out);
    }

    public void _reqs(CommandInterpreter ci) {
        PrintStream out = printStream(ci);
        reqs.execute(commandLine(ci), out, out);
    }

    public void _pkgs(CommandInterpreter ci) {
        PrintStream out = printStream(ci);
        pkgs.execute(commandLine(ci), out, out);
    }

    @Override
    public String getHelp() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Command command : allCommands) {
            stringBuilder.append("\t" + command.name() + " - " + command.usage() + "\n");
        }
        return stringBuilder.toString();
    }

    private static String commandLine(CommandInterpreter ci) {
        StringBuilder stringBuilder = new StringBuilder();
        String arg;
        // Each remaining argument is prefixed by a space, so arguments 5 and 7 give " 5 7" and no
        // arguments give an empty string.
        while ((arg = ci.nextArgument()) != null) {
            stringBuilder.append(" " + arg);
        }
        return stringBuilder.toString();
    }

    private static PrintStream printStream(final CommandInterpreter ci) {
        // Only write(int) is overridden, so every byte is passed to ci.print at once with no
        // buffering.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Each byte becomes one char with no charset decoding.
                ci.print((char) b);
            }
        });
    }
}
