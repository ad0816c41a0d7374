package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 * A class to model data processing objects, consisting of a downstream task and an upstream task.
 *
 * @see Task
 */
public class Module {

    /**
     * The logger for this class.
     */
    static final Logger logger = Logger.getLogger(Module.class);
    /**
     * The class name for log messages from this class.
     */
    private static final String classLogName = "Module";

    /**
     * The current state of this module (closed by default).
     */
    private boolean moduleOpen;

    /**
     * The interface which this module provides in the downstream direction.
     */
    private final Task downstreamTask;
    /**
     * The interface which this module provides in the upstream direction.
     */
    private final Task upstreamTask;

    /**
     * Initialize a module from its downstream task and its upstream task. A <CODE>null</CODE> task is replaced by a
     * PassThroughTask.
     *
     * @param downstreamTask the task that will run in downstream direction of this module
     * @param upstreamTask   the task that will run in upstream direction of this module
     */
    public Module(final Task downstreamTask, final Task upstreamTask) {
        final String methodLogName = "Module::Module()";
        logger.trace(methodLogName);

        this.moduleOpen = false;

        final Task finalDownstreamTask;
        final Task finalUpstreamTask;

        if (downstreamTask == null) {
            // A fresh PassThroughTask is created for each side, so the two directions never share
            // a task instance and getSiblingTask() can tell them apart.
            finalDownstreamTask = new PassThroughTask();
        } else {
            finalDownstreamTask = downstreamTask;
        }
        if (upstreamTask == null) {
            finalUpstreamTask = new PassThroughTask();
        } else {
            finalUpstreamTask = upstreamTask;
        }

        // Each task gets its back-reference to this module before the fields are set. The
        // disconnect methods rely on getContainingModule() to find the module behind a next task.
        finalDownstreamTask.setContainingModule(this);
        finalUpstreamTask.setContainingModule(this);

        this.downstreamTask = finalDownstreamTask;
        this.upstreamTask = finalUpstreamTask;
    }

    /**
     * Opens the module and thereby its two tasks. Upon success of this call, the module is active and its method
     * isOpen() will return <CODE>true</CODE>. The module is not marked as open if an exception is thrown.
     */
    public final synchronized void open() {
        final String methodLogName = "Module::open()";
        logger.trace(methodLogName);
        logger.debug(methodLogName + " - opening module.");
        // Downstream is opened before upstream. If upstreamTask.open() throws, the downstream task
        // has already been opened while moduleOpen stays false.
        this.downstreamTask.open();
        this.upstreamTask.open();
        this.moduleOpen = true;
    }

    /**
     * Returns if this module is open.
     *
     * @return <CODE>true</CODE> if the module is open, <CODE>false</CODE> if the module is not open
     */
    public final boolean isOpen() {
        final String methodLogName = "Module::isOpen()";
        logger.trace(methodLogName);
        return this.moduleOpen;
    }

    /**
     * Closes the module and thereby its two tasks. If close() succeeds, isOpen() returns <CODE>false</CODE>.
     */
    public final synchronized void close() {
        final String methodLogName = "Module::close()";
        logger.trace(methodLogName);
        logger.debug(methodLogName + " - closing module.");
        // Tasks close in the same order as in open(). The flag is cleared only after both closes
        // return, so an exception leaves it at its previous value.
        this.downstreamTask.close();
        this.upstreamTask.close();
        this.moduleOpen = false;
    }

    /**
     * Restarts this module, i.e. closes and opens the module.
     */
    public final synchronized void restart() {

        final String methodLogName = "Module::restart()";
        logger.trace(methodLogName);

        logger.debug(methodLogName + " - restarting module.");
        // Java monitors are reentrant, so the synchronized close() and open() run under the lock
        // already held here. No other synchronized call on this module can run between them.
        this.close();
        this.open();

    }

