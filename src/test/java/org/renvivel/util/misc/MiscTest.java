/*
 * Tests assorted utilities. StatsAccumulatorTask counts the messages, items and bytes put through
 * it and logs the totals. ThreadWatchdog interrupts a registered thread after a delay unless the
 * interrupt is cancelled or the thread is unregistered, and it lets go of a thread whose interrupt
 * was cancelled. The last test covers text wrapping with a margin and conversion of a Modified
 * Julian Date to a Java Date.
 */
package org.renvivel.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.TerminatingTask;

public class MiscTest {

	/** A message that reports its size to the statistics. */
	static class Block extends Message implements StatsProvider {
		private final long start = System.currentTimeMillis() - 100;

		Block() {
			super(Message.MSG_USER);
		}

		public boolean canProvideStats() {
			return true;
		}

		public long getStartTime() {
			return start;
		}

		/**
		 * Three blocks of 1024 bytes and 2 elements each give the expected "3 msgs, 6 items, 3
		 * KB".
		 */
		public long getSize() {
			return 1024;
		}

		public int getNumElements() {
			return 2;
		}
	}

	@Test
	public void statisticsCountTheMessagesAndBytesPut() throws Exception {
		// The task's log4j output is captured in a StringWriter so the test can read the logged
		// totals.
		Logger statsLogger = Logger.getLogger(StatsAccumulatorTask.class);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		statsLogger.addAppender(appender);
		statsLogger.setLevel(Level.INFO);
		StatsAccumulatorTask stats = new StatsAccumulatorTask(1, Arrays.asList(60));
		stats.setNextTask(new TerminatingTask());
		stats.open();
		try {
			for (int i = 0; i < 3; i++) {
				stats.put(new Block());
			}
			long deadline = System.currentTimeMillis() + 5000;
			// The totals are logged on their own schedule, so the test polls for up to 5 s instead
			// of asserting at once.
			while (!log.toString().contains("3 msgs") && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
		} finally {
			stats.close();
			statsLogger.removeAppender(appender);
			// A null level makes the logger inherit its level again, so later tests see the usual
			// logging.
			statsLogger.setLevel(null);
		}
		String text = log.toString();
		assertTrue(text, text.contains("[overall stats]") && text.contains("3 msgs, 6 items, 3 KB"));
		assertTrue(text, text.contains("[last min stats] 3 msgs, 6 items"));
		try {
			new StatsAccumulatorTask(0, Arrays.asList(60));
			fail("period 0 accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void theWatchdogInterruptsABlockedThreadUnlessCancelled() throws Exception {
		// Asks for an interrupt of this thread after 200 ms; the 5 s wait below is far longer, so
		// only the interrupt can end it early.
		ThreadWatchdog.Interrupt interrupt = ThreadWatchdog.register(Thread.currentThread(), 200, TimeUnit.MILLISECONDS);
		long start = System.currentTimeMillis();
		try {
			synchronized (this) {
				wait(5000);
			}
			fail("not interrupted");
		} catch (InterruptedException e) {
			// A finish well under the 5 s wait shows that the interrupt, not the timeout, ended
			// it.
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
		assertTrue(interrupt.executed());

		ThreadWatchdog.Interrupt cancelled = ThreadWatchdog.register(Thread.currentThread(), 100, TimeUnit.MILLISECONDS);
		cancelled.cancel();
		// Two more live registrations; unregister drops both, so the sleep below must not be
		// interrupted.
		ThreadWatchdog.register(Thread.currentThread(), 100, TimeUnit.MILLISECONDS);
		ThreadWatchdog.register(Thread.currentThread(), 150, TimeUnit.MILLISECONDS);
		ThreadWatchdog.unregister(Thread.currentThread());
		Thread.sleep(400);
		assertTrue(cancelled.cancelled());
		assertFalse(cancelled.executed());
		// interrupted() also clears the flag, so no stray interrupt carries into later tests.
		assertFalse(Thread.interrupted());
		try {
			ThreadWatchdog.register(Thread.currentThread(), 0, TimeUnit.SECONDS);
			fail("delay 0 accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void aCancelledInterruptLetsGoOfItsThread() throws Exception {
		// The thread is never started; it only serves as something the watchdog could keep
		// reachable.
		Thread thread = new Thread(() -> { });
		ThreadWatchdog.register(thread).cancel();
		WeakReference<Thread> reference = new WeakReference<>(thread);
		thread = null;
		// Collection is not guaranteed on one call, so gc is requested up to 50 times before the
		// reference is checked.
		for (int i = 0; i < 50 && reference.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(reference.get());
	}

	@Test
	public void textIsWrappedAtTheWidthWithItsMargin() {
		// Words break only at whitespace, and each output line starts with the "> " margin.
		assertEquals("> aaa bbb\n> ccc ddd\n> eee",
				new WrappedString("> ", "aaa bbb ccc ddd eee", 10, 8, WrappedString.WHITESPACE).toString());
		// MJD 40587 is the Unix epoch, so it maps to 0 ms, and each later day adds 86,400,000 ms.
		assertEquals(0L, Conversions.convertMjdObsToJavaDate(40587.0).getTime());
		assertEquals(86400000L, Conversions.convertMjdObsToJavaDate(40588.0).getTime());
	}
}
