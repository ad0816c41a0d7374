package org.renvivel.util.dal;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Bean describing a file transfer request. Also include utility methods.
 */
public class TransferRequest implements Cloneable {
	
	public enum Status {
		INCOMING, PROCESSING, PROCESSED, REJECTED, SUBMITTED, TRANSFERRED, ARCHIVED, UNKNOWN, ALL
	};
	
	public enum FIELDS{
		REQUEST_ID, FILE_ID, FILE_NAME, UNCOMPRESSED_FILE_NAME, TRANSFER_METHOD, TRANSFER_PRIORITY, COMPRESSION_METHOD, SIZE, UNCOMPRESSED_SIZE, 
		CHECKSUM, TRANSFER_CATG, USER, DEST_DIR, MULTI_FILES_COMPONENT, SUBMISSION_TIME, CREATION_TIME, STATUS, LAST_UPDATE_TIME;
	};

	// Logger
	static final Logger logger = Logger.getLogger(TransferRequest.class);

	//
	// Constant
	//
	/**
	 * Transfer application category: any application producing Observational Data (Header,Raw or multifile) either in
	 * production (ICS through Data Flow Monitor) or as part of a MAN process (e.g. Paranal retrieval process)
	 */
	public static final String RAW_FILE_CATG = "rawfile";
	/**
	 * Transfer application category: automated transfer of data between physical media.
	 */
	public static final String TOO_CATG = "too";
	/**
	 * Transfer application category: transfer of reduced (pipeline) data products which belong to a single observation
	 * by requested by staff on user (observer, paf or product) request.
	 */
	public static final String MULTI_FILE_CATG = "multifile";
	/**
	 * Transfer application category: header files.
	 */
	public static final String HEADER_FILE_CATG = "header";
	/**
	 * Transfer method on local file system.
	 */
	public static final String TRANSFER_METHOD_DISK = "disk";
	/**
	 * Transfer method via Web Services.
	 */
	public static final String TRANSFER_METHOD_NETWORK = "network";
	/**
	 * Meta transfer method. Include all the above methods.
	 */
	public static final String TRANSFER_METHOD_ALL = TRANSFER_METHOD_NETWORK + "_" + TRANSFER_METHOD_DISK;
	/**
	 * No compression
	 */
	public static final String COMPRESSION_METHOD_NONE = "none";
	/**
	 * Unix compress method
	 */
	public static final String COMPRESSION_METHOD_UNIXCOMPRESS = "unixcompress";

	//
	// Private members
	//
	// Field unique ID
	private String requestId = null;
	// Field file ID
	private String fileId = null;
	// Field file name
	private String fileName = null;
	// Field uncompressed file name
	private String uncompressedFileName = null;
	// Field transfer method
	private String transferMethod = null;
	// Field transfer priority
	private Integer transferPriority = null;
	// Field compressionMethod
	private String compressionMethod = null;
	// Field size in byte
	private Long size = null;
	// Field unCompressed size in byte
	private Long uncompressedSize = null;
	// Field checksum
	private String checksum = null;
	// Field transfer category
	private String transferCatg = null;
	// Field user
	private String user = null;
	// Field destination dir
	private String destDir = null;
	// Field multiFileComponents, this list the file involved when the application category is multifile
	private String multiFileComponents = null;
	// Field creationTime
	private Long creationTime = null;
	// Field lastUpdateTime
	private Long lastUpdateTime = null;
	// Transfer request status
	private Status status = null;

	//
	// Public constructors
	//
	// Empty constructor: use the setters to fill up the fields
	public TransferRequest() {
		// Every field starts null and the getters return boxed types, so any getter may return
		// null until its setter is called.
		super();
	
	}
	
	/**
	 * @return All transfer categories separated by a space.
	 */
	public static String getAllCatg() {
		// This yields "rawfile too multifile header". The order and the single-space separator
		// follow the constants above.
		return RAW_FILE_CATG + " " + TOO_CATG + " " + MULTI_FILE_CATG + " " + HEADER_FILE_CATG;
	}//end getAllCatg
	
