package org.renvivel.util.stream;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * An abstract class that implements the basic behaviour and state information
 * for a stream processing task.
 *
 * The ProcessingTask class assumes responsibility for the following (to prevent
 * replication of these requirements in all subclasses):
 * <ol>
 * <li> Overriding the necessary methods from the Task interface.</li>
 * <li> Providing an internal Message queue and all behaviour necessary for this
 *      queue (as required by the Task interface methods for putting or getting
 *      Messages).</li>
 * <li> Defining a number of threads to run simultaneously in the stream, that
 *      will execute identical sections of code (in terms of the code required
 *      to obtain a Message from the queue, process the Message, and forward the
 *      Message to the next Task). This is achieved by providing an implementation
 *      of the Runnable.run() method in this class.</li>
 * </ol>
 * All subclasses are therefore required to provide their own implementation of
 * the following two methods:
 * <ol>
 * <li>canProcessMessage() where any pre-processing conditional tests are carried
 *     out on incoming Messages.</li>
 * <li>process() where the actual processing of a batch of Messages takes place.
 *     All Messages left in the List after processing are forwarded to the next
 *     Task in the Stream.</li>
 * </ol>
 * <p>
 * Each task thread repeatedly takes a Message from the queue (waiting for at
 * most maxBlockPeriod seconds, or indefinitely if maxBlockPeriod is zero),
 * hands it to process() if canProcessMessage() accepts it, and forwards the
 * resulting Messages (or the unaccepted Message) to the next Task. Receipt of a
 * shutdown Message closes the Task. Messages that this Task cannot process and
 * that permit fast forwarding are passed straight on to the next Task by put().
 * </p>
 *
 * @see Task
 * @see Message
 * @see Module
 *
 */

public abstract class ProcessingTask implements Task, Runnable
{
    /**
     * The log4j logger.
     */

    static final Logger logger = Logger.getLogger(ProcessingTask.class);

    /**
     * The log name of this class used for logging purposes.
     */

    private static final String classLogName = "ProcessingTask";

    /**
     * The containing Module for this Task. Will be null when not in use.
     */

    private Module containingModule = null;

    /**
     * The name of this Task.
     */

    private final String taskName;

    /**
     * The number of threads to run in parallel for all run() methods in the Task.
     */

    private final int numTaskThreads;

    /**
     * The Thread array for holding all the threads run in this Task's open() method.
     */

    private final Thread[] taskThreads;

    /**
     * A Semaphore used to control the permits assigned to the total number of
     * threads for this Task (i.e., numTaskThreads).
     */

    private final Semaphore threadPermits = new Semaphore(0);

    /**
     * Flag to state whether closure of this Task has been enabled/disabled.
     */

    private boolean taskClosureEnabled = false;

    /**
     * The underlying Message queue for this Task. Prioritised only when a
     * Comparator is supplied at construction.
     */

    private final BlockingQueue<Message> msgQueue;

    /**
     * The maximum permitted period [secs] that the Message take operation should
     * be permitted to block for until timing out.
     */

    private final long maxBlockPeriod;

    /**
     * The Task that follows this Task in the execution sequence . . .
     */

    private Task nextTask = null;

    /**
     * Constructs a valid ProcessingTask object for the given name, enforcing
     * a non-prioritised message queue.
     * <p>
     * @param taskName the name of this Task (a descriptive term useful only for
     *                 for differentiating Tasks).
     * @param numTaskThreads the number of threads that the open() should run
     *                       simultaneously for this Task.
     * @param maxBlockPeriod the maximum period [secs] that the Message take
     *                       operation should be permitted to block for until
     *                       timing out.
     *<p>
     * @throws IllegalArgumentException if numTaskThreads is less than 1.
     * @throws NullPointerException if taskName is null.
     * @see BlockingQueue
     * @see LinkedBlockingQueue
     */

