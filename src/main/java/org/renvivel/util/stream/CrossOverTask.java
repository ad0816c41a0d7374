package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
 * This task forwards every message put onto it straight to its sibling task in the containing module.  When compared to a
 * {@linkplain HoldingTask}, this task holds no messages itself.
 */
public class CrossOverTask
  extends RoutingTask
{
  /**
   * The Logger for this class.
   */
  static final Logger logger = Logger.getLogger(CrossOverTask.class);
  
  /**
   * The name used to identify this class in logging calls.
   */
  private static final String classLogName = "CrossOverTask";

  // -------------------------------------------------------------------
  // CONSTRUCTORS
  // -------------------------------------------------------------------

  /**
   * Creates a new Task suitable for attachment to a module.  Tasks attached to modules must have a name which is unique to their
   * parent module.  The name of this task is set to <code>CrossOverTask</code>.
   */
  public CrossOverTask()
  {
    super(classLogName);

    final String methodLogName = classLogName + "::CrossOverTask() [for task " + classLogName + "]";
    logger.trace(methodLogName);
  }

  /**
   * Creates a new Task suitable for attachment to a module.  Tasks attached to modules must have a name which is unique to their
   * parent module.
   * 
   * @param taskName
   *          the name of this task; it can be anything.
   */
  public CrossOverTask(final String taskName)
  {
    super(taskName);

    final String methodLogName = classLogName + "::CrossOverTask(String) [for task " + taskName + "]";
    logger.trace(methodLogName);
  }

  // -------------------------------------------------------------------
  // PUBLIC METHODS
  // -------------------------------------------------------------------

  /**
   * Cross overs do not provide any source of messages; the calling thread will return immediately with <code>null</code>.
   * 
   * @return <code>null</code>; cross overs do not provide any source of messages.
   */
  @Override
  public final Message get()
  {
    final String methodLogName = classLogName + "::get() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    return null;
  }

  /**
   * Cross overs do not provide any source of messages; the calling thread will return immediately with <code>null</code>.
   * 
   * @return <code>null</code>; cross overs do not provide any source of messages.
   */
  @Override
  public final Message get(final long timeout)
  {
    final String methodLogName = classLogName + "::get(long) [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    return null;
  }

  /**
   * Forwards the message to the sibling task.
   * <p>
   * <i>Implementation details:</i><br>
   * This method delegates to {@linkplain #putNext(Message)}.
   *
   * @param message
   *          the message to forward.
   */
  @Override
  public final void put(final Message message)
  {
    final String methodLogName = classLogName + "::put() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    putNext(message);
  }

  /**
   * Puts the message directly onto the sibling task of this task in its {@linkplain #getContainingModule() containing module}.
   * 
   * @param message
   *          the message to forward.
   */
  @Override
  public final void putNext(final Message message)
  {
    final String methodLogName = classLogName + "::putNext() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    logger.debug(methodLogName + " - forwarding message to sibling task.");
    getContainingModule().getSiblingTask(this).put(message);
  }
}
