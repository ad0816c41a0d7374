package org.renvivel.util.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Process-wide pool of JDBC connections, reached through getPool(). All pool state is guarded by
 * the ConnectionPool monitor: the public methods synchronize on it, and the reaper locks the same
 * object.
 */
public class ConnectionPool
{

    private static final String rcsid = 
        "$Id: ConnectionPool.java,v 1.1 2007/03/07 09:20:43 devuser Exp $";

    private static Logger stdlog_ = 
        Logger.getLogger(ConnectionPool.class);
    // 
    // Connection pool configuration properties
    //
    public static final String PoolSize = "conn.pool.size";
    public static final String Timeout = "conn.pool.timeout";
    public static final String ReopenAllowed = "conn.pool.reopen";

    //
    //  the following can be overridden through setInitProperties()
    //
    
    protected static int MAX_CONNECTIONS = 20;
    /**
     * Time between reaper passes. An idle connection can therefore stay open for up to
     * MAX_IDLE_LIFETIME plus this interval.
     */
    protected static long REAPER_SLEEPTIME = 5000;
    protected static long MAX_IDLE_LIFETIME = 60000; // ms == 60 s
    /**
     * Checked only for idle connections. A connection that stays in use is never closed because of
     * its age.
     */
    protected static int MAX_LIFETIME =  600000; // ms == 600 s
    protected static boolean reopenAllowed_ = true;
    
	static {
	    // DriverManager reads jdbc.drivers when it first initializes, so this only takes effect if
	    // it runs before anything else touches DriverManager. Drivers already listed are kept
	    // after a ':' separator.
	    Properties sysProps = System.getProperties();
	    StringBuffer drivers =  new StringBuffer(
                                     "com.sybase.jdbc2.jdbc.SybDriver");
	    String oldDrivers = sysProps.getProperty("jdbc.drivers");
	    if (oldDrivers != null) {
	        drivers.append(":" + oldDrivers);
	    }
		sysProps.put("jdbc.drivers", drivers.toString());
	}
	
    public static long getMaxIdleLifetime()
    {
        return MAX_IDLE_LIFETIME;
    }

    public static long getReaperSleepTime()
    {
        return REAPER_SLEEPTIME;
    }
    /**
     * Sets the initial set of properties.  This method should be called 
     * before the connection pool is instantiated.
     * 
     * @param props the list of properties
     * @return <code>true</code> if and only if the call to this method 
     *         happened before the connection pool was initialized
     */
    public static synchronized boolean setInitProperties(Properties props)
    {
        // A value that fails to parse is printed and the previous value stays. The pool size and
        // whether a reaper runs are fixed when the pool is created. The timeout and reopen flag
        // are read on each use, so later calls still change a live pool.
        String prop = props.getProperty(PoolSize);
        if (prop != null) 
        {
            try 
            {
                MAX_CONNECTIONS = Integer.parseInt(prop);
            }
            catch(NumberFormatException e) 
            {
                e.printStackTrace();
            }
            stdlog_.info("MAX_CONNECTIONS set to: " + MAX_CONNECTIONS);
        }


        prop = props.getProperty(Timeout);
        if (prop != null) 
        {
            try 
            {
                // Parsed as an int, so the timeout cannot exceed Integer.MAX_VALUE ms.
                MAX_IDLE_LIFETIME = Integer.parseInt(prop);
            }
            catch(NumberFormatException e) 
            {
                e.printStackTrace();
            }
            stdlog_.info("MAX_IDLE_LIFETIME set to: " + MAX_IDLE_LIFETIME);
        }

        prop = props.getProperty(ReopenAllowed);
        if (prop != null) 
        {
            // Only "T" or "t" enables reopening. Any other value disables it.
            if (prop.equalsIgnoreCase("T"))
            {
                reopenAllowed_ = true;
            }
            else
            {
                reopenAllowed_ = false;
            }
            stdlog_.info("reopenAllowed_ set to: " + reopenAllowed_);
        }
        
        return (conPool_ == null);
    }
    
    protected ConnectionPool(int maxPoolSize)
    {
        maxPoolSize_ = maxPoolSize;
        // With a timeout of zero or less no reaper is started, and idle connections are never aged
        // out.
        if (MAX_IDLE_LIFETIME > 0) 
        {
            reaper_ = new Reaper(this, pool_);
            reaper_.start();
        }
        else
        {
            reaper_ = null;
        }
        stdlog_.debug("MAX_IDLE_LIFETIME: " + MAX_IDLE_LIFETIME);
        stdlog_.debug("MAX_CONNECTIONS: " + MAX_CONNECTIONS);
        stdlog_.debug("reopenAllowed_: " + reopenAllowed_);
    }
        
