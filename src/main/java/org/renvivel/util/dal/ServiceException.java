package org.renvivel.util.dal;

/**
 * Service Exception can be thrown on request timeouts, connection errors etc.
 * 
 */
public class ServiceException extends Exception {
    
    private static final long serialVersionUID = 1486052246254778347L;

    /**
     * Construct ServiceException object with appropriate message.
     * 
     * @param message Textual description of exception.
     */
    public ServiceException(String message) {
        super(message);
    }

}