    public ProcessingTask(final String taskName,
                          final int numTaskThreads,
                          final long maxBlockPeriod)
           throws IllegalArgumentException,
                  NullPointerException
    {
        // Built from the parameter, so a null taskName shows up as "null" in the text of the
        // exception thrown below.
        final String methodLogName =
            classLogName +
            "::" +
            "ProcessingTask()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        if (taskName == null)
        {
            final String message =
                methodLogName +
                " - taskName must not be null.";

            logger.fatal(message);
            throw new NullPointerException(message);
        }

        if (numTaskThreads < 1)
        {
            final String message =
                methodLogName +
                " - numTaskThreads must not be less than 1.";

            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        this.taskName = taskName;
        this.numTaskThreads = numTaskThreads;
        this.maxBlockPeriod = maxBlockPeriod;
        // The semaphore starts with no permits. Releasing numTaskThreads of them gives the closed
        // state, in which every permit is free. With 3 threads, closed means 3 available and fully
        // open means 0; any count in between means threads are starting or stopping.
        threadPermits.release(numTaskThreads);
        taskThreads = new Thread[numTaskThreads];
        // A no-argument LinkedBlockingQueue is bounded only by Integer.MAX_VALUE, and the priority
        // queue in the other constructor has no bound. So put() in practice never waits for space.
        msgQueue = new LinkedBlockingQueue<Message>(); // non-prioritised
    }

    /**
     * Constructs a valid ProcessingTask object for the given name, enforcing
     * a prioritised message queue.
     * <p>
     * @param taskName the name of this Task (a descriptive term useful only for
     *                 for differentiating Tasks).
     * @param numTaskThreads the number of threads that the open() should run
     *                       simultaneously for this Task.
     * @param maxBlockPeriod the maximum period [secs] that the Message take
     *                       operation should be permitted to block for until
     *                       timing out.
     * @param messagePriorityComparator Comparator object used to prioritise the
     *                                  message queue.
     * <p>
     * @throws IllegalArgumentException if numTaskThreads is less than 1.
     * @throws NullPointerException if taskName or messagePriorityComparator
     *                              is null.
     * @see BlockingQueue
     * @see Comparator
     * @see PriorityBlockingQueue
     */

    public ProcessingTask(final String taskName,
                          final int numTaskThreads,
                          final long maxBlockPeriod,
                          final Comparator<Message> messagePriorityComparator)
           throws IllegalArgumentException, NullPointerException
    {
        final String methodLogName =
            classLogName +
            "::" +
            "ProcessingTask()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        // Both arguments are checked together, so the message shows both values whichever one was
        // null.
        if ((taskName == null) ||
            (messagePriorityComparator == null))
        {
            final String message =
                methodLogName +
                " - taskName [" +
                taskName +
                "] and messagePriorityComparator [" +
                messagePriorityComparator +
                "] must not be null.";

            logger.fatal(message);
            throw new NullPointerException(message);
        }

        if (numTaskThreads < 1)
        {
            final String message =
                methodLogName +
                " - numTaskThreads must not be less than 1.";

            logger.fatal(message);
            throw new IllegalArgumentException(message);
        }

        this.taskName = taskName;
        this.numTaskThreads = numTaskThreads;
        this.maxBlockPeriod = maxBlockPeriod;
        // Same permit accounting as the other constructor: numTaskThreads free permits means
        // closed.
        threadPermits.release(numTaskThreads);
        taskThreads = new Thread[numTaskThreads];
        // force message prioritisation
        msgQueue = new PriorityBlockingQueue<Message>(11, messagePriorityComparator);
    }

    /**
     * <p>
     * Opens the Task by starting all of its task threads, then waits until
     * every task thread has acquired its permit. If the Task is already open,
     * nothing is done.
     * </p>
     *
     * @see #close()
     *
     */

    public final synchronized void open()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "open()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        logger.debug(methodLogName +
                     " - opening task with " +
                     numTaskThreads +
                     (numTaskThreads == 1 ? " thread." : " threads."));

