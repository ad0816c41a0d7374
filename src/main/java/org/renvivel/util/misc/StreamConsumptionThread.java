package org.renvivel.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.log4j.Logger;

/**
 * The daemon thread behind a {@link StreamConsumer}: it reads one InputStream
 * to its end and keeps what it read as a String, so that the process writing
 * to the stream can never block on it. The thread is created but not started:
 * it starts when it is given its stream.
 */
class StreamConsumptionThread extends Thread {

	static final Logger logger = Logger.getLogger(StreamConsumptionThread.class) ;
	private static final String classLogName = "StreamConsumptionThread" ;

	private final StringBuilder consumed = new StringBuilder() ;
	private InputStream inputStream = null ;
	private boolean consuming = false ;
	private boolean failed = false ;

	/**
	 * Create the daemon thread, without starting it.
	 * @param name the thread name, null for a default one.
	 */
	StreamConsumptionThread(String name) {
		super(name == null ? classLogName : name) ;
		setDaemon(true) ;
	}

	/**
	 * Start consuming the given stream; returns at once.
	 */
	synchronized void consumeStream(InputStream is) throws IllegalStateException, NullPointerException {
		String methodLogName = classLogName + "::consumeStream()" ;
		logger.trace(methodLogName) ;
		if (is == null) {
			String message = methodLogName + " - the input stream must not be null." ;
			logger.fatal(message) ;
			throw new NullPointerException(message) ;
		}
		if (inputStream != null) {
			String message = methodLogName + " - a stream is already being consumed." ;
			logger.fatal(message) ;
			throw new IllegalStateException(message) ;
		}
		inputStream = is ;
		consuming = true ;
		start() ;
	}

	@Override
	public void run() {
		String methodLogName = classLogName + "::run()" ;
		logger.trace(methodLogName) ;
		char[] buffer = new char[4096] ;
		try {
			Reader reader = new InputStreamReader(inputStream) ;
			int n ;
			while ((n = reader.read(buffer)) >= 0) {
				synchronized (this) {
					consumed.append(buffer, 0, n) ;
				}
			}
		} catch (IOException e) {
			logger.debug(methodLogName + " - stream consumption ended: " + e.getMessage()) ;
			synchronized (this) {
				failed = true ;
			}
		} finally {
			synchronized (this) {
				consuming = false ;
				notifyAll() ;
			}
		}
	}

	synchronized boolean isConsumingStream() {
		return consuming ;
	}

	synchronized InputStream getInputStream() {
		return inputStream ;
	}

	/**
	 * True if the stream was read to its end without error, or never given.
	 */
	synchronized boolean good() {
		return inputStream == null || (!consuming && !failed) ;
	}

	/**
	 * Block until the stream consumption has ended; an interrupt ends the wait
	 * and is kept on the calling thread.
	 */
	synchronized void awaitStreamConsumption() {
		String methodLogName = classLogName + "::awaitStreamConsumption()" ;
		logger.trace(methodLogName) ;
		try {
			while (consuming) {
				wait() ;
			}
		} catch (InterruptedException e) {
			logger.debug(methodLogName + " - interrupted.") ;
			Thread.currentThread().interrupt() ;
		}
	}

	synchronized String getConsumedString() {
		return consumed.toString() ;
	}

	/**
	 * Stop reading: the stream is closed, which ends the thread.
	 */
	void abortStreamConsumption() {
		String methodLogName = classLogName + "::abortStreamConsumption()" ;
		logger.trace(methodLogName) ;
		InputStream is ;
		synchronized (this) {
			if (!consuming) {
				return ;
			}
			failed = true ;
			is = inputStream ;
		}
		try {
			is.close() ;
		} catch (IOException e) {
			logger.debug(methodLogName + " - " + e.getMessage()) ;
		}
		interrupt() ;
	}

	/**
	 * End the thread.
	 */
	void terminate() {
		abortStreamConsumption() ;
	}
}
