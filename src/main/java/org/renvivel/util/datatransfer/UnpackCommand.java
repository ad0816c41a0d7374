/*
 * Builds an unpack command line by filling the $PACKAGE and $DIR placeholders of a format string,
 * then hands that line and the timeout to SystemCommand.
 */
package org.renvivel.util.datatransfer;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.renvivel.util.misc.SystemCommand;

public class UnpackCommand
	extends SystemCommand {
	final static Logger logger = Logger.getLogger(UnpackCommand.class);
	private static final String classLogName = "UnpackCommand";
	/**
	 * These are regular expressions for replaceAll, so the dollar sign is escaped.
	 */
	private final String DIR_KEYWORD = "\\$DIR";
	private final String PACKAGE_KEYWORD = "\\$PACKAGE";

	public UnpackCommand(String unpackCmdFormat,
			String unpackDir,
			String packageName,
			long timeout) {
		String methodLogName = classLogName + "::UnpackCommand()";
		
		// Only nulls and an empty format are rejected; an empty unpackDir or packageName passes.
		if (unpackCmdFormat == null || unpackCmdFormat.length() == 0 
				|| unpackDir == null || packageName == null) {
			String message = methodLogName + " - Some parameters are missing";
			logger.error(message);
			throw new IllegalStateException(message);			
		}
		
		// quoteReplacement keeps any '$' or '\' in the names literal. Example: 'tar xf $PACKAGE -C
		// $DIR' with package 'a.tar' and dir '/u' becomes 'tar xf a.tar -C /u'.
		String command = unpackCmdFormat;
		command = command.replaceAll(PACKAGE_KEYWORD, Matcher.quoteReplacement(packageName));
		command = command.replaceAll(DIR_KEYWORD, Matcher.quoteReplacement(unpackDir));
		
		setCommandLine(command);
		setTimeout(timeout);
	}
	
}
