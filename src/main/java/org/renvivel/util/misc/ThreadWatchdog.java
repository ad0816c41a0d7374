package org.renvivel.util.misc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class allows a user to schedule an interrupt signal on a {@linkplain Thread} in order to halt blocking method calls.  The
 * interrupts are completely managed by this class and it is not necessary (and indeed not possible) to create one directly.  The
 * user instead requests a specific thread be interrupted at a fixed time in the future.  The user is then provided with a handle
 * to the registered interrupt which they can use to cancel it.
 */
public class ThreadWatchdog
{
  /**
   * The Logger for this class.
   */
  static final Logger logger = Logger.getLogger(ThreadWatchdog.class);

  /**
   * The name used to identify this class in logging calls.
   */
  private static final String classLogName = "ThreadWatchdog";

  /**
   * This is the singleton instance of this class.  It is used to instantiate the interrupters handed out by
   * {@linkplain #register(Thread, long, TimeUnit)}.
   */
  private static final ThreadWatchdog instance = new ThreadWatchdog();

  /**
   * This is the single-threaded scheduler used to fire interrupts.  Its thread is created by a
   * {@linkplain DefaultDaemonThreadFactory}.
   */
  private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new DefaultDaemonThreadFactory());

  /**
   * This map is responsible both for holding those threads which have successfully registered with the watchdog and for guarding
   * against race conditions between threads registering and deregistering concurrently.  Lock this map before peforming any
   * operations on the contained sets to prevent inconsistent state.
   */
  private static final Map<Thread, Set<Interrupt>> interruptSetMap = new HashMap<Thread, Set<Interrupt>>();

  /**
   * This private constructor prevents instantiation of this class from outside.
   */
  private ThreadWatchdog()
  {
    final String methodLogName = "ThreadWatchdog::ThreadWatchdog()";
    logger.trace(methodLogName);
  }

  /**
   * Returns a new interrupter for the given thread.
   * 
   * @param thread
   *          the thread for which interrupter will be returned.
   * 
   * @return the new interrupter.
   */
  private Interrupter getInterrupter(final Thread thread)
  {
    final String methodLogName = "ThreadWatchdog::getInterrupter()";
    logger.trace(methodLogName);

    return new Interrupter(thread);
  }

  /**
   * Registers a thread with this class and returns an {@linkplain Interrupt}.  The interrupt is scheduled with a delay of
   * {@linkplain Long#MAX_VALUE} seconds, so in practice it only fires when the client calls {@linkplain Interrupt#execute()}.
   * <p>
   * The interrupt is registered against a specific thread.  <i>It is the responsibility of the user to ensure that the Interrupt
   * object is not used on any other thread.</i>
   * <p>
   * The interrupt item returned can be used to cancel, inspect or execute the interrupt.
   * <p>
   * <i>Implementation details:</i><br>
   * This method delegates to {@linkplain #register(Thread, long, TimeUnit)}.
   * 
   * @param thread
   *          the thread for which the timer will be registered against.
   * 
   * @return an Interrupt object registered for the thread.
   */
  public static Interrupt register(final Thread thread)
  {
    final String methodLogName = "ThreadWatchdog::register(Thread)";
    logger.trace(methodLogName);

    // The scheduler converts Long.MAX_VALUE seconds to nanoseconds, and that conversion saturates
    // at Long.MAX_VALUE nanoseconds. The entry therefore sits in the queue for roughly 292 years,
    // until execute() or cancel() removes it.
    return register(thread, Long.MAX_VALUE, TimeUnit.SECONDS);
  }

  /**
   * Registers a thread with this class and returns an {@linkplain Interrupt}.  An interrupt will be scheduled after the given
   * delay which, when fired, calls the thread's {@linkplain Thread#interrupt()} method.
   * <p>
   * The interrupt is registered against a specific thread.  <i>It is the responsibility of the user to ensure that the Interrupt
   * object is not used on any other thread.</i>
   * <p>
   * The interrupt item returned can be used to cancel a scheduled interrupt or see if an interrupt has been fired.
   * <p>
   * <i>Implementation details:</i><br>
   * Each call creates a new interrupt; a thread may have several interrupts registered at the same time.  All interrupts are fired
   * by a single daemon scheduler thread.  Use {@linkplain #unregister(Thread)} to cancel all interrupts still registered for a
   * thread.
   * 
   * @param thread
   *          the thread for which the timer will be registered against.  The Interrupt returned by this method will hold a
   *          reference against this thread.
   * @param delay
   *          how long to wait before raising the interrupt.  May be arbitrarily long, but must be at least 1.
   * @param unit
   *          the time scale for which delay is specified.
   * 
   * @return an Interrupt object registered for the thread.  It may be returned for future inspection or to be cancelled, to
   *         prevent its execution.
   * 
   * @throws IllegalArgumentException
   *           if delay is less than one.
   * @throws NullPointerException
   *           if thread or unit is null.
   * 
   */
  public static Interrupt register(final Thread thread, final long delay, final TimeUnit unit)
    throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = "ThreadWatchdog::register(Thread, long, TimeUnit)";
    logger.trace(methodLogName);

    // Both checks run before anything is touched, so a rejected call leaves no empty set in the
    // map and nothing in the scheduler queue. Without the check, a null unit would only fail
    // inside schedule(), after the interrupter had already been added to the set.
    if (thread == null || unit == null)
    {
      final String message = new StringBuilder(methodLogName).append(" - thread [").append(thread).append("] and unit [")
                                                             .append(unit).append("] must not be null.").toString();
      logger.fatal(message);
      throw new NullPointerException(message);  // FATAL
    }
    else if (delay < 1)
    {
      final String message = new StringBuilder(methodLogName).append(" - delay [").append(delay)
                                                             .append("] must be at least one.").toString();
      logger.fatal(message);
      throw new IllegalArgumentException(message);  // FATAL
    }

    // Interrupter is an inner class and needs an enclosing instance, so the static methods borrow
    // the singleton for that. Creating it outside the lock is harmless because no other thread can
    // see it yet.
    final Interrupter interrupter = instance.getInterrupter(thread);

    // The set entry and the future field are written in a single hold of this lock. Even with a
    // delay of one nanosecond, the scheduler thread's run() blocks on this lock until future is
    // set. So unregister() never reads future as null.
    synchronized (interruptSetMap)
    {
      Set<Interrupt> interruptSet = interruptSetMap.get(thread);

      // Sets are created lazily and dropped once empty, so a thread with no pending interrupts has
      // no map entry. Interrupter keeps identity equality, so registering the same thread
      // repeatedly gives independent entries.
      if (interruptSet == null)
      {
        interruptSet = new HashSet<Interrupt>();
        interruptSetMap.put(thread, interruptSet);
      }

      interruptSet.add(interrupter);
      // future is a plain field. It is read only in unregister() under this same lock, and that
      // lock is what makes this write visible to the scheduler thread.
      interrupter.future = executor.schedule(interrupter, delay, unit);
    }

    logger.debug(new StringBuilder(methodLogName).append(" - scheduled interrupt in [").append(delay).append("][").append(unit)
                                                 .append("] for thread [").append(thread.getName()).append("].").toString());

    return interrupter;
  }

  /**
   * Unregisters a thread from the watchdog.  All interrupts which are still registered for this thread will be cancelled.
   * <p>
   * It is safe to call this method on a thread which has not yet been registered.
   * 
   * @param thread
   *          the thread to unregister.
   * 
   * @throws NullPointerException
   *           if the thread is null.
   */
  public static void unregister(final Thread thread)
    throws NullPointerException
  {
    final String methodLogName = "ThreadWatchdog::unregister()";
    logger.trace(methodLogName);

    if (thread == null)
    {
      final String message = methodLogName + " - thread must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);  // FATAL
    }

    // Holding the lock for the whole loop makes a concurrent register() for the same thread wait
    // until every existing interrupt is cancelled. Interrupts registered after this returns are
    // unaffected.
    synchronized (interruptSetMap)
    {
      final Set<Interrupt> interruptSet = interruptSetMap.get(thread);

      // A thread that was never registered, or whose interrupts have all fired or been cancelled,
      // has no entry. Either case is a no-op, not an error.
      if (interruptSet == null)
      {
        logger.debug(new StringBuilder(methodLogName).append(" - thread [").append(thread.getName())
                                                     .append("] not registered with watchdog.").toString());
        return;
      }

      // Iterate over a copy since cancelling removes the interrupt from the set.
      for (final Interrupt nextInterrupt : new HashSet<Interrupt>(interruptSet))
      {
        // cancel() re-enters the monitor already held here. Once the last interrupt is cancelled,
        // the map entry for the thread is gone.
        nextInterrupt.cancel();
      }
    }

    logger.debug(new StringBuilder(methodLogName).append(" - all interrupts cancelled; thread [").append(thread.getName())
                                                 .append("] unregistered from watchdog.").toString());
  }

  // ------------------------------------------------------------------------
  // NESTED TYPES
  // ------------------------------------------------------------------------

  /**
   * This interface provides a handle on an interrupt scheduled for a registered thread.
   * <p>
   * The goal of the interrupts is to generate {@linkplain InterruptedException}s on certain threads.  It is the responsibility of
   * the user to ensure that any threads which are interrupted are in fact able to handle the interrupt.
   */
  public interface Interrupt
  {
    /**
     * Cancels the interrupt.  The interrupt's action will not be called when it expires.  Cancelling the interrupt also
     * unregisters it from the watchdog.
     * <p>
     * <b>Note:</b> Do <i>NOT</i> use the thread Interrupt status to control program flow after cancelling the interrupt; it is
     * <i>very</i> difficult to predict the state of a given thread after an interrupt has been cancelled.
     */
    void cancel();

    /**
     * Returns <code>TRUE</code> if the interrupt has been cancelled, or <code>FALSE</code> otherwise
     * 
     * @return <code>TRUE</code> if the interrupt has been cancelled, or <code>FALSE</code> otherwise
     */
    boolean cancelled();

    /**
     * Immediately interrupts the registered thread from the calling thread and removes the scheduled interrupt.
     */
    void execute();

    /**
     * Returns <code>TRUE</code> if the interrupt has been fired, or <code>FALSE</code> otherwise.
     * 
     * @return <code>TRUE</code> if the interrupt has been fired, or <code>FALSE</code> otherwise.
     */
    boolean executed();
  }

  /**
   * This class implements the routines necessary to interrupt a given thread as well as implementing the methods of the
   * {@linkplain Interrupt} interface.
   * <p>
   * <i>Implementation Details:</i><br>
   * All state changes are performed whilst holding the lock on {@linkplain ThreadWatchdog#interruptSetMap}.
   */
  private class Interrupter
    implements Interrupt, Runnable
  {
    // -------------------------------------------------------------------
    // PRIVATE ATTRIBUTES
    // -------------------------------------------------------------------

    /**
     * The name of this class to use in logging statements.
     */
    private final String classLogName = "Interrupter";

    /**
     * The thread for which this interrupt was registered.  It is this thread which will be interrupted.
     */
    private final Thread thread;

    /**
     * This is a flag to indicate whether this interrupt has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * This is a flag to indicate whether this interrupt has fired.  This attribute will be set to TRUE if and only if the wrapped
     * thread has been interrupted as a result of this interrupt.
     */
    private volatile boolean executed = false;

    /**
     * The scheduler's handle on this interrupt: what its queue holds, and what is removed from it.
     */
    private ScheduledFuture<?> future;

    // -------------------------------------------------------------------
    // PACKAGE CONSTRUCTORS
    // -------------------------------------------------------------------

    /**
     * Returns a new interrupter which can be used to schedule interrupts on the given thread.
     * 
     * @param thread
     *          the target of the scheduled interrupts.
     * 
     * @throws NullPointerException
     *           if thread is null.
     */
    Interrupter(final Thread thread)
      throws NullPointerException
    {
      // register() already rejects a null thread, so this check only guards construction from
      // elsewhere inside this class.
      final String methodLogName = classLogName + "::Interrupter()";
      logger.trace(methodLogName);

      if (thread == null)
      {
        final String message = methodLogName + " - thread must not be null.";
        logger.fatal(message);
        throw new NullPointerException(message);  // FATAL
      }

      this.thread = thread;
    }

    // -------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------

    /**
     * Cancels the interrupt.  The interrupt is removed from the scheduler and its routine will not be called.  Cancelling the
     * interrupt also unregisters it from the watchdog.
     * <p>
     * <b>Note:</b> Do <i>NOT</i> use the thread Interrupt status to control program flow after cancelling the interrupt; it is
     * <i>very</i> difficult to predict the state of a given thread if the scheduled interrupt be fired after this method has been
     * called.
     */
    @Override
    public void cancel()
    {
      final String methodLogName = classLogName + "::cancel()";
      logger.trace(methodLogName);

      synchronized (interruptSetMap)
      {
        // A second cancel() returns early. Only the cancelled flag is checked, so cancelling an
        // interrupt that has already fired still marks it cancelled, and executed stays true.
        if (cancelled)
        {
          logger.debug(methodLogName + " - interrupt already cancelled.");
          return;
        }

        // The queue and set entries are removed before the flag is set. Whenever cancelled()
        // reports true, the entry is already gone from both.
        unregister();

        cancelled = true;

        logger.debug(new StringBuilder(methodLogName).append(" - interrupt cancelled for thread [").append(thread.getName())
                                                     .append("].").toString());
      }
    }

    /**
     * Returns <code>TRUE</code> if the interrupt has been cancelled, or <code>FALSE</code> otherwise.
     * 
     * @return <code>TRUE</code> if the interrupt has been cancelled, or <code>FALSE</code> otherwise.
     */
    @Override
    public boolean cancelled()
    {
      final String methodLogName = classLogName + "::cancelled()";
      logger.trace(methodLogName);

      return cancelled;
    }

    /**
     * Immediately executes the interrupt from the calling thread.
     * <p>
     * <i>Implementation Details:</i><br>
     * This method is simply an alias for {@linkplain #run()}.
     */
    @Override
    public void execute()
    {
      final String methodLogName = classLogName + "::execute()";
      logger.trace(methodLogName);

      run();
    }

    /**
     * Returns <code>TRUE</code> if the interrupt has been fired, or <code>FALSE</code> otherwise.
     * 
     * @return <code>TRUE</code> if the interrupt has been fired, or <code>FALSE</code> otherwise.
     */
    @Override
    public boolean executed()
    {
      final String methodLogName = classLogName + "::executed()";
      logger.trace(methodLogName);

      return executed;
    }

    /**
     * Interrupts the registered thread unless this interrupt has been cancelled or already executed.
     */
    @Override
    public void run()
    {
      final String methodLogName = classLogName + "::run()";
      logger.trace(methodLogName);

      // The flags are checked and set under the lock. A scheduled firing racing an explicit
      // execute() or a cancel() therefore results in at most one interrupt of the thread.
      synchronized (interruptSetMap)
      {
        if (cancelled)
        {
          logger.debug(methodLogName + " - this interrupt has been cancelled.");
          return;
        }
        else if (executed)
        {
          logger.debug(methodLogName + " - this interrupt has already been executed.");
          return;
        }

        // When the scheduler calls this, removing its own future from the queue finds nothing and
        // is harmless. When execute() calls it, the pending queue entry is taken out.
        unregister();

        // executed is written before thread.interrupt(). The interrupted thread, once it notices
        // the interrupt, therefore sees executed() as true.
        executed = true;

        // This runs on whichever thread called run(): the scheduler thread or the caller of
        // execute().
        thread.interrupt();

        logger.debug(new StringBuilder(methodLogName).append(" - interrupt executed on thread [").append(thread.getName())
                                                     .append("].").toString());
      }
    }

    // -------------------------------------------------------------------
    // PRIVATE METHODS
    // -------------------------------------------------------------------

    /**
     * Unregisters this interrupt from the watchdog and removes it from the scheduler.  The thread itself is unregistered once no
     * further interrupts remain for it.
     */
    private void unregister()
    {
      final String methodLogName = classLogName + "::unregister()";
      logger.trace(methodLogName);

      synchronized (interruptSetMap)
      {
        final Set<Interrupt> interruptSet = interruptSetMap.get(thread);

        // remove() needs the queued task itself, and the future returned by schedule() is that
        // task, hence the cast. Without this, a cancelled interrupt with a long delay would stay
        // queued, keeping this object and its thread reachable.
        executor.remove((Runnable) future);

        // The set is already gone once the last interrupt of this thread has fired or been cancelled.
        if (interruptSet == null)
        {
          return;
        }

        interruptSet.remove(this);

        logger.debug(new StringBuilder(methodLogName).append(" - interrupt unregistered for thread [").append(thread.getName())
                                                     .append("].").toString());

        // The map holds strong references to its Thread keys. Dropping the empty set stops a
        // finished thread from staying reachable through it.
        if (interruptSet.isEmpty())
        {
          interruptSetMap.remove(thread);
          logger.debug(new StringBuilder(methodLogName)
                                                       .append(" - no further interrupts scheduled; unregistering thread [")
                                                       .append(thread.getName()).append("] from watchdog.").toString());
        }
      }
    }
  }
}
