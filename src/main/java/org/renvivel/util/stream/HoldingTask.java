package org.renvivel.util.stream;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The HoldingTask associates a local queue with each task.  When compared to a {@linkplain CrossOverTask}, this task holds
 * incoming messages until another call is made to {@linkplain #get()} at which point it returns the oldest message on the queue.
 */
public class HoldingTask
  extends RoutingTask
{
  /**
   * The Logger for this class.
   */
  static final Logger logger = Logger.getLogger(HoldingTask.class);

  /**
   * The name used to identify this class in logging calls.
   */
  private static final String classLogName = "HoldingTask";

  /**
   * The queue on which this task's messages are held.
   */
  private final LinkedBlockingQueue<Message> msgQueue = new LinkedBlockingQueue<Message>();

  // -------------------------------------------------------------------
  // PUBLIC CONSTRUCTORS
  // -------------------------------------------------------------------

  /**
   * Creates a new Task suitable for attachment to a module.  Tasks attached to modules must have a name which is unique to their
   * parent module.  The name of this task is set to <code>HoldingTask</code>.
   */
  public HoldingTask()
  {
    super(classLogName);

    final String methodLogName = classLogName + "::HoldingTask() [for task " + classLogName + "]";
    logger.trace(methodLogName);
  }

  /**
   * Creates a new named Task suitable for attachment to a module.  Tasks attached to modules must have a name which is unique to
   * their parent module.
   * 
   * @param taskName
   *          the name of this task; it can be anything.
   */
  public HoldingTask(final String taskName)
  {
    super(taskName);

    final String methodLogName = classLogName + "::HoldingTask(String) [for task " + taskName + "]";
    logger.trace(methodLogName);
  }

  // -------------------------------------------------------------------
  // PUBLIC METHODS
  // -------------------------------------------------------------------

  /**
   * Retrieves the oldest message in this holding task's queue and waits indefinitely for a message if the queue is empty, or until
   * interrupted.
   * 
   * @return the oldest message on this queue, or <code>null</code> if this method was interrupted.
   */
  @Override
  public final Message get()
  {
    final String methodLogName = classLogName + "::get() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    return get(0);
  }

  /**
   * Retrieves the oldest message in this holding task's queue and waits as long as specified (in seconds) for a message if the
   * queue is empty, or until interrupted.  A timeout of zero waits indefinitely.
   * 
   * @return the oldest message on this queue or <code>null</code> if no message appears in the specified time frame, or this method
   *         was interrupted.
   */
  @Override
  public final Message get(final long timeout)
  {
    final String methodLogName = classLogName + "::get(long) [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    Message message = null;

    try
    {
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
      logger.debug(methodLogName + " - interrupt received whilst waiting for message.");
      Thread.currentThread().interrupt(); // preserve interrupt
    }

    if (message == null)
    {
      logger.debug(methodLogName + " - no message retrieved.");
    }
    else
    {
      logger.debug(methodLogName + " - message retrieved.");
    }

    return message;
  }

  /**
   * Adds a message to this queue's holding area; the calling thread will block until such a time that the message is actually
   * placed in the queue.  Be <i>warned</i> that it is possible the queue will grow to the point of bringing down the JVM if the
   * messages are added at a faster rate than they are removed.  It is the responsibility of the user to ensure that this is not
   * the case.
   * <p>
   * After the message has been successfully queued, any detected interrupts will be re-activated on the calling thread.
   * 
   * @param message
   *          the message to add.
   */
  @Override
  public final void put(Message message)
  {
    final String methodLogName = classLogName + "::put() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    // Clear any pending interrupt so the put is not aborted; it is restored afterwards.
    boolean interruptDetected = Thread.interrupted();

    while (true)
    {
      try
      {
        msgQueue.put(message);
        logger.debug(methodLogName + " - added message to queue.");
        break;
      }
      catch (final InterruptedException ie)
      {
        logger.debug(methodLogName + " - interrupt received whilst waiting to queue a message.");
        interruptDetected = true;
      }
    }

    if (interruptDetected)
    {
      Thread.currentThread().interrupt(); // preserve interrupt
    }
  }

  /**
   * Delegates this call to {@linkplain #put(Message)}.  Be <i>warned</i> that it is possible the queue will grow to the point of
   * bringing down the JVM if the messages are added at a faster rate than they are removed.  It is the responsibility of the user
   * to ensure that this is not the case.
   * 
   * @param message
   *          the message to forward to next.
   */
  @Override
  public final void putNext(final Message message)
  {
    final String methodLogName = classLogName + "::putNext() [for task " + getTaskName() + "]";
    logger.trace(methodLogName);

    logger.debug(methodLogName + " - delegating to put().");
    put(message);
  }
}
