package org.renvivel.util.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.renvivel.util.filesystem.FileSystemOperations;
import org.renvivel.util.misc.WrappedString;

/**
 * Handles all operations related to property file management. This class handles
 * operations on both application-specific property files and system properties.
 * <p>
 * This class incorporates logging using log4j. <i>Note:</i> properties loaded
 * using these methods will adhere to the following:
 * <ul>
 * <li>Only {@link ConfigurationOption}s accepting the proper {@link
 * ConfigurationOption#APPLICATION_PROPERTY} or {@link
 * ConfigurationOption#SYSTEM_PROPERTY} sources will be
 * specifiable via property files.
 * <li>Options specified using a more valid property file or value source will
 * override values provided by previous property files or sources.
 * <li>Any options not found to exist in the specified property file will retain
 * the property value specified in the previous properties.
 * <li>System properties will <i>not</i> automatically be included into a
 * configuration; this must be requested specifically.
 * </ul>
 */

final class PropertyHandler {
  // Class variables.
  /**
   * Logger for this class.
   */
  static final Logger logger = Logger.getLogger(PropertyHandler.class);

  /**
   * Class name for logging purposes.
   */
  private static final String classLogName = "PropertyHandler";

  /**
   * Because this class only contains static methods, this constructor should
   * <i>never</i> be called.
   */
  private PropertyHandler() {
    // The constructor only logs. All entry points are static, and the private constructor keeps
    // instances from being created outside this class.
    String methodLogName = classLogName + "::" + "PropertyHandler()";
    logger.trace(methodLogName);
  }