    /**
     * Sets the user name to be used when creating new connections
     * 
     * @param un the user name 
     */
    public void setUserName(String un)
    {
        userName_ = un;
    }
    
    /**
     * Sets the password to be used when creating new connections
     * 
     * @param pw the password
     */
    public void setPassword(String pw)
    {
        password_ = pw;
    }

    /**
     * Provides a connection to the caller.  If the number of 
     * connection created is less than the size of the pool, 
     * a new one will be created.  
     * Otherwise, this method will wait until a connection
     * is returned back to the pool.  Note that there is 
     * no provision for timing out before a connection 
     * is returned.  After a defined timeout interval, 
     * idle connections are forcefully closed and removed.
     * 
     * @return the database connection (java.sql.Connection)
     * @exception SQLException if there was a problem opening 
     *      the database connection
     */
    public synchronized Connection acquireConnection
    (
        String dbUrl, String userName, String password
    ) throws SQLException
    {

        Element elem = null;
        int poolSize;
        
        // These overwrite the shared credentials. Every later open or reopen uses the last
        // caller's user and password.
        userName_ = userName;
        setPassword(password);
        
        if (stdlog_.isDebugEnabled())
        {
            stdlog_.debug("URL: " + dbUrl + " user name: " + userName_);
        }

        // the last path segment of the url is the database name
        String dbName = 
            dbUrl.substring(dbUrl.lastIndexOf('/') + 1, dbUrl.length());

        // Three passes, in this order: a free connection to the same database (or any free one
        // when reopening is off); then any free connection, reopened on dbUrl; then a new
        // connection while below maxPoolSize_. Otherwise the caller blocks. For example,
        // ".../sales" gives dbName "sales", and a URL without '/' gives the whole URL.
        while (true)
        {
            // is there a connection available
            poolSize = pool_.size();
            for (int j = 0; j < poolSize; ++j)
            {
                elem = pool_.elementAt(j);
                // With reopening off, the database name is ignored and any free connection is
                // handed out, whatever URL it was opened on.
                if (elem.available && 
                    (!reopenAllowed_ || dbName.equals(elem.dbaseName)))
                {
                    elem.available = false;
                    stdlog_.debug("@@ acquireConnection: found " + j);
                    return elem.connection;
                }
            }
            // reuse an existing connection if available
            if (reopenAllowed_)
            {
                for (int j = 0; j < poolSize; ++j)
                {
                    elem = pool_.elementAt(j);
                    if (elem.available)
                    {
                        elem.available = false;
                        stdlog_.debug("@@ acquireConnection: found " + j);
                        try
                        {
                            // Reopening keeps the element's creationTime, so the reaper's
                            // total-lifetime check counts from when the slot was first opened.
                            reuseConnection(elem, dbUrl, dbName);
                        }
                        catch (SQLException e)
                        {
                            // the element's connection is closed or stale: free its slot
                            pool_.removeElementAt(j);
                            // Removing the element frees a slot, so one waiter is woken to open a
                            // new connection.
                            notify();
                            throw e;
                        }
                        return elem.connection;
                    }
                }
            }
            // if the pool isn't full, create a new one
            if (pool_.size() < maxPoolSize_)
            {
                stdlog_.debug("@@ acquireConnection: adding conn " + pool_.size());
                elem = new Element();
                elem.available = false;
                elem.creationTime = System.currentTimeMillis();
                // The connection is opened while the pool lock is held, so other callers and the
                // reaper block until it completes. If opening fails, the element is never added
                // and the pool does not grow.
                elem.connection = openConnection(dbUrl);
                elem.dbaseName = dbName;
                pool_.addElement(elem);

                return elem.connection;
            }
            else
            {
                try
                {
                    stdlog_.debug("@@ acquireConnection: waiting");
                    // No timeout here. The wait ends only on notify() from releaseConnection or a
                    // failed reopen, and the loop then rescans from the start.
                    wait();
                }
                catch (InterruptedException e)
                {
                    // Restore the interrupt flag so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new SQLException("interrupted while waiting for a connection", e);
                }
            }
        }
    }


