package org.renvivel.util.configuration;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * MetaConfigurator loads the meta-configuration of an application. The
 * meta-configuration includes information about the application's command line, 
 * system and application properties. MetaConfigurator loads these details 
 * via the static method metaConfigure() and stores them in a Configuration.
 * <p>
 * In order to externalise the application's meta-configuration information, MetaConfigurator 
 * uses a file encoded using java.util.Properties [in effect, a typical *.ini file]. 
 * Meta-configuration properties are named using a hierarchical convention as follows:
 * 
 * <pre>
 *   application.name 
 *   application.command 
 *   application.version 
 *   application.help.header.text 
 *   application.help.footer.text
 *   [application option name] .type                (e.g. ["databaseHost" . "type"])
 *   [application option name] .sources
 *   [application option name] .command.line.name
 *   [application option name] .command.line.char
 *   [application option name] .property.name
 *   [application option name] .default.value
 *   [application option name] .help.text
 *   ...
 * </pre>
 * 
 * The following paragraphs define the "meta-properties" (i.e. the properties 
 * employed by MetaConfiguration to describe meta-configuration options) which the application must define:
 * <p>
 * The meta-properties "application.name", "application.command", "application.version", 
 * "application.help.header.text" and "application.help.footer.text" specify the name, name of 
 * the executable command, version number, header text and footer text for the application.
 * These meta-properties are all mandatory; if any of them is missing the MetaConfigurator 
 * cannot construct the meta-configuration and will throw a MetaConfigurationError instead.
 * <p>
 * As discussed previously, the application's option meta-properties are named using the format 
 * <tt>[application option name].[meta-property name]</tt>. The option meta-properties are:
 * <ul>
 * <li>type</li>
 * <li>sources</li>
 * <li>command.line.name</li>
 * <li>command.line.char</li>
 * <li>property.name</li>
 * <li>default.value</li>
 * <li>help.text</li>
 * </ul>
 * The following paragraphs define the format and semantics of each of these properties:
 * <p>
 * Meta-property "type" specifies the type of this option's value. Valid values are 
 * (case-insensitively) "string", "integer" or "boolean".
 * <p>
 * Meta-property "sources" specifies the source(s) which may set the option's value. 
 * Can be any (case-insensitively) one or the following, or a comma-delimited list of some of 
 * the following:
 * <pre>
 *   DefaultValue
 *   ApplicationProperty
 *   SystemProperty
 *   CommandLine
 *   InternalConfiguration
 *   AllSources
 * </pre>
 * <p>
 * Meta-property "command.line.name" indicates the long name of the command line option 
 * for this application option.
 * <p>
 * Meta-property "command.line.char" specifies the single-character short form of the 
 * command line option for this application option. If sources includes "CommandLine", 
 * at least one of "command.line.name" and "command.line.char" is required.
 * <p>
 * Meta-property "property.name" specifies the name of this application option's 
 * property if sources includes either "ApplicationProperty" or "SystemProperty"; 
 * it defaults to the application option name.
 * <p>
 * Meta-property "default.value" specifies the default value for this option; required iff 
 * sources includes "DefaultValue".
 * <p>
 * Meta-property "help.text" specifies the help text for this application option. 
 * This help text should consist of a short sentence describing the run-time semantics 
 * of this application option.
 */
final class MetaConfigurator
{


  /**
   * the Logger to use.
   */
  static final Logger logger = Logger.getLogger(MetaConfigurator.class);

  /**
   * the name of this class, to be used in log methodText entries.
   */
  private static final String classLogName = "MetaConfigurator";


  /**
   * stores the names of the mandatory meta-properties.
   */
  static final List<String> mandatoryMetaConfigurationProperties;
  static{
    final String[] mandatoryMetaConfigurationPropertySuffixes = {
      "application.name",
      "application.command",
      "application.version",
      "application.help.header.text",
      "application.help.footer.text"
    };

    // The list is unmodifiable and fixed in order, which sets the order in which mandatory
    // properties are checked and stored.
    mandatoryMetaConfigurationProperties = Collections.unmodifiableList( Arrays.asList( mandatoryMetaConfigurationPropertySuffixes ) );
  }


