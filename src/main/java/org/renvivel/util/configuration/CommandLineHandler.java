/*
 * Connects the application's Configuration to the jargs command line parser. parseCommandLine
 * registers each option that accepts the command line as a value source and parses the arguments.
 * It copies each value given onto its option when the command line may override the option's
 * current source, and stores the leftover arguments in the configuration.
 * printCommandLineHelpMessage walks the same option set to print usage text to standard output,
 * split into mandatory and additional options, followed by the system property help. Both methods
 * are static and the class cannot be instantiated.
 */
package org.renvivel.util.configuration;

import jargs.gnu.CmdLineParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.renvivel.util.misc.WrappedString;

final class CommandLineHandler {

	static final Logger logger = Logger.getLogger(CommandLineHandler.class);
	
	private final static String classLogName = "CommandLineHandler";
	
	/**
	 * Private so the class is only used through its static methods.
	 */
	private CommandLineHandler() {
		String methodLogName = classLogName+"::CommandLineHandler()";
		logger.trace(methodLogName);
		return;
	}

	/**
	 * Returns false when the arguments do not parse, after printing the parser's message to
	 * standard output, and true otherwise; a null argument array or configuration throws
	 * NullPointerException before any parsing.
	 */
	static boolean parseCommandLine(final String[] arguments,
						            final Configuration configuration) throws NullPointerException {
		String methodLogName = classLogName+"::parseCommandLine()";
		logger.trace(methodLogName);
		if (arguments == null || configuration == null) {
			String message = methodLogName+" - arguments ["+arguments
				+"] and configuration ["+configuration+"] must not be null.";
			logger.fatal(message);
			throw new NullPointerException(message);
		}
		logger.debug(methodLogName+" - preparing command line parser.");
		CmdLineParser parser = new CmdLineParser();
		// Keeps the jargs handle for each option so its parsed value can be read back after
		// parse().
		HashMap<ConfigurationOption, CmdLineParser.Option> optionMap = new HashMap<ConfigurationOption, CmdLineParser.Option>();
		Map<String, ConfigurationOption> configurationMap = configuration.getSelectedOptionMap(ConfigurationOption.COMMAND_LINE);
		Iterator<ConfigurationOption> configurationMapIterator = configurationMap.values().iterator();
		ConfigurationOption currentOption = null;
		while (configurationMapIterator.hasNext()) {
			currentOption = configurationMapIterator.next();
			// jargs keeps values by long name: a char-only option gets its char as its own name.
			String parserName = "".equals(currentOption.commandLineName)
				? String.valueOf(currentOption.commandLineChar) : currentOption.commandLineName;
			// Only STRING, BOOLEAN and INTEGER options are registered; any other type is an error
			// in the option definitions and stops with an AssertionError.
			switch (currentOption.optionType) {
				case ConfigurationOption.STRING:
					optionMap.put(currentOption,
						parser.addStringOption(currentOption.commandLineChar, parserName));
					break;
				case ConfigurationOption.BOOLEAN:
					optionMap.put(currentOption,
						parser.addBooleanOption(currentOption.commandLineChar, parserName));
					break;
				case ConfigurationOption.INTEGER:
					optionMap.put(currentOption,
						parser.addIntegerOption(currentOption.commandLineChar, parserName));
					break;
				default:
					String message = methodLogName+" - configuration option ["+currentOption.optionName
						+"] type ["+ConfigurationOption.getTypeString(currentOption.optionType)+"] not recognised.";
					logger.fatal(message);
					throw new AssertionError(message);
			}
			logger.debug(methodLogName+" - added option ["+currentOption.optionName
				+"] to the command line parser.");
		}
		logger.debug(methodLogName+" - parsing command line options.");
		try {
			// jargs reports unknown options and malformed values as exceptions here; because no
			// option has been changed yet, the configuration keeps its earlier values.
			parser.parse(arguments);
		} catch (Exception e) {
			System.out.print("Error parsing command line: "+e.getMessage()+"\n");
			logger.error(methodLogName+" - error parsing command line: "+e.getMessage());
			return false;
		}
		Iterator<Map.Entry<ConfigurationOption, CmdLineParser.Option>> optionMapIterator = optionMap.entrySet().iterator();
		Map.Entry<ConfigurationOption, CmdLineParser.Option> currentOptionMapEntry = null;
		Object currentOptionValue = null;
		while (optionMapIterator.hasNext()) {
			currentOptionMapEntry = optionMapIterator.next();
			currentOption = currentOptionMapEntry.getKey();
			currentOptionValue = parser.getOptionValue(currentOptionMapEntry.getValue());
			// An option absent from the arguments yields null and keeps its current value and
			// source.
			if (currentOptionValue == null) {
				logger.debug(methodLogName+" - the command line does not provide a value for option ["
					+currentOption.optionName+"].");
			} else {
				// Source priority decides: a command line value replaces the current one only when
				// canOverrideValueSource allows COMMAND_LINE over the source that set it.
				if (ConfigurationOption.canOverrideValueSource(
						ConfigurationOption.COMMAND_LINE, currentOption.getActualValueSource())) {
					logger.debug(methodLogName+" - setting option ["+currentOption.optionName
						+"] from the command line.");
					currentOption.setActualValue(currentOptionValue, ConfigurationOption.COMMAND_LINE, null);
				} else {
					logger.debug(methodLogName+" - ignoring option ["+currentOption.optionName
						+"] which already has a higher priority ["
						+ConfigurationOption.getValueSourceString(currentOption.getActualValueSource())
						+"] value than ["+ConfigurationOption.getValueSourceString(ConfigurationOption.COMMAND_LINE)
						+"].");
				}
			}
		}
		// Arguments that jargs did not consume as options are handed to the configuration for the
		// application to read.
		configuration.setRemainingCommandLineArguments(parser.getRemainingArgs());
		logger.debug(methodLogName+" - command line parsing successfully completed.");
		return true;
	}

