package org.renvivel.util.stream;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * <code>Stream</code> represents a queue consisting of <code>Modules</code>
 * acting upon objects traveling through the <code>Stream</code>.
 * <p>The first <code>Module</code> to act upon a received object is termed the
 * "head <code>Module</code>".</p>
 * <p>Objects can be sent into the <code>Stream</code> and received from it,
 * while the <code>Stream</code> can be opened (which also opens its
 * constituent <code>Modules</code>) and closed (which also closes its
 * constituent <code>Modules</code>).</p>
 * <p>A new <code>Module</code> can be pushed to or popped from the head of the
 * <code>Stream</code>, but only when the <code>Stream</code> is closed.</p>
 * 
 */
public class Stream {
	/*  the logger  */
	static final Logger logger = Logger.getLogger(Stream.class);
	/*  a class identifier for logging  */
	private static final String classLogName = "Stream";
	/**
	 * Volatile so that isOpen(), which is not synchronized, sees the latest state written by the
	 * synchronized open() and close().
	 */
	private volatile boolean streamOpen;
	/**
	 * Holds the Modules head first, so getFirst() is always the head Module. The list is changed
	 * only by push() and pop(), and only while the Stream is closed.
	 */
	private final LinkedList<Module> modules;

	/**
	 * Constructs a <code>Stream</code> object.
	 */
	public Stream() {
		super();
		
		String methodLogName = classLogName + "::Stream()";
		logger.trace(methodLogName);
		
		this.streamOpen = false;				//  the Stream is initialized to be NOT open
		this.modules = new LinkedList<Module>();		//  an empty LinkedList to hold the Modules, head module first
	}
	
	/**
	 * Opens the <code>Stream</code> and, as a consequence, all of its
	 * constituent <code>Modules</code>.
	 */
	public final synchronized void open() {
		String methodLogName = classLogName + "::open()";
		logger.trace(methodLogName);
		
		logger.debug(methodLogName + " - opening stream.");
		
		// Modules are opened head first. streamOpen becomes true only after every open() call has
		// returned, so if a Module throws, the Stream still reports closed.
		Iterator<Module> currentModule = this.modules.iterator();
		while (currentModule.hasNext())
			currentModule.next().open();
		this.streamOpen = true;
	}

	/**
	 * @return	<code>true</code> if the <code>Stream</code> is open, and
	 * <code>false</code> otherwise
	 */
	public final boolean isOpen() {
		String methodLogName = classLogName + "::isOpen()";
		logger.trace(methodLogName);
		return this.streamOpen;
	}

	/**
	 * Closes the <code>Stream</code> and, as a consequence, all of its
	 * constituent <code>Modules</code>.
	 */
	public final synchronized void close() {
		String methodLogName = classLogName + "::close()";
		logger.trace(methodLogName);
		
		logger.debug(methodLogName + " - closing stream.");

		// Modules are closed head first. If a Module throws while closing, streamOpen stays true
		// and push()/pop() remain refused.
		Iterator<Module> currentModule = this.modules.iterator();
		while (currentModule.hasNext())
			currentModule.next().close();
		this.streamOpen = false;
	}

	/**
	 * Restarts the <code>Stream</code> and, as a consequence, all of its
	 * constituent <code>Modules</code>.
	 */
	public final synchronized void restart() {
		String methodLogName = classLogName + "::restart()";
		logger.trace(methodLogName);

		logger.debug(methodLogName + " - restarting stream.");
		// The lock is reentrant, so these nested synchronized calls are allowed. The lock is held
		// across both calls, so no push() or pop() can run between them.
		this.close();
		this.open();
	}

	/**
	 * Pushes <code>module</code> onto the head of the <code>Stream</code>.
	 * This call will fail with an <code>AssertionError</code> if the
	 * <code>Stream</code> is open at the time of the call.
	 * @param module the new head <code>Module</code>
	 * @throws AssertionError if the <code>Stream</code> is open
	 */
	public final synchronized void push(Module module) {
		String methodLogName = classLogName + "::push()";
		logger.trace(methodLogName);
		
		// Changing the Module chain is allowed only while closed, so Modules are never relinked
		// while open.
		if (this.streamOpen) {
			String logMessage = methodLogName + " - stream must not be open when calling this method.";
			logger.fatal(logMessage);
			throw new AssertionError(logMessage);
		}
		
		Module oldHeadModule;
		if (!this.modules.isEmpty()) {				//  if the linked list of Modules is not empty...
			oldHeadModule = this.modules.getFirst();
			logger.debug(methodLogName + " - connecting new head module upstream of existing head module.");
			// Links are set in both directions before the new Module becomes the head. A Module
			// pushed into an empty Stream gets no links.
			module.connectDownstreamModule(oldHeadModule);
			oldHeadModule.connectUpstreamModule(module);
		}
		logger.debug(methodLogName + " - pushing new head module into stream.");
		this.modules.addFirst(module);
	}

