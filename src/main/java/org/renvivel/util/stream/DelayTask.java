package org.renvivel.util.stream;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.renvivel.util.misc.DefaultDaemonThreadFactory;

/**
 * This class permits messages to be forwarded to the next task after set period of time has elapsed.  Messages are scheduled
 * when they are
 * {@linkplain #put(Message) put onto this task} and forwarded to the {@linkplain #getNextTask() next task} when the timer
 * expires.  A {@linkplain #setDefaultDelay(long, TimeUnit) default amount of time} is used by {@linkplain #put(Message)}; a
 * different delay may be given per message with {@linkplain #put(Message, long, TimeUnit)}.  {@linkplain #putNext(Message)}
 * forwards a message to the next task immediately.
 * <p>
 * <i>Implementation details:</i><br>
 * This class uses a {@linkplain ScheduledThreadPoolExecutor} to facilitate message forwarding.  There is no need to drive this
 * thread.
 */
public class DelayTask extends RoutingTask
{
  /**
   * The Logger for this class.
   */
  static final Logger logger = Logger.getLogger(DelayTask.class);

  /**
   * The name used to identify this class in logging calls.
   */
  private static final String classLogName = "DelayTask";

  /**
   * This scheduler is used to schedule the forwarding of the messages contained in the
   * {@linkplain MessageForwarder forwarders}.
   */
  private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DefaultDaemonThreadFactory());

  /**
   * The delay to observe before forwarding a message to the next queue.
   */
  private long delay;

  /**
   * The time units associated with {@linkplain #delay}.
   */
  private TimeUnit unit;

  // -------------------------------------------------------------------
  // PUBLIC CONSTRUCTORS
  // -------------------------------------------------------------------

  /**
   * Returns a DelayTask which will forward the contained messages to the next task's queue after a given time period.
   * 
   * @param delay
   *          the amount of time to wait before forwarding the contained message to the next task's queue.
   * @param unit
   *          unit controls the units of time in which the delay parameter is processed.
   * 
   * @throws IllegalArgumentException
   *           if delay is less than zero.
   * @throws NullPointerException
   *           if the unit is <i>null</i>.
   */
  public DelayTask(final long delay, final TimeUnit unit)
    throws IllegalArgumentException, NullPointerException
  {
    // Without a name the task takes the class name, so every unnamed DelayTask logs as
    // "DelayTask".
    super(classLogName);

    final String methodLogName = classLogName + "::DelayTask() [for task " + classLogName + "]";
    logger.trace(methodLogName);

    if (unit == null)
    {
      final String message = methodLogName + " - unit must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);  // FATAL
    }

    // A zero delay is accepted and means forward as soon as the scheduler thread is free.
    if (delay < 0)
    {
      final String message = methodLogName + " - delay [" + delay + "] must not be negative.";
      logger.fatal(message);
      throw new IllegalArgumentException(message);  // FATAL
    }

    this.delay = delay;
    this.unit = unit;
  }

  /**
   * Returns a DelayTask which will forward the contained messages to the next task's queue after a given time period.
   * 
   * @param taskName
   *          the name of this task; it can be anything.
   * @param delay
   *          the amount of time to wait before forwarding the contained message to the next task's queue.
   * @param unit
   *          unit controls the units of time in which the delay parameter is processed.
   * 
   * @throws IllegalArgumentException
   *           if delay is less than zero.
   * @throws NullPointerException
   *           if the unit is <i>null</i>.
   */
  public DelayTask(final String taskName, final long delay, final TimeUnit unit)
    throws IllegalArgumentException, NullPointerException
  {
    super(taskName);

    final String methodLogName = classLogName + "::DelayTask(String) [for task " + taskName + "]";
    logger.trace(methodLogName);

    if (unit == null)
    {
      final String message = methodLogName + " - unit must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);  // FATAL
    }

    if (delay < 0)
    {
      final String message = methodLogName + " - delay [" + delay + "] must not be negative.";
      logger.fatal(message);
      throw new IllegalArgumentException(message);  // FATAL
    }

    this.delay = delay;
    this.unit = unit;
  }

  // -------------------------------------------------------------------
  // PUBLIC METHODS
  // -------------------------------------------------------------------

  /**
   * This task does not support message retrieval; the calling thread will return immediately with <code>null</code>.
   * 
   * @return <code>null</code>; this task does not support message retrieval.
   */
  @Override
  public final Message get()
  {
    final String methodLogName = classLogName + "::get() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    // Messages leave this task only by being forwarded. A caller polling get() always receives
    // null and never blocks.
    return null;
  }

  /**
   * This task does not support message retrieval; the calling thread will return immediately with <code>null</code>.
   * 
   * @return <code>null</code>; this task does not support message retrieval.
   */
  @Override
  public final Message get(final long timeout)
  {
    final String methodLogName = classLogName + "::get(long) [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    // The timeout is ignored.
    return null;
  }

  /**
   * Schedules a message for forwarding to the next task after the {@linkplain #getDefaultDelay() default delay} has elapsed.
   * <p>
   * <i>Implementation details:</i><br>
   * This method instantiates a {@linkplain MessageForwarder} with the given message and schedules it according to the default
   * values for this task.
   * 
   * @param message
   *          the message to forward.
   * 
   * @throws NullPointerException
   *           if the message is null.
   */
  @Override
  public final synchronized void put(final Message message)
  {
    final String methodLogName = classLogName + "::put(Message) [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    // This method is synchronized, as is setDefaultDelay(). delay and unit are therefore read as a
    // matching pair even if the default changes at the same moment.
    put(message, delay, unit);
  }

  /**
   * Schedules a message for forwarding to the next task after the specified time (overriding any defaults set) has elapsed.
   * <p>
   * <i>Implementation details:</i><br>
   * This method instantiates a {@linkplain MessageForwarder} with the given message and schedules it according to the
   * parameters provided to override the defaults.
   * 
   * @param message
   *          the message to forward to next.
   * @param delay
   *          the amount of time to delay.
   * @param unit
   *          the units of time to set.
   * 
   * @throws IllegalArgumentException
   *           if delay is less than zero.
   * @throws NullPointerException
   *           if the message or the unit is null.
   */
  public final void put(final Message message, final long delay, final TimeUnit unit)
    throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = classLogName + "::put(Message, long, TimeUnit) [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    // unit is checked first, so a call with both a null unit and a negative delay throws
    // NullPointerException.
    if (unit == null)
    {
      final String logMessage = methodLogName + " - unit must not be null.";
      logger.fatal(logMessage);
      throw new NullPointerException(logMessage);  // FATAL
    }

    if (delay < 0)
    {
      final String logMessage = methodLogName + " - delay [" + delay + "] must not be negative.";
      logger.fatal(logMessage);
      throw new IllegalArgumentException(logMessage);  // FATAL
    }

    // All DelayTask instances share one static scheduler thread. Forwarding for every task runs
    // serially on it, so a slow put() on a next task holds up the rest. Messages due at the same
    // moment go out in the order they were scheduled.
    executor.schedule(new MessageForwarder(message), delay, unit);

    // The future from schedule() is not kept, so a scheduled forward cannot be cancelled. An
    // exception thrown while forwarding stays in that future and is not seen by the caller of
    // put().
    logger.debug(methodLogName + " - scheduled message for forwarding in [" + delay + "][" + unit + "].");
  }

  /**
   * Forwards the message to the next task's queue immediately.  The delay set will not be used.
   * 
   * @param message
   *          the message to forward immediately to the next task.
   */
  @Override
  public final void putNext(final Message message)
  {
    final String methodLogName = classLogName + "::putNext() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    logger.debug(methodLogName + " - forwarding message to next task.");

    // Called directly, this runs on the caller's thread. Delayed messages also come through here,
    // but on the scheduler thread.
    getNextTask().put(message);
  }

  /**
   * Returns the delay to observe before forwarding a message to the next queue.
   * 
   * @return the delay to observe before forwarding a message to the next queue.
   */
  public final long getDefaultDelay()
  {
    final String methodLogName = classLogName + "::getDefaultDelay() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    return delay;
  }

  /**
   * Returns the time units associated with delay.
   * 
   * @return the time units associated with delay.
   */
  public final TimeUnit getDefaultUnit()
  {
    final String methodLogName = classLogName + "::getDefaultUnit() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    return unit;
  }

  /**
   * Sets the {@linkplain #getDefaultDelay() delay} for this task.
   * 
   * @param delay
   *          the delay to observe before forwarding a message to the next queue.
   * @param unit
   *          the time units associated with delay.
   * 
   * @throws IllegalArgumentException
   *           if delay is less than zero.
   * @throws NullPointerException
   *           if the unit is <i>null</i>.
   */
  public final synchronized void setDefaultDelay(final long delay, final TimeUnit unit)
                                          throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = classLogName + "::setDefaultDelay() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    if (unit == null)
    {
      final String logMessage = methodLogName + " - unit must not be null.";
      logger.fatal(logMessage);
      throw new NullPointerException(logMessage);  // FATAL
    }

    if (delay < 0)
    {
      final String logMessage = methodLogName + " - delay [" + delay + "] must not be negative.";
      logger.fatal(logMessage);
      throw new IllegalArgumentException(logMessage);  // FATAL
    }

    // Only later put(Message) calls see the new default; messages already scheduled keep the delay
    // they were given.
    this.delay = delay;
    this.unit = unit;
  }

  // -------------------------------------------------------------------
  // PRIVATE CLASSES
  // -------------------------------------------------------------------

  /**
   * This class is responsible for taking a {@linkplain Message} and forwarding it to the next task when run.  It is completely
   * up to the creator of instances of this class to schedule them.
   * <p>
   * <i>Implementation details:</i><br>
   * This class assumes that the next task is non-null.
   */
  private class MessageForwarder
    implements Runnable
  {
    // -------------------------------------------------------------------
    // PRIVATE ATTRIBUTES
    // -------------------------------------------------------------------

    /**
     * The name used to identify this class in logging calls.
     */
    private final String classLogName = "MessageForwarder";

    /**
     * The message to forward.
     */
    private final Message message;

    // -------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------

    /**
     * Creates a new forwarder for the given message.
     * 
     * @param message
     *          the message to forward to the next task's queue.
     * 
     * @throws NullPointerException
     *           if the message is null.
     */
    MessageForwarder(final Message message)
      throws NullPointerException
    {
      final String methodLogName = classLogName + "::MessageForwarder() [for task " + getTaskName() + "]";
      logger.trace(methodLogName);

      // This is the only null check on the message path. put() relies on it throwing before
      // schedule() is reached, so nothing is queued for a null message.
      if (message == null)
      {
        final String logMessage = methodLogName + " - message must not be null.";
        logger.fatal(logMessage);
        throw new NullPointerException(logMessage);  // FATAL
      }

      this.message = message;
    }

    // -------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------

    /**
     * Forwards the message set at instantiation time to the {@linkplain DelayTask#getNextTask() next task}.  Calling this method
     * will typically be done by the {@linkplain DelayTask#executor scheduler}.
     */
    @Override
    public void run()
    {
      final String methodLogName = classLogName + "::run() [for task " + getTaskName() + "]";

      logger.trace(methodLogName);

      // putNext() is DelayTask's own final method, and it looks up the next task only now. A
      // message therefore goes to whichever next task is set when its delay runs out, not the one
      // set when put() was called.
      putNext(message);
    }
  }
}