        // A Task that one of its own threads is still closing still holds permits and counts as
        // open here. This call therefore does nothing until every thread has left run().
        if (!isOpen())
        {
            logger.debug(methodLogName + " - disabling task closure.");

            // Reset so that interrupts during the coming run count as unexpected until close()
            // sets the flag again.
            taskClosureEnabled = false;

            String threadName = null;

            for (int i = 0; i < numTaskThreads; ++i)
            {
                // With taskName "Parse" and 3 threads the names are Parse[0], Parse[1] and
                // Parse[2]; a single thread is named plain "Parse".
                threadName =
                    taskName +
                    (numTaskThreads == 1 ? "" : ("[" + i + "]"));

                logger.debug(methodLogName +
                             " - starting task thread [" +
                             threadName +
                             "].");

                // Every thread runs this object's run(), so all task threads share one queue, one
                // next Task and one permit semaphore. The array slots are overwritten on each
                // open().
                taskThreads[i] = new Thread(this, threadName);
                taskThreads[i].start();
            }

            // The caller's pending interrupt is cleared so that wait() blocks instead of throwing
            // at once. It is restored once all threads are up.
            boolean interruptDetected = Thread.interrupted();

            // Task threads notify on the threadPermits monitor after taking their permit, so the
            // wait must be on that monitor and not on this Task. This Task's lock stays held
            // meanwhile.
            synchronized (threadPermits)
            {
                // open() returns only once every started thread has taken its permit. An interrupt
                // does not cut the wait short; it is only recorded.
                while (threadPermits.availablePermits() != 0)
                {
                    try
                    {
                        // wait's like a sleep, but relinquishes lock
                        threadPermits.wait();
                    }
                    catch (final InterruptedException ie)
                    {
                        logger.debug(methodLogName +
                                     " - interrupt received whilst waiting" +
                                     " for all task threads to exit.");

                        interruptDetected = true;
                    }
                }
            }

            if (interruptDetected)
            {
                Thread.currentThread().interrupt();
            }

            logger.debug(methodLogName + " - task open.");
        }
        else
        {
            logger.debug(methodLogName + " - task already open.");
        }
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

    public final synchronized boolean isOpen()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "isOpen()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        // Free permits equal to numTaskThreads means no task thread holds one, i.e. closed. Any
        // other count, including partly started or partly stopped threads, means open.
        if (threadPermits.availablePermits() != numTaskThreads)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * <p>
     * Closes a task down by interrupting each of its task threads and waiting
     * until they have released their permits. When called from one of the
     * task threads, that thread's own permit is not waited for, and if the
     * task's closure is already under way, no permit is waited for.
     * </p>
     *
     * @see #open()
     *
     */

    public final synchronized void close()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "close()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        logger.debug(methodLogName + " - closing task.");

