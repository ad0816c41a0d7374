package org.renvivel.util.misc;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Creates daemon threads; the only advantage here is to be able to 
 * create different ThreadFactory and instantiate ThreadPools without
 * forcing the threads to be daemon.
 * It may be useful if one prefers to rely on the daemon status of the 
 * java processing theads instead of closing all active worker threads
 * before terminating the application.
 */
public class DefaultDaemonThreadFactory implements ThreadFactory {

    static final Logger logger = Logger.getLogger(DefaultDaemonThreadFactory.class) ;
	private static final String classLogName = "DefaultDaemonThreadFactory" ;

	// Default ThreadFactory
	private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory() ;
	
	/**
	 * Default constructor.
	 */
	public DefaultDaemonThreadFactory() {
		String methodLogName = classLogName + "::" + classLogName + "()" ;
		logger.trace(methodLogName) ;
	}
	
    @Override
    public Thread newThread(Runnable r) {
		String methodLogName = classLogName + "::newThread()" ;
		logger.trace(methodLogName) ;
		
    	Thread t = defaultThreadFactory.newThread(r) ;
    	t.setDaemon(true) ;
    	return t ;
    }
}
