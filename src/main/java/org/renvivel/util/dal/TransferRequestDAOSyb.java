/*
 * Stores, updates, deletes and looks up transfer request records in one database table over JDBC,
 * as an implementation of TransferRequestDAO. The data-access methods check their arguments, build
 * SQL text from the column-name constants, and collect the values for its ? placeholders in a list
 * in the same order. They then pass text and list to a private executor, which opens a connection
 * through SybaseConnectionService, runs the statement and closes the connection. Result rows
 * become TransferRequest objects in toTransferRequestList, which reads timestamps as UTC and turns
 * the stored status integer back into an enum constant by ordinal. Times sent in queries are
 * formatted as UTC strings with DATE_FORMAT, and the server's getUTCdate() supplies any time the
 * caller does not give.
 */
package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Holds only final connection settings, a table name and a validator, so calls share no mutable
 * state. Each database call opens its own connection and closes it in a finally block; no
 * connection is kept between calls.
 */
public class TransferRequestDAOSyb implements TransferRequestDAO 
{

  // Logger
  static final Logger logger = Logger.getLogger(TransferRequestDAOSyb.class);
  
  // Simple class name
  private static final String classLogName = "TransferRequestDAOSyb";
  
  

  /**
   * Column names of the table. The same constants build the SQL text and name the columns read
   * back in toTransferRequestList, so renaming one changes both sides together.
   */
  private static final String REQUEST_ID_FIELD = "request_id";
  private static final String FILE_ID_FIELD = "file_id";
  private static final String FILE_NAME_FIELD = "file_name";
  private static final String SIZE_FIELD = "size";
  private static final String UNCOMPRESSED_SIZE_FIELD = "uncompressed_size";
  private static final String CHECKSUM_FIELD = "checksum";
  private static final String COMPRESSION_METHOD_FIELD = "compression_method";
  private static final String TRANSFER_METHOD_FIELD = "transfer_method";
  private static final String TRANSFER_PRIORITY_FIELD = "transfer_priority";
  private static final String TRANSFER_CATG_FIELD = "transfer_catg";
  private static final String DEST_USER_FIELD = "dest_user";
  private static final String DEST_DIR_FIELD = "dest_dir";
  private static final String TRANSFER_STATUS_FIELD = "transfer_status";
  /**
   * The column is submission_time, while the getter is getCreationTime and the enum key is
   * SUBMISSION_TIME; all three refer to this one column.
   */
  private static final String CREATION_TIME_FIELD = "submission_time";
  private static final String LAST_UPDATE_TIME_FIELD = "last_update_time";
  /**
   * Gives a three-letter month, a two-digit day and a four-digit year, then a 24-hour time with
   * milliseconds. Each use pairs it with Locale.ENGLISH, so month abbreviations do not follow the
   * default locale, and with the UTC zone. A new SimpleDateFormat is built on every call because
   * instances of that class are not thread-safe.
   */
  private static final String DATE_FORMAT = "MMM dd yyyy HH:mm:ss.SSS";


  
  