	/**
	 * Throws NullPointerException for a null configuration. An unknown option type, or an option
	 * accepting the command line that has neither a short char nor a long name, stops with an
	 * AssertionError.
	 */
	static void printCommandLineHelpMessage(final Configuration configuration) throws NullPointerException {
		String methodLogName = classLogName+"::printCommandLineHelpMessage()";
		logger.trace(methodLogName);
		if (configuration == null) {
			String message = methodLogName+" - configuration must not be null.";
			logger.fatal(message);
			throw new NullPointerException(message);
		}
		logger.debug(methodLogName+" - printing command line help message to standard output.");
		Map<String, ConfigurationOption> optionMap
			= configuration.getSelectedOptionMap(ConfigurationOption.COMMAND_LINE);
		Iterator<ConfigurationOption> optionMapIterator = optionMap.values().iterator();
		// The TreeSets print each group sorted by its full text, so options appear in the order of
		// their first line, and two options producing identical text would be printed once.
		TreeSet<String> mandatorySet = new TreeSet<String>();
		TreeSet<String> additionalSet = new TreeSet<String>();
		ConfigurationOption currentOption = null;
		String currentText = null;
		String parameterTypeString = null;
		while (optionMapIterator.hasNext()) {
			currentOption = optionMapIterator.next();
			currentText = "";
			// Determine parameter type and set the parameterTypeString accordingly.
			switch (currentOption.optionType) {
				case ConfigurationOption.STRING:
				case ConfigurationOption.INTEGER:
					parameterTypeString = ConfigurationOption.getTypeString(currentOption.optionType);
					break;
				case ConfigurationOption.BOOLEAN:
					// No parameter.
					parameterTypeString = "";
					break;
				default:
					String message = methodLogName+" - configuration option ["+currentOption.optionName
						+"] type ["+ConfigurationOption.getTypeString(currentOption.optionType)+"] not recognised.";
					logger.fatal(message);
					throw new AssertionError(message);
			}
			// Command line option character, if any.
			if (currentOption.commandLineChar != '\0') {
				currentText += "-"+currentOption.commandLineChar+" "+parameterTypeString+"\n";
			}
			// Command line option name, if any.
			if (!"".equals(currentOption.commandLineName)) {
				currentText += "--"+currentOption.commandLineName
				+(parameterTypeString.equals("") ? "" : " "+parameterTypeString)+"\n";
			}
			// Requires either a command line character or a command line name.
			if (currentText.equals("")) {
				String message = methodLogName+" - configuration option ["+currentOption.optionName
					+"] is marked as accepting source"
					+(ConfigurationOption.isSingleDefinedValueSource(currentOption.validValueSources) ? " [" : "s [")
					+ConfigurationOption.getValueSourceString(currentOption.validValueSources)
					+"] but does not have a short character or long name"
					+" to use on the command line.";
				logger.fatal(message);
				throw new AssertionError(message);
			}
			// Option is value is of type other than boolean, and can be set from a default value.
			if (currentOption.optionType != ConfigurationOption.BOOLEAN
					&& ConfigurationOption.isValidValueSource(
						ConfigurationOption.DEFAULT_VALUE, currentOption.validValueSources)) {
				// The default line is indented two spaces and the help text four, so both sit
				// under the option lines they describe.
				currentText += new WrappedString("  ", "Default value ["+currentOption.defaultValue+"].")+"\n";
			}
			// Option help text, if any.
			if (!currentOption.helpText.equals("")) {
				currentText += new WrappedString("    ", currentOption.helpText)+"\n";
			}
			// If the option is mandatory, place it in mandatory set,
			// otherwise place it in the additional set.
			if (currentOption.validValueSources == ConfigurationOption.COMMAND_LINE) {
				mandatorySet.add(currentText);
			} else {
				additionalSet.add(currentText);
			}
		}
		boolean mandatoryOptions = ! mandatorySet.isEmpty();
		boolean additionalOptions = ! additionalSet.isEmpty();
		System.out.print("\nUsage: "+configuration.getString("application.command"));
		// OPTIONS is appended to the usage line only when at least one option exists.
		if (mandatoryOptions || additionalOptions) {
			System.out.print(" OPTIONS");
		}
		System.out.print("\n\n");
		// The header, and likewise the footer, is printed only when its configured text is
		// non-empty.
		if (!configuration.getString(Configuration.APPLICATION_HELP_HEADER_TEXT_OPTION).equals("")) {
			System.out.print(
				new WrappedString("", configuration.getString(Configuration.APPLICATION_HELP_HEADER_TEXT_OPTION))
					+"\n\n");
		}
		if (mandatoryOptions) {
			System.out.print("Mandatory options:\n\n");
			Iterator<String> mandatoryIterator = mandatorySet.iterator();
			while (mandatoryIterator.hasNext()) {
				System.out.print(mandatoryIterator.next()+"\n");
			}
		}
		if (additionalOptions) {
			// The Additional options heading is printed only when a mandatory section precedes it;
			// otherwise the options are listed without a heading.
			if (mandatoryOptions) {
				System.out.print("Additional options:\n\n");	
			}
			Iterator<String> additionalIterator = additionalSet.iterator();
			while (additionalIterator.hasNext()) {
				System.out.print(additionalIterator.next()+"\n");
			}
		}
		// The system property help follows the command line options and comes before the footer
		// text.
		PropertyHandler.printSystemPropertyHelpMessage(configuration);
		if (!configuration.getString(Configuration.APPLICATION_HELP_FOOTER_TEXT_OPTION).equals("")) {
			System.out.print(new WrappedString("", configuration.getString(Configuration.APPLICATION_HELP_FOOTER_TEXT_OPTION)) + "\n\n");
		}
		logger.debug(methodLogName+" - successfully printed command line help message to standard output.");
		return;
	}
	
}