  /**
   * stores application option property name suffixes for application option meta-properties.
   */
  private static final List<String> optionMetaConfigurationProperties;
  static{
    final String[] optionMetaConfigurationPropertySuffixes = {
      "type",
      "sources",
      "command.line.name",
      "command.line.char",
      "property.name",
      "default.value",
      "help.text"
    };

    // The order here also sets the order in which propertyNameMap is built, and entry 0 is used as
    // the option marker suffix.
    optionMetaConfigurationProperties = Collections.unmodifiableList( Arrays.asList( optionMetaConfigurationPropertySuffixes ) );
  }


//************************************************************************
// methods - constructors
//************************************************************************

  /**
   * default private constructor; prevents instantiation.
   */
  private MetaConfigurator()
  {

    String methodLogName = classLogName + "::" + "MetaConfigurator()";
    logger.trace( methodLogName );
  }


//************************************************************************
// methods - various
//************************************************************************

  /**
   * load the application's meta-configuration from a named file on the CLASSPATH
   * and store this meta-configuration in the supplied profile. If the supplied 
   * configuration has already been meta-configured, or the meta-configuration 
   * cannot be completed for any reason, a MetaConfigurationError is thrown.
   * 
   * @param configuration the configuration profile to meta-configure.
   * @param metaConfigurationFilePath the file to load the meta-configuration from.
   * @throws NullPointerException if anything is passed a null pointer.
   * @throws MetaConfigurationError if the meta-configuration cannot be loaded or is invalid.
   */
  static void metaConfigure( final Configuration configuration, final String metaConfigurationFilePath )
  throws NullPointerException, MetaConfigurationError
  {

    String methodLogName = classLogName + "::" + "metaConfigure()";
    logger.trace( methodLogName );
    String message = null;

    if( (configuration != null) && (metaConfigurationFilePath != null) )
    {
      // This is checked before the file is opened, so a second call fails without reading anything
      // or adding duplicate options.
      if( configuration.constructionComplete() )
      {
        message = methodLogName + " - this configuration has already been meta-configured.";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }
    }
    else
    {
      message = methodLogName + " - configuration [" + configuration + "] and metaConfigurationFilePath [" + metaConfigurationFilePath + "] must not be null.";
      logger.fatal( message );
      throw new NullPointerException( message );
    }

    logger.debug( methodLogName + " - commencing meta-configuration." );


/*
Load the meta-properties from the specified CLASSPATH resource.
*/
    final InputStream metaConfigurationStream = ClassLoader.getSystemResourceAsStream( metaConfigurationFilePath );

    if( metaConfigurationStream == null )
    {
      message = methodLogName + " - meta-configuration file [" + metaConfigurationFilePath + "] could not be found on the JVM's classpath.";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }

    logger.debug( methodLogName + " - opened meta-configuration file [" + metaConfigurationFilePath + "]." );


/*
Load the meta-configuration properties.
*/
    final Properties metaConfigurationProperties = new Properties();

    try
    {
      metaConfigurationProperties.load( metaConfigurationStream );
    }
    catch( Exception e )
    {
      message = methodLogName + " - meta-configuration properties could not be loaded from file [" + metaConfigurationFilePath + "].";
      logger.fatal( message );
      throw( new MetaConfigurationError( message, e ) );
    }
    finally
    {
      // The stream is closed whether or not loading succeeded. A failed close is only logged, so
      // it neither hides a load error nor stops a load that succeeded.
      try
      {
        metaConfigurationStream.close();
      }
      catch( java.io.IOException e )
      {
        logger.warn( methodLogName + " - could not close meta-configuration file [" + metaConfigurationFilePath + "]." );
      }
    }

    logger.debug( methodLogName + " - loaded meta-configuration properties from file [" + metaConfigurationFilePath + "]." );


/*
Store the mandatory meta-configuration properties in the configuration.
*/
    Iterator<String> mandatoryMetaConfigurationPropertyIterator = mandatoryMetaConfigurationProperties.iterator();
    String currentMandatoryMetaConfigurationProperty = null;
    String propertyValue = null;

    // Mandatory properties are stored before any application option, and they are checked in list
    // order, so the first missing one in that order is the one reported.
    while( mandatoryMetaConfigurationPropertyIterator.hasNext() )
    {
      currentMandatoryMetaConfigurationProperty = mandatoryMetaConfigurationPropertyIterator.next();
      propertyValue = metaConfigurationProperties.getProperty( currentMandatoryMetaConfigurationProperty );

      // Only a missing key fails here. An empty value is stored as it stands, and mandatory values
      // are not trimmed, unlike option values.
      if( propertyValue == null )
      {
        message = methodLogName + " - mandatory property [" + currentMandatoryMetaConfigurationProperty + 
                  " is missing from meta-configuration file [" + metaConfigurationFilePath + "].";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }

      // string option whose valid and actual value source is the default value
      configuration.addOption( new ConfigurationOption( currentMandatoryMetaConfigurationProperty,
                                                        ConfigurationOption.STRING,
                                                        ConfigurationOption.DEFAULT_VALUE,
                                                        ConfigurationOption.DEFAULT_VALUE,
                                                        "",
                                                        '\0',
                                                        "",
                                                        null,
                                                        propertyValue,
                                                        propertyValue,
                                                        "" ) );

      logger.debug( methodLogName + " - mandatory property [" + currentMandatoryMetaConfigurationProperty + "][" + propertyValue + "] stored in configuration." );
    }

    // The count comes from the fixed list, since reaching this point means every mandatory
    // property was found.
    logger.debug( methodLogName + " - " + mandatoryMetaConfigurationProperties.size() + " mandatory meta-configuration propert" + (( mandatoryMetaConfigurationProperties.size() == 1 ) ? "y" : "ies") + " loaded." );


/*
Identify the property names for the application's options.
*/
    final String[] applicationOptions = findOptionPropertyNames( metaConfigurationProperties );


/*
Load the meta-configurations for each of the application's options.
*/
    ConfigurationOption currentOption = null;

    // Each option is fully validated before it is added, so an error stops processing at that
    // option, and options already added stay in the configuration.
    for( int i=0; i<applicationOptions.length; i++ )
    {
      currentOption = metaConfigureOption( metaConfigurationProperties, applicationOptions[i] );
      configuration.addOption( currentOption );

      logger.debug( methodLogName + " - application option [" + applicationOptions[i] + "] stored in configuration as [" + currentOption.optionName + "]." );
    }

    logger.debug( methodLogName + " - meta-configured " + applicationOptions.length + " application option" + (( applicationOptions.length == 1 ) ? "." : "s." ) );

    logger.debug( methodLogName + " - meta-configuration complete." );

    return;
  }


