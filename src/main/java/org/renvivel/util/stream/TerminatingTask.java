package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
* A <code>TerminatingTask</code> is a <code>RoutingTask</code> which accepts and
* drops any and all <code>Messages</code>.
* 
*/

public class TerminatingTask extends RoutingTask {
	/*  the logger  */
	static final Logger logger = Logger.getLogger(TerminatingTask.class);
	/*  a class identifier for logging  */
	private static final String classLogName = "TerminatingTask";

	/**
	 * Creates a terminating task using the default task name.
	 */
	public TerminatingTask() {
		super(classLogName);
		String methodLogName = classLogName + "::" + classLogName + "() [for task " + classLogName + "]";
		logger.trace(methodLogName);
	}
	
	/**
	 * Creates a terminating task with a user-defined task name.
	 * @param taskName exact name of the <code>Task</code>
	 */
	public TerminatingTask(String taskName) {
		super(taskName);
		String methodLogName = classLogName + "::" + classLogName  + "(String) [for task " + taskName + "]";
		logger.trace(methodLogName);
	}
	
	/**
	 * This call always returns <code>null</code> immediately.
	 * @return <code>null</code>
	 */
	@Override
	public final Message get() {
		String methodLogName = classLogName + "::get() [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		return null;
	}

	/**
	 * This call always returns <code>null</code> immediately.
	 * @return <code>null</code>
	 */
	@Override
	public final Message get(long timeoutMillis) {
		String methodLogName = classLogName + "::get(long) [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		return null;
	}

	/**
	 * Drops any <code>Message</code> sent to it.
	 * @param message a <code>Message</code>
	 * @see org.renvivel.util.stream.RoutingTask#putNext(org.renvivel.util.stream.Message)
	 */
	@Override
	public final void put(Message message) {
		String methodLogName = classLogName + "::put() [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		putNext(message);
	}

	/**
	 * Drops <code>message</code> without forwarding it.
	 * @param message a <code>Message</code>
	 */
	@Override
	public final void putNext(Message message) {
		String methodLogName = classLogName + "::putNext() [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		logger.debug(methodLogName + " - dropping message.");
	}

}
