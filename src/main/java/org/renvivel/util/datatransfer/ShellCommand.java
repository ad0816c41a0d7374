package org.renvivel.util.datatransfer;

import org.renvivel.util.misc.SystemCommand;

/**
 * A command run through the shell (/bin/sh -c), so that it may use pipes,
 * redirections and the like.
 */
public class ShellCommand extends SystemCommand {

	// The shell command line; subclasses may rewrite it before execute()
	protected String command;

	public ShellCommand(String commandFormat) {
		command = commandFormat;
	}

	@Override
	protected String[] getCommandArray() {
		return new String[] { "/bin/sh", "-c", command };
	}
}