  /**
   * find and extract the names of all options within the supplied meta-configuration properties, 
   * identified by properties ending in ".type".
   * 
   * @param metaConfigurationProperties the meta-configuration.
   * @return an array containing the property names of the application's options.
   * @throws NullPointerException if anything is passed a null pointer.
   */
  private static String[] findOptionPropertyNames( final Properties metaConfigurationProperties )
  throws NullPointerException
  {

    String methodLogName = classLogName + "::" + "findOptionPropertyNames()";
    logger.trace( methodLogName );
    String message = null;

    if( metaConfigurationProperties == null )
    {
      message = methodLogName + " - metaConfigurationProperties must not be null.";
      logger.fatal( message );
      throw new NullPointerException( message );
    }


    Enumeration allPropertyNames = metaConfigurationProperties.propertyNames();
    // The first entry of optionMetaConfigurationProperties supplies the suffix, here ".type", that
    // marks a key as belonging to an option. Reordering that list changes which keys are taken as
    // option names, so "type" must stay first.
    String sampleSuffix = "." + optionMetaConfigurationProperties.get( 0 );
    // The TreeSet sorts the option names, so options are meta-configured and added to the
    // configuration in alphabetical order, not file order.
    TreeSet<String> optionPropertyNames = new TreeSet<String>();
    String currentPropertyName = null;

    while( allPropertyNames.hasMoreElements() )
    {
      // Keys read by Properties.load are always Strings, so this cast holds for properties loaded
      // from the file.
      currentPropertyName = (String)allPropertyNames.nextElement();

      if( currentPropertyName.endsWith( sampleSuffix ) )
      {
        // The ".type" suffix is stripped to get the option name, so "databaseHost.type" becomes
        // "databaseHost". A bare ".type" key yields "", which metaConfigureOption rejects as a
        // blank name.
        currentPropertyName = currentPropertyName.substring( 0, (currentPropertyName.length() - sampleSuffix.length()) );
        optionPropertyNames.add( currentPropertyName );

        logger.debug( methodLogName + " - discovered option property name [" + currentPropertyName + "]." );
      }
    }

    logger.debug( methodLogName + " - " + optionPropertyNames.size() + " option property name" + ((optionPropertyNames.size() == 1 ) ? "" : "s" ) + " discovered." );

    final String[] optionPropertyNameArray = new String[ optionPropertyNames.size() ];

    return( (optionPropertyNames.toArray( optionPropertyNameArray )));
  }


