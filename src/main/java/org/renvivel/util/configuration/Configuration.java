package org.renvivel.util.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.util.misc.WrappedString;

/**
 * Configuration holds the configuration options of an application. The options
 * are defined through meta-configuration and their values can be taken from
 * the meta-configuration defaults, application property files, system
 * properties, the command line or be set programmatically.
 *
 * Typical usage:
 *
 * - construct the Configuration with the path of the meta-configuration file;
 *
 * - load system and application properties and parse the command line;
 *
 * - call checkConfiguration() to verify that all options have a value.
 */
public class Configuration
{
    // LOGGING:
    // Log4j is used directly for logging in the Configuration class.
    static final Logger logger = Logger.getLogger(Configuration.class);
    private static final String classLogName = "Configuration";

    // The names of the options that MetaConfigurator fills from the
    // application's meta-properties.
    public static final String APPLICATION_NAME_OPTION = "application.name";
    /**
     * logVersionMessage() and printVersionMessage() read this option and the name option with
     * getString(). Both must hold String values by then, or those calls throw
     * IllegalArgumentException.
     */
    public static final String APPLICATION_VERSION_OPTION = "application.version";
    public static final String APPLICATION_HELP_HEADER_TEXT_OPTION = "application.help.header.text";
    public static final String APPLICATION_HELP_FOOTER_TEXT_OPTION = "application.help.footer.text";

    // CLASS DATA MEMBERS:
    //////////////////////

    // We use a Map to store the configuration options. The exposed Map is
    // unmodifiable, which prevents new options being inserted (except through
    // the restricted addOption() method) but it is still possible to change
    // values of these pre-defined options.
    /**
     * Signals whether the construction of the Configuration is complete.
     */
    private boolean constructionComplete;
    /**
     * A HashMap gives no iteration order, so the loops over the options visit them in no fixed
     * order. logConfiguration() sorts its lines before writing them.
     */
    private HashMap<String, ConfigurationOption> modifiableConfigurationMap
        = new HashMap<String, ConfigurationOption>();
    /**
     * This read-only view wraps the HashMap itself, not a snapshot. The constructor later drops
     * its own field reference to the HashMap, but the view keeps the map alive. Every option added
     * during meta-configuration stays readable here, while this class has no way left to add more.
     */
    private final Map<String, ConfigurationOption> configurationMap
        = Collections.unmodifiableMap(modifiableConfigurationMap);

    // The internal storage space for the command line arguments remaining once
    // processing is complete.
    private boolean commandLineParsed;
    private ArrayList<String> modifiableRemainingCommandLineArgumentList
        = new ArrayList<String>();
    /**
     * Same pattern as the option map: a read-only view over the list, which still holds the
     * arguments after the modifiable field is set to null. Until
     * setRemainingCommandLineArguments() runs, it is empty.
     */
    private final List<String> remainingCommandLineArgumentList
        = Collections.unmodifiableList(modifiableRemainingCommandLineArgumentList);

    // CONSTRUCTORS:
    ////////////////

    /**
     * Construct a Configuration and meta-configure it from the specified
     * meta-configuration file.
     *
     * @param  metaConfigurationFilePath  Path of the meta-configuration file.
     *
     * @throws NullPointerException       When unable to find or read the meta-
     *                                    configuration file.
     *
     * @throws MetaConfigurationError     When a meta-configuration error occurs.
     */
    protected Configuration(String metaConfigurationFilePath)
        throws NullPointerException, MetaConfigurationError
    {
        // Each method prefixes its log lines and exception messages with this name, so a fatal log
        // entry and the text of the exception thrown right after it match.
        final String methodLogName = "Configuration::Configuration()";
        logger.trace(methodLogName);

        // Invoke MetaConfigurator to set up this instance.
        logger.debug(methodLogName + " - commencing meta-configuration.");

        // MetaConfigurator adds options through addOption(). That works only while
        // constructionComplete is still false and the modifiable map field is still set, and both
        // change only after this call returns. If this call throws, the constructor aborts and no
        // half-built Configuration is returned.
        MetaConfigurator.metaConfigure(this, metaConfigurationFilePath);

        // Remove the reference to the modifiable configuration option map.
        // This way, no further configuration option can be added.
        modifiableConfigurationMap = null;

        // Set only after meta-configuration has succeeded. From here on, addOption() refuses every
        // call.
        this.constructionComplete = true;

        logger.debug(methodLogName + " - meta-configuration complete.");
    }

    // PACKAGED INSTANCE METHODS:
    /////////////////////////////

