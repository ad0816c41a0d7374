/*
 * Holds a transfer request as a table of string keys to string values, read from and written to a
 * text file framed by a begin line and an end line, with one KEY = value line between them. A
 * fixed static dictionary gives each known key a type, and the typed getters and setters check
 * keys against it before touching the table, while load fills the table without that check. A
 * validator, given to a constructor or to setValidator, judges the whole table when isValid is
 * called; the constructor taking a validator runs it right after loading. The name of the file
 * last loaded or saved is kept alongside the entries.
 */
package org.renvivel.util.datatransfer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class TransferRequest 
	extends Hashtable<String, String> {
	

	/**
	 * Path of the file last loaded or saved; load sets it before parsing, save only after a
	 * successful write.
	 */
	private String requestFilename;
	/**
	 * Stays null unless a constructor or setValidator supplies one; while null, isValid reports
	 * false.
	 */
	private TransferRequestValidator validator = null;

	/**
	 * Maps each accepted key to one of the type constants below; keys absent here are refused by
	 * every typed getter and setter. Types are later compared by reference, which matches because
	 * the entries hold these same constant objects.
	 */
	private static final Hashtable<String, String> TransferRequestDictionary;
	/**
	 * BEGIN must be the exact first line and END the exact last line; neither is trimmed before
	 * comparison.
	 */
	private static final String BEGIN = "TRANSFER.REQUEST.BEGIN";
	private static final String END   = "TRANSFER.REQUEST.END"; 
	private static final String TYPE_STRING = "STRING";
	private static final String TYPE_INT = "INT";
	private static final String TYPE_BOOLEAN = "BOOLEAN";	

	/**
	 * Used only by save; load reads with BufferedReader.readLine, which accepts any of the usual
	 * line separators.
	 */
	private static final String EOL = System.getProperty("line.separator");
	
	public static final String FILEID          = "FILEID";
	public static final String FILENAME        = "FILENAME";
	public static final String UNCOMPRESSED_FILENAME = "UNCOMPRESSED.FILENAME";
	public static final String TRANSFER_METHOD = "TRANSFER.METHOD";
	public static final String TRANSFER_PRIORITY = "TRANSFER.PRIORITY";
	public static final String COMPRESSION_METHOD = "COMPRESSION.METHOD";
	public static final String SIZE            = "SIZE";
	public static final String UNCOMPRESSED_SIZE     =  "UNCOMPRESSED.SIZE";
	public static final String CHECKSUM        = "CHECKSUM";
	public static final String TRANSFER_CATG = "TRANSFER.CATG";
	public static final String USER = "USER";
	public static final String DESTDIR        = "DESTDIR";	  
	public static final String MULTI_FILE_COMPONENTS = "MULTI.FILE.COMPONENTS";
	public static final String FORMAT = "FORMAT";	
	
	public static final String RAW_FILE_CATG = "rawfile";
	public static final String TOO_CATG = "too";
	public static final String MULTI_FILE_CATG = "multifile";
	public static final String HEADER_FILE_CATG = "header";
	public static final String TRANSFER_METHOD_DISK        = "disk";
	public static final String TRANSFER_METHOD_NETWORK = "network";
	public static final String COMPRESSION_METHOD_NONE     = "none";
	public static final String COMPRESSION_METHOD_UNIXCOMPRESS = "unixcompress";
	

	
	static {
		// Filled once when the class loads and never changed afterwards, so key types are the same
		// for every instance.
		TransferRequestDictionary = new Hashtable<String, String>();
		TransferRequestDictionary.put(FILEID,          TYPE_STRING);				
		TransferRequestDictionary.put(FILENAME,        TYPE_STRING);
		TransferRequestDictionary.put(UNCOMPRESSED_FILENAME,
				TYPE_STRING);
		TransferRequestDictionary.put(TRANSFER_METHOD, TYPE_STRING);
		TransferRequestDictionary.put(TRANSFER_PRIORITY, TYPE_INT);
		TransferRequestDictionary.put(COMPRESSION_METHOD, TYPE_STRING);
		TransferRequestDictionary.put(SIZE,            TYPE_INT);
		TransferRequestDictionary.put(UNCOMPRESSED_SIZE,            TYPE_INT);		
		TransferRequestDictionary.put(CHECKSUM,        TYPE_INT);
		TransferRequestDictionary.put(TRANSFER_CATG, TYPE_STRING);		
		TransferRequestDictionary.put(USER, TYPE_STRING);
		TransferRequestDictionary.put(DESTDIR,         TYPE_STRING);			
		TransferRequestDictionary.put(MULTI_FILE_COMPONENTS,
				TYPE_STRING);
	}
	
	public TransferRequest() {
		super();
		String methodLogName = "TransferRequest::TransferRequest()";

		logger.trace(methodLogName);
	}
	
	/**
	 * The Hashtable constructor copies every entry; the validator reference is shared, so both
	 * requests are judged by the same validator object.
	 */
	public TransferRequest(TransferRequest anotherTransferRequest) {
		super(anotherTransferRequest);
		String methodLogName = "TransferRequest::TransferRequest(TransferRequest)";
		logger.trace(methodLogName);

		this.requestFilename = anotherTransferRequest.requestFilename;
		this.validator = anotherTransferRequest.validator;
	}

	/**
	 * No validator is set here, so isValid returns false until setValidator is called.
	 */
	public TransferRequest(String filename) 
	throws TransferRequestException {
		super();
		String methodLogName = "TransferRequest::TransferRequest(String)";
		logger.trace(methodLogName);

		this.load(filename);	
	}

	/**
	 * Both arguments are checked before any file access; a file that parses but fails the
	 * validator raises TransferRequestException.
	 */
	public TransferRequest(String filename, TransferRequestValidator validator)
	throws TransferRequestException {
		super();
		String methodLogName = "TransferRequest::TransferRequest(String,TransferRequestValidator)";
		logger.trace(methodLogName);

		if (filename == null) {
			String message = methodLogName + " - filename must not be null.";
			logger.fatal(message);
			throw new IllegalArgumentException(message);		
		}
		if (validator == null) {
			String message = methodLogName + " - validator must not be null.";
			logger.fatal(message);
			throw new IllegalArgumentException(message);		
		}
		
		this.validator = validator;
		this.load(filename);
		
		if (!validator.isValid(this)) {
			String message = "TransferRequest file is not valid.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
	}	

	public void setValidator(TransferRequestValidator validator) {
		String methodLogName = "TransferRequest::setValidator(TransferRequestValidator)";
		logger.trace(methodLogName);
		
		if (validator == null) {
			String message = methodLogName + " - validator must not be null.";
			logger.fatal(message);
			throw new IllegalArgumentException(message);		
		}		
		this.validator = validator;		
	}
	
	public boolean isValid() {
		if (this.validator == null) {
			logger.error("The TransferRequestValidator is not set.");
			return false;
		}
		return this.validator.isValid(this);
	}

	public String getRequestFilename() {
		return this.requestFilename;
	}
	
	public void setRequestFilename(String f) {
		this.requestFilename = f;
	}
	
	static Logger logger = Logger.getLogger(TransferRequest.class);
	private static final String classLogName = "TransferRequest";	
	
	

	/**
	 * The first line must equal BEGIN, then each non-blank line up to END is a KEY = value card,
	 * and nothing at all may follow END. Keys are not checked against the dictionary, and a
	 * repeated key keeps its last value. For example 'SIZE = 999' stores SIZE -> '999', and
	 * 'DESTDIR = /a=b' stores DESTDIR -> '/a=b' because only the first '=' splits.
	 */
	private void load(String filename)
	throws TransferRequestException {
		
		String thisMethod = classLogName + "::" + "load(String)";
		logger.trace(thisMethod);	
		
		if (filename == null) {
			throw new IllegalArgumentException(thisMethod 
					+ " - filename must not be null");  
		}
		
		BufferedReader trFileReader = null; 
		try {
			logger.debug(thisMethod + " - " + "Opening file " + filename);
			trFileReader = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException fnfe) {
			String message = "Could not open file " + filename;
			logger.error(thisMethod + " - " + message);
			throw new TransferRequestException(message, fnfe);
		}

		// Set before parsing so the error messages below can name the file.
		this.requestFilename = filename;
		
		boolean endKeywordFound;
		try {
			String currentLine;
			
			currentLine = trFileReader.readLine();
			if (currentLine == null) {
				String message = "File " + this.requestFilename + " is empty.";
				logger.error(thisMethod + " - " + message);
				throw new TransferRequestException(message);			
			}

			if (!currentLine.equals(BEGIN)) {
				String message = "File " + this.requestFilename 
					+ " is not a valid TransferRequest"
					+ " because it doesn't start with '" + BEGIN + "'.";
				logger.error(thisMethod + " - " + message);
				throw new TransferRequestException(message);			
			}

			endKeywordFound = false;
			
			while ((currentLine = trFileReader.readLine()) != null) {
				logger.debug(thisMethod + " - " 
						+ "Parsing line: " + currentLine);
				
				// Any line after END, blank or not, fails here; this test runs before the
				// blank-line skip, so trailing blank lines are rejected too.
				if (endKeywordFound) {
					String message = "File '" + this.requestFilename 
						+ "' is not a valid TransferRequest"
						+ " because it doesn't end with '" + END + "'.";
					logger.error(thisMethod + " - " + message);
					throw new TransferRequestException(message);			
				}
				
				if (currentLine.equals(END)) {
					endKeywordFound = true;
				} else if (currentLine.trim().equals("")) {
					// blank lines are skipped
				} else {
					// Limit 2 splits at the first '=' only, so values may contain '='; a line with
					// no '=' yields one element and is rejected. Both parts are trimmed, so
					// 'KEY=v' and 'KEY = v' store the same entry.
					String[] currentCard = currentLine.split("=", 2);
					if (currentCard.length != 2) {
						String message = "Could not parse line " 
							+ currentLine;
						logger.error(thisMethod + " - " + message);
						throw new TransferRequestException(message);			
					}
					// The Hashtable put bypasses the type checks of setProperty, so unknown keys
					// and non-numeric INT values are accepted here.
					super.put(currentCard[0].trim(), currentCard[1].trim());
				}
				
			}
			
			if (!endKeywordFound) {
				String message = "File '" + this.requestFilename 
					+ "' is not a valid TransferRequest"
					+ " because it doesn't end with '" + END + "'.";
				logger.error(thisMethod + " - " + message);
				throw new TransferRequestException(message);			
			}
				
		} catch (IOException ioe) {
			String message = "An IO error occurred whilst reading from TRQ file '" 
				+ this.requestFilename + "'.";
			logger.error(thisMethod + " - " + message);
			throw new TransferRequestException(message, ioe);
		} finally {
			// trFileReader is non-null here because a failed open threw before this try began.
			try {
				logger.debug(thisMethod + " - " 
						+ "Closing file " + filename);
				
				trFileReader.close();
			} catch (IOException ioe) {
				String message = "Could not close file " + filename;
				logger.error(thisMethod + " - " + message);
				throw new TransferRequestException(message, ioe);
			}			
		}
	}
	
	/**
	 * Writes BEGIN, one 'KEY = value' line per entry in the table's iteration order, then END with
	 * no trailing separator; load trims the spaces around '=' back off, so SIZE -> '999'
	 * round-trips as 'SIZE = 999'. An empty table is refused.
	 */
	public void save(String filename)
	throws TransferRequestException {
		
		String thisMethod = "TransferRequest::save()";

		if (filename == null) {
			throw new IllegalArgumentException(thisMethod 
					+ " - filename must not be null");  
		}
		
		if (this.isEmpty()) {
			String message = "Could not save empty TransferRequest.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		
		// try-with-resources closes the writer on success and failure alike, so requestFilename is
		// updated only after the file is fully written and closed.
		try (FileWriter trFileWriter = new FileWriter(new File(filename))) {
			
			trFileWriter.write(BEGIN);
			trFileWriter.write(EOL);
 
			Iterator<String> iter = super.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = super.get(key);
				String currentCard = key + " = " + value;
				trFileWriter.write(currentCard);
				trFileWriter.write(EOL);
			}
			
			trFileWriter.write(END);
		} catch (IOException ioe) {
			String message = "Could not open TRQ file " + filename;
			logger.error(message);
			throw new TransferRequestException(message, ioe);
		}
		this.requestFilename = filename;
	}
	
	/**
	 * Returns null when the key is a known INT key but absent. A present value goes through new
	 * Integer, so non-numeric text, such as one loaded from a file, throws NumberFormatException
	 * rather than TransferRequestException.
	 */
	public Integer getPropertyAsInt(String key)
	throws TransferRequestException {
		if (!TransferRequestDictionary.containsKey(key)) {
			String message = "Keyword '" + key + "' is not in the dictionary.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		String keyType = TransferRequestDictionary.get(key);

		if (keyType != TYPE_INT) {
			String message = "Requested INT value for keyword '" + key + "', which has type " 
			+ keyType;
			logger.error(message);
			throw new TransferRequestException(message);						
		} 
			
		if (this.containsKey(key)) {
			return new Integer(super.get(key));
		}
		return null;
	}

	/**
	 * Returns the stored text, or null if absent; an INT key such as SIZE is refused even though
	 * its value is stored as text too.
	 */
	public String getPropertyAsString(String key)
	throws TransferRequestException {
		if (!TransferRequestDictionary.containsKey(key)) {
			String message = "Keyword '" + key + "' is not in the dictionary.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		String keyType = TransferRequestDictionary.get(key);

		if (keyType != TYPE_STRING) {
			String message = "Requested STRING value for keyword '" + key + "', which has type " 
			+ keyType;
			logger.error(message);
			throw new TransferRequestException(message);						
		} 
			
		return super.get(key);
	}
	
	/**
	 * A present value goes through new Boolean, which gives true only for 'true' in any letter
	 * case and false for any other text.
	 */
	public Boolean getPropertyAsBoolean(String key)
	throws TransferRequestException {
		if (!TransferRequestDictionary.containsKey(key)) {
			String message = "Keyword '" + key + "' is not in the dictionary.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		String keyType = TransferRequestDictionary.get(key);

		if (keyType != TYPE_BOOLEAN) {
			String message = "Requested BOOLEAN value for keyword '" + key 
				+ "', which has type " 
			+ keyType;
			logger.error(message);
			throw new TransferRequestException(message);						
		} 

		if (this.containsKey(key)) {
			return new Boolean(super.get(key));
		} 
		return null;		
		
		
	}

	/**
	 * Only INT keys are tested: the stored text must parse as an integer, and an absent value
	 * counts as invalid because Integer.valueOf(null) throws NumberFormatException. Keys of any
	 * other type report true, so SIZE -> '12a' gives false while FILEID with any value gives true.
	 */
	public Boolean isValidProperty(String key) 
	throws TransferRequestException {

		Boolean isValid = true;
		
		if (!TransferRequestDictionary.containsKey(key)) {
			String message = "Keyword '" + key + "' is not in the dictionary.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		String keyType = TransferRequestDictionary.get(key);
		String keyValue = super.get(key);
		

		if (keyType == TYPE_INT) {
			try {
				Integer.valueOf(keyValue);
			} catch (NumberFormatException e) {
			    String message = "NumberFormatException " + e.getMessage() + " " + key + " value is not a valid integer";
				logger.error(message);
				isValid = false;
			}

		} 


		
		return isValid;

	}
	
	/**
	 * Storing a string under an INT key such as SIZE throws, so numbers must go through the int
	 * overload.
	 */
	public void setProperty(String key, String value)
	throws TransferRequestException {
		setProperty(key, TYPE_STRING, value);
	}
	
	/**
	 * Stores the decimal text of the boxed int, so 999 is kept as '999' and reads back through
	 * getPropertyAsInt.
	 */
	public void setProperty(String key, int value)
	throws TransferRequestException {
		setProperty(key, TYPE_INT, Integer.valueOf(value));
	}	

	/**
	 * Shared path of both setters: the key must be in the dictionary and its declared type must
	 * equal the type the overload passes; the value is then stored as its toString text.
	 */
	private void setProperty(String key, String type, Object value)
	throws TransferRequestException {
		if (!TransferRequestDictionary.containsKey(key)) {
			String message = "Keyword '" + key + "' is not in the dictionary.";
			logger.error(message);
			throw new TransferRequestException(message);			
		}
		String keyType = TransferRequestDictionary.get(key);

		if (keyType != type) {
			String message = "Keyword '" + key + "' must have type '" 
				+ keyType + "' not '"
				+ type + "'.";
			logger.error(message);
			throw new TransferRequestException(message);						
		} 
			
		super.put(key, value.toString());
	}
	

	/**
	 * Demonstration run: builds and saves a request, reads it back and logs its filename and two
	 * values, then loads a second file with the default validator, printing any exception.
	 */
	public static void main(String[] args) {
		BasicConfigurator.configure();
		TransferRequest tr = new TransferRequest();
		
		String filename = "c:\\temp\\pippo.trq";
		String filename2 = "c:\\temp\\pippo2.trq";
		try {
			tr.setProperty(FILENAME, "/tmp/pippo");	
			tr.setProperty(FILEID, "pippo");	
			tr.setProperty(SIZE, 999);
			tr.save(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			TransferRequest tr2 = new TransferRequest(filename);
			logger.debug(tr2.getRequestFilename());
			logger.debug(tr2.getPropertyAsString(FILENAME));
			logger.debug(tr2.getPropertyAsInt(SIZE));
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		try {
			new TransferRequest(filename2, new DefaultTransferRequestValidator());
		} catch (TransferRequestException e) {
			e.printStackTrace();
		}
	}
}
