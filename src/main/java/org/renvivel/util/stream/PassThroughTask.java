package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 * A task that does nothing except forwarding messages to the next task.
 *
 * @see RoutingTask
 */
public class PassThroughTask extends RoutingTask {

    /**
     * The logger for this class.
     */
    static final Logger logger = Logger.getLogger(PassThroughTask.class);
    /**
     * The class name for log messages from this class.
     */
    private static final String classLogName = "PassThroughTask";

    /**
     * Creates a PassThroughTask with the default task name &quot;PassThroughTask&quot;.
     */
    public PassThroughTask() {
        // The class name doubles as the default task name.
        super(classLogName);
        final String methodLogName = "PassThroughTask::PassThroughTask() [for task "+classLogName+"]";
        logger.trace(methodLogName);
    }

    /**
     * Creates a PassThroughTask with a specific name.
     *
     * @param taskName the name of the task
     */
    public PassThroughTask(final String taskName) {
        super(taskName);
        final String methodLogName = "PassThroughTask::PassThroughTask(String) [for task "+taskName+"]";
        logger.trace(methodLogName);
    }

    /**
     * @see Task#get()
     */
    @Override
    public final Message get() {
        final String methodLogName = "PassThroughTask::get() [for task "+getTaskName()+"]";
        logger.trace(methodLogName);

        // This task keeps no messages of its own. Everything given to put() is forwarded at once,
        // so there is never anything to return.
        return null;

    }

    /**
     * @see Task#get(long)
     */
    @Override
    public final Message get(final long timeout) {
        final String methodLogName = "PassThroughTask::get(long) [for task "+getTaskName()+"]";
        logger.trace(methodLogName);

        // Returns null at once, whatever the timeout, without waiting.
        return null;

    }

    /**
     * @see Task#put(Message)
     */
    @Override
    public final void put(final Message message) {
        final String methodLogName = "PassThroughTask::put() [for task "+getTaskName()+"]";
        logger.trace(methodLogName);

        this.putNext(message);

    }

    /**
     * Forwards the message to the next task.
     */
    @Override
    public final void putNext(final Message message) {
        final String methodLogName = "PassThroughTask::putNext() [for task "+getTaskName()+"]";
        logger.trace(methodLogName);

        logger.debug(methodLogName+" - forwarding message to next task.");
        // A next task must be connected before messages arrive. The result of getNextTask() is
        // used without a null check, so if it returns null this throws NullPointerException.
        this.getNextTask().put(message);

    }

}
