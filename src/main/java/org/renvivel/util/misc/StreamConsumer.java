package org.renvivel.util.misc;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This class is responsible for consuming an InputStream in its own thread.
 * It provides methods to retrieve the consumed InputStream as a String.<BR>
 * It is useful if you need to consume the results from a Runtime.exec() call.<BR>
 * The StreamConsumer cannot be reused for multiple InputStreams: it must be
 * destroyed and recreated for every consumeStream() intended.
 */
public class StreamConsumer {
	
	static final Logger logger = Logger.getLogger(StreamConsumer.class) ;
	private static final String classLogName = "StreamConsumer" ;
	
	// Thread in charge of stream consumption
	private final StreamConsumptionThread thread ;

	/**
	 * Default constructor: the Daemon Thread is created but not started, stream consumption is
	 * not activated.
	 */
	public StreamConsumer() {
		String methodLogName = classLogName + "::" + classLogName + "()" ;
		logger.trace(methodLogName) ;
		
		// Create and initialise processing thread
		thread = new StreamConsumptionThread(null) ;
	}

	/**
	 * Constructor with Daemon thread name.
	 * Stream consumption is not activated.
	 */
	public StreamConsumer(String threadName) throws NullPointerException {
		String methodLogName = classLogName + "::" + classLogName + "(String)" ;
		logger.trace(methodLogName) ;
		
		if (threadName == null) {
			String message = methodLogName + " - threadName must not be null." ;
            logger.fatal(message) ;
			throw new NullPointerException(message) ;
		}
		
		// Create and initialise processing thread
		thread = new StreamConsumptionThread(threadName) ;
	}

	/**
	 * Constructor that immediately starts stream consumption in a new thread.
	 */
	public StreamConsumer(InputStream is) throws NullPointerException {
		String methodLogName = classLogName + "::" + classLogName + "(InputStream)" ;
		logger.trace(methodLogName) ;
		
		// Create and initialise processing thread
		thread = new StreamConsumptionThread(null) ;
		// Start consumption
		thread.consumeStream(is) ;
	}

	/**
	 * Constructor with thread name that immediately starts stream consumption in a new thread.
	 */
	public StreamConsumer(InputStream is, String threadName) throws NullPointerException {
		String methodLogName = classLogName + "::" + classLogName + "(InputStream, String)" ;
		logger.trace(methodLogName) ;
		
		if (threadName == null) {
			String message = methodLogName + " - threadName must not be null." ;
            logger.fatal(message) ;
			throw new NullPointerException(message) ;
		}

		// Create and initialise processing thread
		thread = new StreamConsumptionThread(threadName) ;
		// Start consumption
		thread.consumeStream(is) ;
	}

	/**
	 * Start consuming the given InputStream.
	 * Note that this method starts a new Thread, so that it never blocks.
	 */
	public void consumeStream(InputStream is) throws IllegalStateException, NullPointerException {
		String methodLogName = classLogName + "::" + "consumeStream()" ;
		logger.trace(methodLogName) ;
		thread.consumeStream(is) ;
	}

	/**
	 * Return true if the StreamConsumer is still consuming the given stream.
	 */
	public boolean isConsumingStream() {
		String methodLogName = classLogName + "::" + "isConsumingStream()" ;
		logger.trace(methodLogName) ;
		return thread.isConsumingStream() ;
	}

	/**
	 * Get the consumed inputStream.
	 */
	public InputStream getInputStream() {
		String methodLogName = classLogName + "::" + "getInputStream()" ;
		logger.trace(methodLogName) ;
		return thread.getInputStream() ;
	}

	/**
	 * Return true if the consumed stream has been terminated.
	 * If the stream has not been consumed yet, return true as well.
	 */
	public boolean good() {
		String methodLogName = classLogName + "::" + "good()" ;
		logger.trace(methodLogName) ;
		return thread.good() ;
	}

	/**
	 * Wait for the stream consumption to finish.
	 */
	public void awaitStreamConsumption() {
		String methodLogName = classLogName + "::" + "awaitStreamConsumption()" ;
		logger.trace(methodLogName) ;
		thread.awaitStreamConsumption() ;
	}
	
	/**
	 * Return the consumed string, including newlines.
	 */
	public String getConsumedString() {
		String methodLogName = classLogName + "::" + "getConsumedString()" ;
		logger.trace(methodLogName) ;
		return thread.getConsumedString() ;
	}

	/**
	 * Abort stream consumption.
	 */
	synchronized void abortStreamConsumption() {
		String methodLogName = classLogName + "::" + "abortStreamConsumption()" ;
		logger.trace(methodLogName) ;
		thread.abortStreamConsumption() ;
	}
	
	/**
	 * Make sure our thread is terminated when this object is garbage collected.
	 */
	@Override
	public void finalize() {
		String methodLogName = classLogName + "::" + "finalize()" ;
		logger.trace(methodLogName) ;
		logger.debug(methodLogName + " - finalising.") ;
		thread.terminate() ;
	}
}
