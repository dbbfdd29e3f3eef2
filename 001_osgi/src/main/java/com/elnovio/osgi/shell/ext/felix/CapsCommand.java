/*
 * Registers the Caps command with the Felix shell, with CommandAdapter supplying name, usage and
 * argument handling.
 */
package com.elnovio.osgi.shell.ext.felix;

import aQute.bnd.annotation.component.Component;

import com.elnovio.osgi.shell.ext.Caps;

import org.apache.felix.shell.Command;

@Component(provide = Command.class)
public class CapsCommand extends CommandAdapter {
    public CapsCommand() {
        super(new Caps());
    }
}