    /**
     * Connects another module downstream of this module.
     *
     * @param module the module to connect downstream
     * @throws AssertionError if this module is open
     */
    public final void connectDownstreamModule(final Module module) {

        final String methodLogName = "Module::connectDownstreamModule()";
        logger.trace(methodLogName);

        // Only this module's state is checked; the module passed in may be open.
        if (this.moduleOpen) {
            final String logMessage = methodLogName + " - module must not be open when calling this method.";
            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }

        logger.debug(methodLogName + " - connecting.");

        // Only the downstream chain changes; upstream links are set by connectUpstreamModule(). A
        // null module throws NullPointerException here, after the open check.
        this.downstreamTask.setNextTask(module.downstreamTask);

    }

    /**
     * Connects another module upstream of this module.
     *
     * @param module the module to connect upstream
     * @throws AssertionError if this module is open
     */
    public final void connectUpstreamModule(final Module module) {

        final String methodLogName = "Module::connectUpstreamModule()";
        logger.trace(methodLogName);

        if (this.moduleOpen) {
            final String logMessage = methodLogName + " - module must not be open when calling this method.";
            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }

        logger.debug(methodLogName + " - connecting.");

        // This links upstream task to upstream task; the downstream chain is untouched.
        this.upstreamTask.setNextTask(module.upstreamTask);

    }

    /**
     * Removes any downstream module from this module.
     *
     * @return the disconnected module, or <CODE>null</CODE> if the module was already disconnected.
     * @throws AssertionError if this module is open
     */
    public final Module disconnectDownstreamModule() {

        final String methodLogName = "Module::disconnectDownstreamModule()";
        logger.trace(methodLogName);

        if (this.moduleOpen) {
            final String logMessage = methodLogName + " - module must not be open when calling this method.";
            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }

        Module oldDownstreamModule = null;

        // The next task is read before the link is cleared, so the previous neighbour can be
        // returned to the caller.
        final Task oldDownstreamNextTask = this.downstreamTask.getNextTask();

        if (oldDownstreamNextTask != null) {
            oldDownstreamModule = oldDownstreamNextTask.getContainingModule();
        }

        logger.debug(methodLogName + " - disconnecting.");
        // The link is cleared even when it is already null, so repeated calls just return null.
        this.downstreamTask.setNextTask(null);

        return oldDownstreamModule;

    }

    /**
     * Removes any upstream module from this module.
     *
     * @return the disconnected module, or <CODE>null</CODE> if the module was already disconnected.
     * @throws AssertionError if this module is open
     */
    public final Module disconnectUpstreamModule() {

        final String methodLogName = "Module::disconnectUpstreamModule()";
        logger.trace(methodLogName);

        if (this.moduleOpen) {
            final String logMessage = methodLogName + " - module must not be open when calling this method.";
            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }

        Module oldUpstreamModule = null;

        // As in disconnectDownstreamModule(), the module is looked up before the link is cleared.
        final Task oldUpstreamNextTask = this.upstreamTask.getNextTask();
        if (oldUpstreamNextTask != null) {
            oldUpstreamModule = oldUpstreamNextTask.getContainingModule();
        }

        logger.debug(methodLogName + " - disconnecting.");
        this.upstreamTask.setNextTask(null);

        return oldUpstreamModule;

    }

    /**
     * Returns the task of this module which runs in downstream direction.
     *
     * @return the downstream task
     */
    public final Task getDownstreamTask() {
        final String methodLogName = "Module::getDownstreamTask()";
        logger.trace(methodLogName);
        return this.downstreamTask;
    }

    /**
     * Returns the task of this module which runs in upstream direction.
     *
     * @return the upstream task
     */
    public final Task getUpstreamTask() {
        final String methodLogName = "Module::getUpstreamTask()";
        logger.trace(methodLogName);
        return this.upstreamTask;
    }

    /**
     * Returns the task of this module which is not the supplied task.
     *
     * @param task the task whose sibling is to be returned
     * @return the sibling task of the supplied task, or <CODE>null</CODE> if the supplied task is not part of this
     *         module
     */
    public final Task getSiblingTask(final Task task) {
        final String methodLogName = "Module::getSiblingTask()";
        logger.trace(methodLogName);
        // This is an identity comparison, so an equal but distinct task counts as foreign and
        // yields null.
        if (task == this.downstreamTask) {
            return this.upstreamTask;
        } else if (task == this.upstreamTask) {
            return this.downstreamTask;
        } else {
            return null;
        }
    }

}