	//
	// Public getter
	//
	
	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}
	
	
	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	
	public String getFileId() {
		return fileId;
	}

	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * Get file name.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Get uncompressed file name. Only non null when uncompressed file name is different from file name.
	 * 
	 */
	public String getUncompressedFileName() {
		return uncompressedFileName;
	}

	/**
	 * Set uncompressed file name. Only non null when uncompressed file name is different from file name.
	 * 
	 */
	public void setUncompressedFileName(String uncompressedFileName) {
		this.uncompressedFileName = uncompressedFileName;
	}

	/**
	 * Get the transfer method.
	 */
	public String getTransferMethod() {
		return transferMethod;
	}

	/**
	 * @param transferMethod
	 *            the transferMethod to set
	 */
	public void setTransferMethod(String transferMethod) {
		this.transferMethod = transferMethod;
	}

	/**
	 * Get the transferPriority value.
	 */
	public Integer getTransferPriority() {
		return transferPriority;
	}

	/**
	 * @param transferPriority
	 *            The transferPriority to set
	 */
	public void setTransferPriority(Integer transferPriority) {
		this.transferPriority = transferPriority;
	}

	/**
	 * Get the method for the file compression
	 */
	public String getCompressionMethod() {
		return compressionMethod;
	}

	/**
	 * @param compressionMethod
	 *            The compression method to set. Has to be a value from the list provided above compressionMethod
	 */
	public void setCompressionMethod(String compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	/**
	 * Get the file size in byte.
	 */
	public Long getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(Long size) {
		this.size = size;
	}

	/**
	 * Get the uncompressed file size in byte
	 */
	public Long getUncompressedSize() {
		return uncompressedSize;
	}

	/**
	 * @param uncompressedSize
	 *            The uncompressedSize to set
	 */
	public void setUncompressedSize(Long uncompressedSize) {
		this.uncompressedSize = uncompressedSize;
	}

	/**
	 * Get the checksum.
	 */
	public String getChecksum() {
		return checksum;
	}

	/**
	 * @param checksum
	 *            the checksum to set
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/**
	 * Get the transferCatg.
	 */
	public String getTransferCatg() {
		return transferCatg;
	}

	/**
	 * @param transferCatg
	 *            The transferCatg to set.
	 */
	public void setTransferCatg(String transferCatg) {
		this.transferCatg = transferCatg;
	}

	/**
	 * Get the user.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Get the destDir. For Network transfer, this is internal information.
	 */
	public String getDestDir() {
		return destDir;
	}

	/**
	 * @param destDir
	 *            The destDir to set
	 */
	public void setDestDir(String destDir) {
		this.destDir = destDir;
	}

	/**
	 * Get the multiFileCompoments. This can contain the list of file name joined by a character e.g.
	 * name1,name2,..nameN, or a list of pattern e.g. /MIRC2-5/img_10_0_0_*.jpg,/MIRC2-5/img_10_0_0_*.txt
	 */
	public String getMultiFileComponents() {
		return multiFileComponents;
	}

	/**
	 * @param multiFileComponents
	 *            The multiFileComponents to set
	 */
	public void setMultiFileComponents(String multiFileComponents) {
		this.multiFileComponents = multiFileComponents;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            The transfer request status to set
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	
	
	/**
	 * Get the creationTime. Used for instance to order disk-based transfers of equal priority by time.
	 */
	public Long getCreationTime() {
		return creationTime;
	}

	/**
	 * @param creationTime
	 *            The creationTime to set
	 */
	public void setCreationTime(Long creationTime) {
		this.creationTime = creationTime;
	}
	
	/**
	 * Get the time of the last update. 
	 */
	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * @param lastUpdateTime
	 *            The lastUpdateTime to set
	 */
	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// requestId, status and lastUpdateTime are not part of this text.
		String res = "Transfer request instance: ";
		res += "\n\tfileId " + fileId;
		res += "\n\tfileName " + fileName;
		res += "\n\tuncompressedFileName " + uncompressedFileName;
		res += "\n\ttransferMethod " + transferMethod;
		res += "\n\ttransferPriority " + transferPriority;
		res += "\n\tcompressionMethod " + compressionMethod;
		res += "\n\tsize " + size;
		res += "\n\tuncompressedSize " + uncompressedSize;
		res += "\n\tchecksum " + checksum;
		res += "\n\ttransferCatg " + transferCatg;
		res += "\n\tuser " + user;
		res += "\n\tdestDir " + destDir;
		res += "\n\tmultiFileComponents " + multiFileComponents;
		res += "\n\tcreation  time " + creationTime;
		return res;
	}// end toString

	@Override
	public TransferRequest clone() {
		// The copy is built field by field instead of through super.clone(), so no
		// CloneNotSupportedException can arise. Strings and the enum are immutable and are shared
		// with the original, while the boxed numbers get new instances holding the same value.
		TransferRequest trCopy = new TransferRequest();

		// A null field is skipped, which leaves the copy's field at its initial null, so nulls
		// carry over as well.
		if (requestId != null) {
			trCopy.requestId = requestId;
		}
		
		if (fileId != null) {
			trCopy.fileId = fileId;
		}
		
		if (fileName != null) {
			trCopy.fileName = fileName;
		}
		
		if (uncompressedFileName != null) {
			trCopy.uncompressedFileName = uncompressedFileName;
		}
		
		if (transferMethod != null) {
			trCopy.transferMethod = transferMethod;
		}
		
		if (transferPriority != null) {
			trCopy.transferPriority = new Integer(transferPriority.intValue());
		}
		
		if (compressionMethod != null) {
			trCopy.compressionMethod = compressionMethod;
		}
		
		if (size != null) {
			trCopy.size = new Long(size.longValue());
		}
		
		if (uncompressedSize != null) {
			trCopy.uncompressedSize = new Long(uncompressedSize.longValue());
		}
		
		if (checksum != null) {
			trCopy.checksum = checksum;
		}
		
		if (transferCatg != null) {
			trCopy.transferCatg = transferCatg;
		}
		
		if (user != null) {
			trCopy.user = user;
		}
		
		if (destDir != null) {
			trCopy.destDir = destDir;
		}
		
		if (multiFileComponents != null) {
			trCopy.multiFileComponents = multiFileComponents;
		}
		
		if (status != null) {
			trCopy.status = status;
		}
		
		if (creationTime != null) {
			trCopy.creationTime = new Long(creationTime.longValue());
		}
		
		if (lastUpdateTime != null) {
			trCopy.lastUpdateTime = new Long(lastUpdateTime.longValue());
		}
		
		return trCopy;
	}

	
	
	/**
	 * This is a manual check that logs its results instead of failing. It runs the default
	 * validator and then clone.
	 */
	public static void main(String[] args){
		//Logger
		BasicConfigurator.configure();
		
		//Validator
		TransferRequestValidator trValidator=new DefaultTransferRequestValidator();
			
		logger.info("Set of tests on the TransferRequest class");
		//Test validation
		TransferRequest transferRequest = new TransferRequest();
		logger.info("Case 1 : Is transfer request without validator valid : "+trValidator.isValid ( transferRequest ));
		
		logger.info("Case 2 : Is transfer request with validator but no field set valid : "+trValidator.isValid ( transferRequest ));
		
		transferRequest.setFileId ( "FILEID" );
		transferRequest.setFileName ( "FILENAME" );
		transferRequest.setSize ( new Long(1000) );
		// fileId, fileName and size are set before validating. What counts as valid is decided by
		// the validator.
		logger.info("Case 3 : Is transfer request with validator and required field set valid : "+trValidator.isValid ( transferRequest ));
		
		logger.info("Transfer Request fileId "+transferRequest.getFileId ()+",filename "+transferRequest.getFileName ()+",size "+transferRequest.getSize ());
	
		
		//Test clone method
		TransferRequest tr = new TransferRequest();
		tr.setFileId("FILEID");
		tr.setFileName("FILENAME");
		tr.setSize(new Long(1000));

		TransferRequest trCopy = tr.clone();
		// compareTo would throw NullPointerException if clone dropped any of these three fields. A
		// lost field therefore ends the test with an exception rather than the FAILED log line.
		if ((trCopy.getFileId().compareTo(tr.getFileId()) == 0)
				&& (trCopy.getFileName().compareTo(tr.getFileName()) == 0)
				&& (trCopy.getSize().compareTo(tr.getSize()) == 0)) {
			logger.info("SUCCESSFUL Test clone ");
		} else {
			logger.error("FAILED testClone ");
		}
	}//end main
	
	
}
