/*
 * Tests the message pipeline of streams, tasks and messages. A Stream stacks Modules, and a
 * message put into it is processed, turned back at the tail and read back with get. ProcessingTask
 * subclasses transform the user messages they accept on worker threads. The tests cover round
 * trips, shutdown messages ending every worker, priority ordering of queued messages,
 * fast-forwarding past a task that is not open, and delay, system-only and terminating tasks.
 */
package org.renvivel.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StreamTest {

	/** A user message carrying a number. */
	static class Number extends Message {
		final int value;
		/**
		 * Returned by permitsFastForwarding; the sorter test uses it to send a message past a task
		 * that is not open.
		 */
		final boolean fastForward;

		Number(int value) {
			this(value, false);
		}

		Number(int value, boolean fastForward) {
			super(Message.MSG_USER);
			this.value = value;
			this.fastForward = fastForward;
		}

		@Override
		public boolean permitsFastForwarding() {
			return fastForward;
		}
	}

	/** Doubles every number it is given. */
	static class Doubler extends ProcessingTask {
		Doubler(int threads) {
			super("Doubler", threads, 1);
		}

		@Override
		protected boolean canProcessMessage(Message message) {
			return message instanceof Number;
		}

		@Override
		protected void process(List<Message> messages) {
			for (ListIterator<Message> it = messages.listIterator(); it.hasNext();) {
				// Each entry is replaced in place, so the list passed on holds the doubled
				// numbers.
				it.set(new Number(((Number) it.next()).value * 2));
			}
		}
	}

	private static int valueOf(Message message) {
		return ((Number) message).value;
	}

	@Test
	public void aRequestIsProcessedAndTurnedBackAtTheTail() throws Exception {
		Stream stream = new Stream();
		Doubler doubler = new Doubler(2);
		// The modules are pushed as cross-over, doubler, then a HoldingTask in the second slot, so
		// a put message is doubled, turned back and held for get.
		stream.push(new Module(new CrossOverTask(), null));
		stream.push(new Module(doubler, null));
		stream.push(new Module(null, new HoldingTask()));
		stream.open();
		try {
			stream.put(new Number(21));
			assertEquals(42, valueOf(stream.get(5)));

			// With two worker threads, results may come back out of order, so they are compared as
			// a set.
			Set<Integer> results = new HashSet<>();
			for (int i = 0; i < 20; i++) {
				stream.put(new Number(i));
			}
			for (int i = 0; i < 20; i++) {
				results.add(valueOf(stream.get(5)));
			}
			assertEquals(20, results.size());
			// Doubling 0 to 19 gives 0 to 38, so 38 is the largest result.
			assertEquals(38, (int) java.util.Collections.max(results));

			// push and pop refuse an open stream by throwing AssertionError.
			try {
				stream.push(new Module(null, null));
				fail("push on an open stream");
			} catch (AssertionError e) {
				// expected
			}
			try {
				stream.pop();
				fail("pop on an open stream");
			} catch (AssertionError e) {
				// expected
			}

			// The shutdown message travels the stream, comes back to get, and closes the doubler's
			// workers along the way, which the polling below waits for.
			stream.put(new Message(Message.MSG_SHUTDOWN));
			assertEquals(Message.MSG_SHUTDOWN, stream.get(5).getMessageType());
			long deadline = System.currentTimeMillis() + 5000;
			while (doubler.isOpen() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertFalse(doubler.isOpen());
		} finally {
			stream.close();
		}
	}

	@Test(timeout = 20000)
	public void twoThreadsOfATaskTakingShutdownMessagesAtOnceBothEnd() throws Exception {
		// Both shutdown messages are queued before open, so each worker thread can take one at the
		// same moment; the 20 s timeout catches a hang.
		Doubler doubler = new Doubler(2);
		HoldingTask out = new HoldingTask();
		doubler.setNextTask(out);
		doubler.put(new Message(Message.MSG_SHUTDOWN));
		doubler.put(new Message(Message.MSG_SHUTDOWN));
		doubler.open();
		assertEquals(Message.MSG_SHUTDOWN, out.get(5).getMessageType());
		doubler.close();
		assertFalse(doubler.isOpen());
	}

	@Test
	public void queuedMessagesLeaveInPriorityOrderAndFastForwardedOnesPassAClosedTask() throws Exception {
		// The comparator orders queued messages by value, lowest first.
		ProcessingTask sorter = new ProcessingTask("Sorter", 1, 1, Comparator.comparingInt(StreamTest::valueOf)) {
			@Override
			protected boolean canProcessMessage(Message message) {
				return !((Number) message).fastForward;
			}

			@Override
			protected void process(List<Message> messages) {
			}
		};
		HoldingTask out = new HoldingTask();
		sorter.setNextTask(out);
		Number urgent = new Number(99, true);
		// The sorter is not open yet, yet a fast-forward message it cannot process still reaches
		// out at once.
		sorter.put(urgent);
		assertSame(urgent, out.get(1));

		// All three are queued before open, so they wait together in the priority queue and leave
		// as 1, 2, 3.
		for (int value : new int[] {3, 1, 2}) {
			sorter.put(new Number(value));
		}
		sorter.open();
		try {
			assertEquals(1, valueOf(out.get(5)));
			assertEquals(2, valueOf(out.get(5)));
			assertEquals(3, valueOf(out.get(5)));
		} finally {
			sorter.close();
		}
	}

	@Test
	public void delaysOrderTheirMessagesAndFiltersDropUserMessages() throws Exception {
		// Number 1 takes the default 300 ms delay and number 2 its own 100 ms, while putNext sends
		// 3 ahead of both, so they arrive as 3, 2, 1.
		DelayTask delay = new DelayTask(300, TimeUnit.MILLISECONDS);
		HoldingTask out = new HoldingTask();
		delay.setNextTask(out);
		delay.put(new Number(1));
		delay.put(new Number(2), 100, TimeUnit.MILLISECONDS);
		delay.putNext(new Number(3));
		assertEquals(3, valueOf(out.get(5)));
		assertEquals(2, valueOf(out.get(5)));
		assertEquals(1, valueOf(out.get(5)));

		SystemPassThroughTask system = new SystemPassThroughTask();
		system.setNextTask(out);
		// The user message is dropped and only the error message passes on.
		system.put(new Number(4));
		system.put(new Message(Message.MSG_ERROR));
		assertEquals(Message.MSG_ERROR, out.get(1).getMessageType());

		TerminatingTask terminating = new TerminatingTask();
		terminating.setNextTask(out);
		terminating.put(new Message(Message.MSG_SHUTDOWN));
		// Neither the shutdown message nor the user message reaches out, so get returns null after
		// its wait.
		terminating.put(new Number(5));
		assertNull(out.get(1));
	}
}