  /**
   * Maps a sort key chosen by the caller to the column named in an "order by" clause. Only the
   * fifteen constants put below have a column, so sorting by any other FIELDS constant gets no
   * column name from this map.
   */
  private static final Map<TransferRequest.FIELDS,String> TR_TABLE_FIELD_MAP = new HashMap<TransferRequest.FIELDS,String>();
  static 
  {
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.CHECKSUM,CHECKSUM_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.COMPRESSION_METHOD, COMPRESSION_METHOD_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.SUBMISSION_TIME, CREATION_TIME_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.DEST_DIR, DEST_DIR_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.FILE_ID, FILE_ID_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.FILE_NAME, FILE_NAME_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.REQUEST_ID, REQUEST_ID_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.SIZE, SIZE_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.STATUS, TRANSFER_STATUS_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.TRANSFER_CATG, TRANSFER_CATG_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.TRANSFER_METHOD, TRANSFER_METHOD_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.TRANSFER_PRIORITY, TRANSFER_PRIORITY_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.UNCOMPRESSED_SIZE, UNCOMPRESSED_SIZE_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.USER, DEST_USER_FIELD);
      TR_TABLE_FIELD_MAP.put(TransferRequest.FIELDS.LAST_UPDATE_TIME, LAST_UPDATE_TIME_FIELD);      
   }

  /**
   * Gives the SQL keyword appended after the last "order by" column for each SortingOrder value.
   */
  private static final Map<SortingOrder,String> SORTING_ORDER_MAP = new HashMap<SortingOrder,String>();
  static 
  {
      SORTING_ORDER_MAP.put(TransferRequestDAO.SortingOrder.ASCENDING, "ASC");
      SORTING_ORDER_MAP.put(TransferRequestDAO.SortingOrder.DESCENDING, "DESC");
   }
  
  // URL of the database
  private final String dbUrl;
  
    // Database login
    private final String dbUsername;
    
    // Database password
    private final String dbPassword;
    
    // Table name
    private final String dbTable;
    
    // Transfer request validator
    private final TransferRequestValidator transferRequestValidator;
    
    /**
     * Class Constructor.
     * @param dbUrl  URL of the database 
     * @param dbUsername  Database login
     * @param dbPassword Database password
     * @param dbTable  Table name
     * @param transferRequestValidator
     */
    public TransferRequestDAOSyb(String dbUrl, String dbUsername,
            String dbPassword, String dbTable, 
            TransferRequestValidator transferRequestValidator)
    {
        // Check input arguments
        if (dbUrl == null 
                || dbUsername == null 
                || dbPassword == null 
                || dbTable==null
                || transferRequestValidator==null)
        {
            // All five arguments are required. The failure is logged and then thrown, and no
            // connection is tried here, so a wrong URL or wrong credentials only show up on the
            // first database call.
            String message = "Missing parameter to instantiate a " +
            		"TransferRequestDAOSyb object";
            logger.error(message);
            throw new java.lang.IllegalArgumentException(message);

        }
        // The settings are stored as given and read again on every call to
        // SybaseConnectionService.getConnection.
        this.dbUrl = dbUrl;
        this.dbUsername = dbUsername;       
        this.dbPassword = dbPassword;
        this.dbTable = dbTable;
        this.transferRequestValidator = transferRequestValidator;
        
       
      
    }   
    
    
    @Override
    public void deleteByStatus(TransferRequest.Status status) throws DAOException
    {
        throw new DAOException("Method not implemented yet");  
    }


    /*
     * Delete all transfer requests having the provided request id
     */
    @Override
    public int delete(TransferRequest transferRequest) throws DAOException
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::delete()";
        
        
        // Check input argument
        if (transferRequest==null)
        {//TransferRequest cannot be null
            // A null argument raises IllegalArgumentException, while a request without an id
            // raises DAOException; main catches the two separately and counts a different one as
            // success in each case.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "transfer request argument" );
        }
        
        // Check that the request id is not null
        if (transferRequest.getRequestId() == null)
        {
            // The request id is the only key the delete statement uses, so without it there is no
            // row to target and nothing is sent to the database.
            String message = methodLogName + " - " +
                    "Mandatory field " + REQUEST_ID_FIELD + " is not available" +
                    "" ;
            
            logger.error(message);
            throw new DAOException(message);

        }
        
        // Build a query.
        String sqlStatement = "delete from " + dbTable + " where " + REQUEST_ID_FIELD + 
        "=?";
        // The request id is bound to the single ? rather than pasted into the text, so quotes or
        // other characters in the id need no escaping. Every row sharing this id is removed, and
        // the row count from executeUpdate is returned, which is 0 when no row matches.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(transferRequest.getRequestId());
        logger.debug(methodLogName 
                +" - Execution of query " + sqlStatement);
        
       
        // Execute the query
        int nbRows = executeUpdateQuery(sqlStatement, parameters);
        
        if (nbRows < 0)
        {
            // Wrong response code
            logger.error(methodLogName 
                    + " - " 
                    + sqlStatement + " failed");
            
        }
        
        // Return the number of deleted requets
        return nbRows;    
  
    }

    /**
     *  Return all transfer requests matching with the provided status
     * 
     * @param status
     * @return
     * @throws DAOException
     */
    @Override
    public List<TransferRequest> findByStatus(TransferRequest.Status status)
            throws DAOException {
        // Information to include into exceptions
        String methodLogName = classLogName + "::findByStatus()";
        
        // Check input argument
        if (status==null)
        {
            // Rejects a null status before any SQL is built, so no connection is opened.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "status argument" );
        }

        // Initialize the list
        List<TransferRequest> transferRequestList = null;
      
        // Build a query.
        String sqlStatement = "select * from " + 
        dbTable + " where " + 
        TRANSFER_STATUS_FIELD + "=" +
        String.valueOf(status.ordinal())
        ;
        
        // The statement just built inlines the status as its ordinal number, so it has no
        // placeholders and goes to the single-argument executeQuery. ALL gets no special treatment
        // here: it matches only rows whose stored value equals ALL's own ordinal. For example, a
        // status whose ordinal is 3 gives "select * from <table> where transfer_status=3".
        logger.debug(methodLogName 
                +" - Execution of query " + sqlStatement);
        
        // Execute the query
        transferRequestList = executeQuery(sqlStatement);
        
        // Return the list
        return transferRequestList; 
    }
    
    /**
     *  Check the validity of a transfer request by using a 
     *  TransferRequestValidator object
     *  
     * @param transferRequest
     * @return
     */
    @Override
    public Boolean isValid(TransferRequest transferRequest) 
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::isValid()";
        
        // isValid makes no database call; after this null check the answer comes entirely from the
        // TransferRequestValidator passed to the constructor.
        if (transferRequest==null)
        {
            throw new IllegalArgumentException(methodLogName + " - " +
                    "transferRequest must not be null");
        }
        //Return the answer obtained from the Validator
        return transferRequestValidator.isValid(transferRequest); 
    }
    
    
    /**
     *  Insert the provided transfer request into DB
     * 
     * @param transferRequest Transfer request to be saved
     * @return Number of inserted lines
     * @throws DAOException
     */    
    @Override
    public int save(TransferRequest transferRequest) throws DAOException
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::save()";
        
        
        // Check input argument
        if (transferRequest==null)
        {//TransferRequest cannot be null
            // A null request is a programming error and raises IllegalArgumentException; a request
            // missing a mandatory id raises DAOException, as the two checks below show.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "transfer request argument" );
        }
        
        // Check that the request id is not null
        if (transferRequest.getRequestId() == null)
        {
            // request_id is always written, so it has to be present before the statement is built.
            String message = methodLogName + " - " +
                    "Mandatory field " + REQUEST_ID_FIELD + " is not available" +
                    "" ;
            
            logger.error(message);
            throw new DAOException(message);

        }
        
        // Check that the file id is not null
        if (transferRequest.getFileId() == null)
        {
            // file_id is the second always-written column; without it the insert is refused before
            // any database access.
            String message = methodLogName + " - " +
                    "Mandatory field " + FILE_ID_FIELD + " is not available" +
                    "" ;
             
            logger.error(message);
            throw new DAOException(message);

        }
        

        // Compute the list of columns and the related list of values
        String columnList = REQUEST_ID_FIELD;
        // columnList and valueList grow in step, one column for one value. The parameters list
        // must end with exactly one entry for each "?" in valueList, in the same order, because
        // prepareStatement binds them by position.
        String valueList = "?";
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(transferRequest.getRequestId());

        // No null test is needed for file_id: the check above has already ruled out a missing
        // value.
        columnList = columnList + "," + FILE_ID_FIELD;
        valueList = valueList + ",?";
        parameters.add(transferRequest.getFileId());
        
        // Each optional field becomes a column only when its getter returns non-null. A missing
        // field is left out of the insert entirely, so the table decides its value instead of an
        // explicit NULL being sent.
        if (transferRequest.getFileName() != null)
        {
            columnList = columnList + "," + FILE_NAME_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getFileName());

        }
        
        if (transferRequest.getSize() != null)
        {
            columnList = columnList + "," + SIZE_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getSize());

        }

        if (transferRequest.getUncompressedSize() != null)
        {
            columnList = columnList + "," + UNCOMPRESSED_SIZE_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getUncompressedSize());

        }

        if (transferRequest.getChecksum() != null)
        {
            columnList = columnList + "," + CHECKSUM_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getChecksum());

        }
        
        if (transferRequest.getCompressionMethod() != null)
        {
            columnList = columnList + "," + COMPRESSION_METHOD_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getCompressionMethod());

        }
        
        if (transferRequest.getTransferMethod() != null)
        {
            columnList = columnList + "," + TRANSFER_METHOD_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getTransferMethod());

        }


        if (transferRequest.getTransferPriority() != null)
        {
            columnList = columnList + "," + TRANSFER_PRIORITY_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getTransferPriority());

        }

        if (transferRequest.getTransferCatg() != null)
        {
            columnList = columnList + "," + TRANSFER_CATG_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getTransferCatg());

        }

        if (transferRequest.getUser() != null)
        {
            columnList = columnList + "," + DEST_USER_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getUser());

        }

        if (transferRequest.getDestDir() != null)
        {
            columnList = columnList + "," + DEST_DIR_FIELD;
            valueList = valueList + ",?";
            parameters.add(transferRequest.getDestDir());

        }

        
        // The status is written into the text as its ordinal number, not as "?", so no entry goes
        // into parameters; this keeps the count of "?" equal to the size of the parameters list.
        if (transferRequest.getStatus() != null)
        {
            columnList = columnList + "," + TRANSFER_STATUS_FIELD;
            valueList = valueList + "," + transferRequest.getStatus().ordinal() + "";
        }
        
        // submission_time is always in the column list; only the source of its value depends on
        // whether the request carries a creation time.
        columnList = columnList + "," + CREATION_TIME_FIELD;
        if (transferRequest.getCreationTime() != null)
        {
            // The creation time is taken as milliseconds since the epoch and sent as a UTC string
            // in DATE_FORMAT, so the stored value does not depend on the JVM's default zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            valueList = valueList + ",?";
            parameters.add(dateFormat.format(new Date(transferRequest.getCreationTime().longValue())));
        }
        else
        {
            // Without a creation time the server's own UTC clock fills the column. main's Case 1_5
            // takes this path.
            valueList = valueList + ",getUTCdate()";
        }
        
        // last_update_time is always set by the server clock, even when the caller supplies a
        // creation time.
        columnList = columnList + "," + LAST_UPDATE_TIME_FIELD;
        valueList = valueList + ",getUTCdate()" ;

        
       // Worked example: a request holding only its two ids and a status with ordinal 2, and no
       // creation time, gives "insert into <table>
       // (request_id,file_id,transfer_status,submission_time,last_update_time)
       // values(?,?,2,getUTCdate(),getUTCdate())" with two bound parameters.
       String sqlStatement = "insert into " + dbTable 
            + " (" + columnList 
            + ") " + "values(" + valueList + ")";
        logger.debug(methodLogName 
                +" - Execution of query " + sqlStatement);


        // Execute the query
        int nbRows = executeUpdateQuery(sqlStatement, parameters);
        
        if (nbRows < 0)
        {
            // Wrong response code
            logger.error(methodLogName 
                    + " - " 
                    + sqlStatement + " failed");
            
        }
        
        // Return the number of inserted requets
        return nbRows;

    } 

    /**
     *  Update the status of the provided transfer request with 
     *  the provided status 
     * 
     * @param transferRequest Transfer request to be updated
     * @param status New status of the transfer request
     * @return Number of updated lines
     * @throws DAOException
     */    
    @Override
    public int updateStatus(TransferRequest transferRequest, TransferRequest.Status status) 
    throws DAOException
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::updateStatus()";

        // Check the validity of the arguments
        if (transferRequest==null)
        {//TransferRequest cannot be null
            // Both arguments are checked for null before the request id, so a null status raises
            // IllegalArgumentException even when the request itself has no id.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
                "transfer request argument" );
        }

        if (status==null)
        {//TransferRequest.Status cannot be null
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "status argument" );
        }
        
        // Check that the request id is not null
        if (transferRequest.getRequestId() == null)
        {
            // Without a request id the where clause would have nothing to match on, so the call
            // fails with DAOException before any SQL runs.
            String message = methodLogName + " - " +
                    "Mandatory field " + REQUEST_ID_FIELD + " is not available" +
                    "" ;
            
            logger.error(message);
            throw new DAOException(message);

        }
        
        // Getting the integer status
        Integer intStatus = status.ordinal();
        
        // Building the UPDATE clause
        String sqlStatement = "update " + dbTable + 
            " set " + TRANSFER_STATUS_FIELD + " = " +  intStatus +
            "," + LAST_UPDATE_TIME_FIELD + "=getUTCdate()" +
            " where " + REQUEST_ID_FIELD +"=?";
        // Only the request id is bound. The status ordinal and getUTCdate() are part of the text,
        // so a status with ordinal 4 gives "update <table> set transfer_status =
        // 4,last_update_time=getUTCdate() where request_id=?". Every row with that id is changed.
        // Only the row is updated: the TransferRequest passed in keeps its old status.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(transferRequest.getRequestId());

        // Execute the query
        logger.debug(sqlStatement);
        // Returns the number of rows changed, which is 0 when no row has this id; main's Case 4_2
        // expects that result after deleting the row.
        int nbRows = executeUpdateQuery(sqlStatement, parameters);
        
        if (nbRows < 0)
        {
            // Wrong response code
            logger.error(methodLogName 
                    + " - " 
                    + sqlStatement + " failed");
            
        }
        
        // Return the number of updated requests
        return nbRows;
        
    }

    /**
     *  Find all transfer requests submitted after the provided date
     *  If instrument is null, no filter is applied on the instrument list.
     *  If status is null, no filter is applied on status list
     *  The returned list is sorted according to the provided criteria
     * 
     * @param startDate Last date of the starting day
     * @param instrumentList 
     * @param status
     * @param orderBy
     * @param sortingOrder
     * @return
     * @throws DAOException
     */
    @Override
    public List<TransferRequest> findByDateGreaterThan(Date startDate,
            String instrumentList, TransferRequest.Status status, TransferRequest.FIELDS orderBy,
            SortingOrder sortingOrder) throws DAOException
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::findByDateGreaterThan()";
        
        // Values bound to the placeholders of the conditions
        List<Object> conditionParameters = new ArrayList<Object>();
        
        // Check input argument
        if (startDate==null)
        {
            // startDate, orderBy and sortingOrder are required; instrumentList and status may be
            // null, and a null value for either simply drops that filter.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "night argument" );
        }
        if (orderBy==null)
        {
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "sort by argument" );
        }
        if (sortingOrder==null)
        {
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "sorting order argument" );
        }
        
        // Stays empty when there is no instrument filter, so adding it to the statement changes
        // nothing.
        String instrumentCondition = new String();

        // building the instrument list clause if needed 
        if (instrumentList != null 
                && instrumentList.length()!= 0)
        {
            instrumentCondition = instrumentCondition
                + " AND (";

            // The list is split on single spaces. For example "ABC DEF" gives " AND (file_id like
            // ? OR file_id like ?) " with the parameters "ABC%" and "DEF%". Two spaces in a row
            // give an empty token, whose pattern "%" matches any file id.
            String[] instrumentArray = instrumentList.split(" ");
            for (int i = 0; i< instrumentArray.length ; i++)
            {
                instrumentCondition = instrumentCondition 
                    + FILE_ID_FIELD + " like ?";
                // The trailing "%" turns each token into a prefix match on file_id.
                conditionParameters.add(instrumentArray[i] + "%");
                if (i!=instrumentArray.length-1)
                {
                    instrumentCondition = instrumentCondition + " OR ";
                }
            }
            instrumentCondition = instrumentCondition + ") ";
        }
        
        // Looking for status if there is some
        String statusCondition = new String();
        // A null status and ALL both mean no status filter; any other status is compared by its
        // ordinal, written into the text.
        if (status != null && status != TransferRequest.Status.ALL)
        {
            statusCondition = " AND " + TRANSFER_STATUS_FIELD + "="
                + status.ordinal()
                + " ";
        }
        
       // Initialize the list
        List<TransferRequest> transferRequestList = null;

        // Formats startDate as a UTC string in DATE_FORMAT, the same form save uses for
        // submission_time.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Build a query.
        String sqlStatement = "select * from " 
            + dbTable + " where " 
            + CREATION_TIME_FIELD + ">?"
            + instrumentCondition 
            + statusCondition 
            + " order by " 
            + TR_TABLE_FIELD_MAP.get(orderBy) 
            + " " 
            + SORTING_ORDER_MAP.get(sortingOrder)
        ;
        
        logger.debug(methodLogName 
                +" - Execution of query " + sqlStatement);

        // The date comes first because its "?" comes before the instrument placeholders in the
        // text; the instrument patterns follow in the order they were split.
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(dateFormat.format(startDate));
        parameters.addAll(conditionParameters);

        // Execute the query
        transferRequestList = executeQuery(sqlStatement, parameters);
        
        // Return the list
        return transferRequestList;        
    }

    /**
     * Returns the requests submitted in a 24-hour window from 12:00 UTC on obsDate's UTC day to
     * 12:00 UTC on the next day. The results can be narrowed by instrument prefixes, several
     * statuses and a file type, and are sorted by several columns. The parameters are collected in
     * the same order as their "?" placeholders appear.
     */
    @Override
    public List<TransferRequest> findByDate(Date obsDate, String instrumentList,
            List<TransferRequest.Status> statusList, String fileType, List<TransferRequest.FIELDS> orderByList,
            SortingOrder sortingOrder) throws DAOException
    {
        // Information to include into exceptions
        String methodLogName = classLogName + "::findByDate";
        
        // Values bound to the placeholders of the conditions
        List<Object> conditionParameters = new ArrayList<Object>();
        
        // Check input argument
        if (obsDate==null)
        {
            // obsDate, statusList, orderByList and sortingOrder are required; instrumentList and
            // fileType may be null or empty.
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "night argument" );
        }
        // The list must not be null but may be empty; an empty list, like one containing ALL, adds
        // no status filter.
        if (statusList==null)
        {
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "status argument" );
        }
        // The list must be non-null; each entry is looked up in TR_TABLE_FIELD_MAP when the order
        // by clause is built.
        if (orderByList==null)
        {
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "order by argument" );
        }
        if (sortingOrder==null)
        {
            throw new IllegalArgumentException(methodLogName + " - Missing " +
            "sorting order argument" );
        }
        
        // The same construction as in findByDateGreaterThan: an empty string when there is no
        // filter, otherwise an OR of prefix matches on file_id.
        String instrumentCondition = new String();

        // building the instrument list clause if needed 
        if (instrumentList != null 
                && instrumentList.length()!= 0)
        {
            instrumentCondition = instrumentCondition
                + " AND (";

            String[] instrumentArray = instrumentList.split(" ");
            for (int i = 0; i< instrumentArray.length ; i++)
            {
                instrumentCondition = instrumentCondition 
                    + FILE_ID_FIELD + " like ?";
                conditionParameters.add(instrumentArray[i] + "%");
                if (i!=instrumentArray.length-1)
                {
                    instrumentCondition = instrumentCondition + " OR ";
                }
            }
            instrumentCondition = instrumentCondition + ") ";
        }

        // Looking for file_name ending with fileType if one is provided
        String fileNameExtCondition = new String();
        String fileCatgCondition = new String();
        // "too" is a category as well as a file type: it filters on transfer_catg and then
        // searches for fits file names.
        final String TOO_FILE_TYPE = "too";

        if (fileType != null 
                && fileType.length()!=0) 
        {
        	// The match ignores case, so "TOO" or "Too" also sets fileType to "fits" and adds "
        	// AND transfer_catg='too' ", which has no placeholder.
        	if ( fileType.compareToIgnoreCase(TOO_FILE_TYPE) == 0)
        	{
        		fileType = "fits";
        		fileCatgCondition = " AND "
        			+ TRANSFER_CATG_FIELD
        			+ "='" + TOO_FILE_TYPE + "'"
                    + " ";
        	}

            // Two patterns are used so a name matches with or without a trailing ".Z". For
            // fileType "FITS" the parameters are "%fits" and "%fits.Z", because the type is
            // lowercased first. Neither pattern adds a wildcard before the ".Z".
            fileNameExtCondition = fileNameExtCondition 
            	+ " AND  ("
                // Match the extension in lowercase, optionally compressed (.Z)
                + FILE_NAME_FIELD + " like ? OR "
                + FILE_NAME_FIELD + " like ?)"
            ;
            conditionParameters.add("%" + fileType.toLowerCase());
            conditionParameters.add("%" + fileType.toLowerCase() + ".Z");
        }
        
        // Looking for statuses if there is some
        String statusCondition = new String();
        // If ALL appears anywhere in the list, every other entry is ignored and no status
        // condition is added.
        if (!statusList.contains(TransferRequest.Status.ALL))
        {
            Iterator<TransferRequest.Status> statusIterator = statusList.iterator();
            // The opening parenthesis is added only when the list has at least one entry, so an
            // empty list leaves statusCondition empty.
            if(statusIterator.hasNext())
            {
                statusCondition = " AND (";
            }
            while (statusIterator.hasNext())
            {
                // For a list of two statuses with ordinals 1 and 3, the loop gives " AND (
                // (transfer_status=1)  OR  (transfer_status=3) ) "; the closing parenthesis is
                // added after the last element.
                statusCondition = statusCondition 
                    + " (" + TRANSFER_STATUS_FIELD + "="
                    + statusIterator.next().ordinal() + ") ";
                if (statusIterator.hasNext())
                {
                    statusCondition = statusCondition + " OR ";
                }
                else
                {
                    statusCondition = statusCondition + ") ";
                }
            }
        }

        // Date format used in the query
        SimpleDateFormat dateFormat = 
            new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        // Set the dateFormat TimeZone to UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The calendar starts in the default zone. Setting the zone to UTC after setTime makes the
        // day fields follow the UTC calendar day of obsDate; the time of day is then forced to
        // 12:00:00.000.
        Calendar startDate = new GregorianCalendar();
        startDate.setTime(obsDate);
        startDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 12h00 UTC
        startDate.set(Calendar.HOUR_OF_DAY, 12);
        // Example: an obsDate at 03:00 UTC gives a window from 12:00 UTC that same day to 12:00
        // UTC the next day, so obsDate itself lies before the window.
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
 
        // End date is one day after the start date
        Calendar endDate = new GregorianCalendar();
        // The end is one calendar day after the start. Both bounds go into a SQL between, which
        // includes both ends, so a row stamped exactly 12:00:00.000 UTC falls in two consecutive
        // windows.
        endDate.setTime(startDate.getTime());
        endDate.add(Calendar.DATE, 1);
        endDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Build a query.
        String sqlStatement = "select * from " 
            + dbTable
            + " where " 
            + CREATION_TIME_FIELD 
            + " between " 
            + "?" 
            + " AND " 
            + "? " 
            + instrumentCondition 
            + statusCondition 
            + fileCatgCondition
            + fileNameExtCondition
            + " order by " 
            ; 
        // Builds a comma-separated column list from orderByList. For [STATUS, SUBMISSION_TIME]
        // with DESCENDING the clause becomes "order by transfer_status,submission_time DESC".
        Iterator<TransferRequest.FIELDS> fieldsIterator = orderByList.iterator();
        while (fieldsIterator.hasNext())
        {
            sqlStatement = sqlStatement 
                + TR_TABLE_FIELD_MAP.get(fieldsIterator.next());
            if (!fieldsIterator.hasNext())
            {
                sqlStatement  = sqlStatement +  " ";
            }
            else
            {
                sqlStatement  = sqlStatement +  ",";
            }
        }
        // The keyword follows only the last column, so under SQL rules any earlier columns keep
        // the default ascending order.
        sqlStatement = sqlStatement + SORTING_ORDER_MAP.get(sortingOrder);
        
        logger.debug(methodLogName 
                +" - Execution of query " + sqlStatement);
        
       // Initialize the list
        List<TransferRequest> transferRequestList = null;
     
        // Execute the query
        List<Object> parameters = new ArrayList<Object>();
        // Both bounds are formatted in UTC and come first, matching the two "?" after between. The
        // instrument patterns come next, then the two file name patterns, which is the order their
        // placeholders appear in; the status and category conditions have no placeholders.
        parameters.add(dateFormat.format(startDate.getTime()));
        parameters.add(dateFormat.format(endDate.getTime()));
        parameters.addAll(conditionParameters);
        transferRequestList = executeQuery(sqlStatement, parameters);
    
         return transferRequestList;        
    }
    
    
    
    /**
     * Execute a query into Sybase
     * @param statement SQL clause to execute
     * @return
     * @throws DAOException 
     */
    private List<TransferRequest> executeQuery(String statement) 
    throws DAOException
    {
        // Runs a statement that has no placeholders and returns its rows as TransferRequest
        // objects; findByStatus is its caller in this class.
        Connection connection=null;
        List<TransferRequest> transferRequestList = null;
    	
    	try 
    	{
    		// A new connection is opened for every call with the stored settings.
    		connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
    		ResultSet rs = SybaseConnectionService.executeStatement(connection, statement);
    		// The whole result set is read into a list while the connection is still open, so the
    		// list can be returned after the finally block closes the connection.
    		transferRequestList = toTransferRequestList(rs);     

    	} catch (Exception e) 
    	{
    		// Any failure, whether connecting, executing or converting, is rethrown as
    		// DAOException carrying only the message of the original exception.
    		throw new DAOException(e.getMessage());
    	} finally 
    	{
    		// The connection is closed whatever the outcome. A ConnectionServiceException thrown
    		// here replaces whatever the try block produced, whether that was a result or an
    		// exception.
    		try {
    			SybaseConnectionService.closeConnection(connection);
    		} catch (ConnectionServiceException e) 
    		{
    			// Return an DAOException 
    			throw new DAOException(e.getMessage());
    		}
    	}  

        // Return the list of transfer requests
        return transferRequestList;
    }

    /**
     * Execute an update query into Sybase
     * @param statement SQL clause to execute
     * @return
     * @throws DAOException 
     */
    private int executeUpdateQuery(String statement) 
    throws DAOException
    {
      // Runs a statement with no placeholders and returns the affected row count; it follows the
      // same open, run and close pattern as executeQuery(String).
      Connection connection=null;
      int nbUpdatedRows = 0;
    	
    	try 
    	{
    		connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
    		// The row count comes from SybaseConnectionService.executeUpdateStatement on the newly
    		// opened connection.
    		nbUpdatedRows = SybaseConnectionService.executeUpdateStatement(connection, statement);
    	} catch (Exception e) 
    	{
        nbUpdatedRows = -1;
    		throw new DAOException(e.getMessage());
    	} 
    	finally 
    	{
    		// As in the other executors, a failure to close the connection turns even a successful
    		// update into a DAOException.
    		try 
    		{
    			SybaseConnectionService.closeConnection(connection);
    		} catch (ConnectionServiceException e) 
    		{
    			// Return an DAOException 
    			throw new DAOException(e.getMessage());
    		}
    	}         
      return nbUpdatedRows;
    }
    
    /**
     * Execute a query with bound values into Sybase
     * @param statement SQL clause to execute, with ? placeholders
     * @param parameters Values bound to the placeholders, in order
     * @return
     * @throws DAOException 
     */
    private List<TransferRequest> executeQuery(String statement, List<Object> parameters) 
    throws DAOException
    {
        // The result list stays null until the statement has run; the method either returns a
        // filled list or throws, never returning that null.
        Connection connection = null;
        List<TransferRequest> transferRequestList = null;
        try 
        {
            connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
            // prepareStatement binds the values by position, so the caller's list must match the
            // "?" in the text one for one and in order.
            PreparedStatement preparedStatement = prepareStatement(connection, statement, parameters);
            try
            {
                // toTransferRequestList reads the whole result set before the inner finally closes
                // the statement, so no open cursor is needed after this line.
                transferRequestList = toTransferRequestList(preparedStatement.executeQuery());
            }
            finally
            {
                // The statement is closed before the connection, even when execution or conversion
                // fails.
                preparedStatement.close();
            }
        } catch (Exception e) 
        {
            // Only the message survives; the original exception and its stack trace are not
            // attached to the DAOException.
            throw new DAOException(e.getMessage());
        } finally 
        {
            try {
                SybaseConnectionService.closeConnection(connection);
            } catch (ConnectionServiceException e) 
            {
                // Return an DAOException 
                throw new DAOException(e.getMessage());
            }
        }
        // Return the list of transfer requests
        return transferRequestList;
    }

    /**
     * Execute an update query with bound values into Sybase
     * @param statement SQL clause to execute, with ? placeholders
     * @param parameters Values bound to the placeholders, in order
     * @return
     * @throws DAOException 
     */
    private int executeUpdateQuery(String statement, List<Object> parameters) 
    throws DAOException
    {
        // Used by delete, save and updateStatus; it returns the row count from executeUpdate or
        // throws DAOException.
        Connection connection = null;
        int nbUpdatedRows = 0;
        try 
        {
            connection = SybaseConnectionService.getConnection(dbUrl, dbUsername, dbPassword);
            PreparedStatement preparedStatement = prepareStatement(connection, statement, parameters);
            try
            {
                // executeUpdate returns the number of rows inserted, updated or deleted, so 0
                // means the where clause matched nothing.
                nbUpdatedRows = preparedStatement.executeUpdate();
            }
            finally
            {
                preparedStatement.close();
            }
        } catch (Exception e) 
        {
            nbUpdatedRows = -1;
            throw new DAOException(e.getMessage());
        } finally 
        {
            try 
            {
                // The connection is closed on every path; a failure here surfaces as DAOException
                // even after a successful update.
                SybaseConnectionService.closeConnection(connection);
            } catch (ConnectionServiceException e) 
            {
                // Return an DAOException 
                throw new DAOException(e.getMessage());
            }
        }
        return nbUpdatedRows;
    }

    /**
     * Prepare a statement and bind the given values to its placeholders
     */
    private static PreparedStatement prepareStatement(Connection connection,
            String statement, List<Object> parameters) throws SQLException
    {
        // The statement is prepared once, and the values are then bound one by one to its
        // placeholders.
        PreparedStatement preparedStatement = connection.prepareStatement(statement);
        try
        {
            // JDBC placeholder indexes start at 1, so list entry i goes to position i + 1; for
            // save's two mandatory ids, the request id goes to 1 and the file id to 2. setObject
            // lets the driver choose the SQL type from each value's Java class.
            for (int i = 0; i < parameters.size(); i++)
            {
                preparedStatement.setObject(i + 1, parameters.get(i));
            }
        }
        catch (SQLException e)
        {
            // If a value cannot be bound, the statement is closed here, because the caller never
            // receives it and could not close it.
            preparedStatement.close();
            throw e;
        }
        return preparedStatement;
    }

    /**
     * Returns a List of TransferRequest from the results of an executed query
     * Columns found in the given resultSet must match the field names of the 
     * TransferRequest object
     * @param rs The result set to transform
     * @return A list of TransferRequest
     * @throws DAOException Exception to throw
     */
    private List<TransferRequest> toTransferRequestList(ResultSet rs) 
    throws DAOException
    {
  
        // Use a Gregorian calendar at UTC timezone for reading DATETIME fields
        Calendar utcCal = new GregorianCalendar();
        // getTimestamp uses this calendar to read the stored DATETIME values as UTC wall-clock
        // times; they are written as UTC by save and updateStatus.
        utcCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Built an object of TransferRequestList
        List<TransferRequest> transferRequestList = new ArrayList<TransferRequest>();
        
        // Getting Status array
        TransferRequest.Status[] statusArray = TransferRequest.Status.class.getEnumConstants();        
        // Any SQLException while reading rows becomes a DAOException; the rows already read are
        // dropped.
        try
        {
            // Parse every record
            while (rs.next())
            {
                // Built the object of TransferRequest type
                TransferRequest transferRequest = new TransferRequest();
                
                // Setting values of fields of TransferRequest type from the 
                // Result set               
                transferRequest.setRequestId(
                        rs.getString(REQUEST_ID_FIELD));
                transferRequest.setFileId(
                        rs.getString(FILE_ID_FIELD));
                transferRequest.setFileName(
                        rs.getString(FILE_NAME_FIELD));
                // getLong returns 0 for a SQL NULL, so a row saved without size or
                // uncompressed_size comes back with 0, not with a null Long.
                transferRequest.setSize(
                        rs.getLong(SIZE_FIELD));
                transferRequest.setUncompressedSize(
                        rs.getLong(UNCOMPRESSED_SIZE_FIELD));
                transferRequest.setChecksum(
                        rs.getString(CHECKSUM_FIELD));
                transferRequest.setCompressionMethod(
                        rs.getString(COMPRESSION_METHOD_FIELD));
                transferRequest.setTransferMethod(
                        rs.getString(TRANSFER_METHOD_FIELD));
                // Like getLong, getInt returns 0 for a NULL priority.
                transferRequest.setTransferPriority(
                        rs.getInt(TRANSFER_PRIORITY_FIELD));
                transferRequest.setTransferCatg(
                        rs.getString(TRANSFER_CATG_FIELD));
                transferRequest.setUser(
                        rs.getString(DEST_USER_FIELD));
                transferRequest.setDestDir(
                        rs.getString(DEST_DIR_FIELD));
                        
                // The stored integer is used as an index into the enum constants, so the meaning
                // of stored rows depends on the declaration order of TransferRequest.Status;
                // reordering or inserting constants changes which status existing rows map to.
                if (statusArray[rs.getInt(TRANSFER_STATUS_FIELD)] != null)
                {
                    transferRequest.setStatus(statusArray[rs.getInt(TRANSFER_STATUS_FIELD)]);
                }
                else
                {
                    transferRequest.setStatus(TransferRequest.Status.UNKNOWN);
                    
                }
                // Set the creation time in the TransferRequest object
                // The date is returned in the appropriate TimeZone
                
                // First save the current TimeZone and set the TZ to UTC
                TimeZone oldDefaultTz = TimeZone.getDefault();
                // Changes the JVM-wide default zone while the two timestamps are read, and
                // restores the previous zone after both reads. Other threads that use the default
                // zone during this window will see UTC.
                TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                Timestamp curTimeStamp;
                curTimeStamp = rs.getTimestamp(
                        CREATION_TIME_FIELD, utcCal);
                // getTime gives milliseconds since the epoch, the same unit save takes from
                // getCreationTime.
                transferRequest.setCreationTime(curTimeStamp.getTime());
                
                // Set the last update time in the TransferRequest object
                curTimeStamp = rs.getTimestamp(
                        LAST_UPDATE_TIME_FIELD, utcCal);
                transferRequest.setLastUpdateTime(curTimeStamp.getTime());

                // reset the old time zone
                TimeZone.setDefault(oldDefaultTz);

                // Add the newly filled up object to the list of records
                transferRequestList.add(transferRequest);
            }
        }
        catch (SQLException e){
            // Only the SQLException message goes into the DAOException; the cause itself is not
            // attached.
            throw new DAOException(
                    "Error while parsing result set. SQLException : " 
                    + e.getMessage());
        } 

        // Returns an empty list, not null, when the query matched no rows.
        return transferRequestList; 
    }


    /**
     * Main for tests
     */
    public static void main(String[] args)
    {
        // Set up a simple configuration that logs on the console.
        BasicConfigurator.configure();  
        
        // Create transfer request validator
        TransferRequestValidator trValidator = new DefaultTransferRequestValidator();
        
        //Create the DAO
        TransferRequestDAO transferRequestDAO = new TransferRequestDAOSyb("dbhost.example:6789",
                "DB_USER", "DB_PASSWORD",
                "dbname..transfer_requests",trValidator);
        

        // Build a false transfer request to be used for tests
        TransferRequest transferRequest = new TransferRequest();        
        // Every optional field is set, so the nominal insert writes all columns that save knows
        // about.
        transferRequest.setRequestId("RequestId");
        transferRequest.setFileId("FileId");
        transferRequest.setFileName("FileName");
        transferRequest.setSize(new Long(1000));
        transferRequest.setUncompressedSize(new Long(1000000));
        transferRequest.setChecksum("Checksum");
        transferRequest.setCompressionMethod("CompressionMethod");
        transferRequest.setTransferMethod("TransferMethod");
        transferRequest.setTransferPriority(new Integer(3));
        transferRequest.setTransferCatg("TransferCatg");
        transferRequest.setUser("DestUser");
        transferRequest.setDestDir("DestDir");
        // Cases 3_2 and 4_1 take the constant declared right after PROCESSED, so PROCESSED must
        // not be the last constant in TransferRequest.Status.
        transferRequest.setStatus(TransferRequest.Status.PROCESSED);

        // A creation time is given, so save sends a formatted UTC string for submission_time
        // instead of getUTCdate().
        transferRequest.setCreationTime(new Long(133259115));
                
        logger.info("Set of tests on the TransferRequestDAOSyb class");
        
        // Case 1 : Insertion
        logger.info("Case 1 : Set of tests on the save method");
        
        // Case 1_1 : Nominal case 
        logger.info("\t Case 1_1 : Nominal case ");
        try
        {
            // A single insert should report exactly one row.
            int nbInsertedRows = transferRequestDAO.save(transferRequest);
            if ( nbInsertedRows == 1)
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getFileId() 
                        + " has been inserted ");
            }
            else
            {
                logger.error("\t FAILED Number of inserted transfer requests is " 
                        + nbInsertedRows);
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been saved : " 
                    + e.getMessage());
        }
        
        // Delete the inserted transfer request in order to continue with the 
        // tests
        try
        {
            // Removes the row so that Case 1_2 can insert the same request id again.
            transferRequestDAO.delete(transferRequest);
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }

        // Case 1_2 :Try to insert twice a transfer request 
        logger.info("\t Case 1_2 : Try to insert twice a transfer request ");
        try
        {
        	// Counts as success only if one of the two saves throws DAOException, which depends on
        	// the table refusing a second row with the same key.
        	transferRequestDAO.save(transferRequest);
        	transferRequestDAO.save(transferRequest);
        		logger.error("\t FAILED No DAOException has been raised");
        }
        catch (DAOException e)
        {
        	logger.error("\t SUCCESSFUL DAOException has been raised : "
        			+ e.getMessage());
        }
        catch (Exception e)
        {
        	logger.error("\t FAILED Unknown exception has been raised "
        			+ e.getMessage());
        }
        
        // Delete the inserted transfer request in order to continue with the 
        // tests
        try
        {
            transferRequestDAO.delete(transferRequest);
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getFileId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }

        // Case 1_3 :request id is null 
        logger.info("\t Case 1_3 : request id is null ");
        // The id is saved, set to null and restored after the case, so later cases keep using the
        // original request id.
        String formerRequestId = transferRequest.getRequestId();
        transferRequest.setRequestId(null);
        try
        {
            transferRequestDAO.save(transferRequest);
            logger.error("\t FAILED No DAOException has been raised");
        }
        catch (DAOException e)
        {
            logger.info("\t SUCCESSFUL DAOException has been raised : "
                    + e.getMessage());
        }
        transferRequest.setRequestId(formerRequestId);

        // Case 1_4 :file id is null 
        logger.info("\t Case 1_4 : file id is null ");
        // A null file id makes save throw DAOException before any SQL runs; the original value is
        // restored afterwards.
        String formerFileId = transferRequest.getFileId();
        transferRequest.setFileId(null);
        try
        {
            transferRequestDAO.save(transferRequest);
            logger.error("\t FAILED No DAOException has been raised");
        }
        catch (DAOException e)
        {
            logger.info("\t SUCCESSFUL DAOException has been raised : "
                    + e.getMessage());
        }
        transferRequest.setFileId(formerFileId);        

        // Case 1_4 :  No transfer request is provided 
        logger.info("\t Case 1_4 :  No transfer request is provided ");
        try
        {
            // save(null) throws IllegalArgumentException before touching the database, so catching
            // DAOException here counts as a failure.
            transferRequestDAO.save(null);
            logger.error("\t FAILED No DAOException has been raised");
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException has been raised : "
                    + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            logger.info("\t SUCCESSFUL IllegalArgumentException has been raised : "
                    + e.getMessage());
        }

        // Case 1_5 : Transfer request with no creation time stamp
        logger.info("\t Case 1_5 : Transfer request with no creation time stamp ");
        // The creation time is cleared so save takes the getUTCdate() path, then restored after
        // the cleanup delete.
        Long oldTimeStamp = transferRequest.getCreationTime();
        try
        {
            transferRequest.setCreationTime(null);            
            int nbInsertedRows = transferRequestDAO.save(transferRequest);
            if ( nbInsertedRows == 1)
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getFileId() 
                        + " has been inserted ");
            }
            else
            {
                logger.error("\t FAILED Number of inserted transfer requests is " 
                        + nbInsertedRows);
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been saved : " 
                    + e.getMessage());
        }
        
        // Delete the inserted transfer request in order to continue with the 
        // tests
        try
        {
            transferRequestDAO.delete(transferRequest);
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }
       
        transferRequest.setCreationTime(oldTimeStamp);
        
        // Case 2 : Deletion
        logger.info("Case 2 : Set of tests on the delete method");
        
        // Case 2_1 : Nominal case 
        logger.info("\t Case 2_1 : Nominal case ");

        try
        {
            // The row is inserted first so the delete has exactly one row to remove.
            transferRequestDAO.save(transferRequest);
            int nbDeletedRows = transferRequestDAO.delete(transferRequest);
            if ( nbDeletedRows == 1)
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getFileId() 
                        + " has been deleted ");
            }
            else
            {
                logger.error("\t FAILED Number of deleted transfer requests is " 
                        + nbDeletedRows);
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getFileId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }

        // Case 2_2 : try to delete a non existing transferRequest
        logger.info("\t Case 2_2 : try to delete a non existing transferRequest ");
        formerRequestId = transferRequest.getRequestId();
        // A request id that is never inserted should give a count of 0; any other value is logged
        // as a failure.
        transferRequest.setRequestId("NonExistingRid");        
        try
        {
            int nbDeletedRows = transferRequestDAO.delete(transferRequest);
            if ( nbDeletedRows == 1)
            {
                logger.error("\t FAILED  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " has been deleted ");
            }
            else if (nbDeletedRows == 0)
            {
                logger.info("\t SUCCESSFUL  Number of deleted " +
                		"transfer requests is 0" 
                        );                
            }
            else
            {
                logger.info("\t FAILED  " + 
                        "Number of deleted transfer requests is " 
                        + nbDeletedRows);
            }
                
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }
        
        transferRequest.setRequestId(formerRequestId);

        // Case 2_3 : Request id is null 
        logger.info("\t Case 2_3 : Request id is null ");
        formerRequestId = transferRequest.getRequestId();
        // delete checks for a null id before building SQL and throws DAOException.
        transferRequest.setRequestId(null);
        try
        {
        	transferRequestDAO.delete(transferRequest);
            logger.error("\t FAILED No exception raised");
        }
        catch (DAOException e)
        {
        	logger.error("\t SUCCESSFUL DAOException has been raised "+ e.getMessage());
        }
        transferRequest.setRequestId(formerRequestId);        

        // Case 2_4 :no transfer request is provided 
        logger.info("\t Case 2_4 : no transfer request is provided ");
        try
        {
            // delete(null) raises IllegalArgumentException, the expected outcome; a DAOException
            // here would mean the null check was bypassed.
            transferRequestDAO.delete(null);
            logger.error("\t FAILED No exception raised");
        }
        catch (IllegalArgumentException e)
        {
            logger.info("\t SUCCESSFUL  IllegalArgumentException  " 
                    + "has been raised : " 
                    + e.getMessage());                
        }
		catch (DAOException e)
		{
			logger.error("\t FAILED DAOException  has raised : "+ e.getMessage());
		}

        // Case 3 : find by status
        logger.info("Case 3 : Set of tests on the findbystatus method");
        
        // Case 3_1 : Nominal case 
        logger.info("\t Case 3_1 : Nominal case ");
        // The status is kept so that the rows found can be compared with it; the row inserted
        // below carries this same status.
        TransferRequest.Status status = transferRequest.getStatus();
        try
        {
            transferRequestDAO.save(transferRequest);
            // Initialize the list
            List<TransferRequest> trList 
                = transferRequestDAO.findByStatus(status);
            Iterator<TransferRequest> trIterator 
                = trList.iterator();
            boolean trRetrieved = false;
            while (trIterator.hasNext())
            {
                TransferRequest curTransferRequest 
                    = trIterator.next();
                
                String curTrFileId = curTransferRequest.getFileId();
                // Rows are matched by file id here, and the loop stops at the first match whether
                // or not its status agrees.
                if (curTrFileId.compareTo(transferRequest.getFileId()) == 0)
                {
                    if (curTransferRequest.getStatus() == status )
                    {
                        trRetrieved = true;
                    }
                    break;
                }
            }
            if (trRetrieved)
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getFileId() 
                        + " in status  " +  status + "  has" +
                        " been retrieved " );
            }
            else
            {
                logger.error("\t FAILED  transferRequest " 
                        + transferRequest.getFileId() 
                        + " in status  " +  status + "  has" +
                        " not been retrieved " );
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getFileId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }
        
         // Case 3_2 : looking for a status different from the status of the test record
        logger.info("\t Case 3_2 : Looking for a status different from the " +
        		"status of the test record");
        try
        {
            // Looks for the status after the record's own status; the inserted row should not show
            // up under it.
            TransferRequest.Status retrievedStatus 
                = TransferRequest.Status.values()[transferRequest.getStatus().ordinal()+1];

            // Initialize the list
            List<TransferRequest> trList 
                = transferRequestDAO.findByStatus(retrievedStatus);
            Iterator<TransferRequest> trIterator 
                = trList.iterator();
            boolean trRetrieved = false;
            while (trIterator.hasNext())
            {
                TransferRequest curTransferRequest 
                    = trIterator.next();
                String curTrRequestId = curTransferRequest.getRequestId();
                // Unlike Case 3_1, rows are matched here by request id.
                if (curTrRequestId.compareTo(transferRequest.getRequestId()) == 0)
                {
                    if (curTransferRequest.getStatus() == retrievedStatus )
                    {
                        trRetrieved = true;
                    }
                    break;
                }
            }
            if (trRetrieved)
            {
                logger.error("\t FAILED  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  retrievedStatus + "  has" +
                        " been retrieved " );
            }
            else
            {
                logger.info("\t SUCCESSFUL  No transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  retrievedStatus + "  has" +
                        " been retrieved " );
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getFileId() 
                    + " has not been retrieved : " 
                    + e.getMessage());
        }

        // Case 3_3 : no status is provided
        logger.info("\t Case 3_3 : No status is provided");
        try
        {
            // findByStatus rejects null with IllegalArgumentException; any other exception type is
            // logged as a failure.
            transferRequestDAO.findByStatus(null);
            logger.error("\t FAILED No IllegalArgumentException has been raised");
        }
        catch (IllegalArgumentException e)
        {
            logger.info("\t SUCCESSFUL " 
                    + "IllegalArgumentException exception has been raised");
            
        }
        catch (Exception e)
        {
            logger.error("\t FAILED Unknown exception has been raised");
        }
        
        // Delete transfer request
        try
        {
            // Removes the row inserted in Case 3_1 so Case 4_1 can insert it again.
            transferRequestDAO.delete(transferRequest);
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getFileId() 
                    + " has not been deleted : " 
                    + e.getMessage());
        }
        
        
        // Case 4 : update status
        logger.info("Case 4 : Set of tests on the updateStatus method");
        // Case 4_1 : Nominal case 
        logger.info("\t Case 4_1 : Nominal case ");
        try
        {
            transferRequestDAO.save(transferRequest);
            // The new status is the constant declared after the current one, so the update really
            // changes the stored ordinal.
            TransferRequest.Status newStatus = TransferRequest.Status.values()[transferRequest.getStatus().ordinal()+1];
            int nbUpdated = transferRequestDAO.updateStatus(transferRequest, newStatus);
            if (nbUpdated == 1)
            {
                logger.info("\tSUCCESSFUL Number of updated transfer request is 1");
            }
            else
            {
                logger.error("\tFAILED Number of updated transfer request is " + nbUpdated);                
            }
            // Checking the value by looking for it
            List<TransferRequest> trList 
            = transferRequestDAO.findByStatus(newStatus);
            // Checks the update by reading rows back with the new status and looking for this
            // request id.
            Iterator<TransferRequest> trIterator 
                = trList.iterator();
            boolean trRetrieved = false;
            while (trIterator.hasNext())
            {
                TransferRequest curTransferRequest 
                    = trIterator.next();
                String curTrRequestId = curTransferRequest.getRequestId();
                if (curTrRequestId.compareTo(transferRequest.getRequestId()) == 0)
                {
                    if (curTransferRequest.getStatus() == newStatus )
                    {
                        trRetrieved = true;
                    }
                    break;
                }
            }
            if (trRetrieved)
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  newStatus + "  has" +
                        " been retrieved " );
            }
            else
            {
                logger.error("\t FAILED  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  newStatus + "  has" +
                        " not been retrieved " );
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been updated : " 
                    + e.getMessage());
        }
        
        // Case 4_2 : The transfer request is not available 
        logger.info("\t Case 4_2 : The transfer request is not available ");
        try
        {
            // The row is deleted first, so the update that follows should match 0 rows.
            transferRequestDAO.delete(transferRequest);
            // The object still holds its original status, because updateStatus changes only the
            // table row.
            status = transferRequest.getStatus();
            int nbUpdated = transferRequestDAO.updateStatus(
                    transferRequest, status);
            if (nbUpdated == 0)
            {
                logger.info("\tSUCCESSFUL No transfer request has been retrieved");
            }
            else
            {
                logger.error("\tFAILED Number of updated transfer request is " + nbUpdated);                
            }
            
            // Checking the value by looking for it
            List<TransferRequest> trList 
            = transferRequestDAO.findByStatus(status);
            Iterator<TransferRequest> trIterator 
                = trList.iterator();
            boolean trRetrieved = false;
            while (trIterator.hasNext())
            {
                TransferRequest curTransferRequest 
                    = trIterator.next();
                String curTrRequestId = curTransferRequest.getRequestId();
                if (curTrRequestId.compareTo(transferRequest.getRequestId()) == 0)
                {
                    if (curTransferRequest.getStatus() == status )
                    {
                        trRetrieved = true;
                    }
                    break;
                }
            }
            if (trRetrieved)
            {
                logger.error("\t FAILED  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  status + "  has" +
                        " been retrieved " );
            }
            else
            {
                logger.info("\t SUCCESSFUL  transferRequest " 
                        + transferRequest.getRequestId() 
                        + " in status  " +  status + "  has" +
                        " not been retrieved " );
                
            }
        }
        catch (DAOException e)
        {
            logger.error("\t FAILED DAOException " 
                    + transferRequest.getRequestId() 
                    + " has not been updated : " 
                    + e.getMessage());
        }

        // Case 4_3 : No transfer request is provided
        logger.info("\t Case 4_3 : No transfer request is provided ");
        try
        {
            // Any non-null status would do here; the null request should be rejected before the
            // status is used.
            TransferRequest.Status newStatus = TransferRequest.Status.INCOMING;
            transferRequestDAO.updateStatus(null, newStatus);
            logger.error("\tFAILED No exception has been raised");
        }
        catch (IllegalArgumentException e)
        {
            logger.info("\t SUCCESSFUL IllegalArgumentException has been raised : "
                    + e.getMessage());

        }
        catch (Exception e)
        {
            logger.error("\t FAILED Unknown Exception has been raised : " 
                    + e.getMessage());

        }
        
        // Case 4_4 : No status is provided
        logger.info("\t Case 4_4 : No status is provided ");
        try
        {
            // A null status must raise IllegalArgumentException even though the request itself is
            // valid.
            transferRequestDAO.updateStatus(transferRequest, null);
            logger.error("\tFAILED No exception has been raised");
        }
        catch (IllegalArgumentException e)
        {
            logger.info("\t SUCCESSFUL IllegalArgumentException has been raised : "
                    + e.getMessage());

        }
        catch (Exception e)
        {
            logger.error("\t FAILED Unknown Exception has been raised : " 
                    + e.getMessage());

        }
        

        // Try to delete the test entry to clean up the test table 
        try{
        // A final delete, so the test row does not remain in the table whatever happened in the
        // cases above.
        transferRequestDAO.delete(transferRequest);
        }catch(DAOException ex)
        {
            ex.printStackTrace();
        }
    }



}
