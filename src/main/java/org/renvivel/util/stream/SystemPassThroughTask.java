package org.renvivel.util.stream;

import org.apache.log4j.Logger;

/**
* A <code>SystemPassThroughTask</code> is a <code>RoutingTask</code> which
* forwards system <code>Messages</code> to its next <code>Task</code> and drops
* all other <code>Messages</code>.
* 
*/

public class SystemPassThroughTask extends RoutingTask {
	/*  the logger  */
	static final Logger logger = Logger.getLogger(SystemPassThroughTask.class);
	/*  a class identifier for logging  */
	private static final String classLogName = "SystemPassThroughTask";

	/**
	 * Creates a pass through task using the default task name.
	 */
	public SystemPassThroughTask() {
		// The class identifier also serves as the default task name.
		super(classLogName);
		String methodLogName = classLogName + "::" + classLogName + "() [for task " + classLogName + "]";
		logger.trace(methodLogName);
	}

	/**
	 * Creates a pass through task with a user-defined task name.
	 * @param taskName exact name of the <code>Task</code>
	 */
	public SystemPassThroughTask(String taskName) {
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
		// This Task never holds Messages, so a reader gets null at once instead of blocking.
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
	 * Forwards a system <code>message</code> to <code>this</code>'s next
	 * <code>Task</code>, or drops <code>message</code> if it is not a system
	 * message.
	 * @param message a <code>Message</code>
	 * @see org.renvivel.util.stream.RoutingTask#putNext(org.renvivel.util.stream.Message)
	 */
	@Override
	public final void put(Message message) {
		String methodLogName = classLogName + "::put() [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		// Delegates so that the system-message filter lives in putNext() alone.
		putNext(message);
	}

	/**
	 * Forwards a system <code>message</code> to <code>this</code>'s next
	 * <code>Task</code>, or drops <code>message</code> if it is not a system
	 * message.
	 * @param message a <code>Message</code>
	 */
	@Override
	public final void putNext(Message message) {
		String methodLogName = classLogName + "::putNext() [for task " + this.getTaskName() + "]";
		logger.trace(methodLogName);
		// Type MSG_USER and every type above it are dropped without notice. A null message throws
		// NullPointerException at this call.
		if (message.getMessageType() < Message.MSG_USER) {			//  message types below MSG_USER are system messages
			logger.debug(methodLogName + " - forwarding system message to next task.");
			// Assumes a next Task has been set. Only system messages reach it.
			this.getNextTask().put(message);
		}
		else
			logger.debug(methodLogName + " - dropping non-system message.");
	}

}