    /**
     * Close all connections and clear the pool
     * @exception SQLException if there was an error closing a connection
     */
    public synchronized void releaseAllConnections() throws SQLException
    {
        // Every connection is closed even if some fail. Only the last SQLException is rethrown,
        // and only after the pool is cleared.
        Iterator<Element> iter = pool_.iterator();
        Element element;
        SQLException error = null;
        while (iter.hasNext())
        {
            element = iter.next();
            try
            {
                closeConnection(element.connection);
            }
            catch (SQLException e)
            {
                error = e;
            }
        }
        pool_.removeAllElements();
        if (error != null)
        {
            throw error;
        }
    }

    
    /**
     * Release a connection back to the pool.  DO NOT reuse the connection
     * after calling this method.
     * 
     * @param con the connection to release
     */
    public synchronized void releaseConnection(Connection con)
    {
        if (con == null)
        {
            return;
        }

        Element elem;
        int poolSize = pool_.size();
        for (int j = 0; j < poolSize; ++j)
        {
            elem = pool_.elementAt(j);
            // Matched by identity, so only the exact object acquireConnection returned is
            // recognized.
            if (elem.connection == con)
            {
                boolean removeElem = false;
                try
                {
                    // A closed connection, or one whose state cannot be read, is dropped rather
                    // than reused. This frees a slot for a new one.
                    if (elem.connection.isClosed())
                    {
                        removeElem = true;
                    }
                }
                catch (SQLException e)
                {
                    //
                    // don't worry about an exception here
                    //
                    removeElem = true;
                }
                if (removeElem)
                {
                	pool_.removeElementAt(j);
                }
                else
                {
                	elem.available = true;
                    // the release time is used by the reaper to age out idle connections
                    elem.last_released = System.currentTimeMillis();
                }
                
                stdlog_.debug("@@ releaseConnection: releasing " + j);
                // Wakes one waiter in both cases: either a connection is now free or there is room
                // to open one.
                notify();
                return;
            }
        }
        stdlog_.warn("@@ releaseConnection: NOT FOUND");
        // Also reached for connections from openExtraPoolConnection. It is reached too for a
        // second release after the reaper has removed the element.
        throw new IllegalArgumentException("internal error: unknown connection");
    }
    
    
    /**
     * Reopen a connection, after having closed it through the JDBC connection
     * object.  The Element's connection object will be reset.
     *
     * @param el the element containing the connection to reuse
     * @exception SQLException if there is problem opening the connection.  
     * The connection will no longer be valid.
     */
    protected void reuseConnection
    (
        Element el, String dbUrl, String dbName
    ) throws SQLException
    {
        
        if (reopenAllowed_)
        {
            // If closing fails, el keeps its old connection and the exception reaches the caller.
            // If opening fails, el.connection still refers to the closed connection.
            closeConnection(el.connection);
            el.connection = openConnection(dbUrl);
            el.dbaseName = dbName;
        }
    }


    /**
     * Open a connection
     *
     * @param url the database URL
     * @return the connection
     * @exception SQLException on error connecting to the database
     */
    protected Connection openConnection(String url) throws SQLException
    {
        return openConnection(url, null, null);
    }
    
    protected Connection openConnection
    (
        String url, String un, String pw
    ) throws SQLException
    {
        // Null arguments fall back to the stored credentials. Properties is a Hashtable, so a null
        // user or password reaching put() throws NullPointerException.
        if (un == null)
        {
            un = userName_;
        }
        if (pw == null)
        {
            pw = getPassword();
        }
        Properties props = new Properties();
        props.put("CHARSET", "iso_1");
        props.put("user", un);
        props.put("password", pw);
        try 
        {
             return DriverManager.getConnection(url, props);
        }
        catch (SQLException e) {
            // The password is left out of the log.
            stdlog_.error("url: " + url + " user: " + un);
            throw e;
        }
    }
    

    /**
     * Opens a connection to a DB.
     * NOTE: This connection is <b>not</b> returned to the pool.
     * 
     * @param url the database url
     * @param un user name to use
     * @param pw user password
     * @return the created connection
     * @throws SQLException
     */
    public Connection openExtraPoolConnection (String url, String un, String pw)
    throws SQLException
    {
    	// Not tracked by the pool. The caller must close it, and passing it to releaseConnection
    	// throws IllegalArgumentException.
    	return openConnection(url, un, pw);
    }
    
    
    
    /**
     * Close a connection.  Override this method to perform specific operations
     * to close a connection.  This default method will rely on the JDBC 
     * connection object's close method.
     *
     * @param con the connection to close
     * @exception SQLException 
     */
    protected void closeConnection(Connection con) throws SQLException
    {
        // Used by releaseAllConnections, reuseConnection and the reaper, so an override changes
        // all three.
        con.close();
    }
    

    
    /**
     * This class represents one element of the pool
     */
    protected static class Element
    {
        public String dbaseName;
        /**
         * true means idle in the pool and free to hand out; false means lent to a caller.
         */
        public boolean available;
        public Connection connection;
        /**
         * Set on each release. The reaper measures idle time from it.
         */
        public long last_released;
        public long creationTime;

        
        /**
         * Returns a <code>String</code> representation of the
         * parameters
         * 
         * @return a <code>String</code> representation of the
         *  parameters
         */
        @Override
        public String toString()
        {
            return 
                "Element[dbaseName=" + dbaseName
                    + ",available=" + available
                    + ",last_released=" + last_released
                    + ",creationTime=" + creationTime + "]";
        }
    }
    
    
    