  /**
   * load an application option's meta-configuration properties from a supplied properties block, 
   * and return a corresponding ConfigurationOption object. If the meta-configuration properties are  
   * defined incorrectly in any way, a MetaConfigurationError exception is thrown.
   * 
   * @param metaConfigurationProperties the meta-configuration for an application.
   * @param optionName the name of the application option for which meta-configuration details are required.
   * @return a ConfigurationOption object encapsulating the meta-configuration information for the supplied application option.
   * @throws NullPointerException if anything is passed a null pointer.
   * @throws MetaConfigurationError if there are problems with the meta-configuration.
   */
  private static ConfigurationOption metaConfigureOption( final Properties metaConfigurationProperties, final String optionName )
  throws NullPointerException, MetaConfigurationError
  {

    String methodLogName = classLogName + "::" + "metaConfigureOption()";
    logger.trace( methodLogName );
    String message = null;

    // Arguments are checked in this order: null, then empty, then whitespace. A null argument
    // raises NullPointerException, while a bad name from the file raises MetaConfigurationError.
    if( (metaConfigurationProperties == null) || (optionName == null) )
    {
      message = methodLogName + " - metaConfigurationProperties [" + metaConfigurationProperties + "] and optionName [" + optionName + "] must not be null.";
      logger.fatal( message );
      throw new NullPointerException( message );
    }
    else if( optionName.equals( "" ) )
    {
      message = methodLogName + " - the application option name must not be blank.";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }
    else if( optionName.matches( ".*\\s.*" ) )
    {
      message = methodLogName + " - the application option name [" + optionName + "] must not contain whitespace.";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }


/*
Build a map of the meta-configuration properties corresponding to the supplied option.
*/
    HashMap<String, String> propertyNameMap = new HashMap<String, String>();
    Iterator<String> optionMetaConfigurationPropertyIterator = optionMetaConfigurationProperties.iterator();
    String currentOptionMetaConfigurationProperty = null;

    while( optionMetaConfigurationPropertyIterator.hasNext() )
    {
      currentOptionMetaConfigurationProperty = optionMetaConfigurationPropertyIterator.next();
      // Each suffix maps to its full key, so "databaseHost" plus "command.line.name" gives
      // "databaseHost.command.line.name".
      propertyNameMap.put( currentOptionMetaConfigurationProperty, (optionName + "." + currentOptionMetaConfigurationProperty) );
    }


/*
Extract the meta-configuration properties for the supplied application option.
*/
    String optionTypeString = metaConfigurationProperties.getProperty( propertyNameMap.get( "type" ), "" ).trim();
    String validValueSourcesString = metaConfigurationProperties.getProperty( propertyNameMap.get( "sources" ), "" ).trim();
    String commandLineName = metaConfigurationProperties.getProperty( propertyNameMap.get( "command.line.name" ), "" ).trim();
    String commandLineCharString = metaConfigurationProperties.getProperty( propertyNameMap.get( "command.line.char" ), "" ).trim();
    String propertyName = metaConfigurationProperties.getProperty( propertyNameMap.get( "property.name" ), "" ).trim();
    String defaultValueString = metaConfigurationProperties.getProperty( propertyNameMap.get( "default.value" ), "" ).trim();
    String helpText = metaConfigurationProperties.getProperty( propertyNameMap.get( "help.text" ), "" ).trim();


/*
Parse the meta-configuration properties for the supplied application option.
*/
    int optionType = ConfigurationOption.NO_TYPE;
    int validValueSources = ConfigurationOption.NO_SOURCE;
    int actualValueSource = ConfigurationOption.NO_SOURCE;
    // '\0' stands for no short command line form; it stays so unless command.line.char holds
    // exactly one character.
    char commandLineChar = '\0';
    Object defaultValue = null;


/*
Identify the type of the application option.
*/
    if( optionTypeString.equals( "" ) )
    {
      message = methodLogName + " - meta-configuration property [" + propertyNameMap.get( "type" ) + "] must specify a valid data type.";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }
    else if( optionTypeString.equalsIgnoreCase( "STRING" ) )
    {
      optionType = ConfigurationOption.STRING;
    }
    else if( optionTypeString.equalsIgnoreCase( "BOOLEAN" ) )
    {
      optionType = ConfigurationOption.BOOLEAN;
    }
    else if( optionTypeString.equalsIgnoreCase( "INTEGER" ) )
    {
      optionType = ConfigurationOption.INTEGER;
    }
    else
    {
      message = methodLogName + " - meta-configuration property [" + propertyNameMap.get( "type" ) + "] specified an unknown data type [" + optionTypeString + "].";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }

    logger.debug( methodLogName + " - application option [" + optionName + "] has data type [" + optionTypeString.toUpperCase() + "]." );


/*
Identify the potential sources for the option's value, as a bit mask.
*/
    String[] validValueSourceArray = validValueSourcesString.split( "," );

    for( int i=0; i<validValueSourceArray.length; i++ )
    {
      validValueSourceArray[i] = validValueSourceArray[i].trim();

      if( validValueSourceArray[i].equalsIgnoreCase( "DefaultValue" ) )
      {
        validValueSources |= ConfigurationOption.DEFAULT_VALUE;
      }
      else if( validValueSourceArray[i].equalsIgnoreCase( "ApplicationProperty" ) )
      {
        validValueSources |= ConfigurationOption.APPLICATION_PROPERTY;
      }
      else if( validValueSourceArray[i].equalsIgnoreCase( "SystemProperty" ) )
      {
        validValueSources |= ConfigurationOption.SYSTEM_PROPERTY;
      }
      else if( validValueSourceArray[i].equalsIgnoreCase( "CommandLine" ) )
      {
        validValueSources |= ConfigurationOption.COMMAND_LINE;
      }
      else if( validValueSourceArray[i].equalsIgnoreCase( "InternalConfiguration" ) )
      {
        validValueSources |= ConfigurationOption.INTERNAL_CONFIGURATION;
      }
      else if( validValueSourceArray[i].equalsIgnoreCase( "AllSources" ) )
      {
        validValueSources |= ConfigurationOption.ALL_SOURCES;
      }
      else
      {
        message = methodLogName + " - meta-configuration property [" + propertyNameMap.get( "sources" ) + "] specified an unknown source [" + validValueSourceArray[i] + "] for the option's value.";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }
    }

    if( validValueSources == ConfigurationOption.NO_SOURCE )
    {
      message = methodLogName + " - meta-configuration property [" + propertyNameMap.get( "sources" ) + "] must specify at least one permissible source for the option's value.";
      logger.fatal( message );
      throw new MetaConfigurationError( message );
    }

    logger.debug( methodLogName + " - application option [" + optionName + "] can be set by [" + ConfigurationOption.getValueSourceString( validValueSources ) + "]." );


/*
Process command line option meta-configuration options if the application option can be set from the command line.
*/
    if( ConfigurationOption.isValidValueSource( ConfigurationOption.COMMAND_LINE, validValueSources ) )
    {
      if( commandLineName.equals( "" ) && commandLineCharString.equals( "" ) )
      {
        message = methodLogName + " - application option [" + optionName + "] is a command line option." +
                  " At least one of the meta-configuration properties [" + propertyNameMap.get( "command.line.name" ) + "] and [" +
                  propertyNameMap.get( "command.line.char" ) + "] must be specified.";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }

      // The value was trimmed first, so " x " is accepted as 'x'.
      if( commandLineCharString.length() > 1 )
      {
        message = methodLogName + " - meta-configuration property [" + propertyNameMap.get( "command.line.char" ) + "] may only specify a single character.";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }
      else if( commandLineCharString.length() == 1 )
      {
        commandLineChar = commandLineCharString.charAt( 0 );
      }

      logger.debug( methodLogName + " - application option [" + optionName + "] is a command line option with long name [" + commandLineName + "] and short name [" + commandLineChar + "]." );
    }
    else if( (! commandLineName.equals( "" )) || (! commandLineCharString.equals( "" ) ) )
    {
      logger.warn( methodLogName + " - application option [" + optionName + "] is not a command line option." +
                   " The meta-configuration properties [" + propertyNameMap.get( "command.line.name" ) + "] and [" +
                   propertyNameMap.get( "command.line.char" ) + "] are redundant." );
    }


/*
Process property name meta-configuration options if the application can be a system or application property.
*/
    if( ConfigurationOption.isValidValueSource( ConfigurationOption.APPLICATION_PROPERTY, validValueSources ) ||
        ConfigurationOption.isValidValueSource( ConfigurationOption.SYSTEM_PROPERTY, validValueSources ) )
    {
      // With no explicit property.name, the option name itself is the property key, so
      // "databaseHost" is looked up as property "databaseHost".
      if( propertyName.equals( "" ) ) propertyName = optionName;
      logger.debug( methodLogName + " - application option [" + optionName + "] is a system or application property with name [" + propertyName + "]." );
    }
    else if( ! propertyName.equals( "" ) ) 
    {
      logger.warn( methodLogName + " - application option [" + optionName + "] is not a system or application property." +
                   " The meta-configuration property [" + propertyNameMap.get( "property.name" ) + "] is redundant." );
    }


/*
Process default value meta-configuration properties if the application has a default value.
*/
    if( ConfigurationOption.isValidValueSource( ConfigurationOption.DEFAULT_VALUE, validValueSources ) )
    {
      // An empty default is accepted only for STRING options, and only when the default.value key
      // is actually present. Because every value was defaulted to "" and trimmed, getProperty
      // without a default is the only way to tell "key=" from a missing key. For example,
      // "name.default.value=" gives a STRING option the default "", but the same line for an
      // INTEGER or BOOLEAN option is rejected.
      if( (defaultValueString.equals( "" ) && (optionType != ConfigurationOption.STRING || metaConfigurationProperties.getProperty( propertyNameMap.get( "default.value" ) ) == null) ) )
      {
        message = methodLogName + " - application option [" + optionName + "] should have a default value." +
                   "The meta-configuration property [" + propertyNameMap.get( "default.value" ) + "] must be used to specify one.";
        logger.fatal( message );
        throw new MetaConfigurationError( message );
      }

      switch( optionType )
      {
        case ConfigurationOption.STRING:
        {
          defaultValue = defaultValueString;
        }
        break;
        case ConfigurationOption.BOOLEAN:
        {
          // Boolean.valueOf never rejects input: only "true", in any case, gives true, and any
          // other text, such as "yes" or "1", silently becomes false.
          defaultValue = Boolean.valueOf( defaultValueString );
        }
        break;
        case ConfigurationOption.INTEGER:
        {
          try
          {
            // Integer.valueOf accepts an optional sign and decimal digits only. "0x10", "1.5" and
            // values outside the int range, such as 2147483648, all throw NumberFormatException,
            // which is rethrown as a MetaConfigurationError.
            defaultValue = Integer.valueOf( defaultValueString );
          }
          catch( NumberFormatException nfe )
          {
            message = methodLogName + " - the default value [" + defaultValueString + "] specified by meta-configuration property [" + propertyNameMap.get( "default.value" ) + "] could not be parsed as an INTEGER value [" + nfe.getMessage() + "].";
            logger.fatal( message );
            throw new MetaConfigurationError( message );
          }
        }
        break;
        default:
        {
          message = methodLogName + " - invalid optionType [" + ConfigurationOption.getTypeString( optionType ) + "] encountered whilst processing meta-configuration property [" + propertyNameMap.get( "default.value" ) + "].";
          logger.fatal( message );
          // The type checks above leave optionType only as STRING, BOOLEAN or INTEGER, so reaching
          // this branch means the two blocks have drifted apart. It throws AssertionError rather
          // than MetaConfigurationError because the fault is in this code, not in the file.
          throw new AssertionError( message );
        }
      }

      // actualValueSource becomes DEFAULT_VALUE only here. Otherwise it stays NO_SOURCE and
      // defaultValue stays null.
      actualValueSource = ConfigurationOption.DEFAULT_VALUE;
      logger.debug( methodLogName + " - application option [" + optionName + "] has default value [" + defaultValueString + "], parsed as [" + defaultValue + "]." );
    }
    else if( ! defaultValueString.equals( "" ) )
    {
      logger.warn( methodLogName + " - application option [" + optionName + "] does not have a default value." +
                   " The meta-configuration property [" + propertyNameMap.get( "default.value" ) + "] is redundant." );
    }


    // The parsed default, or null, fills both value positions, matching the layout used for the
    // mandatory properties.
    return( new ConfigurationOption( optionName,
                                     optionType,
                                     validValueSources,
                                     actualValueSource,
                                     commandLineName,
                                     commandLineChar,
                                     propertyName,
                                     null,
                                     defaultValue,
                                     defaultValue,
                                     helpText ) );
  }


}
