/*
 * Describes one configuration option and keeps its current value, the source that value came from,
 * and the property file it was read from. Sources are bit flags, and a larger flag outranks a
 * smaller one. The constructor checks the option's static settings, stores them, then hands the
 * first value to setActualValue. Every later value also passes through setActualValue, which
 * checks the source against the allowed set, the priority of the source already recorded, the null
 * rules and the value's Java type. The static helpers test and print type codes and source masks,
 * and the checks here use them.
 */
package org.renvivel.util.configuration;

import java.io.File;

import org.apache.log4j.Logger;

public final class ConfigurationOption {

	/* A static reference to the log4j Logger for this class */
	final static Logger logger;
	static {
		// Shared by all instances; each method logs a trace line on entry and a fatal line just
		// before it throws.
		logger = Logger.getLogger( ConfigurationOption.class );
	}

	/**
	 * Type codes for optionType; the value must be a String, Boolean or Integer to match STRING,
	 * BOOLEAN or INTEGER.
	 */
	final public static int NO_TYPE                =  0;
	final public static int STRING                 =  1;
	final public static int BOOLEAN                =  2;
	final public static int INTEGER                =  3;

	/* Value sources as bit flags; a higher value has a higher priority */
	final public static int NO_SOURCE              =  0;
	final public static int DEFAULT_VALUE          =  1;
	final public static int APPLICATION_PROPERTY   =  2;
	final public static int SYSTEM_PROPERTY        =  4;
	final public static int COMMAND_LINE           =  8;
	final public static int INTERNAL_CONFIGURATION = 16;
	/**
	 * The OR of the five source flags (1|2|4|8|16); any bit outside this mask counts as an unknown
	 * source.
	 */
	final public static int ALL_SOURCES            = 31;

	/* Properties handed in without a file rank as system properties */
	final public static int VALID_VALUE_SOURCE_UNSPECIFIED_PROPERTY = SYSTEM_PROPERTY;

	/**
	 * Prefix for the method name at the start of each log and exception message.
	 */
	final private static String classLogName = "ConfigurationOption";

	final String           optionName;
	final int              optionType;
	final int              validValueSources;
	/**
	 * Starts at NO_SOURCE so that the first setActualValue call from the constructor passes the
	 * priority check whatever source it names.
	 */
	private int            actualValueSource = NO_SOURCE;
	final String           commandLineName;
	final char             commandLineChar;
	final String           propertyName;
	/**
	 * Non-null only while the value came from APPLICATION_PROPERTY; setActualValue overwrites it
	 * on every successful call.
	 */
	private File             propertyFile = null;
	final Object           defaultValue;
	private Object           actualValue = null;
	final String           helpText;


