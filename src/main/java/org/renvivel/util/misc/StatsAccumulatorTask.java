package org.renvivel.util.misc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.renvivel.util.stream.Message;
import org.renvivel.util.stream.ProcessingTask;
import org.renvivel.util.stream.TerminatingTask;

/**
 * The task queue only knows about incoming element(s) inside some form of container (Message).
 * This task can be inserted in a (threaded) queue and will report statistics about such
 * containers.
 * The statistics are computed over some period (user defined) and previous throughput data
 * is stored in order to be able to compute the maximum throughput observed.
 * In addition to the periodic reporting, some history is accumulated in order to
 * provide statistics for user defined intervals.
 * For intervals shorted then the history size, the data in the history interval
 * is interpolated.
 * The overall stats are also accumulated.
 * When a container/message does not provide timing and size information
 * it is not taken into account into the overall statistics and it is not
 * added to the history.
 */
public class StatsAccumulatorTask extends ProcessingTask {
	
    static final Logger logger = Logger.getLogger(StatsAccumulatorTask.class) ;
	private static final String classLogName = "StatsAccumulatorTask" ;

	// Startup time
	private final long creationTime = System.currentTimeMillis() ;
	
	// Total accumulated messages from startup
	private long totalSize = 0L ;
	private int totalMessages = 0 ;
    private int totalElements = 0 ;

    /**
     * Hold size, starting and ending time for
     * each stats container
     */
	private class HistoryElement {
		// Startup/ending time and size
		public HistoryElement(long st, long size) {
			this.startTime = st ;
			// endTime is the time the message reached this task, not a time reported by the
			// message.
			this.endTime = System.currentTimeMillis() ;
			this.size = size ;
			this.numElements = 1 ;
		}
		public HistoryElement(long startingTime, long size, int numElements) {
			this.startTime = startingTime ;
			this.endTime = System.currentTimeMillis() ;
			this.size = size ;
			this.numElements = numElements ;
		}
		final long startTime ;
		final long endTime ;
		final long size ;
		final int numElements ;
	}

	// History queue for events occurrence by time
	LinkedList<HistoryElement> history = new LinkedList<HistoryElement>() ;
	private int historyDepth ;

	// Time in seconds between reporting of statistics
	private Date nextComputingTime ;
    private int computingPeriod ;
    
	// Time interval to compute throughput for
	private List<Integer> intervals ;
	// Maximum recorded throughput per interval
	private Map<Integer, Float> maxThroughput = new HashMap<Integer, Float>() ;
	
	private String hostname = null ;
	
	// Simple date format for logs
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS") ;
	
	// Some useful constants	
	static final int MILLIS_DAY = 24 * 60 * 60 * 1000 ;
	static final int MILLIS_HOUR = 60 * 60 * 1000 ;
	static final int MILLIS_MIN = 60 * 1000 ;
	static final int MILLIS_SEC = 1000 ;
	static final int KILOBYTE = 1024 ;
	static final int MEGABYTE = KILOBYTE * KILOBYTE ;
	static final int GIGABYTE = KILOBYTE * MEGABYTE ;
	/**
	 * The long cast is needed because 1024 * GIGABYTE overflows int, while GIGABYTE itself (2^30)
	 * still fits.
	 */
	static final long TERABYTE = (long) KILOBYTE * GIGABYTE ;
    static final int MAX_HISTORY_DEPTH = 100000 ;
    
	/**
	 * Construct a StatsAccumulatorTask with the given computing period (in seconds)
	 * and a list of user defined time interval (in seconds).
	 * A default history depth is used.
	 */
	public StatsAccumulatorTask(int period, List<Integer> intervals) throws NullPointerException {
        // Ensure our thread name
    	super(classLogName, 1, period) ;
    	init(period, intervals, MAX_HISTORY_DEPTH) ;
    }
	
	/**
	 * Constructor with history depth.
	 */
	public StatsAccumulatorTask(int period, List<Integer> intervals, int depth) throws NullPointerException {
        // Ensure our thread name
    	super(classLogName, 1, period) ;
    	init(period, intervals, depth) ;
    }

    private void init(int period, List<Integer> intervals, int depth) throws NullPointerException {
		String methodLogName = classLogName + "::init()" ;
		logger.trace(methodLogName) ;

		// Both the period and the depth must be strictly positive.
		if (period <=0) throw new IllegalArgumentException(methodLogName + " - computingPeriod must be greater than 0.") ;
		if (depth <=0) throw new IllegalArgumentException(methodLogName + " - historyDepth must be greater than 0.") ;

		try {
			// The hostname is only used in the overall stats line.
			hostname = InetAddress.getLocalHost().getHostName() ;
		} catch (UnknownHostException e) {
			logger.warn(methodLogName + " - could not get hostname : " + e.getMessage()) ;
			hostname = "UnknownHost" ;
		}

		// Start immediately...
		this.nextComputingTime = new Date() ;

		// Record computing period/history depth/intervals
		this.computingPeriod = period ;
		this.historyDepth = depth ;
		this.intervals = intervals ;

		// Initialise max throughput for all requested time intervals to 0
		for (int interval : intervals) maxThroughput.put(interval, 0.0f) ;
    }