    // Add a ConfigurationOption option to this Configuration. Throws IllegalStateException
    // when Configuration construction is complete, MetaConfigurationError when an option
    // with the same name has already been added to the Configuration and
    // NullPointerException if passed a null reference.
    //
    // @param  option                A ConfigurationOption to be added.
    //
    // @throws IllegalStateException When attempting to add options to an already
    //                               built configuration.
    //
    // @throws MetaConfigurationError    When attempting to add an already existing
    //                               option.
    //
    // @throws NullPointerException  When option is null.
    final void addOption(ConfigurationOption option)
        throws IllegalStateException, MetaConfigurationError, NullPointerException
    {
        final String methodLogName = "Configuration::addOption()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        // Do not accept null option.
        if(option == null)
        {
            message = methodLogName + " - option must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // Do not accept additions once construction is complete.
        if(constructionComplete)
        {
            // Keep this check ahead of the duplicate check below. Once the constructor finishes,
            // the modifiable map field is null, so a late call that reached containsKey would fail
            // with a NullPointerException instead of this IllegalStateException.
            message = methodLogName + " - this method can only be called at construction time.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }

        // Do not accept options with already existing names.
        if(modifiableConfigurationMap.containsKey(option.optionName))
        {
            message = methodLogName + " - option [" + option.optionName
                      + "] rejected as a duplicate.";
            logger.fatal(message);
            throw new MetaConfigurationError(message);
        }

        // Add the new option to the modifiable configurationMap.
        modifiableConfigurationMap.put(option.optionName, option);
    }

    // Return true if the construction of this Configuration is complete.
    final boolean constructionComplete()
    {
        final String methodLogName = "Configuration::constructionComplete()";
        logger.trace(methodLogName);

        return constructionComplete;
    }

    /**
     * Construct a Map containing all configuration options from this Configuration
     * which are available for some of the specified valueSources. Undefined value
     * sources cause the method to throw IllegalArgumentException.
     *
     * @param  valueSources           A bitmask describing value sources.
     *
     * @return                        A Map<String, ConfigurationOption> containing
     *                                pairs (option identifier, ConfigurationOption
     *                                instance) of these options which are enabled
     *                                for some of the possible valueSources defined
     *                                by the valueSources parameter.
     *
     * @throws IllegalArgumentException   Thrown as described.
     */
    final Map<String, ConfigurationOption> getSelectedOptionMap(int valueSources)
        throws IllegalArgumentException
    {
        final String methodLogName = "Configuration::getSelectedOptionMap()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(!ConfigurationOption.allValueSourcesDefined(valueSources))
        {
            message = methodLogName + " - valueSources ["
                      + ConfigurationOption.getValueSourceString(valueSources)
                      + "] must specify defined value sources.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        logger.debug(methodLogName + " - selecting ["
                     + ConfigurationOption.getValueSourceString(valueSources)
                     + "] options.");

        // Construct a Map which will only contain options which comply
        // with the valueSources.
        Map<String, ConfigurationOption> selectedOptions
            = new HashMap<String, ConfigurationOption>();

        // Iterate through our own configurationMap.
        Iterator<ConfigurationOption> configurationMapIterator
            = configurationMap.values().iterator();

        // Placeholder for next ConfigurationOption.
        ConfigurationOption currentOption = null;

        while(configurationMapIterator.hasNext())
        {
            currentOption = configurationMapIterator.next();
            // An option is kept when it shares at least one bit with the requested mask, not only
            // when it allows every requested source. For example, with A, B and C as separate
            // source bits, asking for A | B selects an option whose valid sources are B | C,
            // because the AND leaves the B bit set.
            if((valueSources & currentOption.validValueSources) == 0)
            {
                logger.debug(methodLogName + " - ignoring option ["
                             + currentOption.optionName + "].");
                continue;
            }
            logger.debug(methodLogName + " - "
                         + "selecting option [" + currentOption.optionName + "].");

            // The returned map is new, but it holds the same ConfigurationOption instances as this
            // Configuration, not copies. When no option matches, it is empty rather than null.
            selectedOptions.put(currentOption.optionName, currentOption);
        }

        // All done.
        return selectedOptions;
    }

    // Load application properties from the specified file into the corresponding
    // Configuration options.
    //
    // @param  propertyFile          Application properties file to be loaded.
    //
    // @return                       Boolean success indication.
    protected final synchronized boolean loadApplicationProperties(File propertyFile)
    {
        // Synchronized like the other loaders, setters and typed value lookups, so a load cannot
        // interleave with another synchronized call on this Configuration.
        final String methodLogName = "Configuration::loadApplicationProperties()";
        logger.trace(methodLogName);

        // Implementation of property loading at package level.
        return PropertyHandler.loadApplicationProperties(propertyFile, this);
    }

    // Load system properties into the corresponding Configuration options.
    //
    // @return                       Boolean success indication.
    protected final synchronized boolean loadSystemProperties()
    {
        final String methodLogName = "Configuration::loadSystemProperties()";
        logger.trace(methodLogName);

        // Implementation of property loading at package level.
        return PropertyHandler.loadSystemProperties(this);
    }

    // Load the values of a properties object into the corresponding Configuration
    // options.
    //
    // @param  properties            Properties to be loaded into this Configuration.
    //
    // @return                       Boolean success indication.
    protected final synchronized boolean loadProperties(Properties properties)
    {
        final String methodLogName = "Configuration::loadProperties()";
        logger.trace(methodLogName);

        // Implementation of property loading at package level.
        return PropertyHandler.loadProperties(properties, this);
    }

    // Return true if the command line parsing for this Configuration is complete.
    final boolean commandLineParsed()
    {
        final String methodLogName = "Configuration::commandLineParsed()";
        logger.trace(methodLogName);

        return commandLineParsed;
    }

    // PUBLIC INSTANCE METHODS:
    ///////////////////////////

    // Return a copy of the command line arguments remaining after parsing.
    public final synchronized String[] getRemainingCommandLineArguments()
    {
        final String methodLogName = "Configuration::getRemainingCommandLineArguments()";
        logger.trace(methodLogName);

        String[] remainingCommandLineArguments
            = new String[remainingCommandLineArgumentList.size()];

        // A fresh array sized to the list is filled and returned on each call, so callers can
        // change it without touching the stored arguments. Before the command line has been handed
        // over, the result is an empty array, never null.
        return remainingCommandLineArgumentList.toArray(remainingCommandLineArguments);
    }

    // Sets the remaining command line arguments, which are stored immutably. This
    // method can only be called once per Configuration instance. Throws
    // IllegalStateException if called twice.
    //
    // @param  arguments             Command line arguments which transit into
    //                               the Configuration and are stored immutably.
    //
    // @throws IllegalStateException If this method is called more than once on
    //                               a Configuration instance.
    //
    // @throws NullPointerException  If arguments is null.
    final synchronized void setRemainingCommandLineArguments(String[] arguments)
        throws IllegalStateException, NullPointerException
    {
        final String methodLogName = "Configuration::setRemainingCommandLineArguments()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(arguments == null)
        {
            message = methodLogName + " "
                      + "- arguments must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // parseCommandLine() checks the same flag, so once the arguments are stored neither method
        // can run again on this instance.
        if(commandLineParsed)
        {
            message = methodLogName + " - "
                      + "this method can only be called once per Configuration instance.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }

        // Add the remaining arguments to the object and finalise.
        for(int i = 0; i < arguments.length; i++)
        {
            // Elements are copied one by one, so later changes to the caller's array do not reach
            // the stored list. Null elements are stored as they are, and an empty array still
            // marks the command line as parsed.
            modifiableRemainingCommandLineArgumentList.add(arguments[i]);
        }
        // After this line the list contents are reachable only through the read-only view. The
        // commandLineParsed flag set next stops a second call before it can reach add() on the
        // null field.
        modifiableRemainingCommandLineArgumentList = null;
        commandLineParsed = true;
    }

    // Parse the command line, loading option values corresponding to the arguments
    // into the configuration options. Throws IllegalStateException when the command
    // line has already been parsed.
    //
    // @param  arguments             String[] containing the command line
    //                               parameters having been passed to this
    //                               program.
    //
    // @return                       Boolean success indication.
    //
    // @throws IllegalStateException If the command line has already been parsed
    //                               for this Configuration instance.
    protected final synchronized boolean parseCommandLine(String[] arguments)
        throws NullPointerException
    {
        final String methodLogName = "Configuration::parseCommandLine()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        // This only guards entry. The flag is set only by setRemainingCommandLineArguments(), so a
        // second parse is refused only after the remaining arguments have been stored.
        if(commandLineParsed)
        {
            message = methodLogName + " - this method can only "
                      + "be called once per Configuration instance.";
            logger.fatal(message);
            throw new IllegalStateException(message);
        }

        return CommandLineHandler.parseCommandLine(arguments, this);
    }

    // Check the configuration. Logs an error for each configuration option which
    // does not have a value and returns false if there is any such option.
    //
    // @return                       Boolean success indication.
    //
    // @throws AssertionError        Thrown if an option has a value source
    //                               assigned to it but no value, or a value
    //                               but no value source.
    protected synchronized boolean checkConfiguration()
    {
        final String methodLogName = "Configuration::checkConfiguration()";
        logger.trace(methodLogName);

        int unsetOptions = 0;

        logger.debug(methodLogName + " - checking configuration options.");

        // Iterate through all configuration options encapsulated by this Configuration.
        Iterator<ConfigurationOption> configurationMapIterator
            = configurationMap.values().iterator();

        // Placeholder for next ConfigurationOption.
        ConfigurationOption currentOption = null;

        // Every option must keep this rule: its value is null exactly when its value source is
        // NO_SOURCE. The XOR below is true only when one side is set without the other. That case
        // is raised as an AssertionError, not counted as an unset option.
        while(configurationMapIterator.hasNext())
        {
            // Get the next option in the Map and check it.
            currentOption = configurationMapIterator.next();

            // Allowed: either both a value and a value source, or neither of them.
            boolean
                nullValueAssigned       = currentOption.getActualValue()       == null,
                nullValueSourceAssigned = currentOption.getActualValueSource() == ConfigurationOption.NO_SOURCE;

            // Verify that the value / value source assignment is consistent.
            if(nullValueAssigned ^ nullValueSourceAssigned)
            {
                // We have an assertion error because of a programming problem.
                final String message = methodLogName + " - value source ["
                    + ConfigurationOption.getValueSourceString
                    (
                        currentOption.getActualValueSource()
                    )
                    + "] and value ["
                    + currentOption.getActualValue()
                    + "] are mismatched for option [" + currentOption.optionName
                    + "].";
                logger.fatal(message);
                throw new AssertionError(message);
            }

            // Check the value.
            if(currentOption.getActualValue() == null)
            {
                // Only options without a value reach here. Each one is logged and counted, and the
                // loop goes on, so all unset options are reported in one run. The ternary writes
                // "source: " when exactly one value source is allowed and "sources: " otherwise.
                logger.error(methodLogName + " - option ["
                             + currentOption.optionName
                             + "] has not been properly set. It can be set from the following source"
                             + ((ConfigurationOption.isSingleDefinedValueSource(currentOption.validValueSources))
                                ? ": "
                                : "s: ")
                             + ConfigurationOption.getValueSourceString(currentOption.validValueSources)
                             + ".");
                unsetOptions ++;
                continue;
            }

            // The option has been set.
            logger.debug(methodLogName + " - option ["
                         + currentOption.optionName
                         + "] has been set from a valid source ["
                         + ConfigurationOption.getValueSourceString(currentOption.getActualValueSource())
                         + "].");
        }

        if(unsetOptions == 0)
        {
            logger.debug(methodLogName + " - all configuration options successfully checked.");
        }
        else
        {
            // Produces for instance "1 configuration option has not been properly set." or "3
            // configuration options have not been properly set.".
            logger.error(methodLogName + " - "
                          + unsetOptions
                          + " configuration option"
                          + ((unsetOptions == 1) ? " has" : "s have")
                          + " not been properly set.");
        }
        // True only when every option has a value; a Configuration with no options also passes.
        return (unsetOptions == 0 ? true : false);
    }

    // Log the current configuration at logLevel level, leaving out the mandatory
    // meta-configuration properties. Throws NullPointerException if logLevel is null.
    //
    // @param  logLevel              A valid log level for this logging system.
    //
    // @throws NullPointerException  When logLevel is null.
    //
    // @throws AssertionError        Thrown when the value source of a
    //                               configuration option is not recognised.
    protected synchronized void logConfiguration(Level logLevel)
        throws NullPointerException
    {
        final String methodLogName = "Configuration::logConfiguration()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(logLevel == null)
        {
            message = methodLogName + " - logLevel must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        logger.log(logLevel, methodLogName + " - configuration options are set as follows:");

        // Copy all the configuration options of this Configuration.
        final HashMap<String, ConfigurationOption>
            optionMap = new HashMap<String, ConfigurationOption>(configurationMap);

        // Remove the mandatory meta-configuration properties.
        Iterator<String> redundantPropertyIterator
            = MetaConfigurator.mandatoryMetaConfigurationProperties.iterator();
        while(redundantPropertyIterator.hasNext())
        {
            // Removal works on the copy only, so the meta-configuration options stay in this
            // Configuration and remain readable through the getters. Removing a name that is not
            // present does nothing.
            optionMap.remove(redundantPropertyIterator.next());
        }

        // Prepare to iterate through the option Map one by one.
        Iterator<ConfigurationOption>   optionMapIterator;
        optionMapIterator = optionMap.values().iterator();
        // TreeSet orders the lines by String natural order, which is case sensitive; for example
        // "Zeta" sorts before "alpha". Each line starts with its option name, which is unique
        // among the map keys, so no two lines collapse into one.
        TreeSet<String>                 messageSet = new TreeSet<String>();
        ConfigurationOption currentOption  = null;
        String logMessage;

        // Iterate through all options and collect output strings. These are
        // subsequently sorted in increasing order (case sensitive).
        while(optionMapIterator.hasNext())
        {
            // Get the new option from the iterator.
            currentOption = optionMapIterator.next();
            // The line starts with the bare option name followed by "]". The "option [" prefix is
            // added when the sorted lines are logged, so the set sorts on the option name itself.
            logMessage = currentOption.optionName + "] type ["
                + ConfigurationOption.getTypeString(currentOption.optionType)
                + "] value [" + currentOption.getActualValue()
                + "] source ["
                + ConfigurationOption.getValueSourceString(currentOption.getActualValueSource())
                + "]";


            // Tailor the output to the source of the current value.
            switch(currentOption.getActualValueSource())
            {

                case ConfigurationOption.NO_SOURCE:
                    // Appended straight after the closing bracket of the source, with no space,
                    // giving "... source [<source>][not set yet].".
                    logMessage += "[not set yet].";
                    break;

                case ConfigurationOption.COMMAND_LINE:
                    logMessage += (" parameter [");
                    boolean   addSeparator = false;

                    // '\0' marks an option with no short flag, and an empty name marks one with no
                    // long flag. With both present the text reads e.g. "parameter [-v /
                    // --verbose].". With only one there is no separator, and with neither it is
                    // "parameter [].".
                    if(currentOption.commandLineChar != '\0')
                    {
                        logMessage += ("-" + currentOption.commandLineChar);
                        addSeparator = true;
                    }
                    if(!currentOption.commandLineName.equals(""))
                    {
                        logMessage += ((addSeparator ? " / " : "") + "--" + currentOption.commandLineName);
                    }
                    logMessage += "].";
                    break;

                case ConfigurationOption.DEFAULT_VALUE:
                // Neither source carries location detail. In this class, INTERNAL_CONFIGURATION is
                // what setValue() and setValueToDefault() record.
                case ConfigurationOption.INTERNAL_CONFIGURATION:
                    logMessage += ".";
                    break;

                case ConfigurationOption.APPLICATION_PROPERTY:
                    logMessage += (" property [") + currentOption.propertyName;
                    logMessage += ("] file [" + currentOption.getPropertyFile() + "].");
                    break;

                case ConfigurationOption.SYSTEM_PROPERTY:
                    logMessage += (" property [") + currentOption.propertyName + "].";
                    break;

                // Reaching here ends the whole method. The header line has already been logged,
                // but none of the collected option lines are, because they are only written after
                // the loop.
                default:
                    // We have an assertion error because of a programming problem.
                    message = methodLogName + " - configuration option [" + currentOption.optionName
                              + "] value source ["
                              + ConfigurationOption.getValueSourceString(currentOption.getActualValueSource())
                              + "] not recognised.";
                    logger.fatal(message);
                    throw new AssertionError(message);
            }

            // Add the message to the set for ordered logging.
            messageSet.add(logMessage);
        }

        // Log the sorted messages.
        final Iterator<String> messageIterator = messageSet.iterator();
        while(messageIterator.hasNext())
        {
            // Restores the "option [" prefix left off when the line was built, so each logged line
            // reads "... - option [name] type [...] ...".
            logger.log(logLevel, methodLogName + " - option [" + messageIterator.next());
        }
        logger.log(logLevel, methodLogName + " - all configuration options logged.");
    }

    // Log the version message at logLevel level.
    //
    // @param  logLevel              Log4j log level at which log messages
    //                               should be sent.
    protected void logVersionMessage(Level logLevel)
    {
        final String methodLogName = "Configuration::logVersionMessage()";
        logger.trace(methodLogName);

        // Simply log a version message.
        logger.log(logLevel,
                   methodLogName + " - "
                   + getString(APPLICATION_NAME_OPTION)
                   + " version: "
                   + getString(APPLICATION_VERSION_OPTION));
    }

    // Print the version message to standard output.
    protected void printVersionMessage()
    {
        final String methodLogName = "Configuration::printVersionMessage()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - printing version message to standard output.");

        // The line ends with "\n", not with the platform line separator that println would use.
        // The WrappedString is turned into text by string concatenation.
        System.out.print((new WrappedString("", getString(APPLICATION_NAME_OPTION)
                                            + " version: "
                                            + getString(APPLICATION_VERSION_OPTION)))
                             + "\n");
    }

    // Print the command line help message to standard output.
    protected void printCommandLineHelpMessage()
    {
        final String methodLogName = "Configuration::printCommandLineHelpMessage()";
        logger.trace(methodLogName);

        CommandLineHandler.printCommandLineHelpMessage(this);
    }

    // Print the system property help message to standard output.
    protected void printSystemPropertyHelpMessage()
    {
        final String methodLogName = "Configuration::printSystemPropertyHelpMessage()";
        logger.trace(methodLogName);

        PropertyHandler.printSystemPropertyHelpMessage(this);
    }

    // Create a template property file for this Configuration. Returns a boolean
    // indicating the success or failure of the output operation.
    protected final boolean createTemplatePropertyFile(File outputFile)
        throws NullPointerException
    {
        final String methodLogName = "Configuration::createTemplatePropertyFile()";
        logger.trace(methodLogName);

        return PropertyHandler.createTemplatePropertyFile(outputFile, this);
    }

    // Option access methods.
    /////////////////////////

    // Return the ConfigurationOption corresponding to optionName. Throws
    // IllegalArgumentException if no such ConfigurationOption exists, and
    // NullPointerException if optionName is null.
    //
    // @param  optionName            Identifier of a ConfigurationOption.
    //
    // @throws NullPointerException  Thrown when the optionName parameter is null.
    //
    // @throws IllegalArgumentException Thrown when the ConfigurationOption
    //                               requested does not exist.
    private final ConfigurationOption getConfigurationOption(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getConfigurationOption()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(optionName == null)
        {
            message = methodLogName + " - optionName must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        logger.debug(methodLogName  + " - option ["
                     + optionName + "] requested.");

        // Simply return the desired ConfigurationOption.
        ConfigurationOption option;
        // A null result can only mean an unknown name, because addOption() never stores a null
        // option.
        option = configurationMap.get(optionName);

        if(option == null)
        {
            message = methodLogName
                      + " - unknown configuration option [" + optionName + "] requested.";

            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        return option;
    }

    // Return the value associated to the specified option for this configuration,
    // cast to the specified type. If the value is not available yet, the method
    // throws an IllegalArgumentException. It also throws this exception if the
    // actual value of the specified option is not an instance of valueType.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @param  valueType             Class limiting the return type of the method.
    //                               Only values of this class or deriving from this
    //                               class may be returned.
    //
    // @throws NullPointerException  When optionName and / or valueType is null.
    //
    // @throws IllegalArgumentException When optionName is unknown to this
    //                               Configuration, the value is not an instance
    //                               of valueType or the value has not been
    //                               defined yet.
    private final synchronized <T> T getConfiguredValue
    (
        String optionName,
        Class<T> valueType
    )
    throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getConfiguredValue()";
        logger.trace(methodLogName);

        logger.debug(methodLogName  + " - value requested for option [" + optionName + "].");

        // The null checks come before the lookup, so a null valueType fails here as well, not only
        // a null name. The debug line above runs first and prints "null" for a missing name.
        if((optionName == null) || (valueType == null))
        {
            final String message = methodLogName + " - optionName [" + optionName
                                   + "] and valueType [" + valueType + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // Retrieve the specified ConfigurationOption instance.
        ConfigurationOption option = getConfigurationOption(optionName);
        // Checking the source first gives the clearer "does not have a value" message. By the rule
        // checked in checkConfiguration(), NO_SOURCE goes with a null value.
        if(option.getActualValueSource() == ConfigurationOption.NO_SOURCE)
        {
            final String message = methodLogName + " - configuration option ["
                                   + optionName + "] does not have a value.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        // Verify type compatibility between the option value and the returned value.
        Object value = option.getActualValue();
        // isInstance() is false for null and true for subclasses. A null value is therefore
        // rejected here, reported as "mapped: null", and a value of a subclass of valueType is
        // accepted.
        if(!valueType.isInstance(value))
        {
            final String message = methodLogName
                                   + " - configuration option [" + optionName
                                   + "] is not mapped to a value of the specified type"
                                   + " [mapped: " + (value == null ? null : value.getClass().getName())
                                   + "][specified: " + valueType.getName() + "].";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        // Return the value of the option as a cast object.
        return valueType.cast(value);
    }

    // Return a String value associated to the specified option for this Configuration.
    // If none was specified, method throws an IllegalArgumentException. It also throws
    // an IllegalArgumentException if the actual value of the specified option is not a
    // String. optionName must not be null.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined or if the
    //                               value for optionName is not a String.
    //                               Or if the value is not defined.
    //
    // @throws NullPointerException  When optionName is null.
    public final String getString(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getString()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getConfiguredValue(optionName, String.class);
    }

    // Return a Boolean value associated to the specified option for this Configuration.
    // If none was specified, method throws an IllegalArgumentException. It also throws
    // an IllegalArgumentException if the actual value of the specified option is not a
    // Boolean. optionName must not be null.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined or if the
    //                               value for optionName is not a Boolean.
    //                               Or if the value is not defined.
    //
    // @throws NullPointerException  When optionName is null.
    public final Boolean getBoolean(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getBoolean()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getConfiguredValue(optionName, Boolean.class);
    }

    // Return an Integer value associated to the specified option for this Configuration.
    // If none was specified, method throws an IllegalArgumentException. It also throws
    // an IllegalArgumentException if the actual value of the specified option is not an
    // Integer. optionName must not be null.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined or if the
    //                               value for optionName is not an Integer.
    //                               Or if the value is not defined.
    //
    // @throws NullPointerException  When optionName is null.
    public final Integer getInteger(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getInteger()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getConfiguredValue(optionName, Integer.class);
    }

    // Default value equivalents of the getConfiguredValue series of methods.
    /////////////////////////////////////////////////////////////////////////

    // Return the default value of the specified option, cast to the specified type.
    // If no default value can be found, the method throws an IllegalArgumentException.
    // It also throws this exception if the default value of the specified option is
    // not an instance of valueType.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @param  valueType             Class limiting the return type of the method.
    //                               Only values of this class or deriving from this
    //                               class may be returned.
    //
    // @throws NullPointerException  When optionName and / or valueType is null.
    //
    // @throws IllegalArgumentException When optionName is unknown to this
    //                               Configuration, the option has no default
    //                               value or the default value is not an
    //                               instance of valueType.
    private final synchronized <T> T getDefaultValue
    (
        String optionName,
        Class<T> valueType
    )
    throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getDefaultValue()";
        logger.trace(methodLogName);

        logger.debug(methodLogName  + " - default value requested for option [" + optionName + "].");

        if((optionName == null) || (valueType == null))
        {
            final String message = methodLogName + " - optionName [" + optionName
                                   + "] and valueType [" + valueType + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // Retrieve the specified ConfigurationOption instance.
        ConfigurationOption option = getConfigurationOption(optionName);
        // Whether a default exists is decided by the DEFAULT_VALUE bit of the valid value sources,
        // not by defaultValue being non-null. If the bit is set but defaultValue is null, the
        // isInstance() check below rejects it.
        if(!ConfigurationOption.isValidValueSource(ConfigurationOption.DEFAULT_VALUE, option.validValueSources))
        {
            final String message = methodLogName + " - configuration option [" + optionName
                                   + "] does not have a default value.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        // Verify type compatibility between the option value and the returned value.
        Object value = option.defaultValue;
        if(!valueType.isInstance(value))
        {
            final String message = methodLogName
                                   + " - configuration option [" + optionName
                                   + "] is not mapped to a value of the specified type"
                                   + " [mapped: " + (value == null ? null : value.getClass().getName())
                                   + "][specified: " + valueType.getName() + "].";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }
        // Return the default value of the option as a cast object.
        return valueType.cast(value);
    }

    // Return a String default value associated to the specified option for this
    // Configuration. If none was specified, method throws an IllegalArgumentException.
    // It also throws an IllegalArgumentException if the default value of the specified
    // option is not a String.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined, if it has
    //                               no default value or if the default value
    //                               for optionName is not a String.
    //
    // @throws NullPointerException  When optionName is null.
    public final String getDefaultString(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getDefaultString()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getDefaultValue(optionName, String.class);
    }

    // Return a Boolean default value associated to the specified option for this
    // Configuration. If none was specified, method throws an IllegalArgumentException.
    // It also throws an IllegalArgumentException if the default value of the specified
    // option is not a Boolean.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined, if it has
    //                               no default value or if the default value
    //                               for optionName is not a Boolean.
    //
    // @throws NullPointerException  When optionName is null.
    public final Boolean getDefaultBoolean(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getDefaultBoolean()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getDefaultValue(optionName, Boolean.class);
    }

    // Return an Integer default value associated to the specified option for this
    // Configuration. If none was specified, method throws an IllegalArgumentException.
    // It also throws an IllegalArgumentException if the default value of the specified
    // option is not an Integer.
    //
    // @param  optionName            Name of a Configuration option for this
    //                               Configuration.
    //
    // @throws IllegalArgumentException If no such option is defined, if it has
    //                               no default value or if the default value
    //                               for optionName is not an Integer.
    //
    // @throws NullPointerException  When optionName is null.
    public final Integer getDefaultInteger(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::getDefaultInteger()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - option [" + optionName + "] requested.");

        return getDefaultValue(optionName, Integer.class);
    }

    // Methods setting option values.
    /////////////////////////////////

    // Programmatically load a value into the configuration. Be warned that you need
    // to know what you're doing when you load values via this service. optionValue
    // cannot be null.
    //
    // @param  optionName            Name of the ConfigurationOption for which
    //                               a value is being set.
    //
    // @param  optionValue           Value to be assigned to option optionName.
    //
    // @throws NullPointerException  When optionName and / or optionValue is null.
    //
    // @throws IllegalArgumentException When optionName is unknown to this Configuration
    //                               or when optionValue cannot be assigned.
    public final synchronized void setValue(String optionName, Object optionValue)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::setValue()";
        logger.trace(methodLogName);

        // A null value is refused because the option would then carry a source without a value,
        // which checkConfiguration() raises as an AssertionError.
        if((optionName == null) || (optionValue == null))
        {
            String message = methodLogName + " - optionName ["
                          + optionName  + "] and optionValue ["
                          + optionValue + "] must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }
        // Get the corresponding ConfigurationOption. Can throw IllegalArgumentException.
        ConfigurationOption option = getConfigurationOption(optionName);

        // Set the new value of the option, marking it as set programmatically.
        option.setActualValue(optionValue, ConfigurationOption.INTERNAL_CONFIGURATION, null);
    }

    // Programmatically set the specified option's value to its default value. Throws
    // an IllegalArgumentException if no such default value exists. optionName cannot
    // be null.
    //
    // @param  optionName            Name of the ConfigurationOption which is being
    //                               set.
    //
    // @throws NullPointerException  When optionName is null.
    //
    // @throws IllegalArgumentException When optionName is unknown to this Configuration.
    //
    // @throws IllegalArgumentException When default value assignment fails since no default
    //                               value exists.
    public final synchronized void setValueToDefault(String optionName)
        throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName = "Configuration::setValueToDefault()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(optionName == null)
        {
            message = methodLogName + " - optionName must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // Get the corresponding ConfigurationOption. Can throw IllegalArgumentException.
        ConfigurationOption option = getConfigurationOption(optionName);

        if(!ConfigurationOption.isValidValueSource(ConfigurationOption.DEFAULT_VALUE,
                                                   option.validValueSources))
        {
            message = methodLogName + " - configuration option [" + optionName
                      + "] does not have a default value.";
            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        // The source is recorded as INTERNAL_CONFIGURATION, not DEFAULT_VALUE.
        // getActualValueSource() and logConfiguration() therefore report the option as set
        // programmatically.
        option.setActualValue(option.defaultValue, ConfigurationOption.INTERNAL_CONFIGURATION, null);
    }

    // Access to specific ConfigurationOption attributes.
    /////////////////////////////////////////////////////

    // Return the valueSources allowed for this option. optionName cannot be null.
    //
    // @param  optionName            Name of the ConfigurationOption for which
    //                               this method is called.
    //
    // @return                       Integer containing a bitmask expressing
    //                               valid value sources for this option.
    //
    // @throws NullPointerException  When optionName is null.
    //
    // @throws IllegalArgumentException When optionName is unknown.
    public final synchronized int getValidValueSources(String optionName)
        throws NullPointerException, IllegalArgumentException
    {
        final String methodLogName = "Configuration::getValidValueSources()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(optionName == null)
        {
            message = methodLogName + " - optionName must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        return getConfigurationOption(optionName).validValueSources;
    }

    // Return true if the valueSource parameter corresponds to a valid value source for the
    // specified option.
    //
    // @param  optionName            Name of the ConfigurationOption for which
    //                               this method is called.
    //
    // @return                       Boolean value telling whether valueSource
    //                               is a valid value source for optionName.
    //
    // @throws NullPointerException  When optionName is null.
    //
    // @throws IllegalArgumentException When optionName is unknown.
    public final synchronized boolean isValidValueSource
    (
        String optionName,
        int valueSource
    )
        throws NullPointerException, IllegalArgumentException
    {
        final String methodLogName = "Configuration::isValidValueSource()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(optionName == null)
        {
            message = methodLogName + " - optionName must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        // The single value source comes first, then the option's bitmask of valid sources.
        return ConfigurationOption.isValidValueSource(valueSource,
                                                      getConfigurationOption(optionName).validValueSources);
    }

    // Return the actual value source of the ConfigurationOption optionName.
    // optionName cannot be null.
    //
    // @param  optionName            Name of the ConfigurationOption for which
    //                               this method is called.
    //
    // @return                       Integer expressing the actual value source
    //                               for optionName.
    //
    // @throws NullPointerException  When optionName is null.
    //
    // @throws IllegalArgumentException When optionName is unknown.
    public final synchronized int getActualValueSource(String optionName)
        throws NullPointerException, IllegalArgumentException
    {
        final String methodLogName = "Configuration::getActualValueSource()";
        logger.trace(methodLogName);

        // Placeholder for error message to be thrown with exceptions.
        final String message;

        if(optionName == null)
        {
            message = methodLogName + " - optionName must not be null.";
            logger.fatal(message);
            throw new NullPointerException(message);
        }

        return getConfigurationOption(optionName).getActualValueSource();
    }

    // Signal whether a value is available for the option. If not, attempting to
    // retrieve it will throw an exception. optionName cannot be null.
    //
    // @param  optionName            Name of the ConfigurationOption for which
    //                               this method is called.
    //
    // @return                       Boolean signalling if the Configuration has
    //                               a value established for this ConfigurationOption.
    //
    // @throws NullPointerException  When optionName is null.
    //
    // @throws IllegalArgumentException When optionName is unknown.
    public final boolean valueAvailable(String optionName)
        throws NullPointerException, IllegalArgumentException
    {
        final String methodLogName = "Configuration::valueAvailable()";
        logger.trace(methodLogName);

        // Not synchronized itself; the lock is taken inside getActualValueSource(). An unknown
        // name throws IllegalArgumentException instead of returning false.
        return ((getActualValueSource(optionName) == ConfigurationOption.NO_SOURCE) ? false : true);
    }
}
