/*
 * Builds a shell command for loading a file into a database table: the base class receives the
 * format string, then the $FILENAME and $DBTABLE placeholders in the inherited command field are
 * replaced with the literal file and table names.
 */
package org.renvivel.util.datatransfer;

import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class LoadDBTableCommand extends ShellCommand {

	static final Logger logger = 
		Logger.getLogger(UnpackCommand.class);

	private final String FILENAME_KEYWORD = 
		"\\$FILENAME";
	
	private final String DB_TABLE_KEYWORD =
		"\\$DBTABLE";
	
	public LoadDBTableCommand(
			String loadDBTableCmdFormat, String filename, String dbTable) {
		
		super(loadDBTableCmdFormat);

		command = command.replaceAll(FILENAME_KEYWORD, Matcher.quoteReplacement(filename));
		
		command = command.replaceAll(DB_TABLE_KEYWORD, Matcher.quoteReplacement(dbTable));
	}

}