        if (isOpen())
        {
            logger.debug(methodLogName + " - enabling task closure.");

            // Read before it is overwritten: true means an earlier close() has already started
            // stopping the threads.
            final boolean closureUnderWay = taskClosureEnabled;

            taskClosureEnabled = true;

            boolean callerIsTaskThread = false;

            logger.debug(methodLogName + " - interrupting task threads.");

            Thread currentThread = Thread.currentThread();

            for (int i = 0; i < numTaskThreads; ++i)
            {
                if (currentThread == taskThreads[i])
                {
                    callerIsTaskThread = true;
                }

                // When the caller is a task thread it is interrupted as well. That interrupt is
                // what ends its own run() loop after close() returns.
                taskThreads[i].interrupt();
            }

            // Two task threads can both receive a shutdown Message. The first one waits here for
            // every other permit, including the second's. If the second also waited, it would need
            // the first one's permit and neither would finish. Returning lets the second thread
            // leave run() and release its permit.
            if (closureUnderWay && callerIsTaskThread)
            {
                // the closing thread may be waiting for this one's permit
                logger.debug(methodLogName + " - task closure already under way.");
                return;
            }

            // Clears the interrupt set just above, or the caller's own, so that wait() blocks. It
            // is restored below so a task thread still leaves its loop.
            boolean interruptDetected = Thread.interrupted();

            // A task thread cannot return its own permit while it is inside close(). With 4
            // threads, a task thread waits for 3 free permits and any other caller waits for 4.
            final int requiredPermits = callerIsTaskThread ? (numTaskThreads - 1) : numTaskThreads;

            // run() returns permits and calls notifyAll() under this same monitor. wait() releases
            // it completely, even though the synchronized method already holds it.
            synchronized (this)
            {
                // Re-tested after every wake-up, since each exiting thread notifies but only the
                // last one brings the count to the target.
                while (threadPermits.availablePermits() != requiredPermits)
                {
                    try
                    {
                        // wait's like a sleep, but relinquishes the task's lock,
                        // so that a task thread may call close() meanwhile
                        wait();
                    }
                    catch (final InterruptedException ie)
                    {
                        logger.debug(methodLogName +
                                     " - interrupt received whilst waiting" +
                                     " for all task threads to exit.");

                        interruptDetected = true;
                    }
                }
            }

            if (interruptDetected)
            {
                currentThread.interrupt();
            }

            // From a task thread, that thread's own permit is still held, so isOpen() stays true
            // until it leaves run().
            logger.debug(methodLogName + (callerIsTaskThread ? " - task closing." : " - task closed."));
        }
        else
        {
            logger.debug(methodLogName + " - task already closed.");
        }
    }

    /**
     * <p>
     * Performs a controlled restart of the Task by calling close() and then
     * open(). This method must NOT be called from within one of the Task's
     * threads; doing so raises an AssertionError.
     * </p>
     *
     * @see #open()
     * @see #close()
     *
     */

    public final synchronized void restart()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "restart()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        boolean callerIsTaskThread = false;

        Thread currentThread = null;

        for (int i = 0; i < numTaskThreads; ++i)
        {
            currentThread = Thread.currentThread();

            if (currentThread == taskThreads[i])
            {
                callerIsTaskThread = true;
            }
        }

        // close() called from a task thread does not wait for that thread's permit. The open()
        // that follows would then find the Task still open and start nothing.
        if (callerIsTaskThread)
        {
            final String logMessage =
                methodLogName +
                " - this method must not be called from a task thread.";

            logger.fatal(logMessage);
            throw new AssertionError(logMessage);
        }
        else
        {
            logger.debug(methodLogName + " - restarting task.");

            // close() called from outside the task threads waits for every permit, so open() then
            // sees a closed Task and starts a fresh set of threads.
            close();
            open();
        }
    }

    /**
     * <p>
     * The main loop of each task thread: takes Messages from the queue,
     * processes those this Task accepts, and forwards everything on to the
     * next Task until the thread is interrupted.
     * </p>
     *
     * @throws IllegalStateException if the thread is interrupted while no
     *                               task closure is in progress.
     */

    public final void run() throws IllegalStateException
    {
        final String methodLogName =
            classLogName +
            "::" +
            "run()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        logger.debug(methodLogName + " - task thread started.");

        Message message = null;

        LinkedList<Message> msgList = new LinkedList<Message>();

        synchronized (threadPermits)
        {
            // The number of permits equals the number of threads open() starts. A failure here
            // means more threads are running this Task than it has permits.
            if (threadPermits.tryAcquire() == false)
            {
                final String logMessage =
                    methodLogName +
                    " - unable to acquire thread permit.";

                logger.fatal(logMessage);
                throw new AssertionError(logMessage);
            }

            // Wakes open(), which waits on this monitor until the free permit count reaches zero.
            threadPermits.notify();
        }

        do
        {
            // The forwarding loop further down always empties the list, so a non-empty list here
            // means that rule has been broken.
            if (msgList.isEmpty())
            {
                logger.debug(methodLogName +
                             " - waiting on message queue.");

                // With a non-zero maxBlockPeriod this returns null on timeout. With zero it blocks
                // until a Message arrives, or returns null if the thread is interrupted.
                message = get(maxBlockPeriod);

                // Nothing is added to the list, but process() below is still called with an empty
                // list. With a maxBlockPeriod of 5, an idle thread calls it about every 5 seconds.
                if (message == null)
                {
                    logger.debug(methodLogName +
                                 " - no messages available.");
                }
                else
                {
                    // close() runs on this task thread. It interrupts all task threads, this one
                    // included, and waits for the others to exit. The shutdown Message is then
                    // still handled and forwarded below, so it reaches the next Task.
                    if (message.getMessageType() == Message.MSG_SHUTDOWN)
                    {
                        logger.debug(methodLogName +
                                     " - stream shutdown command received;" +
                                     " initiating task closure.");

                        close();
                    }

                    if (canProcessMessage(message))
                    {
                        logger.debug(methodLogName +
                                     " - message received for this task to process.");

                        msgList.add(message);
                        // Cleared so the accepted Message is not forwarded a second time by the
                        // unprocessed-message branch below.
                        message = null;
                    }
                }
            }
            else
            {
                final String logMessage =
                    methodLogName +
                    " - message list not empty [" +
                    msgList.size() +
                    " elements] at start of task thread loop.";

                logger.fatal(logMessage);
                throw new AssertionError(logMessage);
            }

            // at this point, msgList should contain one thing or nothing.

            logger.debug(methodLogName +
                         " - starting task-specific processing.");

            // task-specific processing takes place here; Messages left in the
            // list afterwards are forwarded to the next Task.

            process(msgList); // perform a type of stream processing that is specific to this Task.

            logger.debug(methodLogName +
                         " - task-specific processing complete.");

            if (!msgList.isEmpty())
            {
                logger.debug(methodLogName +
                             " - forwarding processed messages to next task.");
            }

            while (!msgList.isEmpty())
            {
                // Messages go out in list order, and each one leaves the list only after putNext()
                // has returned.
                putNext(msgList.getFirst()); // put the next Message to the next task
                msgList.removeFirst(); // take message off list
            }

            // don't forget to send it to the next task, if it's not been processed...

            if (message != null) // not accepted by canProcessMessage()
            {
                logger.debug(methodLogName +
                             " - forwarding unprocessed message to next task.");

                // An unaccepted Message, including an unaccepted shutdown Message, is sent after
                // anything that process() left in the list.
                putNext(message); // put the unused Message to the next task
            }

        }
        while (!Thread.interrupted());

        // Only close() sets this flag. An interrupt from anywhere else ends the thread with an
        // exception and without returning its permit, so isOpen() then stays true.
        if (taskClosureEnabled)
        {
            logger.debug(methodLogName +
                         " - task thread interrupted;" +
                         " task closure in progress. Terminating now.");

            // Permits are returned under this Task's monitor because close() waits on that
            // monitor, not on threadPermits.
            synchronized (this)
            {
                threadPermits.release();

                // Each thread returns exactly one permit, so more than numTaskThreads free permits
                // means a permit was returned twice.
                if (threadPermits.availablePermits() > numTaskThreads)
                {
                    final String logMessage =
                        methodLogName +
                        " - too many thread permits released.";

                    logger.fatal(logMessage);
                    throw new AssertionError(logMessage);
                }

                // notifyAll() because close() can have more than one waiter. For example, a task
                // thread that started the closure may be waiting for N-1 permits while an outside
                // caller waits for all N.
                notifyAll();
            }
        }
        else
        {
            final String logMessage =
                methodLogName +
                " - task thread received an unexpected interrupt.";

            logger.fatal(logMessage);
            throw new IllegalStateException(logMessage);
        }
    }

    /**
     * <p>
     * Extract a Message from the message queue for this Task, blocking until
     * one becomes available.
     * </p>
     *
     * @see #get(long)
     *
     */

    public final Message get()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "get()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        // Zero selects the untimed take() in get(long).
        return get(0);
    }

    /**
     * <p>
     * Extract a Message from the Message queue for this Task with a timeout.
     * </p>
     *
     * @param timeout the period in seconds to wait for a Message until
     *                returning. If timeout is zero, _blocking_ is performed,
     *                which will only exit when an interrupt is received or an
     *                object becomes available.
     *
     * @return the Message, or null if none was retrieved.
     *
     * @see BlockingQueue
     * @see BlockingQueue#take()
     * @see BlockingQueue#poll(long, TimeUnit)
     *
     */

    public final Message get(final long timeout)
    {
        final String methodLogName =
            classLogName +
            "::" +
            "get(long)" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        Message message = null;

        try
        {
            // Only exactly zero selects take(); any other value, negative included, is passed to
            // poll().
            if (timeout == 0)
            {
                message = msgQueue.take();
            }
            else
            {
                message = msgQueue.poll(timeout, TimeUnit.SECONDS);
            }
        }
        catch (final InterruptedException ie)
        {
            logger.debug(methodLogName +
                         " - interrupt received whilst waiting" +
                         " for message.");

            // The interrupt is restored so that run() sees it at its loop check and ends; null is
            // returned in this case.
            Thread.currentThread().interrupt();
        }

        if (message == null)
        {
            logger.debug(methodLogName +
                         " - no message retrieved.");
        }
        else
        {
            logger.debug(methodLogName +
                         " - message retrieved.");
        }

        return message;
    }

    /**
     * <p>
     * Send a Message to the Message queue for this Task.
     * </p>
     * <p>
     * If this Task cannot process the Message and the Message permits fast
     * forwarding, it is forwarded directly to the next Task without being
     * queued.
     * </p>
     *
     * @param message the Message to be added to the Task's Message queue.
     *
     * @see BlockingQueue
     * @see BlockingQueue#put(java.lang.Object)
     *
     */

    public final void put(final Message message)
    {
        final String methodLogName =
            classLogName +
            "::" +
            "put()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        // canProcessMessage() runs here on the calling thread, not on one of this Task's threads.
        // A fast-forwarded Message skips the queue and can reach the next Task ahead of Messages
        // queued here earlier.
        if (canProcessMessage(message) ||
            (message.permitsFastForwarding() == false))
        {
            // The interrupt is cleared for the put and restored afterwards. A closing task thread
            // that forwards a Message therefore still delivers it, and still sees its interrupt in
            // run().
            boolean interruptDetected = Thread.interrupted();

            while (true)
            {
                try
                {
                    // put inserts the specified element into this queue, waiting if
                    // necessary for space to become available.
                    msgQueue.put(message);

                    logger.debug(methodLogName +
                                 " - added message to queue.");
                    break;
                }
                catch (final InterruptedException ie)
                {
                    logger.debug(methodLogName +
                                 " - interrupt received whilst waiting" +
                                 " to queue a message.");

                    interruptDetected = true;
                }
            }

            if (interruptDetected)
            {
                Thread.currentThread().interrupt();
            }
        }
        else
        {
            // Recurses down the chain until some Task queues the Message.
            putNext(message);
        }
    }

    /**
     * <p>
     * Forward a Message directly to the next Task for this Task.
     * </p>
     *
     * @param message the Message to be forwarded to the next Task.
     *
     */

    public final void putNext(final Message message)
    {
        final String methodLogName =
            classLogName +
            "::" +
            "putNext()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        logger.debug(methodLogName +
                     " - forwarding message to next task.");

        // nextTask must be set through setNextTask() before any Message is forwarded; it is used
        // here without a null check.
        nextTask.put(message);
    }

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

        logger.trace(methodLogName + ".");

        return taskName;
    }

    /**
     * <p>
     * Returns the number of threads to run the process() method in.
     * </p>
     *
     * @return the number of threads to run the process() method
     * in.
     *
     */

    public final int getNumTaskThreads()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "getNumTaskThreads()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        return numTaskThreads;
    }

    /**
     * <p>
     * Returns the maximum permitted period [secs] that the Message take operation
     * should be permitted to block for until timing out.
     * </p>
     *
     * @return the maximum permitted period [secs] that the Message take operation
     *         should be permitted to block for until timing out.
     *
     */

    public final long getMaxBlockPeriod()
    {
        final String methodLogName =
            classLogName +
            "::" +
            "getMaxBlockPeriod()" +
            " [for task " +
            taskName +
            "]";

        logger.trace(methodLogName + ".");

        return maxBlockPeriod;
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

        logger.trace(methodLogName + ".");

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

        logger.trace(methodLogName + ".");

        // Task threads read nextTask without locking, so it may only change while no task thread
        // is running.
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

        logger.trace(methodLogName + ".");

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

        logger.trace(methodLogName + ".");

        // Same rule as setNextTask(): it is only changed while no task thread is running.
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

    /**
     * <p>
     * Determines whether the Message passed in should be processed or not.
     * </p>
     *
     * @param message the candidate Message object for processing.
     *
     * @return a boolean indicating whether the Message can or should be processed
     *         (true), or simply forwarded to the next Task (false).
     *
     */

    protected abstract boolean canProcessMessage(final Message message);

    /**
     * <p>
     * Carries out a processing request on a (potentially empty) list of Messages.
     * All Messages remaining in the List afterwards are forwarded to the next
     * Task.
     * </p>
     *
     * @param messages the input List of Message objects.
     *
     */

    protected abstract void process(final List<Message> messages);
}