	/**
	 * Checks run in order and the first failure throws, so no object is built from bad settings.
	 * The final fields are assigned before setActualValue is called because that method reads
	 * optionType, validValueSources and optionName.
	 */
	ConfigurationOption(
			String optionName, int optionType,
			int validValueSources, int actualValueSource,
			String commandLineName, char commandLineChar,
			String propertyName, File propertyFile,
			Object defaultValue, Object actualValue,
			String helpText
	) throws IllegalArgumentException, NullPointerException {
		String methodLogName = classLogName + "::" + "ConfigurationOption()";
		logger.trace( methodLogName );

		/*
		 * Note: It is required that any attributes that contain 'null' values
		 * be initialised to the empty string ( "" ). The only exception to
		 * this is commandLineChar which is initialised to the NUL
		 * character ( '\0' )
		 */
		if (  optionName == null || commandLineName == null ||
				commandLineName == null || propertyName == null ||
				helpText == null
		) {
			String message =
				methodLogName + " - " +
				"optionName [" + optionName + "], " +
				"commandLineName [" + commandLineName + "], " +
				"propertyName [" + propertyName + "], " +
				"actualValue [" + actualValue + "] and " +
				"helpText [" + helpText + "] must not be null.";
			logger.fatal( message );
			throw
			new NullPointerException( message );
		}

		if ( optionName.equals("") ) {
			String message =
				methodLogName + " - " +
				"optionName must not be empty.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// isDefinedOptionType also accepts NO_TYPE, so NO_TYPE is rejected here explicitly; for
		// example, a code of 7 fails the second test.
		if ( optionType == NO_TYPE || !isDefinedOptionType( optionType ) ) {
			String message =
				methodLogName + " - " +
				"optionType [" + getTypeString( optionType ) + "] is invalid.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// Zero would pass allValueSourcesDefined, since it has no unknown bits, so an empty mask
		// is rejected first.
		if ( validValueSources == NO_SOURCE ||
				!allValueSourcesDefined( validValueSources )
		) {
			String message =
				methodLogName + " - " +
				"validValueSources [" + getValueSourceString( validValueSources ) +
				"] is invalid.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// An option that can come from the command line needs a long name, a one-letter name, or
		// both; '\0' marks a missing letter.
		if ( isValidValueSource( COMMAND_LINE, validValueSources ) &&
				( commandLineName.equals("") && commandLineChar ==  '\0' )
		) {
			String message =
				methodLogName + " - " +
				"validValueSources [" + getValueSourceString( validValueSources ) + "] " +
				"includes " + getValueSourceString( COMMAND_LINE ) + ", but " +
				"neither commandLineName [" + commandLineName + "] nor commandLineChar " +
				"[" + commandLineChar + "] is valid.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// Both property sources are looked up by propertyName, so either one requires a non-empty
		// name.
		if ( 	( isValidValueSource( APPLICATION_PROPERTY, validValueSources ) ||
				isValidValueSource( SYSTEM_PROPERTY, validValueSources ) ) &&
				propertyName.equals("")
		) {
			String message =
				methodLogName + " - " +
				"validValueSources [" + getValueSourceString( validValueSources ) + "] " +
				"includes " + getValueSourceString( APPLICATION_PROPERTY  ) + " or " +
				getValueSourceString( SYSTEM_PROPERTY  ) + ", but " +
				"propertyName [" + propertyName + "] is empty.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// If DEFAULT_VALUE is allowed there must be a default to fall back on.
		if ( isValidValueSource( DEFAULT_VALUE, validValueSources ) &&
				defaultValue == null
		) {
			String message =
				methodLogName + " - " +
				"validValueSources [" + getValueSourceString( validValueSources ) + "] " +
				"includes " + getValueSourceString( DEFAULT_VALUE ) + ", but " +
				"defaultValue [" + defaultValue + "] is null.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// When the first value is said to be the default, it must equal defaultValue under
		// equals(). With defaultValue null this test is skipped, but then DEFAULT_VALUE is not
		// among the allowed sources and setActualValue rejects the call.
		if ( actualValueSource == DEFAULT_VALUE && defaultValue !=  null) {
			if ( !(defaultValue.equals(actualValue)) ) {
				String message =
			 		methodLogName + " - " +
					"actualValueSource is " + getValueSourceString(DEFAULT_VALUE) + ", " +
					"but actualValue [" + actualValue + "] and defaultValue [" + defaultValue + "] are not equal.";
				logger.fatal( message );
				throw
			 	new IllegalArgumentException( message );
			}
		}

		this.optionName = optionName;
		this.optionType = optionType;
		this.validValueSources = validValueSources;
		this.commandLineName = commandLineName;
		this.commandLineChar = commandLineChar;
		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
		this.helpText = helpText;

		// Checks the first value with the same rules as any later one, then records it with its
		// source and property file.
		setActualValue( actualValue, actualValueSource, propertyFile );

	}  /* ConfigurationOption( *, *, ... ) */


	int getActualValueSource() {
		String methodLogName = classLogName + "::" + "getActualValueSource()";
		logger.trace( methodLogName );

		return actualValueSource;
	}  /* getActualValueSource() */


	Object getActualValue() {
		String methodLogName = classLogName + "::" + "getActualValue()";
		logger.trace( methodLogName );

		return actualValue;
	}  /* getActualValue() */


	/**
	 * Null unless the value now held came from APPLICATION_PROPERTY.
	 */
	File getPropertyFile() {
		String methodLogName = classLogName + "::" + "getPropertyFile()";
		logger.trace( methodLogName );

		return propertyFile;
	}  /* getPropertyFile() */


	/**
	 * Replaces the value only if every check passes, so a call that throws leaves the old value,
	 * source and file as they were.
	 */
	void setActualValue( Object optionValue, int valueSource, File propertyFile )
		throws IllegalArgumentException
	{
		String methodLogName = classLogName + "::" + "setActualValue()";
		logger.trace( methodLogName );

		// NO_SOURCE counts as a single defined source here, and isValidValueSource accepts it for
		// any mask. The priority check then lets it through only while the held source is also
		// NO_SOURCE.
		if ( !isSingleDefinedValueSource( valueSource ) ) {
			String message =
				methodLogName + " - " +
				"valueSource [" + getValueSourceString( valueSource ) + "] must specify " +
				"a single, defined source.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		if ( !isValidValueSource( valueSource, validValueSources ) ) {
			String message =
				methodLogName + " - " +
				"the specified valueSource [" + getValueSourceString( valueSource ) + "] " +
				"is not a valid value source [" + getValueSourceString( validValueSources ) + "] " +
				"for option [" + optionName + "].";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		if ( !canOverrideValueSource( valueSource, actualValueSource ) ) {
			String message =
				methodLogName + " - " +
				"option [" + optionName + "] has already been set with a value from " +
				"a higher priority source [" + getValueSourceString( actualValueSource ) + "] than " +
				"the specified valueSource [" + getValueSourceString( valueSource ) + "].";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		/* NO_SOURCE requires a null value, every other source a non-null one */
		if ( !((valueSource ==  NO_SOURCE) ^ (optionValue != null)) ) {
			// Reached when the value breaks the null rule: NO_SOURCE with a non-null value gives
			// true^true = false, and COMMAND_LINE with null gives false^false = false. Both are
			// rejected.
			String message =
				methodLogName + " - " +
				"valueSource [" + getValueSourceString( valueSource ) + "] requires optionValue to be" +
				"" + ((valueSource ==  NO_SOURCE) ? "null." : "non-null.");
			logger.fatal( message );
			throw
				new IllegalArgumentException( message );
		}

		/* only APPLICATION_PROPERTY values come with a property file */
		if ( !((valueSource ==  APPLICATION_PROPERTY) ^ (propertyFile == null)) ) {
			// Reached when the file rule is broken. For example, APPLICATION_PROPERTY with a null
			// file gives true^true, and SYSTEM_PROPERTY with a file gives false^false.
			String message =
				methodLogName + " - " +
				"valueSource [" + getValueSourceString( valueSource ) + "] requires propertyFile to be" +
				"" + ((valueSource ==  APPLICATION_PROPERTY) ? "non-null." : "null.");
			logger.fatal( message );
			throw
				new IllegalArgumentException( message );
		}

		// A NO_SOURCE value is null, so there is no type to check.
		if ( valueSource !=  NO_SOURCE ) {
			boolean correctValueDataType = false;
			switch ( optionType ) {
				case STRING:
					correctValueDataType = (optionValue instanceof String);
					break;
				case BOOLEAN:
					correctValueDataType = (optionValue instanceof Boolean);
					break;
				case INTEGER:
					correctValueDataType = (optionValue instanceof Integer);
					break;
				// Not reached for objects built by the constructor, which rejects undefined type
				// codes; optionType is final.
				default:
					String message =
						methodLogName + " - " +
						"invalid optionType [" + getTypeString( optionType ) + "] encountered " +
						"whilst processing configuration option [" + optionName + "].";
					logger.fatal( message );
					throw
						new AssertionError( message );
			}

			if ( !correctValueDataType ) {
				// optionValue is non-null here, because the null rule above was already enforced
				// for any source other than NO_SOURCE.
				String message =
					methodLogName + " - " +
					"optionValue [" + optionValue.getClass().getName() + "][" + getTypeString( optionValue ) + "] does " +
					"not match the value data type [" + getTypeString( optionType ) + "] " +
					"of option [" + optionName + "].";
				logger.fatal( message );
				throw
					new IllegalArgumentException( message );
			}
		}

		// The value and source are assigned together, after all checks, so the recorded source
		// always describes the value held.
		actualValue       = optionValue;
		actualValueSource = valueSource;

		// Assigned even when null, which clears a file left over from an earlier
		// APPLICATION_PROPERTY value.
		this.propertyFile = propertyFile;

		logger.debug(
			methodLogName + " - " +
			"set value [" + optionValue + "]" +
			"[" + getValueSourceString( valueSource ) + "]" +
			( (valueSource ==  APPLICATION_PROPERTY) ?
				"[property file: " + propertyFile + "]" : "" ) +
			" for option [" + optionName + "]."
		);

	}  /* setActualValue( *, *, * ) */


	/**
	 * Returns true for NO_TYPE as well; callers that need a usable type must exclude it
	 * themselves.
	 */
	public static boolean isDefinedOptionType( int optionType ) {
		String methodLogName = classLogName + "::" + "isDefinedOptionType()";
		logger.trace( methodLogName );

		if ( optionType ==    NO_TYPE ||
				optionType ==  STRING ||
				optionType ==  BOOLEAN ||
				optionType ==  INTEGER
		) {
			return true;
		}
		else {
			return false;
		}
	}  /* isDefinedOptionType( * ) */


	/**
	 * Unknown codes print as UNKNOWN(code); for example, 9 gives "UNKNOWN(9)".
	 */
	public static String getTypeString( int optionType )  {
		String methodLogName = classLogName + "::" + "getTypeString(int)";
		logger.trace( methodLogName );

		String result = null;
		switch ( optionType ) {
			case NO_TYPE: {
				result = "NO_TYPE";
				break;
			}
			case STRING: {
				result = "STRING";
				break;
			}
			case BOOLEAN: {
				result = "BOOLEAN";
				break;
			}
			case INTEGER: {
				result = "INTEGER";
				break;
			}
			default: {
				result = "UNKNOWN(" + optionType + ")";
				break;
			}
		}

		return result;
	}  /* getTypeString( * ) */


	/**
	 * Names the type by exact class: null gives NO_TYPE, and any other class gives UNKNOWN with
	 * its full class name, such as "UNKNOWN(java.lang.Long)".
	 */
	public static String getTypeString( Object candidate )  {
		String methodLogName = classLogName + "::" + "getTypeString(Object)";
		logger.trace( methodLogName );

		@SuppressWarnings("unchecked")
		Class type = (candidate == null) ? null : candidate.getClass();
		String result = null;

		if ( type == null ) {
			result = "NO_TYPE";
		}
		else if ( type.equals( String.class ) ) {
			result = "STRING";
		}
		else if ( type.equals( Boolean.class ) ) {
			result = "BOOLEAN";
		}
		else if ( type.equals( Integer.class ) ) {
			result = "INTEGER";
		}
		else {
			result = "UNKNOWN(" + type.getName() + ")";
		}


		return result;
	}  /* getTypeString( * ) */


	/**
	 * True for zero or exactly one known flag. A mix such as 6
	 * (APPLICATION_PROPERTY|SYSTEM_PROPERTY) is false.
	 */
	public static boolean isSingleDefinedValueSource( int sourceBitmask ) {
		String methodLogName = classLogName + "::" + "isSingleDefinedValueSource()";
		logger.trace( methodLogName );

		if (
				sourceBitmask == NO_SOURCE ||
				sourceBitmask == DEFAULT_VALUE ||
				sourceBitmask == APPLICATION_PROPERTY ||
				sourceBitmask == SYSTEM_PROPERTY ||
				sourceBitmask == COMMAND_LINE ||
				sourceBitmask == INTERNAL_CONFIGURATION
		) {
			return true;
		}
		else {
			return false;
		}
	}  /* isSingleDefinedValueSource( * ) */


	/**
	 * Clears the known bits and checks that nothing is left. For example, 33 & ~31 = 32, so the
	 * result is false; any negative mask also fails.
	 */
	public static boolean allValueSourcesDefined( int sourceBitmask ) {
		String methodLogName = classLogName + "::" + "allValueSourcesDefined()";
		logger.trace( methodLogName );

		if ( ( sourceBitmask & (~ALL_SOURCES) ) ==  NO_SOURCE ) {
			return true;
		}
		else {
			return false;
		}
	}  /* allValueSourcesDefined( * ) */


	/**
	 * Joins the names of the set flags with "|", in ascending order. For example, 6 gives
	 * "APPLICATION_PROPERTY|SYSTEM_PROPERTY", and 33 gives "DEFAULT_VALUE|UNKNOWN(32)".
	 */
	public static String getValueSourceString( int sourceBitmask ) {
		String methodLogName = classLogName + "::" + "getValueSourceString()";
		logger.trace( methodLogName );

		String result = "";

		if ( sourceBitmask ==  NO_SOURCE ) {
			result = "NO_SOURCE";
		}
		else {
			boolean useSeparator = false;
			if ( (sourceBitmask & DEFAULT_VALUE) == DEFAULT_VALUE ) {
				result += "DEFAULT_VALUE";
				useSeparator = true;
			}
			if ( (sourceBitmask & APPLICATION_PROPERTY) == APPLICATION_PROPERTY ) {
				result += (useSeparator ? "|" : "") + "APPLICATION_PROPERTY";
				useSeparator = true;
			}
			if ( (sourceBitmask & SYSTEM_PROPERTY) == SYSTEM_PROPERTY ) {
				result += (useSeparator ? "|" : "") + "SYSTEM_PROPERTY";
				useSeparator = true;
			}
			if ( (sourceBitmask & COMMAND_LINE) == COMMAND_LINE ) {
				result += (useSeparator ? "|" : "") + "COMMAND_LINE";
				useSeparator = true;
			}
			if ( (sourceBitmask & INTERNAL_CONFIGURATION) == INTERNAL_CONFIGURATION ) {
				result += (useSeparator ? "|" : "") + "INTERNAL_CONFIGURATION";
				useSeparator = true;
			}
			if ( !(allValueSourcesDefined( sourceBitmask )) ) {
				result += (useSeparator ? "|" : "") + "UNKNOWN("+ ( sourceBitmask & (~ALL_SOURCES) ) + ")";
			}
			else if ( sourceBitmask == ALL_SOURCES ){
				result += " -> " + "ALL_SOURCES";
			}
		}

		return result;
	}  /* getValueSourceString( * ) */


	/**
	 * Throws instead of returning false when either argument has unknown bits or valueSource holds
	 * more than one flag.
	 */
	public static boolean isValidValueSource( int valueSource, int validValueSources ) {
		String methodLogName = classLogName + "::" + "isValidValueSource()";
		logger.trace( methodLogName );

		if ( !allValueSourcesDefined( (valueSource | validValueSources) ) ) {
			String message =
				methodLogName + " - " +
				"valueSource [" + getValueSourceString( valueSource ) + "] " +
				"and validValueSources [" + getValueSourceString( validValueSources ) + "] " +
				"must specify defined value sources.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		if ( !isSingleDefinedValueSource( valueSource ) ) {
			String message =
				methodLogName + " - " +
				"valueSource [" + getValueSourceString( valueSource ) + "] " +
				"may only specify one source.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		// The single flag must be present in the mask. For example, (8, 9) gives 8 and true, while
		// (8, 6) gives 0 and false. NO_SOURCE is accepted for any mask.
		if ( valueSource == NO_SOURCE || (valueSource & validValueSources) == valueSource ) {
			return true;
		}
		else {
			return false;
		}
	}  /* isValidValueSource( *, * ) */


	/**
	 * Both arguments must be single defined sources, or it throws. Priority is the numeric order
	 * of the flags.
	 */
	public static boolean canOverrideValueSource( int newValueSource, int oldValueSource ) {
		String methodLogName = classLogName + "::" + "canOverrideValueSource()";
		logger.trace( methodLogName );

		if ( !allValueSourcesDefined( (newValueSource | oldValueSource) ) ) {
			String message =
				methodLogName + " - " +
				"newValueSource [" + getValueSourceString( newValueSource ) + "] " +
				"and oldValueSource [" + getValueSourceString( oldValueSource ) + "] " +
				"must specify defined value sources.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

		if ( isSingleDefinedValueSource( newValueSource ) && isSingleDefinedValueSource( oldValueSource ) ) {
			// Uses >= so a value from the same source may replace the one held. For example,
			// SYSTEM_PROPERTY (4) over APPLICATION_PROPERTY (2) is allowed, but
			// APPLICATION_PROPERTY over COMMAND_LINE (8) is not.
			if ( newValueSource >= oldValueSource ) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			String message =
				methodLogName + " - " +
				"newValueSource [" + getValueSourceString( newValueSource ) + "] and " +
				"oldValueSource [" + getValueSourceString( oldValueSource ) + "] " +
				"may only specify one source each.";
			logger.fatal( message );
			throw
			new IllegalArgumentException( message );
		}

	}  /* canOverrideValueSource( *, * ) */


}  /* class ConfigurationOption */
