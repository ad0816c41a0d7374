package org.renvivel.util.stream;

/**
 * Defines the functional interface and data (the containing
 * <code>Module</code> and the subsequent <code>Task</code>, if any) for
 * objects that directly interact with <code>Message</code> objects as they
 * travel through a <code>Stream</code>.
 * 
 */

public interface Task {

	/**
	 * Opens the <code>Task</code>.
	 */
	public void open();
	
	/**
	 * @return <code>true</code> if the <code>Task</code> is open, and
	 * <code>false</code> otherwise
	 */
	public boolean isOpen();

	/**
	 * Closes (shuts down) the <code>Task</code>, and dissociates it from the
	 * next <code>Task</code> (if any) as well as from its containing
	 * <code>Module</code>.
	 */
	public void close();

	/**
	 * Restarts the <code>Task</code>.
	 */
	public void restart();

	/**
	 * Waits until a <code>Message</code> is available from this <code>Task</code> and
	 * retrieves it.
	 * @return the <code>Message</code>, or <code>null</code> if no
	 * <code>Message</code> could be retrieved
	 */
	public Message get();

	/**
	 * Waits up to <code>timeoutMillis</code> milliseconds until a
	 * <code>Message</code> is available from this <code>Task</code> and retrieves
	 * it.
	 * @param timeoutMillis the maximum time to wait, in milliseconds
	 * @return the <code>Message</code>, or <code>null</code> if no
	 * <code>Message</code> could be retrieved
	 */
	public Message get(long timeoutMillis);

	/**
	 * Sends a <code>Message</code> into this <code>task</code>.
	 * @param message the <code>Message</code> to send into this <code>Task</code>
	 */
	public void put(Message message);

	/**
	 * Sends a <code>Message</code> into the next <code>Task</code> in the
	 * <code>Stream</code>.
	 * <p>This call is typically implemented as a call to
	 * <code>this.getNextTask().put()</code>.</p>
	 * @param message the <code>Message</code> to send to this <code>Task</code>'s
	 * next <code>Task</code>
	 */
	public void putNext(Message message);

	/**
	 * Retrieves a <code>String</code> representing the name of this
	 * <code>Task</code>.
	 * @return the name of this <code>Task</code>
	 */
	public String getTaskName();

	/**
	 * Retrieves the next <code>Task</code>. Note that a <code>Task</code> is
	 * unaware of its location within its containing <code>Module</code>.
	 * @return the next <code>Task</code> in the <code>Stream</code>
	 */
	public Task getNextTask();

	/**
	 * Sets the next <code>Task</code>. Note that a <code>Task</code> is unaware
	 * of its location within its containing <code>Module</code>.
	 * @param nextTask a newly-created <code>Task</code>
	 * @return the old next <code>Task</code>
	 */
	public Task setNextTask(Task nextTask);

	/**
	 * Retrieves the <code>Module</code> which contains this <code>Task</code>.
	 * @return this <code>Task</code>'s containing <code>Module</code>
	 */
	public Module getContainingModule();

	/**
	 * Sets the <code>Module</code> which contains this <code>Task</code>.
	 * @param containingModule the <code>Module</code> containing this <code>Task</code>
	 */
	public Module setContainingModule(Module containingModule);

}