	@Override
	protected boolean canProcessMessage(Message msg) {
		String methodLogName = classLogName + "::canProcessMessage()" ;
		logger.trace(methodLogName) ;
		
		try {
			StatsProvider info = (StatsProvider)msg ;
			return info.canProvideStats() ;
			
		} catch (ClassCastException e) {
			// This can happen only if the task is misused, e.g. put() a non-statsprovider message
			logger.warn(methodLogName + " - Cannot convert message: " + e.getMessage()) ;
		}
		
		return false ;
	}

	/**
	 * Accumulate messages info, update history queue depth, and time if it is
	 * time to compute throughput stats.
	 */
	@Override
	protected void process(List<Message> list) {
		String methodLogName = classLogName + "::process()" ;
		logger.trace(methodLogName) ;
		
		// Has the time come yet to compute the stats?
		if (System.currentTimeMillis() >= nextComputingTime.getTime()) {
			// Yes! Time to compute
			// Compute overall stats
			computeOverallStats() ;
			// Compute throughput for different intervals, if requested
			if (intervals != null) {
				for (int interval : intervals) computeRecentStats(interval) ;
			}
			// Update timer
			nextComputingTime.setTime(System.currentTimeMillis() + computingPeriod * MILLIS_SEC) ;
			logger.debug(methodLogName + " - next computing time: " + dateFormat.format(nextComputingTime) + ".") ;
		}
		
		Iterator<Message>msgIter = list.iterator() ;
		while (msgIter.hasNext()) {
			// Every message is cast without a check, so a message that is not a StatsProvider
			// throws ClassCastException here.
			StatsProvider info = (StatsProvider)msgIter.next() ;

			// Update history
			history.add(new HistoryElement(info.getStartTime(), info.getSize(), info.getNumElements())) ;
			// At most one element is dropped per message added. After lowering the depth through
			// the setter, the queue shrinks only gradually.
			if (history.size() > historyDepth) history.removeFirst() ;

			// Update overall stats
			totalMessages ++ ;
			totalElements += info.getNumElements() ;
			totalSize += info.getSize() ;
		}
	}

	/**
	 * Compute throughput for the last <i>seconds</i> seconds, if within current history depth.
	 * Messages only partly inside the interval are counted proportionally to their duration.
	 */
	private void computeRecentStats(int seconds) {
		String methodLogName = classLogName + "::computeRecentStats()" ;
		logger.trace(methodLogName) ;
		
		// With an empty history, nothing is logged for this interval, not even the maximum.
		if (history.isEmpty()) return ;

		// The long cast keeps seconds * 1000 from overflowing int for intervals above about 2.1
		// million seconds.
		long startingTime = System.currentTimeMillis() - seconds * (long) MILLIS_SEC ;
		// Can't provide history for times before instance creation
		if (startingTime < creationTime) startingTime = creationTime ;
		long size = 0L ;
		int msgCount = 0 ;
		int elCount = 0 ;

		// The best way to compute sums up to a certain point is by starting from the end
		HistoryElement[] historyArray = history.toArray(new HistoryElement[history.size()]) ;
		for (int i = historyArray.length - 1; i >= 0; i--) {
			HistoryElement el = historyArray[i] ;
			// Stop if we're falling of the history queue
			if (el.endTime <= startingTime) break ;
			// Keep track of the number of accounted messages
			msgCount ++ ;

			// Count the entire message if it falls entirely within the history period
			if (el.startTime > startingTime) {
				size += el.size ;
			} else {
			    // Part of the message duration is accounted in this period
			    // Compute partial size, assuming regular rates
                long partialSize = (long)((float)(el.endTime - startingTime)/(el.endTime - el.startTime) * el.size) ;
                logger.debug("Total size: " + el.size + ", actual size: " + partialSize) ;
				size += partialSize ;
			}
			// Keep track of the number of recorded elements
			elCount += el.numElements ;
		}

		// Prepare tag to identify interval statistics
		String tag = "last " ;
        if (seconds == (24 * 60 * 60)) tag += "day stats" ;
		else if (seconds == (60 * 60)) tag += "hr stats" ;
		else if (seconds == 60) tag += "min stats" ;
		else if (seconds == 1) tag += "sec stats" ;
		else if (seconds % (24 * 60 * 60) == 0) tag += (seconds / (24 * 60 * 60)) + " days stats" ;
		else if (seconds % (60 * 60) == 0) tag += (seconds / (60 * 60)) + " hrs stats" ;
		else if (seconds % 60 == 0) tag += (seconds / 60) + " mins stats" ;
		else tag += seconds + " secs stats" ;
		
		// Update maximum throughput
		float th = (float)size / KILOBYTE / seconds ;
		// This relies on the 0.0 entry seeded in init() for every interval in the list.
		if (th > maxThroughput.get(seconds)) maxThroughput.put(seconds, th) ;
		
		// Log stats
		logger.info(format(tag, null, msgCount, elCount, size, seconds, maxThroughput.get(seconds))) ;
	}