	/**
	 * Removes the head of the <code>Stream</code>.
	 * This call will fail with an <code>AssertionError</code> if the
	 * <code>Stream</code> is open at the time of the call.
	 * @return the former head of the <code>Stream</code>
	 * @throws AssertionError if the <code>Stream</code> is open
	 */
	public final synchronized Module pop() {
		String methodLogName = classLogName + "::pop()";
		logger.trace(methodLogName);
		
		if (this.streamOpen) {
			String logMessage = methodLogName + " - stream must not be open when calling this method.";
			logger.fatal(logMessage);
			throw new AssertionError(logMessage);
		}

		Module oldHeadModule;
		if (!this.modules.isEmpty()) {				//  if the linked list of Modules is not empty...
			logger.debug(methodLogName + " - popping old head module from stream.");
			oldHeadModule = this.modules.removeFirst();
			// Only undo links when a Module remains. A lone Module was never linked, so it is
			// returned as is. After removeFirst(), getFirst() returns the new head.
			if (!this.modules.isEmpty()) {
				logger.debug(methodLogName + " - disconnecting old head module from new head module.");
				oldHeadModule.disconnectDownstreamModule();
				this.modules.getFirst().disconnectUpstreamModule();
			}
		}
		else {
			logger.debug(methodLogName + " - stream empty; no module to pop.");
			// Popping an empty Stream returns null instead of throwing.
			oldHeadModule = null;
		}
		return oldHeadModule;
	}

	/**
	 * Sends a <code>Message</code> into the <code>Stream</code> through the
	 * downstream <code>Task</code> of the head of the <code>Stream</code>.
	 * @param message a <code>Message</code>
	 */
	public void put(Message message) {
		String methodLogName = classLogName + "::put()";
		logger.trace(methodLogName);
		
		// Requires at least one Module. On an empty Stream, getFirst() throws
		// NoSuchElementException. This method does not take the Stream's lock.
		this.modules.getFirst().getDownstreamTask().put(message);
		logger.debug(methodLogName + " - message sent.");
	}

	/**
	 * Waits until a <code>Message</code> is available from the upstream
	 * <code>Task</code> of the head of the <code>Stream</code> and retrieves it.
	 * @return the <code>Message</code>, or <code>null</code> if no
	 * <code>Message</code> could be retrieved
	 */
	public Message get() {
		String methodLogName = classLogName + "::get()";
		logger.trace(methodLogName);
		
		// Blocks as long as the head's upstream Task blocks. A null result is passed back to the
		// caller unchanged.
		Message message = this.modules.getFirst().getUpstreamTask().get();
		if (message==null)
			logger.debug(methodLogName + " - no message retrieved.");
		else
			logger.debug(methodLogName + " - message retrieved.");
		return message;
	}

	/**
	 * Waits up to <code>timeoutMillis</code> milliseconds until a
	 * <code>Message</code> is available from the upstream <code>Task</code> of
	 * the head of the <code>Stream</code> and retrieves it.
	 * @param timeoutMillis the maximum time to wait, in milliseconds
	 * @return the <code>Message</code>, or <code>null</code> if no
	 * <code>Message</code> could be retrieved
	 */
	public Message get(long timeoutMillis) {
		String methodLogName = classLogName + "::get(long)";
		logger.trace(methodLogName);
		
		// Same as get(), but the wait is bounded by timeoutMillis as the upstream Task interprets
		// it.
		Message message = this.modules.getFirst().getUpstreamTask().get(timeoutMillis);
		if (message==null)
			logger.debug(methodLogName + " - no message retrieved.");
		else
			logger.debug(methodLogName + " - message retrieved.");
		return message;
	}

}
