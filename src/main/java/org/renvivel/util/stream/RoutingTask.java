package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 * An abstract class that implements the basic behaviour and state information
 * for a stream routing task.
 * <p>
 * A routing task performs no processing of its own. The retrieval and
 * forwarding of Messages (get(), put() and putNext()) is left to subclasses;
 * this class only manages the Task name, open state, next Task and
 * containing Module.
 * </p>
 *
 */

public abstract class RoutingTask implements Task
{
    /**
     * The log4j logger.
     */

    static final Logger logger = Logger.getLogger(RoutingTask.class);

    /**
     * The log name of this class used for logging purposes.
     */

    private static final String classLogName = "RoutingTask";

    /**
     * The containing Module for this Task. Will be null when not in use.
     */

    private Module containingModule = null;

    /**
     * The name of this Task.
     */

    private final String taskName;

    /**
     * The proposition that this Task is open.
     */

    private boolean taskOpen = false;

    /**
     * The Task that follows this Task in the execution sequence . . .
     */

    private Task nextTask = null;

    /**
     * Constructs a valid RoutingTask object with an automatic name.
     */

    public RoutingTask()
    {
        // taskName cannot be read before it is assigned, so the log text names the task by
        // classLogName.
        final String methodLogName =
            classLogName +
            "::" +
            "RoutingTask()" +
            " [for task " +
            classLogName +
            "]";

        logger.trace(methodLogName);

        // Every Task built with this constructor gets the same name, "RoutingTask", so such names
        // do not tell instances apart.
        taskName = classLogName;
    }

    /**
     * Constructs a valid RoutingTask object for the given name.
     * <p>
     * @param taskName the name of this Task (a descriptive term useful only for
     *                 for differentiating Tasks).
     * <p>
     * @throws NullPointerException if taskName is null.
     */

    public RoutingTask(final String taskName) throws NullPointerException
    {
        // Built from the parameter, so a null name appears as "null" in the text of the exception
        // thrown below.
        final String methodLogName =
            classLogName +
            "::" +
            "RoutingTask(String)" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        if (taskName == null)
        {
            final String message =
                methodLogName +
                " - taskName must not be null.";

            logger.fatal(message);
            throw new NullPointerException(message);
        }

        this.taskName = taskName;
    }

    /**
     * <p>
     * Opens the Task.
     * </p>
     *
     * @see #close()
     *
     */

    public final void open()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "open()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        logger.debug(methodLogName +
                     " - opening task.");

        // No threads are started and there is no queue. The flag only gates setNextTask() and
        // setContainingModule(); subclasses decide how get(), put() and putNext() behave.
        taskOpen = true;
    }

    /**
     * <p>
     * Determines whether the Task is open or not.
     * </p>
     *
     * @return boolean - true if and only if the Task is open (i.e., its close()
     *                   method should be called before destruction), false
     *                   otherwise.
     *
     */

    public final boolean isOpen()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "isOpen()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        return taskOpen;
    }

    /**
     * <p>
     * Closes the Task.
     * </p>
     *
     * @see #open()
     *
     */

    public final void close()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "close()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        logger.debug(methodLogName +
            " - closing task.");

        // Only the flag is cleared; nothing is waited for.
        taskOpen = false;
    }

    /**
     * <p>
     * Restarts the Task by closing and then reopening it.
     * </p>
     *
     * @see #open()
     *
     */

    public final void restart()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "restart()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        logger.debug(methodLogName +
                     " - restarting task.");

        // Unlike ProcessingTask.restart(), any thread may call this. Its only lasting effect is
        // that the Task ends up open, even if it was closed before.
        close();
        open();
    }

    /**
     * <p>
     * Extract a Message for this Task.
     * </p>
     *
     * @see #get(long)
     *
     */

    public abstract Message get();

    /**
     * <p>
     * Extract a Message for this Task with a timeout.
     * </p>
     *
     * @param timeout the period to wait for a Message until returning.
     *
     */

    public abstract Message get(final long timeout);

    /**
     * <p>
     * Send a Message to this Task.
     * </p>
     *
     * @param message the Message to be given to this Task.
     *
     */

    public abstract void put(final Message message);

    /**
     * <p>
     * Forward a Message directly to the next Task for this Task.
     * </p>
     *
     * @param message the Message to be forwarded to the next Task.
     *
     */

    public abstract void putNext(final Message message);

    /**
     * <p>
     * Returns the task name.
     * </p>
     *
     * @return the task name.
     *
     */

    public final String getTaskName()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "getTaskName()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        return taskName;
    }

    /**
     * <p>
     * Returns the next task after this Task in the chain.
     * </p>
     *
     * @return the next Task.
     *
     */

    public final Task getNextTask()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "getNextTask()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        return nextTask;
    }

    /**
     * <p>
     * Sets the next Task after this in the process chain. The Task must not be
     * open.
     * </p>
     *
     * @param nextTask the next task to be held by this Task.
     *
     * @return the previous Task object handle.
     *
     */

    public final Task setNextTask(final Task nextTask)
    {
        final String methodLogName =
            classLogName +
            "::" +
            "setNextTask()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        // Only the flag is checked, so the next Task can change only between close() and open().
        if (isOpen())
        {
            final String logMessage =
                methodLogName +
                " - task must not be open when calling this method.";

            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }
        else
        {
            final Task oldTask = this.nextTask;
            this.nextTask = nextTask;

            logger.debug(methodLogName +
                         " - next task set [previously: " +
                         (oldTask == null ? "null" : oldTask.getTaskName()) +
                         "][now: " +
                         (nextTask == null ? "null" : nextTask.getTaskName()) +
                         "].");

            return oldTask;
        }
    }

    /**
     * <p>
     * Returns the Module containing this Task.
     * </p>
     *
     * @return the containing Module.
     *
     */

    public final Module getContainingModule()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "getContainingModule()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        return containingModule;
    }

    /**
     * <p>
     * Sets the Module this Task is contained within. The Task must not be
     * open.
     * </p>
     *
     * @param module the Module containing this Task.
     *
     * @return the previous Module object containing this Task (or null if none).
     *
     */

    public final Module setContainingModule(final Module module)
    {
        final String methodLogName =
            classLogName +
            "::" +
            "setContainingModule()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName);

        // Same rule as setNextTask(): the containing Module changes only while the flag shows the
        // Task closed.
        if (isOpen())
        {
            final String logMessage =
                methodLogName +
                " - task must not be open when calling this method.";

            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }
        else
        {
            final Module oldModule = this.containingModule;
            this.containingModule = module;

            logger.debug(methodLogName +
                         " - containing module set.");

            return oldModule;
        }
    }
}
