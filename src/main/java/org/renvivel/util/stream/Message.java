package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 * A utility class for messages that are passed between tasks.
 *
 * @see Task
 */
public class Message {

    /**
     * The logger for this class.
     */
    static final Logger logger = Logger.getLogger(Message.class);
    /**
     * The class name for log messages from this class.
     */
    private static final String classLogName = "Message";

    /**
     * The shutdown message type.
     */
    public static final int MSG_SHUTDOWN = 0;
    /**
     * The finish message type.
     */
    public static final int MSG_FINISH = 1;
    /**
     * The standby message type.
     */
    public static final int MSG_STANDBY = 2;
    /**
     * The continue message type.
     */
    public static final int MSG_CONTINUE = 3;
    /**
     * The error message type.
     */
    public static final int MSG_ERROR = 4;
    /**
     * The fatal error message type.
     */
    public static final int MSG_FATAL_ERROR = 5;
    /**
     * The first user-definable message type.
     */
    public static final int MSG_USER = 6;

    /**
     * The type of the actual message.
     */
    private final int messageType;

    /**
     * Creates a message of the given type.
     *
     * @param messageType the type of the message
     */
    public Message(final int messageType) {
        final String methodLogName = "Message::Message()";
        logger.trace(methodLogName);
        // Any int is accepted unchanged; the value is not checked against the MSG_ constants, so
        // negative or unlisted types are allowed.
        this.messageType = messageType;
    }

    /**
     * Returns the type of the message.
     *
     * @return The type of the actual message
     */
    public final int getMessageType() {
        final String methodLogName = "Message::getMessageType()";
        logger.trace(methodLogName);
        return this.messageType;
    }

    /**
     * Returns the type of the message as a string.
     *
     * @return The type of the actual message
     */
    public String getMessageTypeString() {
        final String methodLogName = "Message::getMessageTypeString()";
        logger.trace(methodLogName);
        final String result;
        // This method is not final, so subclasses can override it to name their own message types.
        switch (this.messageType) {
        case MSG_SHUTDOWN:
            result = "SHUTDOWN";
            break;
        case MSG_FINISH:
            result = "FINISH";
            break;
        case MSG_STANDBY:
            result = "STANDBY";
            break;
        case MSG_CONTINUE:
            result = "CONTINUE";
            break;
        case MSG_ERROR:
            result = "ERROR";
            break;
        case MSG_FATAL_ERROR:
            result = "FATAL ERROR";
            break;
        // Only the value MSG_USER itself maps to USER; higher user-defined types fall to the
        // default branch, e.g. type 8 gives "UNKNOWN (8)".
        case MSG_USER:
            result = "USER";
            break;
        default:
            // This also covers negative values, so every int yields a non-null string.
            result = "UNKNOWN (" + this.messageType + ")";
            break;
        }
        return result;
    }

    /**
     * Returns if this message can be passed if the pipeline is executing in fast forwarding mode. Derived classes whose
     * messages may be skipped should override this method.
     * <P>
     * NOTE: The default implementation returns false and logs a debug message.
     *
     * @return <CODE>true</CODE> if fast forwarding is allowed, <CODE>false</CODE> if not allowed
     */
    public boolean permitsFastForwarding() {
        final String methodLogName = "Message::permitsFastForwarding()";
        logger.trace(methodLogName);
        logger.debug(methodLogName + " - message does not permit fast forwarding.");
        // Defaulting to false means a plain Message never permits fast forwarding; only an
        // overriding subclass can allow it.
        return false;
    }

}
