package org.renvivel.util.configuration;

/**
 * This class extends Java Error and is used to signal errors in meta
 * configuration.
 *
 */

public class MetaConfigurationError extends Error {

   /**
    * MetaConfigurationError() is the default constructor for 
    * MetaConfigurationError, without message or cause.
    */
    public MetaConfigurationError()  {
        super();
    }  /* MetaConfigurationError() */


   /**
    * MetaConfigurationError(String) is the String constructor for
    * MetaConfigurationError which initializes the string field message to the
    * value of message.
    *
    * @param message the String message, explaining this error.
    */
    public MetaConfigurationError( String message )  {
        super( message );
    }  /* MetaConfigurationError(String) */

	
   /**
    * MetaConfigurationError( String, Throwable ) is the String, Throwable
    * constructor for MetaConfigurationError.
    *
    * @param message the String message, explaining this error.
    * @param cause   the Throwable cause, having caused this error.
    */
    public MetaConfigurationError( String message, Throwable cause )  {
        super( message, cause );
    }  /* MetaConfigurationError(String, Throwable) */


   /**
    * MetaConfigurationError( Throwable ) is the Throwable constructor for
    * MetaConfigurationError.
    *
    * @param cause   the Throwable cause, having caused this error.
    */
    public MetaConfigurationError( Throwable cause )  {
        super( cause );
    }  /* MetaConfigurationError(Throwable) */


}  /* class MetaConfigurationError */
