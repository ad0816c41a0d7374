package org.renvivel.util.misc;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs one program, with a timeout, and keeps its exit status, standard output
 * and standard error. The command line is split on white space; no shell is
 * involved.
 */
public class SystemCommand {

	static final Logger logger = Logger.getLogger(SystemCommand.class) ;
	private static final String classLogName = "SystemCommand" ;

	private String commandLine = null ;
	// Timeout in seconds
	private long timeout = Long.MAX_VALUE ;
	private int exitStatus = -1 ;
	private String standardOutput = "" ;
	private String standardError = "" ;

	public SystemCommand() {
	}

	public SystemCommand(String commandLine) {
		this.commandLine = commandLine ;
	}

	public String getCommandLine() {
		return commandLine ;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine ;
	}

	/**
	 * @param timeout the time the program may run, in seconds
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout ;
	}

	public int getExitStatus() {
		return exitStatus ;
	}

	public String getStandardOutputString() {
		return standardOutput ;
	}

	public String getStandardErrorString() {
		return standardError ;
	}

	/**
	 * The program and its arguments: the command line split on white space.
	 * @throws IllegalStateException if no command line is set.
	 */
	protected String[] getCommandArray() throws IllegalStateException {
		String methodLogName = classLogName + "::getCommandArray()" ;
		if (commandLine == null || commandLine.trim().length() == 0) {
			String message = methodLogName + " - no command line set." ;
			logger.error(message) ;
			throw new IllegalStateException(message) ;
		}
		return commandLine.trim().split("\\s+") ;
	}

	/**
	 * Run the program and wait for it to end.
	 * @return the exit status of the program.
	 * @throws TimeoutException if the program did not end within the timeout; it is then destroyed.
	 */
	public int execute() throws IOException, InterruptedException, TimeoutException {
		String methodLogName = classLogName + "::execute()" ;
		logger.trace(methodLogName) ;
		String[] command = getCommandArray() ;
		exitStatus = -1 ;
		standardOutput = "" ;
		standardError = "" ;

		Process process = new ProcessBuilder(command).start() ;
		process.getOutputStream().close() ;
		StreamConsumer stdout = new StreamConsumer(process.getInputStream(), classLogName + "-stdout") ;
		StreamConsumer stderr = new StreamConsumer(process.getErrorStream(), classLogName + "-stderr") ;
		ThreadWatchdog.Interrupt interrupt = ThreadWatchdog.register(Thread.currentThread(), timeout, TimeUnit.SECONDS) ;
		try {
			int status = process.waitFor() ;
			stdout.awaitStreamConsumption() ;
			stderr.awaitStreamConsumption() ;
			exitStatus = status ;
			logger.debug(methodLogName + " - [" + String.join(" ", command) + "] exited with status " + exitStatus) ;
			return exitStatus ;
		} catch (InterruptedException e) {
			process.destroy() ;
			stdout.abortStreamConsumption() ;
			stderr.abortStreamConsumption() ;
			if (!interrupt.executed()) {
				throw e ;
			}
			String message = methodLogName + " - [" + String.join(" ", command) + "] timed out after " + timeout + " s." ;
			logger.error(message) ;
			throw new TimeoutException(message) ;
		} finally {
			interrupt.cancel() ;
			if (interrupt.executed()) {
				// an interrupt that fired after the program ended is not kept
				Thread.interrupted() ;
			}
			standardOutput = stdout.getConsumedString() ;
			standardError = stderr.getConsumedString() ;
		}
	}
}