	/**
	 * Compute overall throughput and log it.
	 */
	private void computeOverallStats() {
		String methodLogName = classLogName + "::computeOverallStats()" ;
		logger.trace(methodLogName) ;
		// For an overall measure, duration is a better measure than the actual time
		long uptime = System.currentTimeMillis() - creationTime ;
		// The remainder is below one day, so it fits in an int. For example, 90061000 ms gives 1
		// day 01:01:01.
		int nDays = (int)(uptime / MILLIS_DAY) ;
		int remainder = (int)(uptime % MILLIS_DAY) ;
		int nHours = remainder / MILLIS_HOUR ;
		remainder = remainder % MILLIS_HOUR ;
		int nMinutes = remainder / MILLIS_MIN ;
		remainder = remainder % MILLIS_MIN ;
		int nSeconds = remainder / MILLIS_SEC ;
		DecimalFormat df = new DecimalFormat("00") ;
		String uptimeStr = "host " + hostname + ", up " + nDays + " days " + df.format(nHours) + ":" + df.format(nMinutes) + ":" + df.format(nSeconds) ;
		// The period is at least 1 second, so format() never divides by zero during the first
		// second of uptime. The first call to process() always lands here, because
		// nextComputingTime starts at construction time.
		String info = format("overall stats", uptimeStr, totalMessages, totalElements, totalSize, Math.max(1, uptime / MILLIS_SEC), null) ;
		// Log it
		logger.info(info) ;
	}

	// Format items and counters
	private String format(String tag, String custom, int messages, int elements, long size, long period, Float max) {
		DecimalFormat df = new DecimalFormat("0.###") ;
		String totalMessagesStr = messages + " msgs" ;
		String totalElementsStr = elements + " items" ;
		String totalSizeStr ;
		// The thresholds are strict, so exactly 1 MB is shown as 1024 KB.
		if (size > TERABYTE) totalSizeStr = df.format((float)size/TERABYTE) + " TB" ;
		else if (size > GIGABYTE) totalSizeStr = df.format((float)size/GIGABYTE) + " GB" ;
		else if (size > MEGABYTE) totalSizeStr = df.format((float)size/MEGABYTE) + " MB" ;
		else totalSizeStr = df.format((float)size/KILOBYTE) + " KB" ;
		String throughputStr = df.format((float)size/KILOBYTE/period) + " KB/s" ;
		String infoStr = "[" + tag + "] " ;
		if (custom != null) infoStr += custom + ", " ;
		infoStr += totalMessagesStr + ", " + totalElementsStr + ", " + totalSizeStr + ", " + throughputStr ;
		if (max != null) infoStr += ", max " + df.format(max) + " KB/s" ;
		return infoStr ;
	}
	
	// Setters / Getters
	public int getHistoryDepth() { return historyDepth ; }

	public void setHistoryDepth(int historyDepth) { this.historyDepth = historyDepth ; }
	
	// Test
	public static void main(String[] args) {
		
		BasicConfigurator.configure() ;
		
		Logger utilLogger = Logger.getLogger("org.renvivel.util") ;
		utilLogger.setLevel(Level.INFO) ;
		
		List<Integer>p = new LinkedList<Integer>() ;
		// A 2-second interval reported every second, so consecutive reports overlap.
		p.add(2) ;
		
		StatsAccumulatorTask task = new StatsAccumulatorTask(1, p) ;
		
		task.setNextTask(new TerminatingTask()) ;
		
		task.open() ;
		
		for (int i=0; i<2000; i++) {
			class TestMessage extends Message implements StatsProvider {
				public TestMessage(int numElements, long size) {
					super(MSG_USER) ;
					this.numElements = numElements ;
					this.size = size ;
				}
				@Override
				public boolean canProvideStats() { return true ; }
				@Override
				public int getNumElements() { return numElements ; }
				@Override
				public long getSize() { return size ; }
				@Override
				public long getStartTime() { return creationTime ; }
				/**
				 * Each test message claims to have started 500 ms before it is built. This gives
				 * it a duration, so messages at the window's edge go through the partial-size
				 * path.
				 */
				long creationTime = System.currentTimeMillis() - 500 ;
				final long size ;
				final int numElements ;
			} ;
			
			TestMessage msg = new TestMessage(1, 100) ;
			task.put(msg) ;

			try {
				// With a 100 ms pause, 2000 messages run for roughly 200 seconds at about 10
				// messages per second.
				Thread.sleep(100) ;
			} catch (InterruptedException e) {
				e.printStackTrace() ;
			}
		}
	}
}