  /**
   * Loads an application-specific property file.
   *
   * @param propertyFile
   *          property file to be loaded. Cannot be null.
   * @param configuration
   *          configuration loading the properties into. Cannot be null.
   * @throws NullPointerException
   *           if any argument is null.
   * @return whether the property file was successfully loaded or not. If false,
   *         the state of the configuration is undefined, and its setup should
   *         be redone.
   */
  static boolean loadApplicationProperties(File propertyFile, Configuration configuration) throws NullPointerException {
    String methodLogName = classLogName + "::" + "loadApplicationProperties()";
    logger.trace(methodLogName);

    if (propertyFile == null || configuration == null) {
      String msg = methodLogName + " - propertyFile [" + propertyFile
                   + "] and configuration [" + configuration + "] must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }

    FileInputStream fis;
    try {
      // Catching Exception also covers a SecurityException, as well as a missing or unreadable
      // file.
      fis = new FileInputStream(propertyFile);
    } catch (Exception e) {
      logger.error(methodLogName + " - unable to open property file [" + propertyFile + "].");
      return false;
    }
    Properties properties = new Properties();
    try {
      // Properties.load(InputStream) reads the stream as ISO 8859-1. If opening or reading fails,
      // false is returned before any option is changed.
      properties.load(fis);
    } catch (Exception e) {
      logger.error(methodLogName + " - unable to load properties from file [" + propertyFile + "].");
      return false;
    } finally {
      try {
        // Runs on success and on failure, so the stream is always closed once it has been opened.
        fis.close();
      } catch (IOException e) {
        // Nothing useful can be done if closing fails.
      }
    }

    return loadProperties(properties, ConfigurationOption.APPLICATION_PROPERTY, propertyFile, configuration);
  }

  /**
   * Loads system properties.
   *
   * @param configuration
   *          configuration loading the properties into. Cannot be null.
   * @throws NullPointerException
   *           if any argument is null.
   * @return whether the property file was successfully loaded or not. If false,
   *         the state of the configuration is undefined, and its setup should
   *         be redone.
   */
  static boolean loadSystemProperties(Configuration configuration) throws NullPointerException {
    String methodLogName = classLogName + "::" + "loadSystemProperties()";
    logger.trace(methodLogName);

    if (configuration == null) {
      String msg = methodLogName + " - configuration must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }

    // This is the live system property set, so values set at run time before this call are
    // included.
    Properties systemProperties = System.getProperties();

    return loadProperties(systemProperties, ConfigurationOption.SYSTEM_PROPERTY, null, configuration);
  }

  /**
   * Loads properties explicitly passed in.
   *
   * @param properties
   *          properties to be loaded. Cannot be null.
   * @param configuration
   *          configuration loading the properties into. Cannot be null.
   * @throws NullPointerException
   *           if any argument is null.
   * @return whether the property file was successfully loaded or not. If false,
   *         the state of the configuration is undefined, and its setup should
   *         be redone.
   */
  static boolean loadProperties(Properties properties, Configuration configuration) throws NullPointerException {
    String methodLogName = classLogName + "::" + "loadProperties(Properties, Configuration)";
    logger.trace(methodLogName);

    if (properties == null || configuration == null) {
      String msg = methodLogName + " - properties [" + properties
                   + "] and configuration [" + configuration + "] must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }

    // Properties passed in explicitly are tagged with their own source, so the override rules
    // apply to them like any other source.
    return loadProperties(properties, ConfigurationOption.VALID_VALUE_SOURCE_UNSPECIFIED_PROPERTY, null, configuration);
  }

  /**
   * Loads the value sourced properties into the specified configuration from
   * the given properties object.
   * <p>
   * The properties will be loaded in the following manner:
   * <ul>
   * <li>only those parameter settings with appropriate valid value sources will
   * be recognised (should always be met if being called properly)
   * <li>only those parameters whose current value source can be overridden by
   * {@code valueSource} will be set.
   * <li>those properties that don't exist will be skipped.
   * <li>the values will be assigned using their string representation, after
   * removing trailing and leading whitespace.
   * </ul>
   *
   * @param properties
   *          properties from which the action will be performed.
   * @param valueSource
   *          specifies from what source the properties came; used to decide
   *          whether properties have been found at the appropriate locations
   *          (should always be true if being called properly). Should be one of
   *          the following values:
   *          <ul>
   *          <li>{@link ConfigurationOption#APPLICATION_PROPERTY}
   *          <li>{@link ConfigurationOption#SYSTEM_PROPERTY}
   *          <li>{@link ConfigurationOption#VALID_VALUE_SOURCE_UNSPECIFIED_PROPERTY}
   *          </ul>
   * @param propertyFile
   *          file from which the properties come; used only if {@code
   *          valueSource} represents a property file option.
   * @param configuration
   *          configuration performing the actions. Cannot be null.
   * @throws IllegalArgumentException
   *           if an invalid {@code valueSource} is specified.
   * @throws NullPointerException
   *           if any one of {@code properties} or {@code configuration} is
   *           null.
   * @return whether the property file was successfully loaded or not. If false,
   *         the state of the configuration is undefined, and its setup should
   *         be redone.
   */
  private static boolean loadProperties(Properties properties, int valueSource,
                                        File propertyFile, Configuration configuration)
    throws IllegalArgumentException, NullPointerException {

    String methodLogName = classLogName + "::" + "loadProperties(Properties, int, File, Configuration)";
    logger.trace(methodLogName);

    if (properties == null || configuration == null) {
      String msg = methodLogName + " - properties [" + properties
                   + "] and configuration [" + configuration + "] must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }

    // Check valueSource parameter.
    final int acceptableValueSources = ConfigurationOption.APPLICATION_PROPERTY
                                       | ConfigurationOption.SYSTEM_PROPERTY
                                       | ConfigurationOption.VALID_VALUE_SOURCE_UNSPECIFIED_PROPERTY;
    // The mask test alone only asks for overlap with an acceptable source, so a value carrying an
    // acceptable bit plus others would pass it. isSingleDefinedValueSource must also hold before
    // any option is touched.
    if ((valueSource & acceptableValueSources) == 0 || !ConfigurationOption.isSingleDefinedValueSource(valueSource)) {
      String msg = methodLogName + " - valueSource ["
                   + ConfigurationOption.getValueSourceString(valueSource)
                   + "] must be one of: "
                   + ConfigurationOption.getValueSourceString(acceptableValueSources)
                   + ".";
      logger.fatal(msg);
      throw new IllegalArgumentException(msg);
    }
    logger.debug(methodLogName + " - loading properties.");
    // Only options selected for this source are iterated. Properties with names matching no
    // selected option are ignored.
    Map<String, ConfigurationOption> optionMap = configuration.getSelectedOptionMap(valueSource);
    Iterator<ConfigurationOption> optionIterator = optionMap.values().iterator();
    ConfigurationOption currentOption = null;
    String propertyValue = null;
    Object optionValue = null;
    while (optionIterator.hasNext()) {
      currentOption = optionIterator.next();
      // Skip options already set from a higher priority value source.
      if (!ConfigurationOption.canOverrideValueSource(valueSource,
                                                      currentOption.getActualValueSource())) {
        // Because of this skip, the order in which sources are loaded does not decide the winner.
        // A lower priority source loaded later never replaces a value already set by a higher
        // priority one.
        logger.debug(methodLogName + " - ignoring option [" + currentOption.optionName
                     + "] which already has a higher priority ["
                     + ConfigurationOption.getValueSourceString(currentOption.getActualValueSource())
                     + "] value than [" + ConfigurationOption.getValueSourceString(valueSource)
                     + "].");
        continue;
      }
      // A property that is present but empty is not null. It is still applied: an empty string,
      // false, or a parse failure for integers. Only an absent key leaves the option with its
      // previous value and source.
      propertyValue = properties.getProperty(currentOption.propertyName);
      if (propertyValue == null) {
        logger.debug(methodLogName + " - these properties do not provide a value for option ["
                     + currentOption.optionName + "].");
        continue;
      }
      // Remove leading and trailing whitespace.
      propertyValue = propertyValue.trim();
      // Grab the value, using the correct data type.
      switch (currentOption.optionType) {
        case ConfigurationOption.STRING:
          optionValue = propertyValue;
          break;
        case ConfigurationOption.BOOLEAN:
          // Boolean.valueOf never fails. Only "true", in any letter case, gives true, so "yes",
          // "1" or an empty value silently becomes false.
          optionValue = Boolean.valueOf(propertyValue);
          break;
        case ConfigurationOption.INTEGER:
          try {
            // Integer.valueOf rejects decimals, empty text and anything outside the int range. For
            // example, "2147483648" is one past Integer.MAX_VALUE, so it fails here and the whole
            // load fails.
            optionValue = Integer.valueOf(propertyValue);
          } catch (NumberFormatException nfe) {
            logger.error(methodLogName + " - the value [" + propertyValue
                         + "] specified by property [" + currentOption.propertyName
                         + "] from source ["
                         + ConfigurationOption.getValueSourceString(valueSource)
                         + "] could not be parsed [" + nfe.getMessage()
                         + "] as a value of type ["
                         + ConfigurationOption.getTypeString(currentOption.optionType)
                         + "] for option [" + currentOption.optionName + "].");
            // Options handled earlier in this loop have already been given their new values and
            // sources. Returning here leaves the configuration half loaded, which is why callers
            // must redo setup on false.
            return false;
          }
          break;
        default:
          String msg = methodLogName + " - configuration option [" + currentOption.optionName
                       + "] type ["
                       + ConfigurationOption.getTypeString(currentOption.optionType)
                       + "] not recognised.";
          logger.fatal(msg);
          // An unknown option type means the option definitions themselves are inconsistent.
          // AssertionError is not caught here, so it ends the load instead of returning false.
          throw new AssertionError(msg);
      }
      logger.debug(methodLogName + " - setting option [" + currentOption.optionName
                   + "] from property [" + currentOption.propertyName
                   + "].");
      // propertyFile is null for system and explicitly passed properties. It is only meaningful
      // when valueSource is APPLICATION_PROPERTY.
      currentOption.setActualValue(optionValue, valueSource, propertyFile);
    }

    logger.debug(methodLogName + " - all relevant properties successfully loaded.");
    return true;
  }

  /**
   * Prints the system property help message to the terminal.
   *
   * @param configuration
   *          configuration to use for generating the message. Cannot be null.
   * @throws NullPointerException
   *           if {@code configuration} is null.
   */
  static void printSystemPropertyHelpMessage(Configuration configuration) throws NullPointerException {
    String methodLogName = classLogName + "::" + "printSystemPropertyHelpMessage()";
    logger.trace(methodLogName);

    if (configuration == null) {
      String msg = methodLogName + " - configuration must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }
    logger.debug(methodLogName + " - printing system property help message to standard output.");

    Map<String, ConfigurationOption> optionMap = configuration.getSelectedOptionMap(ConfigurationOption.SYSTEM_PROPERTY);
    Iterator<ConfigurationOption> optionMapIterator = optionMap.values().iterator();

    // Stores the system property options in string after proper formatting.
    // Options that can only be set as system properties are mandatory; the
    // others go into the additional group.
    TreeSet<String> mandatorySet = new TreeSet<>();
    // The sets are keyed on the whole formatted text, which starts with the property name followed
    // by "=". Since '.' sorts before '=', "a.b=" is listed before "a=". Two options producing
    // identical text are printed once.
    TreeSet<String> additionalSet = new TreeSet<>();
    // Current option being processed.
    ConfigurationOption currentOption = null;
    // Holds the option text when constructing it.
    String currentText = null;
    String parameterTypeString = null;
    while (optionMapIterator.hasNext()) {
      currentOption = optionMapIterator.next();
      currentText = "";
      currentText += currentOption.propertyName + "=";
      switch (currentOption.optionType) {
        case ConfigurationOption.STRING:
        case ConfigurationOption.INTEGER:
          currentText += ConfigurationOption.getTypeString(currentOption.optionType) + "\n";
          break;
        case ConfigurationOption.BOOLEAN:
          currentText += "true|false\n";
          break;
        default:
          String msg = methodLogName + " - configuration option [" + currentOption.optionName
                       + "] type ["
                       + ConfigurationOption.getTypeString(currentOption.optionType)
                       + "] not recognised.";
          logger.fatal(msg);
          throw new AssertionError(msg);
      }

      // Print out default value if it has one.
      if (ConfigurationOption.isValidValueSource(ConfigurationOption.DEFAULT_VALUE, currentOption.validValueSources)) {
        currentText += new WrappedString("  ", "Default value [" + currentOption.defaultValue
                                                 + "].")
                       + "\n";
      }
      // Print help text if we have it.
      if (!currentOption.helpText.equals("")) {
        currentText += new WrappedString("    ", currentOption.helpText) + "\n";
      }

      // Only an option whose sole valid source is SYSTEM_PROPERTY counts as mandatory. Any extra
      // valid source, such as DEFAULT_VALUE, moves it to the additional group.
      if (currentOption.validValueSources == ConfigurationOption.SYSTEM_PROPERTY) {
        mandatorySet.add(currentText);
        continue;
      }
      additionalSet.add(currentText);
    }

    // Print out properties in mandatorySet and additionalSet.
    boolean mandatoryProperties = !mandatorySet.isEmpty();
    boolean additionalProperties = !additionalSet.isEmpty();

    System.out.print("SYSTEM PROPERTIES");
    // With no options at all, only the title and this note are printed.
    if (!mandatoryProperties && !additionalProperties) {
      System.out.print(": this application has no system properties.");
    }
    System.out.print("\n\n");
    if (mandatoryProperties) {
      System.out.print("Mandatory properties:\n\n");
      Iterator<String> mandatoryIterator = mandatorySet.iterator();
      while (mandatoryIterator.hasNext()) {
        System.out.print(mandatoryIterator.next() + "\n");
      }
    }
    if (additionalProperties) {
      // The group subheading only appears when both groups are non-empty. A single group is
      // printed without a heading.
      if (mandatoryProperties) {
        System.out.print("Additional properties:\n\n");
      }
      Iterator<String> additionalIterator = additionalSet.iterator();
      while (additionalIterator.hasNext()) {
        System.out.print(additionalIterator.next() + "\n");
      }
    }
    logger.debug(methodLogName + " - successfully printed system property help message to standard output.");
  }

  /**
   * Generates a template property file
   *
   * @param outputFile
   *          file to store the template property file. Cannot be null.
   * @param configuration
   *          configuration to generate the property file from. Cannot be null.
   * @throws NullPointerException
   *           if any argument is null.
   * @return whether the template property file was successfully generated. If
   *         false, no file was generated.
   */
  static boolean createTemplatePropertyFile(File outputFile,
                                            Configuration configuration)
    throws NullPointerException {

    String methodLogName = classLogName + "::" + "createTemplatePropertyFile()";
    logger.trace(methodLogName);

    if (outputFile == null || configuration == null) {
      String msg = methodLogName + " - outputFile [" + outputFile
                   + "] and configuration [" + configuration + "] must not be null.";
      logger.fatal(msg);
      throw new NullPointerException(msg);
    }

    // An existing file is never overwritten. The method returns false before any text is built.
    if (FileSystemOperations.exists(outputFile)) {
      logger.error(methodLogName + " - file [" + outputFile
                   + "] already exists.");
      return false;
    }
    logger.debug(methodLogName + " - generating template property file [" + outputFile
                 + "].");

    Map<String, ConfigurationOption> optionMap = configuration.getSelectedOptionMap(ConfigurationOption.APPLICATION_PROPERTY);
    Iterator<ConfigurationOption> optionIterator = optionMap.values().iterator();

    // Stores the property file options in string after proper formatting.
    // Options that can only be set in a property file are mandatory; the
    // others go into the additional group.
    TreeMap<String, String> mandatoryMap = new TreeMap<>();
    TreeMap<String, String> additionalMap = new TreeMap<>();
    // Current option being processed.
    ConfigurationOption currentOption = null;
    // Holds the option text when constructing it.
    String currentText = null;
    while (optionIterator.hasNext()) {
      currentOption = optionIterator.next();
      currentText = "";
      // Options that cannot come from a property file are left out of the template.
      if (!ConfigurationOption.isValidValueSource(ConfigurationOption.APPLICATION_PROPERTY, currentOption.validValueSources)) {
        logger.debug(methodLogName + " - ignoring non-property file option [" + currentOption.optionName
                     + "].");
        continue;
      }
      // Add help text.
      if (!currentOption.helpText.equals("")) {
        currentText += currentOption.helpText + "\n\n";
      }
      // Print out default value if it has one.
      if (ConfigurationOption.isValidValueSource(ConfigurationOption.DEFAULT_VALUE, currentOption.validValueSources)) {
        // The default is shown only when DEFAULT_VALUE is among the option's valid sources. It is
        // placed before the property line so that it reads as part of that option's description.
        currentText += "Default value [" + currentOption.defaultValue + "].\n\n";
      }
      currentText += currentOption.propertyName + "=";
      switch (currentOption.optionType) {
        case ConfigurationOption.STRING:
        case ConfigurationOption.INTEGER:
          currentText += ConfigurationOption.getTypeString(currentOption.optionType);
          break;
        case ConfigurationOption.BOOLEAN:
          currentText += "true|false";
          break;
        default:
          String msg = methodLogName + " - configuration option [" + currentOption.optionName
                       + "] type ["
                       + ConfigurationOption.getTypeString(currentOption.optionType)
                       + "] not recognised.";
          logger.fatal(msg);
          throw new AssertionError(msg);
      }

      // As with the system property help, only an option whose sole valid source is
      // APPLICATION_PROPERTY is mandatory.
      if (currentOption.validValueSources == ConfigurationOption.APPLICATION_PROPERTY) {
        // These maps are keyed on the property name, so here "a" sorts before "a.b", unlike the
        // text-keyed sets in the help message. A second option with the same property name
        // replaces the first entry.
        mandatoryMap.put(currentOption.propertyName, new WrappedString("# ", currentText) + "\n\n");
        continue;
      }
      additionalMap.put(currentOption.propertyName, new WrappedString("# ", currentText) + "\n\n");
    }

    // Append mandatory and non-mandatory properties to the output string.
    boolean mandatoryProperties = !mandatoryMap.isEmpty();
    boolean additionalProperties = !additionalMap.isEmpty();
    // The header lists the application name and version so a generated file can be matched to the
    // application that produced it.
    currentText = "TEMPLATE CONFIGURATION FILE\n\n"
                  + configuration.getString(Configuration.APPLICATION_NAME_OPTION) + " version: "
                  + configuration.getString(Configuration.APPLICATION_VERSION_OPTION)
                  + "\n\n";
    currentText += "This file was generated with all properties commented out.";
    if (!configuration.getString(Configuration.APPLICATION_HELP_HEADER_TEXT_OPTION).equals("")) {
      currentText += "\n\n" + configuration.getString(Configuration.APPLICATION_HELP_HEADER_TEXT_OPTION);
    }
    if (!configuration.getString(Configuration.APPLICATION_HELP_FOOTER_TEXT_OPTION).equals("")) {
      currentText += "\n\n" + configuration.getString(Configuration.APPLICATION_HELP_FOOTER_TEXT_OPTION);
    }
    StringBuffer templateBuffer = new StringBuffer();
    // Every block of text, including the header, is wrapped with the "# " prefix. The template can
    // therefore be loaded as a property file without setting any option.
    templateBuffer.append(new WrappedString("# ", currentText) + "\n\n");
    if (mandatoryProperties) {
      templateBuffer.append(new WrappedString("# ", "MANDATORY PROPERTIES") + "\n\n");
      Iterator<String> mandatoryIterator = mandatoryMap.values().iterator();
      while (mandatoryIterator.hasNext()) {
        templateBuffer.append(mandatoryIterator.next());
      }
    }
    if (additionalProperties) {
      if (mandatoryProperties) {
        templateBuffer.append(new WrappedString("# ", "ADDITIONAL PROPERTIES") + "\n\n");
      }
      Iterator<String> additionalIterator = additionalMap.values().iterator();
      while (additionalIterator.hasNext()) {
        templateBuffer.append(additionalIterator.next());
      }
    }

    // If this write fails, false is returned and no success is logged.
    if (!FileSystemOperations.writeStringToFile(templateBuffer.toString(), false, outputFile)) {
      logger.error(methodLogName + " - unable to write template property file [" + outputFile
                   + "].");
      return false;
    }
    logger.debug(methodLogName + " - successfully generated template property file [" + outputFile
                 + "].");
    return true;
  }
}
