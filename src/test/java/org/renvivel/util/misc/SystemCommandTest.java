/*
 * Tests SystemCommand running a command line as an external process. It keeps the exit status,
 * which reads -1 before a run and after a timeout, along with separate standard output and error
 * text. A run past its timeout throws TimeoutException and leaves no live child process, and
 * executing without a command line throws IllegalStateException.
 */
package org.renvivel.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class SystemCommandTest {

	@Test
	public void runsAProgramAndKeepsItsStatusAndOutput() throws Exception {
		// ls succeeds for / and fails for /nowhere, so both streams get text and the exit status
		// is 2.
		SystemCommand command = new SystemCommand("ls -d / /nowhere");
		assertEquals(-1, command.getExitStatus());
		int status = command.execute();
		assertEquals(2, status);
		assertEquals(status, command.getExitStatus());
		assertEquals("/\n", command.getStandardOutputString());
		assertTrue(command.getStandardErrorString(), command.getStandardErrorString().contains("/nowhere"));
	}

	@Test
	public void aProgramPastItsTimeoutIsDestroyed() throws Exception {
		SystemCommand command = new SystemCommand("sleep 30");
		// The timeout is set to 1 against a 30 second sleep; the 5 s bound below shows the run was
		// cut short.
		command.setTimeout(1);
		long start = System.currentTimeMillis();
		try {
			command.execute();
			fail("no timeout");
		} catch (TimeoutException e) {
			// expected
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertFalse(Thread.currentThread().isInterrupted());
		assertEquals(-1, command.getExitStatus());
		long deadline = System.currentTimeMillis() + 5000;
		// A destroyed process can take a moment to exit, so the children are polled before the
		// test asserts none are alive.
		while (ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertFalse(ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive));
	}

	@Test(expected = IllegalStateException.class)
	public void aCommandWithoutCommandLineIsRefused() throws Exception {
		new SystemCommand().execute();
	}
}