    /**
     * This class will kill idle connections
     */
    private class Reaper extends Thread
    {
        /**
         * This is the ConnectionPool itself, shadowing the outer pool_ vector. Synchronizing on it
         * shares the lock used by the pool's synchronized methods.
         */
        private ConnectionPool pool_;
        private Vector<Element> poolVec_;
        private volatile boolean finished_ = false;
        
        
        /**
         * Create a new instance
         * 
         * @param pool the connection pool
         * @param poolVec the pool vector
         */
        public Reaper(ConnectionPool pool, Vector<Element> poolVec)
        {
            super("ConnectionPool - Dead Connection Reaper");
            pool_ = pool;
            poolVec_ = poolVec;
            // Daemon, so a running reaper does not keep the JVM alive.
            setDaemon(true);
        }


        /**
         * Tell the reaper to shutdown.  This call blocks until the
         * reaper actually finishes
         */
        public void shutdown()
        {
            // run() sees the flag only at the top of its next pass, so this can block for up to
            // REAPER_SLEEPTIME. An interrupt ends the wait early, possibly with the reaper still
            // running.
            finished_ = true;
            synchronized (this)
            {
                try
                {
                    while (isAlive())
                    {
                        wait();
                    }
                }
                catch (InterruptedException e)
                {}
            }
        }
        
        
        /**
         * Execute the thread
         */
        @Override
        public void run()
        {
            Element elem = null;
            
            while (! finished_)
            {
                long now = System.currentTimeMillis();
                synchronized (pool_)
                {
                    // must loop backwards, since we are removing items
                    // as we go along.
                    for (int j = poolVec_.size() - 1; j >= 0; --j)
                    {
                        elem = poolVec_.elementAt(j);
                        // IMPORTANT: connections which are in use are
                        // not aged out of the pool, regardless of how long
                        // they have been live or used
                        if ( elem.available )
                        {
                            // Example: released at t=1000 with the default 60000 ms timeout, the
                            // connection is closed on the first pass after t=61000.
                            if ( elem.last_released + MAX_IDLE_LIFETIME < now )
                            {
                                stdlog_.debug(
                                    "@@ reaper: last release " + 
                                        elem.last_released);
                                poolVec_.removeElementAt(j);
                                forciblyCloseConnection(elem);
                            }
                            else if ( (elem.creationTime + MAX_LIFETIME) < now)
                            {
                                // destroy very old connections
                                stdlog_.debug(
                                    "@@ reaper: last release " + 
                                        elem.last_released);
                                // Reached only for idle connections still inside the idle window
                                // but older than MAX_LIFETIME, counted from creationTime.
                                poolVec_.removeElementAt(j);
                                forciblyCloseConnection(elem);                                    
                            }
                        }
                    }
                }
                try
                {
                    Thread.sleep(REAPER_SLEEPTIME);
                }
                catch (InterruptedException e)
                {}
            }
            // Wakes shutdown(), which waits on this thread object until it is no longer alive.
            synchronized (this)
            {
                notifyAll();
            }
        }
        
        
        /**
         * Close a connection, printing any SQLException
         * 
         * @param elem the element to close
         */
        public void forciblyCloseConnection(Element elem)
        {
            stdlog_.debug("@@ reaper: closing " + elem);
            try 
            {
                // The element is already removed, so a close failure is only printed and the
                // element is gone either way.
                closeConnection(elem.connection);
                elem.connection = null;
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * a vector holding all of our Element objects
     */
    protected Vector<Element> pool_ = new Vector<Element>();


    

    
    public static synchronized ConnectionPool getPool()
    {
        // Created once, lazily. The size is taken from MAX_CONNECTIONS at this point and never
        // reread.
        if (conPool_ == null)
        {
            conPool_ = new ConnectionPool (MAX_CONNECTIONS);
        }
        return conPool_;
    }
    
    
    /**
     * Shutdown the connection pool
     */
    public static synchronized void shutdown()
    {
        // Stops the reaper and forgets the instance but does not close its connections. The next
        // getPool() builds a new, empty pool.
        if (conPool_ != null)
        {
            if (conPool_.reaper_ != null)
            {
                conPool_.reaper_.shutdown();
            }
            conPool_ = null;
        }
    }
    
    private static ConnectionPool conPool_ = null;


    private int maxPoolSize_;
    private Reaper reaper_;
    private String userName_;
    private String password_;

    private String getPassword()
    {
        return password_;
    }

    

}
