/*
 * Registers the Reqs command with the Felix shell, with CommandAdapter supplying name, usage and
 * argument handling.
 */
package com.elnovio.osgi.shell.ext.felix;

import aQute.bnd.annotation.component.Component;

import com.elnovio.osgi.shell.ext.Reqs;

import org.apache.felix.shell.Command;

@Component(provide = Command.class)
public class ReqsCommand extends CommandAdapter {
    public ReqsCommand() {
        super(new Reqs());
    }
}
